// Stand-in for Firebase Dynamic Links (a Google service that can't be had here): the dynamic link is
// read from the intent's data (its "link" parameter when it has one), and links are built locally.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();
    private static final Map<String, Uri> shortLinks = new HashMap<>();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /**
     * Succeeds with null when the intent carries no data. A short link made here is first turned
     * back into its long link; a long link gives its "link" parameter; any other URI is the deep
     * link itself.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) return Tasks.forResult(null);
        synchronized (shortLinks) {
            Uri longLink = shortLinks.get(data.toString());
            if (longLink != null) data = longLink;
        }
        Uri link = data;
        if (data.isHierarchical() && data.getQueryParameter("link") != null)
            link = Uri.parse(data.getQueryParameter("link"));
        return Tasks.forResult(new PendingDynamicLinkData(link));
    }

    static void remember(Uri shortLink, Uri longLink) {
        synchronized (shortLinks) {
            shortLinks.put(shortLink.toString(), longLink);
        }
    }
}
