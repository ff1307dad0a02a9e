/*
 * Mailbox that lists only notification-type mail. It gives no compose activity, so its FAB stays
 * hidden and composing is unavailable.
 */
package com.bm.sc.bebasbayar.ui.activity.mail;

import android.support.annotation.IntegerRes;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.BaseActivity;

public class NotificationActivity extends MailboxActivity {
    @Override
    protected Class<? extends BaseActivity> getAddMailActivity() {
        return null; // Notification not able to be added by user
    }

    @Override
    @IntegerRes
    public int getMailTypeId() {
        return R.integer.mail_notification;
    }

    @Override
    protected String getClassSimpleName() {
        return "notification";
    }
}
