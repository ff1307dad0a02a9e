// Stand-in for Firebase Instance ID (a Google service that can't be had here): the token is made on the
// device once and kept in SharedPreferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid.standin";
    private static FirebaseInstanceId instance;
    private String token;
    private Context tokenContext;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public synchronized String getToken() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        if (token != null && context == tokenContext) return token;
        tokenContext = context;
        SharedPreferences prefs = context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        token = prefs == null ? null : prefs.getString("token", null);
        if (token == null) {
            token = "local-" + UUID.randomUUID().toString().replace("-", "");
            if (prefs != null) prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
