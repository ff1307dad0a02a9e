/*
 * Covers two PIN flows. The forgot-PIN dialog's call-centre button must start an SMS view intent
 * with "RESET" as its body. A payment-host call made with no stored PIN must first prompt for the
 * PIN: a wrong entry is refused without sending the call, and the right one is stored before the
 * call goes out. The call count is read from the server's seen() list before and after, so the
 * earlier calls made by the login don't affect the comparison.
 */
package com.bm.sc.bebasbayar.ui;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.bebasbayar.ui.activity.account.DetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Forgot PIN (an SMS to the call centre) and the PIN re-prompt before payment-host calls. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

    @Test
    public void forgotPinPreparesResetSms() {
        MainActivityLogin login = AppHost.start();
        AppHost.tap(login, R.id.btn_to_lost_password);
        // The forgot-PIN dialog is found by its fragment tag "Lupa PIN".
        DialogFragment forgot = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("Lupa PIN");
        forgot.getView().findViewById(R.id.btn_call_center_2).performClick();
        // The SMS intent is taken from the application's queue of started activities, since the
        // dialog starts it.
        Intent sms = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:080000000002", sms.getDataString());
        // The message body travels in the "sms_body" extra.
        assertEquals("RESET", sms.getStringExtra("sms_body"));
    }

    /**
     * With no PIN stored, a payment-host call (the account detail) asks for it first; a wrong PIN
     * is refused and asked again, the right one (SIGNONP) is stored and the call goes out.
     */
    @Test
    public void missingPinIsAskedBeforePaymentCall() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        AppSession session = new AppSession(home);
        // Removing the stored PIN is what makes the detail screen ask for it before its
        // payment-host call.
        session.remove("prop:app:merchantpin");
        // Login already sent this call, so the count is recorded here and later checks are
        // relative to it.
        int sent = Collections.frequency(AppHost.server().seen(), "mp#ACCMNGMT:GDETAILACC");
        Affinity.launch(home, DetailActivity.class);
        DetailActivity detail = AppHost.follow(DetailActivity.class);

        AppHost.waitFor("the PIN prompt", () -> detail.findViewById(R.id.input_otp_bb) != null);
        ((EditText) detail.findViewById(R.id.input_otp_bb)).setText("999999");
        AppHost.tap(detail, R.id.btn_popup);
        assertEquals("PIN yang Anda masukkan salah", AccessHost.dialogText());
        AppHost.confirmDialog();
        // After a wrong PIN the count is unchanged, so the detail call was not sent.
        assertEquals(sent, Collections.frequency(AppHost.server().seen(), "mp#ACCMNGMT:GDETAILACC"));

        // The prompt is shown again after the refusal.
        AppHost.waitFor("the PIN prompt again", () -> detail.findViewById(R.id.input_otp_bb) != null);
        ((EditText) detail.findViewById(R.id.input_otp_bb)).setText("123456");
        AppHost.tap(detail, R.id.btn_popup);
        AppHost.waitFor("the detail call", () ->
                Collections.frequency(AppHost.server().seen(), "mp#ACCMNGMT:GDETAILACC") == sent + 1);
        // The accepted PIN is written back to the session.
        assertEquals("123456", session.retrieve("prop:app:merchantpin"));
    }
}
