// Stand-in for Firebase Cloud Messaging (the served Firebase needs Google's servers and a configured FirebaseApp).
// The push itself is handed to onMessageReceived by whoever plays the messaging server.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
