/*
 * Stores the push registration id through the base session and sorts Google Play services
 * availability into byte status codes. checkPlayServices calls the availability API only when the
 * context is an Activity or a Service. It reports an error as user-resolvable only for an
 * Activity, because the resolution dialog in throwError must be attached to an Activity. clear
 * overwrites the stored id instead of removing its key.
 */
package com.bm.sc.bebasbayar.setting.session;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class FirebaseSession extends BaseSession {
    /**
     * Passed with the error dialog so that the activity can recognise the result of the resolution
     * flow.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static final String PROPERTY_REG_ID = "gcm_registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    public static final String PROPERTY_UTM_MEDIUM = "utm_medium";
    public static final String PROPERTY_UTM_SOURCE = "utm_source";
    public static final String PROPERTY_UTM_CONTENT = "utm_content";
    public static final String PROPERTY_UTM_TERM = "utm_term";
    public static final String PROPERTY_UTM_CAMPAIGN = "utm_campaign";

    /**
     * Result codes of checkPlayServices; they are compared as byte values.
     */
    public static final byte STAT_OK = 1;
    public static final byte STAT_CONTEXT_NOT_ACTIVITY = 2;
    public static final byte STAT_RESOLVABLE_ERROR = 3;
    public static final byte STAT_IRRESOLVABLE_ERROR = 4;
    public static final byte STAT_UNCHECKED = 0;

    public FirebaseSession(Context context) { super(context); }

    @Override
    public void clear() {
        // Writes an empty id rather than removing the key.
        storeRegistrationId("");
    }

    public String getRegistrationId() {
        return retrieve(PROPERTY_REG_ID);
    }

    /**
     * Example: with an Application context the API is never called and the result is
     * STAT_CONTEXT_NOT_ACTIVITY. With a Service context, a resolvable error still gives
     * STAT_IRRESOLVABLE_ERROR, because nothing can show a dialog there.
     */
    public byte checkPlayServices() {
        byte response = STAT_CONTEXT_NOT_ACTIVITY;
        if (context instanceof Activity || context instanceof Service) {
            GoogleApiAvailability ga = GoogleApiAvailability.getInstance();
            int result = ga.isGooglePlayServicesAvailable(context);
            if(result != ConnectionResult.SUCCESS) {
                if (context instanceof Activity) {
                    if(ga.isUserResolvableError(result)) response = STAT_RESOLVABLE_ERROR;
                    else response = STAT_IRRESOLVABLE_ERROR;
                } else response = STAT_IRRESOLVABLE_ERROR;
            } else {
                response = STAT_OK;
            }
        }

        return response;
    }

    @SuppressWarnings("unused")
    private void throwError(GoogleApiAvailability ga, int result) {
        if(ga.isUserResolvableError(result)) {
            Dialog error = ga.getErrorDialog((Activity) context, result, PLAY_SERVICES_RESOLUTION_REQUEST);
            error.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ((Activity) context).finish();
                }
            });
            error.show();
        } else Affinity.toast((Activity) context, context.getString(R.string.error_invalid_play_store));
    }

    public void storeRegistrationId(String regId) { store(PROPERTY_REG_ID, regId); }
}
