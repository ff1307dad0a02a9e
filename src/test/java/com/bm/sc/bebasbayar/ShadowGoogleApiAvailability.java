package com.bm.sc.bebasbayar;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's Play services (named in robolectric.properties, so that every test shares one sandbox):
 * none, as on a bare Robolectric device, unless a test installs them for its own app.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    private static Object installedFor;

    @RealObject
    private GoogleApiAvailability real;

    /** Play services installed and current, for this test's app only. */
    public static void install() {
        installedFor = RuntimeEnvironment.getApplication();
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        if (installedFor == RuntimeEnvironment.getApplication()) return ConnectionResult.SUCCESS;
        return reflector(Real.class, real).isGooglePlayServicesAvailable(context);
    }

    @ForType(GoogleApiAvailability.class)
    interface Real {
        @Direct
        int isGooglePlayServicesAvailable(Context context);
    }
}
