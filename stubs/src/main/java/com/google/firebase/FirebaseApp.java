// Stand-in for Firebase (a Google service that can't be had here): gives the other Firebase stand-ins
// the application context, as the real FirebaseApp does after its automatic start.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {

    private static final FirebaseApp instance = new FirebaseApp();

    private FirebaseApp() {
    }

    public static FirebaseApp getInstance() {
        return instance;
    }

    /**
     * The running process's Application, looked up on each call; null outside an Android process.
     */
    public Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            Log.w("FirebaseApp", "No application context", e);
            return null;
        }
    }
}
