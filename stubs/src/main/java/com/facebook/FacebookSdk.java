// Stand-in for the Facebook SDK (a sign-in service that can't be had here): keeps the app id that
// the login sends with its request, from setApplicationId or else the manifest's
// com.facebook.sdk.ApplicationId meta-data.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {

    private static volatile String applicationId;

    private FacebookSdk() {
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static void sdkInitialize(Context context) {
        if (applicationId != null) return;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null) applicationId = info.metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            throw new FacebookException("No app id: " + e.getMessage());
        }
    }

    /** The app id, or null before the SDK is set up. */
    public static String getApplicationId() {
        return applicationId;
    }
}
