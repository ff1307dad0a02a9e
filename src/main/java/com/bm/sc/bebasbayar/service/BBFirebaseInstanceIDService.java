/*
 * When Firebase refreshes the instance token, this service starts BBFirebaseRegisterService to
 * fetch and store the new token, but only if the FirebaseSession Play Services check returns 1.
 */
package com.bm.sc.bebasbayar.service;

import android.content.Intent;

import com.bm.sc.bebasbayar.setting.session.FirebaseSession;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Starts the registration service when the instance ID token is refreshed
 * 
 */
public class BBFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        FirebaseSession firebaseSession = new FirebaseSession(this);
        // Any return value other than 1 skips registration, so the stored token stays as it was.
        if (firebaseSession.checkPlayServices() == 1) {
            Intent intent = new Intent(this, BBFirebaseRegisterService.class);
            startService(intent);
        }
    }



}
