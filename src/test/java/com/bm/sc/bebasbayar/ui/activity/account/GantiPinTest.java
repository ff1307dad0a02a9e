package com.bm.sc.bebasbayar.ui.activity.account;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** PIN change (J16): the SMS "UBAH*old*new*new" to an SMS centre the server names. */
@RunWith(RobolectricTestRunner.class)
public class GantiPinTest {

    private GantiPinActivity open(String old, String pin, String again) {
        AccountHost.sideMenu(AppHost.login("BB0001", "123456"), "Setting Akun Saya", "Ganti PIN");
        GantiPinActivity gpin = AppHost.follow(GantiPinActivity.class);
        AccountHost.waitText(gpin, "080000000002");
        ((EditText) gpin.findViewById(R.id.input_userpass)).setText(old);
        ((EditText) gpin.findViewById(R.id.input_userpass_new)).setText(pin);
        ((EditText) gpin.findViewById(R.id.input_userpass_confirm)).setText(again);
        AccountHost.tap(gpin, R.id.cc_btn_2);
        return gpin;
    }

    /** The SMS the app handed to the phone's messaging app, null when none. */
    private static Intent sms(GantiPinActivity gpin) {
        for (Intent i; (i = shadowOf(gpin).getNextStartedActivity()) != null; ) {
            if (i.getDataString() != null && i.getDataString().startsWith("sms:")) return i;
        }
        return null;
    }

    @Test
    public void changePinBySms() {
        GantiPinActivity gpin = open("123456", "246810", "246810");
        Intent sms = sms(gpin);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:080000000002", sms.getDataString());
        assertEquals("UBAH*123456*246810*246810", sms.getStringExtra("sms_body"));
        assertEquals("080000000002", ((TextView) gpin.findViewById(R.id.cc_label_2)).getText().toString());
    }

    @Test
    public void wrongOldPinOrConfirmationRefused() {
        GantiPinActivity gpin = open("111111", "246810", "246810");
        AccountHost.confirm("PIN tidak sesuai");
        assertNull(sms(gpin));
        ((EditText) gpin.findViewById(R.id.input_userpass)).setText("123456");
        ((EditText) gpin.findViewById(R.id.input_userpass_confirm)).setText("246811");
        AccountHost.tap(gpin, R.id.cc_btn_2);
        AccountHost.confirm("tidak sama");
        assertNull(sms(gpin));
    }
}
