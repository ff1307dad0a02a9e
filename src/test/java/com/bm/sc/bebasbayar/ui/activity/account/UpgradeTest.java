package com.bm.sc.bebasbayar.ui.activity.account;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;
import standin.Area4Account;

import static org.junit.Assert.assertEquals;

/** Upgrade of the account (J15): the phone verified on the way, the fee taken, the level raised. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Test
    public void verifyPhoneThenUpgrade() {
        Accounts.Account agent = AccountHost.newAgent("Agen Upgrade", "BB0001");
        Area4Account.unverifiedPhone(agent);
        Area4Account.verifyDocuments(AppHost.server(), agent.id);
        AppHost.server().accounts.credit(agent, "DEPOSIT", agent.id, 100000, "Deposit");

        AccountHost.sideMenu(AppHost.login(agent.id, agent.pin), "Setting Akun Saya", "Upgrade Akun");
        UpgradeActivity upgrade = AppHost.follow(UpgradeActivity.class);
        AccountHost.waitText(upgrade, "Lengkapi syarat berikut untuk upgrade ke Priority");
        AccountHost.tapText(upgrade.findViewById(R.id.account_upgrade_requirement), "Verifikasi Nomor HP");

        String sent = AccountHost.confirm("Kode verifikasi telah dikirim");
        assertEquals(false, sent.contains("ulang"));
        View form = ((DialogFragment) upgrade.getSupportFragmentManager().findFragmentByTag("verify_phone")).getDialog()
                .getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.input_verification_code)).setText(Accounts.OTP);
        form.findViewById(R.id.btn_verify).performClick();
        AccountHost.confirm("berhasil diverifikasi");

        AccountHost.waitText(upgrade, "Semua syarat upgrade ke Priority sudah terpenuhi");
        AccountHost.tap(upgrade, R.id.btn_upgrade);
        AccountHost.confirm("yakin akan melakukan upgrade");
        AccountHost.confirm("berhasil di-upgrade ke Priority");
        UpgradeActivity reloaded = AppHost.follow(UpgradeActivity.class);
        AccountHost.waitText(reloaded, "Akun Anda sudah berada di level tertinggi.");
        AccountHost.waitText(reloaded, "Premium");

        assertEquals("103", agent.level);
        assertEquals(50000, agent.balance);
    }
}
