/*
 * Wraps Firebase Cloud Messaging and Firebase Analytics in static calls that keep no state of
 * their own. Topic names share one lowercase prefix. Analytics events always carry the merchant id
 * stored in AppSession. The FCM registration id is handed to BBFirebaseSenderService rather than
 * sent from here.
 */
package com.bm.sc.bebasbayar.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bm.sc.bebasbayar.service.BBFirebaseSenderService;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.FirebaseSession;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

public class FirebaseHelper {

    /**
     * "SPEEDCASH" has no slashes for the pattern to match, so the prefix comes out as "speedcash_"
     * and TOPIC_PUBLIC is "speedcash_news".
     */
    private static final String TOPIC_PREFIX = "SPEEDCASH".toLowerCase().replaceAll("/[^a-z_]/", "_") + "_";

    public static final String TOPIC_PUBLIC = TOPIC_PREFIX + "news";
    public static final String TOPIC_PROMO = TOPIC_PREFIX + "promo";
    public static final String TOPIC_PERSONAL = TOPIC_PREFIX + "news_personal";
    public static final String TOPIC_PREMIUM = TOPIC_PREFIX + "news_premium";

    public static final String TOPIC_UNLOGGED = TOPIC_PREFIX + "unlogged";
    public static final String TOPIC_LOGGED = TOPIC_PREFIX + "logged";


    /**
     * Reads the registration id saved in FirebaseSession and packs it with the merchant id under
     * "prop:user" and "prop:gcm". The service started here does the actual delivery, so this call
     * returns at once.
     */
    public static void sendFCMRegId(Activity activity, String merchantid){

        FirebaseSession session = new FirebaseSession(activity);

        Bundle userProperties = new Bundle();
        userProperties.putString("prop:user", merchantid);
        userProperties.putString("prop:gcm", session.getRegistrationId());

        Intent intent = new Intent(activity, BBFirebaseSenderService.class);
        intent.putExtras(userProperties);
        activity.startService(intent);
    }

    /**
     * Subscribe ke topic tertentu, pushservice
     *
     * @param topic tag topic
     */
    public static void subscribeTopics(String topic) {
        // Topic changes are logged only when ApiConfig allows logging, at error level so they
        // stand out in logcat.
        if (ApiConfig.isLoggable()) {
            Log.e(FirebaseHelper.class.getName(), "Subscribe topic: " + topic);
        }

        // FirebaseMessaging runs the subscription asynchronously, and its result is not awaited
        // here.
        FirebaseMessaging.getInstance().subscribeToTopic(topic);

    }

    /**
     * Unsubscribe topic tertentu
     *
     * @param topic tag topic
     */
    public static void unsubscribeTopics(String topic) {
        if (ApiConfig.isLoggable()) {
            Log.e(FirebaseHelper.class.getName(), "Unsubscribe topic: " + topic);
        }

        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);

    }

    /**
     * Log ke firebase analytics
     *
     * @param context   Activity
     * @param eventname Event name
     * @param props     key arguments
     * @param values    value arguments
     */
    public static void sendLogEvent(Context context, String eventname, String[] props, String[] values) {
        Map<String, String> evdata = new HashMap<>();

        // Pairs keys and values by index and stops at the shorter array, so 3 props with 2 values
        // give 2 entries. A repeated key keeps its last value.
        for (int n = 0; n < Math.min(props.length, values.length); n++) {
            evdata.put(props[n], values[n]);
        }

        sendLogEvent(context, eventname, evdata);

    }

    /**
     * Log ke firebase analytics
     *
     * @param context   Activity
     * @param eventname Event name
     * @param extra     key/value arguments
     */
    public static void sendLogEvent(Context context, String eventname, Map<String, String> extra) {

        // Builds the event bundle with "user_id" first, so a "user_id" key in extra replaces the
        // stored merchant id.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle cbundle = new Bundle();
        AppSession appses = new AppSession(context);
        cbundle.putString("user_id", appses.retrieve("prop:app:merchantid"));

        for (String key : extra.keySet()) {
            cbundle.putString(key, extra.get(key));
        }

        mFirebaseAnalytics.logEvent(eventname, cbundle);

    }


    /**
     * Passes the name and value straight to Analytics with no merchant id added.
     */
    public static void sendUserProperty(Context context, String name, String value) {

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.setUserProperty(name, value);
    }
}
