// Stand-in for Google Analytics' CampaignTrackingReceiver (play-services-analytics, not served here):
// the install referrer is only written to the log.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("CampaignTrackingReceiver", "referrer: " + (intent == null ? null : intent.getStringExtra("referrer")));
    }
}
