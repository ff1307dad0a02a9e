package com.bm.sc.bebasbayar.ui.activity.account;

import android.widget.EditText;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Area4Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Account details (J11) with notification preferences, and the profile edit (J12). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class DetailTest {

    private DetailActivity openDetail() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        AccountHost.sideMenu(home, "Setting Akun Saya", "Detail Akun");
        DetailActivity detail = AppHost.follow(DetailActivity.class);
        AccountHost.waitText(detail, "Demo Agen");
        return detail;
    }

    @Test
    public void detailsAndNotificationPreferences() {
        DetailActivity detail = openDetail();
        String shown = AppHost.visibleText(detail.getWindow().getDecorView());
        assertTrue(shown, shown.contains("081200000001") && shown.contains("Kota Jakarta Selatan"));
        assertTrue(shown, shown.contains("Kartu Identitas (KTP/SIM/Paspor)") && shown.contains("Bank BCA"));

        AccountHost.waitText(detail, "Notifikasi Aplikasi");
        AccountHost.tap(detail, R.id.bb_recycler_fab);
        AccountHost.tap(detail, R.id.paa_pref);
        AccountHost.tapText(detail.findViewById(com.orhanobut.dialogplus.R.id.dialogplus_outmost_container), "SMS");
        AccountHost.tap(detail, R.id.cdsf_submit);
        AccountHost.confirm("Pengaturan notifikasi berhasil disimpan");
        assertEquals("0", Area4Account.preference(AppHost.server(), "BB0001", "SMS"));
        assertEquals("1", Area4Account.preference(AppHost.server(), "BB0001", "EMAIL"));
    }

    @Test
    public void editProfile() {
        DetailActivity detail = openDetail();
        AccountHost.tap(detail, R.id.bb_recycler_fab);
        AccountHost.tap(detail, R.id.paa_account);
        DetailAccountActivity edit = AppHost.follow(DetailAccountActivity.class);
        ((EditText) edit.findViewById(R.id.input_alamat)).setText("Jl. Kenanga No. 7");
        ((EditText) edit.findViewById(R.id.input_pekerjaan)).setText("Pedagang");
        AccountHost.tap(edit, R.id.btn_save);
        AccountHost.confirm("berhasil diperbarui");
        AccountHost.result(detail, edit);

        AccountHost.waitText(detail, "Jl. Kenanga No. 7");
        AccountHost.waitText(detail, "Pedagang");
        assertEquals("Jl. Kenanga No. 7", AppHost.server().accounts.find("BB0001").address);
    }
}
