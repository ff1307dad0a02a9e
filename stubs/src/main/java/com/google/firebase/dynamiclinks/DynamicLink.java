// Stand-in for Firebase Dynamic Links (a Google service that can't be had here): builds the long link
// https://<domain>/?link=..&apn=..&amv=..&st=..&sd=..&si=.. and a short link made from it.
package com.google.firebase.dynamiclinks;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class DynamicLink {

    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class Builder {
        private Uri link;
        private String domain;
        private AndroidParameters androidParameters;
        private SocialMetaTagParameters socialParameters;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDynamicLinkDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            this.androidParameters = parameters;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            this.socialParameters = parameters;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            Uri.Builder b = new Uri.Builder().scheme("https").authority(domain == null ? "" : domain).path("/");
            if (link != null) b.appendQueryParameter("link", link.toString());
            if (androidParameters != null) {
                if (androidParameters.packageName != null) b.appendQueryParameter("apn", androidParameters.packageName);
                if (androidParameters.minimumVersion > 0)
                    b.appendQueryParameter("amv", String.valueOf(androidParameters.minimumVersion));
            }
            if (socialParameters != null) {
                if (socialParameters.title != null) b.appendQueryParameter("st", socialParameters.title);
                if (socialParameters.description != null) b.appendQueryParameter("sd", socialParameters.description);
                if (socialParameters.imageUrl != null) b.appendQueryParameter("si", socialParameters.imageUrl.toString());
            }
            return new DynamicLink(b.build());
        }

        /**
         * The short link is https://<domain>/<code>, the code made from the long link; the
         * FirebaseDynamicLinks stand-in resolves it back when an intent carries it.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            // Unlike the library, which gets short links from the Firebase server, this stub makes
            // the code on the device from the long link's string hash, masked to a non-negative
            // number and written in base 36. The same long link therefore always gives the same
            // short link, and the suffix argument is ignored.
            Uri longLink = buildDynamicLink().getUri();
            String code = Integer.toString(longLink.toString().hashCode() & 0x7fffffff, 36);
            Uri shortLink = new Uri.Builder().scheme("https").authority(domain == null ? "" : domain).path("/" + code).build();
            FirebaseDynamicLinks.remember(shortLink, longLink);
            return Tasks.forResult(new ShortDynamicLink(shortLink));
        }
    }

    public static class AndroidParameters {
        final String packageName;
        final int minimumVersion;

        AndroidParameters(String packageName, int minimumVersion) {
            this.packageName = packageName;
            this.minimumVersion = minimumVersion;
        }

        /**
         * Made for this app's package.
         */
        public static class Builder {
            private final String packageName;
            private int minimumVersion;

            public Builder() {
                Context context = FirebaseApp.getInstance().getApplicationContext();
                packageName = context == null ? null : context.getPackageName();
            }

            public Builder setMinimumVersion(int minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName, minimumVersion);
            }
        }
    }

    public static class SocialMetaTagParameters {
        final String title;
        final String description;
        final Uri imageUrl;

        SocialMetaTagParameters(String title, String description, Uri imageUrl) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
        }

        public static class Builder {
            private String title;
            private String description;
            private Uri imageUrl;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, description, imageUrl);
            }
        }
    }
}
