package com.bm.sc.bebasbayar.ui;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.FirebaseSession;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.bebasbayar.ui.activity.account.DetailActivity;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login screen's Google and Facebook buttons start their sign-in screens, whose results
 * (the host's part) are handed back to the app, then the social login (SIGNONS) replies 133 and 132.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {

    /** Google, reply 133: the e-mail belongs to BB0001; the "Tautkan Akun" panel links the account, then home. */
    @Test
    public void existingEmailLinksAccount() throws Exception {
        Accounts.Account agent = AppHost.server().accounts.find("BB0001");
        String gid = "10" + System.nanoTime();
        MainActivityLogin login = AppHost.start();
        AppHost.tap(login, R.id.btn_google);
        AccessHost.handBack(login, AccessHost.googleSignIn(gid, agent.email, "Demo Agen"));
        AppHost.waitFor("the link panel", () -> login.findViewById(R.id.layout_activate_sosmed).isShown());
        assertEquals(agent.owner, ((TextView) login.findViewById(R.id.sosmed_name)).getText().toString());
        assertEquals("0812****0001", ((TextView) login.findViewById(R.id.sosmed_hp)).getText().toString());
        AppHost.tap(login, R.id.btn_login);
        HomeActivitySC home = AppHost.follow(HomeActivitySC.class);
        assertEquals(gid, agent.social.get("GOOGLE"));
        AppSession s = new AppSession(home);
        assertEquals("BB0001", s.retrieve("prop:app:merchantid"));
        assertEquals("1", s.retrieve("prop:app:logged:sosmed"));
        assertTrue(s.retrieve("prop:app:merchantpin").isEmpty());
    }

    /** Facebook, reply 132: not registered; the register screen opens on its social form, and the new account is linked. */
    @Test
    public void newEmailRegistersThenLinks() throws Exception {
        String fid = "11" + System.nanoTime(), email = "rina." + fid + "@contoh.co.id";
        String phone = RegisterTest.newPhone();
        MainActivityLogin login = AppHost.start();
        AppHost.tap(login, R.id.btn_fb);
        AccessHost.handBack(login, AccessHost.facebookSignIn(fid, email, "Rina Wulandari"));
        MainActivityRegister reg = AppHost.follow(MainActivityRegister.class);
        assertTrue(reg.findViewById(R.id.layout_frm_sosmed).isShown());
        assertEquals(View.GONE, reg.findViewById(R.id.layout_frm_register).getVisibility());
        assertEquals("Selamat datang Rina Wulandari, silahkan lengkapi data Anda untuk memulai",
                ((TextView) reg.findViewById(R.id.frm_sosmed_greet)).getText().toString());
        ((EditText) reg.findViewById(R.id.input_sosmed_phone)).setText(phone);
        AppHost.tap(reg, R.id.btn_register);
        assertTrue(AccessHost.dialogText().startsWith("Pendaftaran berhasil."));
        AppHost.confirmDialog();
        Accounts.Account made = AppHost.server().accounts.find(phone);
        assertEquals(email, made.email);

        shadowOf(login).callOnActivityResult(MainActivityLogin.RESULT_CODE_REGISTER,
                shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        // a new account has no identity data yet: the app asks for it and opens the detail screen
        assertEquals("Silahkan isi data identitas diri Anda!", AccessHost.dialogTitle());
        AppHost.confirmDialog();
        DetailActivity detail = AppHost.follow(DetailActivity.class);
        assertEquals(fid, made.social.get("FACEBOOK"));
        assertEquals(made.id, new AppSession(detail).retrieve("prop:app:merchantid"));
        assertEquals("1", new AppSession(detail).retrieve("prop:app:logged:sosmed"));
        assertTrue(AppHost.server().seen().contains("api/socialmedia/change_status"));
    }

    /** Reply 132 opens the register screen; the agent comes back and logs in with id + PIN instead: a PIN session. */
    @Test
    public void pinLoginAfterUnregisteredSocialKeepsPin() throws Exception {
        String fid = "13" + System.nanoTime();
        MainActivityLogin login = AppHost.start();
        AppHost.tap(login, R.id.btn_fb);
        AccessHost.handBack(login, AccessHost.facebookSignIn(fid, "sari." + fid + "@contoh.co.id", "Sari"));
        AppHost.follow(MainActivityRegister.class);
        AppSession s = new AppSession(AppHost.login(login, "BB0001", "123456"));
        assertEquals("123456", s.retrieve("prop:app:merchantpin"));
        assertTrue(s.retrieve("prop:app:logged:sosmed").isEmpty());
    }

    /** A stored referrer (utm_source, here BB0002's phone) stays the upline of a registration from the social form. */
    @Test
    public void socialRegisterKeepsStoredReferrer() throws Exception {
        String fid = "14" + System.nanoTime(), phone = RegisterTest.newPhone();
        MainActivityLogin login = AppHost.start();
        new FirebaseSession(login).store(FirebaseSession.PROPERTY_UTM_SOURCE, AppHost.server().accounts.find("BB0002").phone);
        AppHost.tap(login, R.id.btn_fb);
        AccessHost.handBack(login, AccessHost.facebookSignIn(fid, "dewi." + fid + "@contoh.co.id", "Dewi"));
        MainActivityRegister reg = AppHost.follow(MainActivityRegister.class);
        ((EditText) reg.findViewById(R.id.input_sosmed_phone)).setText(phone);
        AppHost.tap(reg, R.id.btn_register);
        assertTrue(AccessHost.dialogText().startsWith("Pendaftaran berhasil."));
        assertEquals("BB0002", AppHost.server().accounts.find(phone).upline);
    }

    /** A Google sign-in that fails (the host hands back a network error) names Google in its message. */
    @Test
    public void failedGoogleSignInNamesGoogle() {
        MainActivityLogin login = AppHost.start();
        AppHost.tap(login, R.id.btn_google);
        AccessHost.handBack(login, new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.NETWORK_ERROR)));
        assertEquals("Gagal masuk dengan akun google.", AccessHost.dialogText());
    }
}
