/*
 * Opens the e-book list through its deep link after login. It checks the screen title and one
 * row's file name followed by its description. It then taps another file and checks that the
 * download manager got exactly one request, addressed under the running server's web folder. It
 * also checks that the first entry served after the tap names that file.
 */
package com.bm.sc.bebasbayar.ui.activity.info;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.concurrent.Callable;

import standin.Information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The e-book list (opened by its link) with descriptions and sizes, and one file downloaded. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Test
    public void ebookListAndDownload() {
        final Information info = Information.of(AppHost.server());
        AppHost.login("BB0001", "123456");
        AppHost.launch(IntroActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("bebasbayar://open/help/ebook")));
        InfoHost.confirmAlert();
        DownloadActivity download = AppHost.follow(DownloadActivity.class);
        assertEquals("Unduh E-Book", ((TextView) download.findViewById(R.id.download_title)).getText().toString());
        RecyclerView rows = (RecyclerView) download.findViewById(R.id.download_recycler);
        // Waiting for one file's row lets the list finish loading before its whole text is read
        // for the other row.
        AppHost.waitForText(rows, "ebook-pemasaran.pdf");
        String shown = AppHost.visibleText(rows);
        // The newlines require the name and description as consecutive lines of the row's visible
        // text.
        assertTrue(shown, shown.contains("ebook-sukses-agen.pdf\nE-book: kiat sukses menjadi agen\n"));

        // Taken just before the tap, so get(before) below is the first entry served after it.
        final int before = info.served().size();
        InfoHost.tapRow(rows, "ebook-pemasaran.pdf");
        final ShadowDownloadManager manager = shadowOf((DownloadManager) download.getSystemService(Context.DOWNLOAD_SERVICE));
        // The request count is polled rather than read once, because queueing may happen after the
        // tap returns; it must reach exactly one.
        AppHost.waitFor("the download queued", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.getRequestCount() == 1;
            }
        });
        assertEquals("file:ebook-pemasaran.pdf", info.served().get(before));
        // The download URI must be built on the server's URL, with the file under web/promosi,
        // matching the file the server logged.
        assertEquals(AppHost.server().url() + "/web/promosi/ebook-pemasaran.pdf", shadowOf(manager.getRequest(0)).getUri().toString());
    }
}
