/*
 * Drives the account settings screens from the side menu, checking both what each screen shows and
 * what the server's account records hold afterwards. Each test logs in, follows the activity that
 * was started, works its views and then reads the server through Accounts and AccountMenu. The PIN
 * tests instead read the SMS intent handed to the messaging app. The device tests share
 * turnTwoStepOn, which needs the Devices screen already loaded. The place test replaces the
 * platform geocoder with PlaceGeocoder so it can record which thread asked.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.bebasbayar.ui.activity.info.ReportingActivity;
import com.facebook.login.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import standin.Accounts;
import standin.AccountMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account menu: PIN change, upgrade, summary, downlines, devices. */
@RunWith(RobolectricTestRunner.class)
public class AccountMenuTest {

    /**
     * Logs in as BB0001 with PIN 123456 and opens the change-PIN screen. It waits until the centre
     * list, including cc_2, is shown before filling the old, new and repeated PIN, so that
     * cc_btn_2 is tapped on a loaded screen.
     */
    private GantiPinActivity open(String old, String pin, String again) {
        AppHost.sideMenu(AppHost.login("BB0001", "123456"), "Setting Akun Saya", "Ganti PIN");
        GantiPinActivity gpin = AppHost.follow(GantiPinActivity.class);
        AppHost.waitFor("the SMS centres", () -> gpin.findViewById(R.id.cc_2).isShown());
        ((EditText) gpin.findViewById(R.id.input_userpass)).setText(old);
        ((EditText) gpin.findViewById(R.id.input_userpass_new)).setText(pin);
        ((EditText) gpin.findViewById(R.id.input_userpass_confirm)).setText(again);
        AccountHost.tap(gpin, R.id.cc_btn_2);
        // Returns the activity so callers can read the intents it started, or correct the fields
        // and tap again.
        return gpin;
    }

    /** The SMS the app handed to the phone's messaging app, null when none. */
    private static Intent sms(GantiPinActivity gpin) {
        // Drains the shadow's queue of started activities. Every intent ahead of the first sms:
        // one is consumed and lost, so a second call only sees activities started after the first.
        // Intents with a null data string are skipped.
        for (Intent i; (i = shadowOf(gpin).getNextStartedActivity()) != null; ) {
            if (i.getDataString() != null && i.getDataString().startsWith("sms:")) return i;
        }
        // Null both when nothing was started and when nothing started had an sms: URI.
        return null;
    }

    @Test
    public void changePinBySms() {
        // The old PIN 123456 matches the login PIN, and the new and repeated PIN agree, so the app
        // should go straight to the SMS.
        GantiPinActivity gpin = open("123456", "246810", "246810");
        Intent sms = sms(gpin);
        String centre = ((TextView) gpin.findViewById(R.id.cc_label_2)).getText().toString();
        // The centre number must be 0 followed by 9 to 12 digits, and the intent's URI is built
        // from exactly that shown label.
        assertTrue(centre, centre.matches("0[0-9]{9,12}"));
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:" + centre, sms.getDataString());
        // The body joins a fixed keyword with the old, new and repeated PIN, separated by
        // asterisks in field order: 123456, 246810, 246810.
        assertEquals("UBAH*123456*246810*246810", sms.getStringExtra("sms_body"));
    }

    @Test
    public void wrongOldPinOrConfirmationRefused() {
        // 111111 is not the PIN that BB0001 logged in with, so the old-PIN check refuses before
        // any SMS is sent.
        GantiPinActivity gpin = open("111111", "246810", "246810");
        AccountHost.confirm("PIN tidak sesuai");
        assertNull(sms(gpin));
        ((EditText) gpin.findViewById(R.id.input_userpass)).setText("123456");
        ((EditText) gpin.findViewById(R.id.input_userpass_confirm)).setText("246811");
        // The old PIN is now right and only the confirmation differs, in its last digit (246810
        // against 246811), so this tap exercises the second check alone.
        AccountHost.tap(gpin, R.id.cc_btn_2);
        AccountHost.confirm("tidak sama");
        assertNull(sms(gpin));
    }

    @Test
    public void verifyPhoneThenUpgrade() {
        // A fresh agent under BB0001 takes the upgrade, so its level and balance change without
        // touching the demo account.
        Accounts.Account agent = AccountHost.newAgent("Agen Upgrade", "BB0001");
        // The server is set with an unverified phone, verified documents and a 100000 credit, so
        // the upgrade screen lists phone verification as a requirement to tap.
        AccountMenu.unverifiedPhone(agent);
        AccountMenu.verifyDocuments(AppHost.server(), agent.id);
        AppHost.server().accounts.credit(agent, "DEPOSIT", agent.id, 100000, "Deposit");

        AppHost.sideMenu(AppHost.login(agent.id, agent.pin), "Setting Akun Saya", "Upgrade Akun");
        UpgradeActivity upgrade = AppHost.follow(UpgradeActivity.class);
        AccountHost.waitText(upgrade, "Lengkapi syarat berikut untuk upgrade ke Priority");
        AccountHost.tapText(upgrade.findViewById(R.id.account_upgrade_requirement), "Verifikasi Nomor HP");

        // The dialog text is read to check that it is the first send's message, without the resend
        // wording.
        String sent = AccountHost.confirm("Kode verifikasi telah dikirim");
        assertEquals(false, sent.contains("ulang"));
        // The code form lives in the dialog of the fragment tagged verify_phone, so its views are
        // found under that dialog's decor view, not the activity's.
        View form = ((DialogFragment) upgrade.getSupportFragmentManager().findFragmentByTag("verify_phone")).getDialog()
                .getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.input_verification_code)).setText(Accounts.OTP);
        // The form is submitted with Accounts.OTP; wrong codes are not exercised here.
        form.findViewById(R.id.btn_verify).performClick();
        AccountHost.confirm("berhasil diverifikasi");

        // The upgrade button is tapped only after the screen reports that every requirement is
        // met.
        AccountHost.waitText(upgrade, "Semua syarat upgrade ke Priority sudah terpenuhi");
        AccountHost.tap(upgrade, R.id.btn_upgrade);
        // Two dialogs come in turn: the confirmation question, then the success message.
        AccountHost.confirm("yakin akan melakukan upgrade");
        AccountHost.confirm("berhasil di-upgrade ke Priority");
        // After the success a new UpgradeActivity is followed, and it must show the top-level
        // text.
        UpgradeActivity reloaded = AppHost.follow(UpgradeActivity.class);
        AccountHost.waitText(reloaded, "Akun Anda sudah berada di level tertinggi.");
        AccountHost.waitText(reloaded, "Premium");

        // Starting from the 100000 credited above, 50000 is expected to remain, and the level
        // string on the server record reads 103.
        assertEquals("103", agent.level);
        assertEquals(50000, agent.balance);
    }

    @Test
    public void summaryShowsTheAccountsTransactions() {
        Accounts.Account agent = AccountHost.newAgent("Agen Ringkasan", "BB0001");
        // The credit returns the transaction, whose time and id are needed later to find its row
        // and check the report query.
        Accounts.Trx deposit = AppHost.server().accounts.credit(agent, "DEPOSIT", agent.id, 75000, "Deposit via Bank BCA");
        AppHost.sideMenu(AppHost.login(agent.id, agent.pin), "Setting Akun Saya", "Ringkasan Akun");
        SummaryActivity summary = AppHost.follow(SummaryActivity.class);
        // One credited transaction, so the count reads 1 Transaksi, and 75000 is expected with a
        // dot as the thousands separator.
        AccountHost.waitText(summary, "1 Transaksi");
        String shown = AppHost.visibleText(summary.getWindow().getDecorView());
        assertTrue(shown, shown.contains("75.000") && shown.contains("DEPOSIT Deposit via Bank BCA"));

        // The row is found by its timestamp text in the yyyy-MM-dd HH:mm:ss form, so a change in
        // the screen's date format breaks this lookup.
        AccountHost.tapText(summary.findViewById(R.id.summary_transaction), Accounts.format(deposit.time, "yyyy-MM-dd HH:mm:ss"));
        Intent report = shadowOf(summary).getNextStartedActivity();
        assertEquals(ReportingActivity.class.getName(), report.getComponent().getClassName());
        // The report screen is asked to look up the same transaction by its id.
        assertEquals(deposit.id, report.getStringExtra("report:query:tag"));
    }

    @Test
    public void addDownlineAndSeeItInTheTree() {
        Accounts.Account agent = AccountHost.newAgent("Agen Jaringan", "BB0001");
        AppHost.sideMenu(AppHost.login(agent.id, agent.pin), "Setting Akun Saya", "Akun Downline");
        DownlineActivity downline = AppHost.follow(DownlineActivity.class);
        AccountHost.waitText(downline, "BB0001 - Demo Agen");

        AccountHost.tap(downline, R.id.downline_fab_group_add);
        DownlineAddActivity add = AppHost.follow(DownlineAddActivity.class);
        shadowOf(add).setIsTaskRoot(false); // opened over DownlineActivity in the same task
        // The suffix is 10000 plus nanoTime mod 90000, which gives five digits for a non-negative
        // clock. For example, a remainder of 34567 gives 085744567. The number varies per run, so
        // the lookup by phone below finds this new account.
        String phone = "0857" + (10000 + System.nanoTime() % 90000); // short fields: the body goes out encrypted
        ((EditText) add.findViewById(R.id.input_name)).setText("Eko");
        ((EditText) add.findViewById(R.id.input_handphone)).setText(phone);
        ((EditText) add.findViewById(R.id.input_email)).setText("e@b.id");
        ((EditText) add.findViewById(R.id.input_nominal)).setText("50000");
        // Tapping the bank field opens a dialog in which the bank is picked.
        AccountHost.tap(add, R.id.input_bank);
        AccountHost.tapInDialog("Bank BRI");
        AccountHost.tap(add, R.id.btn_register);
        AccountHost.confirm("Pendaftaran berhasil");
        AccountHost.result(downline, add);
        final TextView total = downline.findViewById(R.id.downline_total);
        // After the add screen's result goes back, the tree must show a total of 1 and one
        // downline on the first level.
        AppHost.waitFor("one downline", () -> total.getText().toString().equals("1"));
        assertEquals("1", ((TextView) downline.findViewById(R.id.downline_lv1)).getText().toString());

        // The server record, found by the phone used above, must name the agent as its upline and
        // keep the email.
        Accounts.Account eko = AppHost.server().accounts.find(phone);
        assertNotNull(eko);
        assertEquals(agent.id, eko.upline);
        assertEquals("e@b.id", eko.email);

        // The list screen opens from the tree's other button, and tapping the agent's own row
        // should bring up the new downline's name and id.
        AccountHost.tap(downline, R.id.downline_fab_group_list);
        DownlineListActivity list = AppHost.follow(DownlineListActivity.class);
        AccountHost.tapText(list.findViewById(R.id.downline_list_holder), "Agen Jaringan");
        AccountHost.waitText(list, "Eko");
        AccountHost.waitText(list, eko.id);
    }

    @Test
    public void signOffTwoStepLinkAndUnlinkSocial() {
        final Accounts.Account agent = AccountHost.newAgent("Agen Perangkat", "BB0001");
        // A Google link is put on the server record before the screen loads, so the social tab has
        // a row to unlink later.
        agent.social.put("GOOGLE", "g-" + agent.id);
        AppHost.sideMenu(AppHost.login(agent.id, agent.pin), "Setting Akun Saya", "Perangkat Saya");
        final DevicesActivity devices = AppHost.follow(DevicesActivity.class);
        final View screen = devices.getWindow().getDecorView();

        AccountHost.waitText(devices, "Chrome / Windows 10");
        // Signs off the browser session from its row; afterwards the server should no longer list
        // the WEB- device id for this agent.
        AccountHost.rowOf(screen, "Chrome / Windows 10").findViewById(R.id.device_signoff).performClick();
        AppHost.waitFor("the browser signed off", () -> !AppHost.visibleText(screen).contains("Chrome / Windows 10"));
        assertFalse(AccountMenu.deviceIds(AppHost.server(), agent.id).contains("WEB-" + agent.id));

        final CheckBox twoStep = devices.findViewById(R.id.cb_device);
        // Two-step is turned on through the shared helper, and the checkbox must reflect the
        // server state once the screen reloads.
        turnTwoStepOn(devices, agent);
        AppHost.waitFor("the box checked after reload", twoStep::isChecked);

        AccountHost.tapText(screen, "Media Sosial");
        AccountHost.waitText(devices, "GOOGLE");
        AccountHost.tap(devices, R.id.btn_fb);
        // The login result is fed back by hand. The first is an OK result with no extras, which
        // the app must treat as a failed login.
        shadowOf(devices).receiveResult(AccountHost.startedForResult(devices, LoginManager.ACTION_LOGIN), Activity.RESULT_OK, new Intent());
        AccountHost.confirm("Gagal masuk dengan akun facebook.");
        AccountHost.tap(devices, R.id.btn_fb);
        // A fresh id per run, also used in the picture URL; the link is checked through the server
        // record's FACEBOOK entry.
        String fid = "12" + System.nanoTime();
        shadowOf(devices).receiveResult(AccountHost.startedForResult(devices, LoginManager.ACTION_LOGIN), Activity.RESULT_OK,
                new Intent().putExtra("id", fid).putExtra("name", agent.owner)
                        .putExtra("picture", AppHost.server().url() + "/web/img/fb-" + fid + ".jpg"));
        AppHost.waitFor("the Facebook link", () -> fid.equals(agent.social.get("FACEBOOK")));
        AccountHost.waitText(devices, "FACEBOOK");
        // Unlinking the preset Google row must remove its key on the server, and two-step must
        // still be on after all of this.
        AccountHost.rowOf(screen, "GOOGLE").findViewById(R.id.device_signoff).performClick();
        AppHost.waitFor("the Google link removed", () -> !agent.social.containsKey("GOOGLE"));
        assertTrue(AccountMenu.twoStepLogin(AppHost.server(), agent.id));
    }

    /** With no PIN stored, the screen asks for it first; the 2-step switch then signs with that PIN. */
    @Test
    public void twoStepUsesPinAskedOnOpen() {
        final Accounts.Account agent = AccountHost.newAgent("Agen Tanpa PIN", "BB0001");
        HomeActivitySC home = AppHost.login(agent.id, agent.pin);
        // Removing the stored merchant PIN from the session makes the Devices screen prompt for it
        // on open.
        new AppSession(home).remove("prop:app:merchantpin");
        AppHost.sideMenu(home, "Setting Akun Saya", "Perangkat Saya");
        final DevicesActivity devices = AppHost.follow(DevicesActivity.class);
        // The PIN prompt uses the same input_otp_bb field and btn_popup button that the OTP step
        // uses later.
        AppHost.waitFor("the PIN prompt", () -> devices.findViewById(R.id.input_otp_bb) != null);
        ((EditText) devices.findViewById(R.id.input_otp_bb)).setText(agent.pin);
        AppHost.tap(devices, R.id.btn_popup);
        // The device list is awaited only after the PIN has been given.
        AccountHost.waitText(devices, "Chrome / Windows 10");

        turnTwoStepOn(devices, agent);
    }

    /** Offline, the device list is asked once more, and each failure shows its message once. */
    @Test
    public void offlineDeviceListIsRetriedOnce() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        // The shadowed connectivity manager reports a disconnected Wi-Fi network as the active
        // one, so the app sees no connection.
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        AppHost.sideMenu(home, "Setting Akun Saya", "Perangkat Saya");
        AppHost.follow(DevicesActivity.class);
        AccountHost.confirm("Gagal mendapatkan daftar device");
        // Beneath it, the one retry's failure; nothing more is asked.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }

    /** The device's place is looked up off the UI thread and shown in its row. */
    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void devicePlaceLookedUpOffTheUiThread() {
        // The shadow geocoder answers with one address, so the row shows that address line once
        // the lookup finishes.
        AppHost.sideMenu(AppHost.login("BB0001", "123456"), "Setting Akun Saya", "Perangkat Saya");
        DevicesActivity devices = AppHost.follow(DevicesActivity.class);
        AccountHost.waitText(devices, "Jakarta Pusat");
        // Fails if any lookup ran on the main looper, even once, because the flag is only ever
        // OR-ed towards true.
        assertFalse(PlaceGeocoder.onUiThread);
    }

    /** The phone's geocoder: one place for any point, noting whether the UI thread asked. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Static so the test can read it without a shadow instance. Volatile because the
         * geocoder's calling thread writes it and the test thread reads it.
         */
        static volatile boolean onUiThread;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // OR-ing keeps the flag true once any call came from the main looper, so later
            // background calls cannot clear it.
            onUiThread |= Looper.myLooper() == Looper.getMainLooper();
            // Returns one address in the default locale, whatever the point or maxResults.
            Address place = new Address(Locale.getDefault());
            place.setAddressLine(0, "Jakarta Pusat");
            return Collections.singletonList(place);
        }
    }

    /** Ticks the 2-step switch, confirms, enters the OTP and waits for the server to have it on. */
    private static void turnTwoStepOn(DevicesActivity devices, Accounts.Account agent) {
        // Clicks the switch directly, so the screen must already show it; callers wait for the
        // device list first.
        devices.<CheckBox>findViewById(R.id.cb_device).performClick();
        AccountHost.confirm("Anda yakin akan mengaktifkan fitur 2 langkah keamanan akun?");
        // Both null and shown are checked because the field may not exist until the form is
        // inflated.
        AppHost.waitFor("the OTP form", () -> devices.findViewById(R.id.input_otp_bb) != null
                && devices.findViewById(R.id.input_otp_bb).isShown());
        ((EditText) devices.findViewById(R.id.input_otp_bb)).setText(Accounts.OTP);
        devices.findViewById(R.id.btn_popup).performClick();
        // Returns only once the server reports two-step login on for the agent, so callers can
        // then check the reloaded screen.
        AppHost.waitFor("2-step login on", () -> AccountMenu.twoStepLogin(AppHost.server(), agent.id));
    }
}
