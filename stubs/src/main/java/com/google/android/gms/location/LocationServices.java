// Stand-in for Play services' location API (play-services-location; Play services is a host
// program that isn't here): hands out the fused location client, see FusedLocationProviderClient.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
