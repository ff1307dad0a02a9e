package com.bm.sc.util.android;

import android.view.View;

/**
 * Keyed view tags. The key must be a resource id (R.id.*), as View.setTag(int, Object) requires.
 */
public class ViewTagger {

    public static void setTag(View view, int key, Object value) {
        view.setTag(key, value);
    }

    /** The value stored under key, or null. */
    public static Object getTag(View view, int key) {
        return view.getTag(key);
    }

    public static void removeTag(View view, int key) {
        view.setTag(key, null);
    }
}
