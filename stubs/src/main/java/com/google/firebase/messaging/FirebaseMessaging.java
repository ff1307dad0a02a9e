// Stand-in for Firebase Cloud Messaging (a Google service that can't be had here): topic subscriptions
// are kept in SharedPreferences.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final String PREFS = "com.google.firebase.messaging.standin";
    private static final String KEY_TOPICS = "topics";
    private static FirebaseMessaging instance;
    private final Set<String> memory = new HashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /**
     * Unlike the library, which registers the topic with the server and completes the task later,
     * this stub only records the topic on the device and returns a task that has already
     * succeeded.
     */
    public Task<Void> subscribeToTopic(String topic) {
        Set<String> topics = getTopics();
        topics.add(topic);
        saveTopics(topics);
        Log.i("FirebaseMessaging", "subscribed: " + topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        Set<String> topics = getTopics();
        topics.remove(topic);
        saveTopics(topics);
        Log.i("FirebaseMessaging", "unsubscribed: " + topic);
        return Tasks.forResult(null);
    }

    private synchronized Set<String> getTopics() {
        SharedPreferences prefs = prefs();
        if (prefs == null) return new HashSet<>(memory);
        return new HashSet<>(prefs.getStringSet(KEY_TOPICS, new HashSet<String>()));
    }

    private synchronized void saveTopics(Set<String> topics) {
        memory.clear();
        memory.addAll(topics);
        SharedPreferences prefs = prefs();
        if (prefs != null) prefs.edit().putStringSet(KEY_TOPICS, new HashSet<>(topics)).apply();
    }

    private SharedPreferences prefs() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
