// Stand-in for Firebase Remote Config (a Google service that can't be had here): answers the defaults
// of the app's <defaultsMap> XML; fetch and activate complete at once.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private final Map<String, String> values = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /**
     * Reads <defaultsMap><entry><key>K</key><value>V</value></entry>...</defaultsMap>.
     */
    public synchronized void setDefaults(int resourceId) {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        if (context == null) return;
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getXml(resourceId);
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText();
                    else if ("value".equals(tag)) value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null)
                        values.put(key.trim(), value == null ? "" : value);
                    tag = null;
                }
            }
        } catch (Exception e) {
            Log.w("FirebaseRemoteConfig", "Defaults not read from resource " + resourceId, e);
        } finally {
            if (parser != null) parser.close();
        }
    }

    /**
     * Firebase itself downloads values from the Remote Config servers, and that task can fail.
     * Here the task is already finished with a null result, and no server is reached.
     */
    public Task<Void> fetch() {
        return Tasks.forResult(null);
    }

    /**
     * Firebase itself gives false when no fetched values are waiting or they were already
     * activated, but this stub always gives true.
     */
    public boolean activateFetched() {
        return true;
    }

    /**
     * "" when the key has no value.
     */
    public synchronized String getString(String key) {
        String v = values.get(key);
        return v == null ? "" : v;
    }

    /**
     * true for "1", "true", "t", "yes", "y" and "on" (any case).
     */
    public boolean getBoolean(String key) {
        String v = getString(key).trim().toLowerCase();
        return v.equals("1") || v.equals("true") || v.equals("t") || v.equals("yes") || v.equals("y") || v.equals("on");
    }
}
