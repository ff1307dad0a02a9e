package com.bm.sc.bebasbayar.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.bm.sc.bebasbayar.R;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Sets the launcher badge on launchers (Xiaomi) that only show a count carried by a notification.
 * The count comes in the "badgeCount" extra; 0 removes the badge and its notification.
 */
public class BBBadgeIntentService extends IntentService {

    private static final String CHANNEL_ID = "bb_badge";
    private static final int NOTIFICATION_ID = 7301;

    public BBBadgeIntentService() {
        super("BBBadgeIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        int badgeCount = intent.getIntExtra("badgeCount", 0);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        manager.cancel(NOTIFICATION_ID);

        if (badgeCount <= 0) {
            ShortcutBadger.removeCount(getApplicationContext());
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(badgeCount + " pesan baru")
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();

        ShortcutBadger.applyNotification(getApplicationContext(), notification, badgeCount);
        manager.notify(NOTIFICATION_ID, notification);
    }
}
