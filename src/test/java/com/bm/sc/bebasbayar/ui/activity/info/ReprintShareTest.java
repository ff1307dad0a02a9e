/*
 * Writes a transfer into the server's accounts: a debit on BB0002 and a matching credit on BB0001
 * whose "reff" extra holds the debit's id. It then finds the credit in BB0001's transfer report
 * and opens its receipt. Each receipt button is used in turn. Print starts PrintingActivity with
 * the receipt text, and screenshot writes a JPEG under Pictures and toasts its path. Save-PDF is
 * carried out by BBDownloadManager, and share starts a chooser whose link is fetched from the test
 * server and checked.
 */
package com.bm.sc.bebasbayar.ui.activity.info;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.service.BBDownloadManager;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.bebasbayar.ui.activity.PrintingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A past receipt (from the transfer report) printed, saved as image and PDF, and shared. */
@RunWith(RobolectricTestRunner.class)
public class ReprintShareTest {

    @Test
    public void receivedTransferPrintedSavedAndShared() throws Exception {
        AppHost.ensureBalance("BB0002");
        Accounts accounts = AppHost.server().accounts;
        Accounts.Account from = accounts.find("BB0002"), to = accounts.find("BB0001");
        // nanoTime makes the note unique, so the report search below matches only this run's
        // transfer.
        String note = "arisan " + System.nanoTime();
        Accounts.Trx out = accounts.debit(from, "SCTI", to.id, 42000, 0, "Transfer ke BB0001 " + note);
        Accounts.Trx in = accounts.credit(to, "SCTI", from.id, 42000, "Transfer dari BB0002 " + note);
        // Links the received credit to the sender's debit.
        in.extra.put("reff", out.id);

        HomeActivitySC home = AppHost.login("BB0001", "123456");
        InfoHost.sideMenu(home, "Laporan", "Laporan Transfer");
        ReportingActivity report = AppHost.follow(ReportingActivity.class);
        RecyclerView rows = (RecyclerView) report.findViewById(R.id.report_recycler_container);
        AppHost.waitForText(rows, note);
        // substring(7) drops "arisan " (7 characters), leaving only the nanoTime digits as the
        // search term.
        report.setSearchText(note.substring(7));
        // The row is picked by the credit's reference, which is also the NO. REF on the receipt
        // and its file names.
        InfoHost.tapRow(rows, "No Reff: " + in.id);
        View receipt = ReportingTest.receipt(report);
        assertTrue(AppHost.visibleText(receipt).replace('\u00a0', ' ').contains("KETERANGAN  : Transfer dari BB0002 " + note));

        Application app = RuntimeEnvironment.getApplication();
        receipt.findViewById(R.id.btn_print).performClick();
        // Reads the next activity start the application shadow recorded, which must be the print
        // screen.
        Intent print = shadowOf(app).getNextStartedActivity();
        assertEquals(PrintingActivity.class.getName(), print.getComponent().getClassName());
        assertTrue(print.getExtras().toString().contains("NO. REF     : " + in.id));

        receipt.findViewById(R.id.btn_screenshot).performClick();
        // The expected image name is the app name, "-Struk-", the credit's id and ".jpg", under
        // the public Pictures folder.
        final File jpg = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                report.getString(R.string.app_name) + "-Struk-" + in.id + ".jpg");
        AppHost.waitFor("the image", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return jpg.length() > 0;
            }
        });
        AppHost.waitFor("the toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The "" + prefix turns a missing toast (null) into the text "null", so the
                // comparison never throws while the test waits.
                return ("" + ShadowToast.getTextOfLatestToast()).equals("Gambar disimpan di " + jpg.getAbsolutePath());
            }
        });

        receipt.findViewById(R.id.btn_save_pdf).performClick();
        AppHost.runServices(BBDownloadManager.class);
        // The saved PDF's name ends with "-Struk-", the credit's id and ".pdf", and its text must
        // include the total of Rp 42.000,00.
        String pdf = InfoHost.downloaded("-Struk-" + in.id + ".pdf");
        assertTrue(pdf, pdf.contains("(TOTAL : Rp 42.000,00)"));

        receipt.findViewById(R.id.btn_share).performClick();
        final Intent[] chooser = new Intent[1];
        AppHost.waitFor("the share", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Drains every recorded activity start and keeps the last chooser among them.
                for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                    if (Intent.ACTION_CHOOSER.equals(i.getAction())) chooser[0] = i;
                }
                return chooser[0] != null;
            }
        });
        // The chooser wraps the actual share intent in EXTRA_INTENT, and that intent's text is the
        // link.
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        String link = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith(AppHost.server().url() + "/web/share?id="));
        // The link is opened against the test server, and the page must show the agent and the
        // receipt's reference.
        try (InputStream page = new URL(link).openStream()) {
            String html = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
            assertTrue(html, html.contains("Demo Agen (BB0001)"));
            assertTrue(html, html.contains("NO. REF     : " + in.id));
        }
        // The share flow must also have made the server see a request to api/crypter.
        assertTrue(AppHost.server().seen().contains("api/crypter"));
    }
}
