// Stand-in for Firebase Cloud Messaging (the served Firebase needs Google's servers and a configured FirebaseApp).
// Keeps the topics this install is subscribed to.
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging sInstance;
    private final Set<String> mTopics = new HashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    public void subscribeToTopic(String topic) {
        mTopics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        mTopics.remove(topic);
    }

    public Set<String> getTopics() {
        return mTopics;
    }
}
