// Stand-in for Firebase Cloud Messaging (the served Firebase needs Google's servers and a configured FirebaseApp).
// Whoever plays the messaging server (a test, the start example) builds the message it delivers.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String mFrom;
    private final Map<String, String> mData;

    public RemoteMessage(String from, Map<String, String> data) {
        mFrom = from;
        mData = new HashMap<>(data);
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
