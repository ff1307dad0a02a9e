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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.Accounts;
import standin.Area4Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a bank account (J13) and uploading identity documents (J14), from the account details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
@GraphicsMode(GraphicsMode.Mode.LEGACY) // the native BitmapFactory.decodeFile needs java.io opened on JDK 17
public class DocumentBankTest {

    private Accounts.Account agent;

    /** A new agent under BB0001 (no bank, no documents), logged in; its details screen. */
    private DetailActivity detailOfNewAgent(String name) {
        agent = AccountHost.newAgent(name, "BB0001");
        AccountHost.sideMenu(AppHost.login(agent.id, agent.pin), "Setting Akun Saya", "Detail Akun");
        DetailActivity detail = AppHost.follow(DetailActivity.class);
        AccountHost.waitText(detail, name);
        return detail;
    }

    private static Bitmap picture(int color) {
        Bitmap b = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void addBankAccount() {
        DetailActivity detail = detailOfNewAgent("Agen Rekening");
        AccountHost.tap(detail, R.id.bb_recycler_fab);
        AccountHost.tap(detail, R.id.paa_bank);
        DetailBankActivity bank = AppHost.follow(DetailBankActivity.class);
        AccountHost.tapInDialog("Bank BNI");
        ((EditText) bank.findViewById(R.id.input_norek)).setText("0123456789");
        ((EditText) bank.findViewById(R.id.input_atas_nama)).setText("Agen Rekening");
        ((EditText) bank.findViewById(R.id.input_cabang)).setText("KCP Depok");
        AccountHost.tap(bank, R.id.btn_save);
        AccountHost.confirm("menunggu verifikasi");
        AccountHost.result(detail, bank);

        AccountHost.tap(detail, R.id.detail_bank_include_rejected);
        AccountHost.waitText(detail, "status: Belum terverifikasi");
        AccountHost.waitText(detail, "0123456789");
        assertEquals("0123456789", agent.detail().get(24));
        assertEquals("0", agent.detail().get(28));
    }

    @Test
    public void uploadIdentityCardAndSelfie() throws Exception {
        DetailActivity detail = detailOfNewAgent("Agen Dokumen");
        RecyclerView docs = detail.findViewById(R.id.detail_document_recycler);

        // identity card: a picture from the gallery
        docs.getChildAt(0).findViewById(R.id.upload_img).performClick();
        DetailDocumentActivity doc = AppHost.follow(DetailDocumentActivity.class);
        AccountHost.tap(doc, R.id.detail_browse);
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
        shadowOf(selfie).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture(Color.GREEN)));
        AccountHost.confirm("berhasil diunggah");
        AccountHost.result(detail, selfie);

        AccountHost.waitText(detail, "Foto Selfie dengan Kartu Identitas");
        String shown = AppHost.visibleText(detail.getWindow().getDecorView());
        assertTrue(shown, shown.indexOf("Menunggu Verifikasi") != shown.lastIndexOf("Menunggu Verifikasi"));
        // both pictures reached the server as base64 JPEG
        assertTrue(Area4Account.documentPicture(AppHost.server(), agent.id, "KTP").startsWith("/9j/"));
        assertTrue(Area4Account.documentPicture(AppHost.server(), agent.id, "KTP_Selfie").startsWith("/9j/"));
    }
}
