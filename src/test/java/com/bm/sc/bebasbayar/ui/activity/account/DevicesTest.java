package com.bm.sc.bebasbayar.ui.activity.account;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Accounts;
import standin.Area4Account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Devices (J22): a browser session signed off, 2-step login switched on with the OTP, a Google link removed. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    @Test
    public void signOffTwoStepAndUnlinkSocial() {
        // a release build names its Facebook app (R.string.facebook_app_id) and BBApplication starts the SDK
        FacebookSdk.setApplicationId("100000000000001");
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        final Accounts.Account agent = AccountHost.newAgent("Agen Perangkat", "BB0001");
        agent.social.put("GOOGLE", "g-" + agent.id);
        AccountHost.sideMenu(AppHost.login(agent.id, agent.pin), "Setting Akun Saya", "Perangkat Saya");
        final DevicesActivity devices = AppHost.follow(DevicesActivity.class);
        final View screen = devices.getWindow().getDecorView();

        AccountHost.waitText(devices, "Chrome / Windows 10");
        AccountHost.rowOf(screen, "Chrome / Windows 10").findViewById(R.id.device_signoff).performClick();
        AppHost.waitFor("the browser signed off", () -> !AppHost.visibleText(screen).contains("Chrome / Windows 10"));
        assertFalse(Area4Account.deviceIds(AppHost.server(), agent.id).contains("WEB-" + agent.id));

        final CheckBox twoStep = devices.findViewById(R.id.cb_device);
        twoStep.performClick();
        AccountHost.confirm("Anda yakin akan mengaktifkan fitur 2 langkah keamanan akun?");
        AppHost.waitFor("the OTP form", () -> devices.findViewById(R.id.input_otp_bb) != null
                && devices.findViewById(R.id.input_otp_bb).isShown());
        ((EditText) devices.findViewById(R.id.input_otp_bb)).setText(Accounts.OTP);
        devices.findViewById(R.id.btn_popup).performClick();
        AppHost.waitFor("2-step login on", () -> Area4Account.twoStepLogin(AppHost.server(), agent.id));
        AppHost.waitFor("the box checked after reload", twoStep::isChecked);

        AccountHost.tapText(screen, "Media Sosial");
        AccountHost.waitText(devices, "GOOGLE");
        AccountHost.rowOf(screen, "GOOGLE").findViewById(R.id.device_signoff).performClick();
        AppHost.waitFor("the Google link removed", () -> agent.social.isEmpty());
        assertTrue(Area4Account.twoStepLogin(AppHost.server(), agent.id));
    }
}
