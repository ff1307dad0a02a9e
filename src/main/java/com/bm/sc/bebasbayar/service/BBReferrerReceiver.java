/*
 * Handles the Play Store install referrer broadcast. It parses the referrer query string, stores
 * whichever of the five utm_ campaign parameters are present in FirebaseSession, and logs a
 * "play_store_campaign" Firebase event with the parsed map. It then hands the same intent to
 * Google Analytics' CampaignTrackingReceiver.
 */
package com.bm.sc.bebasbayar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bm.sc.bebasbayar.helper.FirebaseHelper;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.bebasbayar.setting.session.FirebaseSession;
import com.bm.sc.util.format.Mapper;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores the Play Store campaign parameters and forwards the referrer to Google Analytics
 */
public class BBReferrerReceiver extends BroadcastReceiver {

    /**
     * Only these keys are kept, each stored under its own name; any that the referrer lacks are
     * skipped.
     */
    private final String[] sources = {
            "utm_campaign",
            "utm_source",
            "utm_medium",
            "utm_term",
            "utm_content"
    };

    @Override
    public void onReceive(Context context, Intent intent ) {

        String referrer = intent.getExtras().getString("referrer");
        Map<String, String> map = new HashMap<String, String>();
        try {

            // If parsing throws, map stays the empty HashMap created above, and that empty map is
            // what the event logs.
            map = Mapper.queryStringToMap(referrer);
            FirebaseSession fbSession = new FirebaseSession(context);
            for(String key : sources){
                String value = map.get(key);
                if(value!=null)
                    fbSession.store(key, value);
            }

            if(ApiConfig.isLoggable())Log.i(getClass().getName(), "Campaign Success with " + map);
        } catch ( UnsupportedEncodingException e ) {
            if(ApiConfig.isLoggable())Log.e(getClass().getName(), "Campaign Fails", e);

        }finally {
            // The event is sent in finally, so it fires whether or not parsing succeeded.
            FirebaseHelper.sendLogEvent(context, "play_store_campaign", map);
        }

        // Forwarding happens after local handling, so Analytics receives the original intent
        // unchanged.
        new CampaignTrackingReceiver().onReceive(context, intent);
    }
}
