/*
 * Sets MailboxActivity up for complaint mail. It supplies the mail_complaint integer resource id,
 * along with ComplaintAddActivity as the compose screen and the name "complaint".
 */
package com.bm.sc.bebasbayar.ui.activity.mail;

import android.support.annotation.IntegerRes;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.BaseActivity;

public class ComplaintActivity extends MailboxActivity {
    @Override
    @IntegerRes public int getMailTypeId() {
        return R.integer.mail_complaint;
    }

    @Override
    protected Class<? extends BaseActivity> getAddMailActivity() {
        return ComplaintAddActivity.class;
    }

    @Override
    protected String getClassSimpleName() {
        return "complaint";
    }
}
