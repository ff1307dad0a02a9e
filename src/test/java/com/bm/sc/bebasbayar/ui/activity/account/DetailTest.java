/*
 * Drives the account details screen and the editors it opens, checking what the screen shows and
 * what the server's account record holds afterwards. openDetail logs in, opens the details and
 * stores the account in the agent field, so it must run before any test reads that field. The
 * editors are reached from the floating button's menu or from a document row. Each editor's result
 * is handed back to the details screen before its new state is checked. picture makes the
 * solid-colour bitmaps used as the gallery image and the camera photo.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.setting.session.AppSession;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Accounts;
import standin.AccountMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account details with notification preferences, profile edit, bank account, documents. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class DetailTest {

    /**
     * Set by openDetail and read by tests that check the server record through it.
     */
    private Accounts.Account agent;

    /** Logs the agent in and opens its details from the side menu. */
    private DetailActivity openDetail(Accounts.Account a) {
        agent = a;
        AppHost.sideMenu(AppHost.login(a.id, a.pin), "Setting Akun Saya", "Detail Akun");
        DetailActivity detail = AppHost.follow(DetailActivity.class);
        // Waiting for the owner name ensures the details have loaded before any tap.
        AccountHost.waitText(detail, a.owner);
        return detail;
    }

    @Test
    public void detailsAndNotificationPreferences() {
        DetailActivity detail = openDetail(AppHost.server().accounts.find("BB0001"));
        String shown = AppHost.visibleText(detail.getWindow().getDecorView());
        // The demo account's phone, city, identity document and bank must all be shown.
        assertTrue(shown, shown.contains("081200000001") && shown.contains("Kota Jakarta Selatan"));
        assertTrue(shown, shown.contains("Kartu Identitas (KTP/SIM/Paspor)") && shown.contains("Bank BCA"));

        AccountHost.waitText(detail, "Notifikasi Aplikasi");
        // The floating button opens a menu whose preference item brings up a dialog of
        // notification channels.
        AccountHost.tap(detail, R.id.bb_recycler_fab);
        AccountHost.tap(detail, R.id.paa_pref);
        // SMS is tapped inside the dialog's outer container, which is found by the dialogplus
        // library's own id.
        AccountHost.tapText(detail.findViewById(com.orhanobut.dialogplus.R.id.dialogplus_outmost_container), "SMS");
        AccountHost.tap(detail, R.id.cdsf_submit);
        AccountHost.confirm("Pengaturan notifikasi berhasil disimpan");
        // The server must then hold 0 for SMS, while EMAIL keeps 1.
        assertEquals("0", AccountMenu.preference(AppHost.server(), "BB0001", "SMS"));
        assertEquals("1", AccountMenu.preference(AppHost.server(), "BB0001", "EMAIL"));
    }

    @Test
    public void editProfile() {
        DetailActivity detail = openDetail(AppHost.server().accounts.find("BB0001"));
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
        // The new address must also reach the server record, not only the screen.
        assertEquals("Jl. Kenanga No. 7", AppHost.server().accounts.find("BB0001").address);
    }

    private static Bitmap picture(int color) {
        // A 1200 by 800 ARGB_8888 bitmap filled with a single colour.
        Bitmap b = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void addBankAccount() {
        DetailActivity detail = openDetail(AccountHost.newAgent("Agen Rekening", "BB0001"));
        AccountHost.tap(detail, R.id.bb_recycler_fab);
        AccountHost.tap(detail, R.id.paa_bank);
        DetailBankActivity bank = AppHost.follow(DetailBankActivity.class);
        // A bank picker dialog is answered as soon as the bank editor opens, before the fields are
        // filled.
        AccountHost.tapInDialog("Bank BNI");
        ((EditText) bank.findViewById(R.id.input_norek)).setText("0123456789");
        ((EditText) bank.findViewById(R.id.input_atas_nama)).setText("Agen Rekening");
        ((EditText) bank.findViewById(R.id.input_cabang)).setText("KCP Depok");
        AccountHost.tap(bank, R.id.btn_save);
        AccountHost.confirm("menunggu verifikasi");
        AccountHost.result(detail, bank);

        // The tap reveals the section where the new account is expected with its unverified
        // status.
        AccountHost.tap(detail, R.id.detail_bank_include_rejected);
        AccountHost.waitText(detail, "status: Belum terverifikasi");
        AccountHost.waitText(detail, "0123456789");
        assertEquals("0123456789", agent.detail().get(24));
        assertEquals("0", agent.detail().get(28));
    }

    @Test
    public void uploadIdentityCardAndSelfie() throws Exception {
        DetailActivity detail = openDetail(AccountHost.newAgent("Agen Dokumen", "BB0001"));
        // Rows are read by index, 0 for the identity card and 1 for the selfie, so both must be
        // laid out.
        RecyclerView docs = detail.findViewById(R.id.detail_document_recycler);

        // identity card: a picture from the gallery
        docs.getChildAt(0).findViewById(R.id.upload_img).performClick();
        DetailDocumentActivity doc = AppHost.follow(DetailDocumentActivity.class);
        AccountHost.tap(doc, R.id.detail_browse);
        // Browse starts a chooser for a result, which the test answers with the URI of a PNG it
        // writes to the app's cache.
        Intent gallery = AccountHost.startedForResult(doc, Intent.ACTION_CHOOSER);
        File png = new File(doc.getCacheDir(), "ktp.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(doc).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        AccountHost.tap(doc, R.id.btn_upload);
        AccountHost.confirm("berhasil diunggah");
        AccountHost.result(detail, doc);
        AccountHost.waitText(detail, "Menunggu Verifikasi");

        // selfie: the front camera's photo after the countdown
        docs.getChildAt(1).findViewById(R.id.upload_img).performClick();
        DetailDocSelfieActivity selfie = AppHost.follow(DetailDocSelfieActivity.class);
        AccountHost.tap(selfie, R.id.capture);
        Intent camera = AccountHost.startedForResult(selfie, MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app in front hides the app's screens: waiting for its photo does not lock the app.
        AppHost.leaveApp();
        AppHost.bringBack(selfie);
        // After the camera's return, the session must not be locked.
        assertFalse(new AppSession(selfie).isLocked());
        // The camera result carries the photo as a Bitmap in the data extra.
        shadowOf(selfie).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture(Color.GREEN)));
        AccountHost.confirm("berhasil diunggah");
        AccountHost.result(detail, selfie);

        // Passes when no document is left unuploaded and the waiting status appears at least
        // twice. indexOf and lastIndexOf differ only when there are two or more occurrences, and
        // both are -1 when there are none.
        AppHost.waitFor("both documents waiting for verification", () -> {
            String shown = AppHost.visibleText(detail.getWindow().getDecorView());
            return !shown.contains("Belum diunggah") && shown.indexOf("Menunggu Verifikasi") != shown.lastIndexOf("Menunggu Verifikasi");
        });
        // both pictures reached the server as base64 JPEG
        assertTrue(AccountMenu.documentPicture(AppHost.server(), agent.id, "KTP").startsWith("/9j/"));
        assertTrue(AccountMenu.documentPicture(AppHost.server(), agent.id, "KTP_Selfie").startsWith("/9j/"));
    }
}
