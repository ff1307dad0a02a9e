/*
 * Runs on the IntentService worker thread. It reads the current registration token from
 * FirebaseInstanceId and saves it through FirebaseSession, where other code can pick it up.
 */
package com.bm.sc.bebasbayar.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.bebasbayar.setting.session.FirebaseSession;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Retrieves the registration id and stores it in the session
 * 
 */
public class BBFirebaseRegisterService extends IntentService {

    public final static String TOPIC_NOTIFICATION = "notification";
    public final static String TOPIC_NEWS = "news";
    public final static String TOPIC_NEWS_PREMIUM = "news_premium";
    public final static String TOPIC_NEWS_PERSONAL = "news_personal";
    public final static String TOPIC_PROMO = "promo";

    public BBFirebaseRegisterService() {
        super("BBFirebaseRegisterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        //get registration token
        String token = FirebaseInstanceId.getInstance().getToken();

        // The token is written to the log only when ApiConfig allows logging.
        if(ApiConfig.isLoggable())Log.e(getClass().getName(), "Reg ID: " + token);
        // The value is stored exactly as getToken returned it. That call yields null while
        // Firebase has not yet produced a token.
        new FirebaseSession(BBFirebaseRegisterService.this).storeRegistrationId(token);

    }
}
