/*
 * Pays a home phone bill through UbpHost, then saves its receipt twice from the print button: once
 * as a screenshot in the public Pictures folder, and once as a PDF that BBDownloadManager writes
 * to Downloads. Both files are named after the transaction id the server logged.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp;

import android.content.Intent;
import android.os.Environment;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.service.BBDownloadManager;
import com.bm.sc.bebasbayar.ui.activity.PaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.Accounts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The receipt of a paid bill saved as an image and as a PDF (the server's pdf_stream, through BBDownloadManager). */
@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {

    @Test
    public void savesTheReceiptAsImageAndPdf() throws Exception {
        TelkomActivity screen = UbpHost.open("Telepon Rumah", TelkomActivity.class);
        long before = UbpHost.balance();
        UbpHost.closeGuide(screen);
        UbpHost.type(screen, R.id.input_idpel, "0225550199");
        PaymentActivity receipt = UbpHost.inquireAndPayTo(screen);
        // paid checks the last logged transaction, the balance drop, and the receipt's total and
        // reference, then returns that transaction.
        Accounts.Trx t = UbpHost.paid(before, UbpHost.screen(receipt), "TELEPON", "0225550199");
        String name = "BebasBayar-Struk-" + t.id;

        UbpHost.tap(receipt, R.id.btn_print);
        UbpHost.tapText(receipt, "Tangkapan Layar");
        File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        AppHost.waitFor("the screenshot", image::isFile);

        UbpHost.tap(receipt, R.id.btn_print);
        UbpHost.tapText(receipt, "Simpan PDF");
        Intent download;
        // Skips other started services until the BBDownloadManager request turns up; an empty
        // queue yields null, and the loop condition then throws.
        do {
            download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!download.getComponent().getClassName().equals(BBDownloadManager.class.getName()));
        // Robolectric does not run started services, so the download service is built here and
        // handed the intent.
        Robolectric.buildIntentService(BBDownloadManager.class, download).create().handleIntent();
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name + ".pdf");
        AppHost.waitFor("the PDF", pdf::isFile);
        String content = new String(Files.readAllBytes(pdf.toPath()), "UTF-8");
        // The saved file must begin with the PDF header and carry the reference number.
        assertTrue(content, content.startsWith("%PDF") && content.contains("NO. REF : " + t.id));
    }
}
