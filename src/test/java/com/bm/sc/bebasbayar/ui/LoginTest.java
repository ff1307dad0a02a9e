/*
 * Exercises the start with a stored session and the id-plus-PIN login against the test server. It
 * checks what the login writes into AppSession and DataSession, which requests the server saw, the
 * balance shown on the home screen and the GPS fix sent afterwards. It also covers the wrong-PIN
 * message and the OTP step for a new device, where the same login button first sends the
 * credentials and then the code.
 */
package com.bm.sc.bebasbayar.ui;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start with a session, and the login with id + PIN (wrong PIN, OTP step). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** A second start after a login goes from IntroActivity straight home, without the intro slides. */
    @Test
    public void startWithSessionGoesHome() {
        // The first login leaves a session stored, so the next IntroActivity start finds it.
        AppHost.login("BB0001", "123456");
        IntroActivity intro = AppHost.launch(IntroActivity.class, null);
        // The intro shows a dialog that has to be confirmed before it moves on to the home screen.
        AppHost.confirmDialog();
        HomeActivitySC home = AppHost.follow(HomeActivitySC.class);
        android.support.v4.view.ViewPager pager = intro.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        // With a session present, the intro's pager holds one slide instead of the full set.
        assertEquals("only the splash slide", 1, pager.getAdapter().getCount());
        assertEquals("BB0001", new AppSession(home).retrieve("prop:app:merchantid"));
    }

    /** The login also sends the device's GPS fix (device/updateLocation), which the server keeps. */
    @Test
    public void loginStoresSessionAndShowsBalance() {
        Accounts.Account agent = AppHost.server().accounts.find("BB0001");
        // Clearing the server's stored location means the wait at the end can pass only on a fresh
        // update from this login.
        agent.location = "";
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.1754);
        fix.setLongitude(106.8272);
        fix.setTime(System.currentTimeMillis());
        // The last known fix is set before the login so the app can read it when it reports the
        // location.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        AppSession s = new AppSession(home);
        assertEquals("BB0001", s.retrieve("prop:app:merchantid"));
        assertEquals("123456", s.retrieve("prop:app:merchantpin"));
        assertEquals(agent.phone, s.retrieve("prop:app:handphone"));
        assertEquals(agent.owner, s.retrieve("prop:app:ownername"));
        assertEquals(agent.privilege, s.retrieve("prop:app:privilege"));
        // The balance is stored as a decimal string, so it is parsed as a double and truncated to
        // compare with the server's long.
        assertEquals(agent.balance, (long) Double.parseDouble(s.retrieve("prop:app:balance")));
        assertFalse(new DataSession(home).retrieve("prop:temp:bank").isEmpty());
        // seen() lists requests the server received; "mp#" entries name payment-host calls.
        assertTrue(AppHost.server().seen().containsAll(java.util.Arrays.asList("api/login",
                "mp#ACCMNGMT:GDETAILACC", "mp#ADMTRASI:MENU", "api/login/privileges")));
        String shown = AppHost.visibleText(home.getWindow().getDecorView());
        // The screen shows the rupiah amount without its ",00" decimal part.
        assertTrue(shown, shown.contains(Accounts.rupiah(agent.balance).replace(",00", "")));
        // The location reaches the server after the home screen is up, so the test polls rather
        // than asserting once.
        AppHost.waitFor("the location stored", () -> agent.location.equals("-6.1754,106.8272"));
    }

    @Test
    public void wrongPinShowsServerMessage() {
        MainActivityLogin login = AppHost.start();
        ((EditText) login.findViewById(R.id.input_userid)).setText("BB0001");
        ((EditText) login.findViewById(R.id.input_userpass)).setText("111111");
        AppHost.tap(login, R.id.btn_login);
        assertEquals("PIN yang Anda masukkan salah", AccessHost.dialogText());
        // A refused login stores no merchant id.
        assertTrue(new AppSession(login).retrieve("prop:app:merchantid").isEmpty());
    }

    /** BB0002 logs in from a new device: reply 130 asks for the SMS code, SIGNONV with it lands home. */
    @Test
    public void otpStepThenHome() {
        MainActivityLogin login = AppHost.start();
        ((EditText) login.findViewById(R.id.input_userid)).setText("BB0002");
        ((EditText) login.findViewById(R.id.input_userpass)).setText("654321");
        AppHost.tap(login, R.id.btn_login);
        // The OTP panel replaces the login panel, which the next line confirms is hidden.
        AppHost.waitFor("the OTP panel", () -> login.findViewById(R.id.layout_otp_bb).isShown());
        assertFalse(login.findViewById(R.id.layout_login).isShown());
        assertTrue(((TextView) login.findViewById(R.id.otp_desc)).getText().toString()
                .startsWith("Perangkat baru terdeteksi. Masukkan kode OTP"));
        ((EditText) login.findViewById(R.id.input_otp_bb)).setText(Accounts.OTP);
        // The same button now sends the code entered in the OTP field.
        AppHost.tap(login, R.id.btn_login);
        HomeActivitySC home = AppHost.follow(HomeActivitySC.class);
        assertEquals("BB0002", new AppSession(home).retrieve("prop:app:merchantid"));
        assertEquals("654321", new AppSession(home).retrieve("prop:app:merchantpin"));
    }
}
