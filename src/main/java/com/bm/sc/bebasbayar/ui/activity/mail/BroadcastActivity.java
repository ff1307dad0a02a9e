/*
 * Sets MailboxActivity up for mail to members. It supplies the mail_to_member integer resource id,
 * not its value, along with BroadcastAddActivity as the compose screen and the name "broadcast".
 */
package com.bm.sc.bebasbayar.ui.activity.mail;

import android.support.annotation.IntegerRes;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.BaseActivity;

public class BroadcastActivity extends MailboxActivity {
    @Override
    @IntegerRes public int getMailTypeId() {
        return R.integer.mail_to_member;
    }

    @Override
    protected Class<? extends BaseActivity> getAddMailActivity() {
        return BroadcastAddActivity.class;
    }

    @Override
    protected String getClassSimpleName() {
        return "broadcast";
    }
}
