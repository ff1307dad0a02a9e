/*
 * Handles any exception that nothing else caught. When an activity has been registered, it sends
 * the stack trace to a background error-reporting service, optionally logs it, schedules a
 * relaunch of the intro screen and finishes the activity. The process then terminates in every
 * case. setActivity must be called with the foreground activity beforehand, or nothing is
 * reported.
 */
package com.bm.sc.bebasbayar.handler;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.service.BBErrorSender;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.bebasbayar.ui.IntroActivity;
import com.bm.sc.util.common.Var;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Activity activity;

    public void setActivity(Activity activity){
        this.activity = activity;
    }

    /**
     * The subject combines the crashing activity's class name with the exception message, passing
     * "-" as the fallback. The full stack trace is captured as text through a StringWriter.
     */
    public void uncaughtException(Thread thread, Throwable ex) {
        if(activity != null) {
            StringWriter writer = new StringWriter();
            String subject = "Error From: " + activity.getClass().getName() + "\nEx: " +
                    Var.toString(ex.getMessage(), "-");

            ex.printStackTrace(new PrintWriter(writer));
            String trace = writer.toString();

            sendBackground(subject, trace);

            if (ApiConfig.isLoggable()) {
                Log.e("ExceptionHandler", trace);
            }

            // The relaunch is skipped when the crash happened in the entry-point activity.
            // Otherwise IntroActivity is started in a fresh, cleared task about 100 ms later
            // through AlarmManager, which still fires after the System.exit below kills this
            // process. The extra "has:crashed" marks the restart.
            if (!Affinity.isEntryPoint(activity)) {
                Intent intent = new Intent(activity, IntroActivity.class);
                intent.putExtra("has:crashed", true);

                // These are distinct single-bit flags, so adding them gives the same value as
                // OR-ing them.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK
                        + Intent.FLAG_ACTIVITY_CLEAR_TASK);

                PendingIntent pending_intent = PendingIntent.getActivity(
                        activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager manager =
                        (AlarmManager)activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

                if (manager != null) {
                    manager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pending_intent);
                }
            }

            activity.finish();
        }

        // Exit code 2 is used whether or not an activity was registered.
        System.exit(2);
    }

    private void sendBackground(String subject, String trace){
        if(activity != null) {
            Bundle param = new Bundle();
            param.putString("prop:apperr:subject", subject);
            param.putString("prop:apperr:trace", trace);

            Intent intent = new Intent(activity, BBErrorSender.class);
            intent.putExtras(param);

            activity.startService(intent);
        }
    }
}
