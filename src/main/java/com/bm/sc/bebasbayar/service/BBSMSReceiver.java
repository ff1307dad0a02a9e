/*
 * Abstract SMS broadcast receiver with an empty onReceive, leaving all handling to subclasses that
 * override it.
 */
package com.bm.sc.bebasbayar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * SMS Receiver
 *
 */
public abstract class BBSMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
