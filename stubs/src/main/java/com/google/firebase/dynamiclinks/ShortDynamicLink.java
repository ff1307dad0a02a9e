// Stand-in for Firebase Dynamic Links (a Google service that can't be had here): a short link made on
// the device from a long dynamic link.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class ShortDynamicLink {

    public interface Suffix {
        int UNGUESSABLE = 1;
        int SHORT = 2;
    }

    private final Uri shortLink;

    ShortDynamicLink(Uri shortLink) {
        this.shortLink = shortLink;
    }

    public Uri getShortLink() {
        return shortLink;
    }
}
