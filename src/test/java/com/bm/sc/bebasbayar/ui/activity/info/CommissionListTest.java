/*
 * Walks the commission list from the side menu down three levels (group, operator, denomination)
 * and filters with the search text along the way. It backs out level by level and then prints the
 * list as a PDF, checking both the PDF's content and the request the server logged. Finally it
 * opens the list again by each of two deep links and checks that only the affiliate link shows the
 * upline columns.
 */
package com.bm.sc.bebasbayar.ui.activity.info;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.service.BBDownloadManager;
import com.bm.sc.bebasbayar.service.BBTemporaryDataService;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.IntroActivity;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.Information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The cashback list (side menu) through its three levels, search, back and print; both lists by link. */
@RunWith(RobolectricTestRunner.class)
public class CommissionListTest {

    @Test
    public void cashbackAndAffiliateLists() {
        Information info = Information.of(AppHost.server());
        int before = info.served().size();
        final HomeActivitySC home = AppHost.login("BB0001", "123456");
        // The list is opened only after the temporary-data service has run and the cached group
        // map under this key is non-empty, so the groups are there when the menu opens.
        AppHost.runServices(BBTemporaryDataService.class);
        AppHost.waitFor("the commission cache", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !new DataSession(home).retrieve("prop:temp:comm:group:map").isEmpty();
            }
        });
        InfoHost.sideMenu(home, "Bantuan", "Komisi Transaksi");
        CommissionListActivity list = AppHost.follow(CommissionListActivity.class);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.commission_recycler_container);
        InfoHost.tapRow(rows, "PULSA");
        list.setSearchText("xl");
        // Waiting for TELKOMSEL to vanish shows the "xl" filter is applied before the XL row is
        // tapped, so the tap lands on a filtered row.
        InfoHost.waitForGone(rows, "TELKOMSEL");
        InfoHost.tapRow(rows, "XL");
        // tapRow matches a whole line of a row, so "XL" picks the operator row, not a denomination
        // row like "XL 10.000".
        AppHost.waitForText(rows, "XL 10.000");
        list.setSearchText("10.000");
        InfoHost.waitForGone(rows, "XL 5.000");
        String shown = AppHost.visibleText(rows);
        // startsWith checks that the filtered denomination is the first row. The same 75 appears
        // in the PDF check below, tab-separated after the name.
        assertTrue(shown, shown.startsWith("XL 10.000\n") && shown.contains("75") && !shown.contains("XL 5.000"));
        // Each back press climbs one level. TELKOMSEL showing again means the operator level is
        // back without the earlier filter, and RESERVASI TIKET marks the top groups.
        list.onBackPressed();
        AppHost.waitForText(rows, "TELKOMSEL");
        list.onBackPressed();
        AppHost.waitForText(rows, "RESERVASI TIKET");

        AppHost.tap(list, R.id.btn_print);
        assertEquals("Mengunduh BebasBayar-InfoCashback.pdf", InfoHost.toast());
        AppHost.runServices(BBDownloadManager.class);
        assertTrue(InfoHost.downloaded("-InfoCashback.pdf").contains("XL 10.000\t75"));
        assertEquals("method:info_komisi_invoice Info Cashback Transaksi BB0001", info.served().get(before));

        // By link each list opens with its own mode: the affiliate list alone shows the uplines' columns.
        for (String link : new String[]{"cashback_transaksi", "komisi_afiliasi"}) {
            AppHost.launch(IntroActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("bebasbayar://open/pages/" + link)));
            InfoHost.confirmAlert();
            rows = (RecyclerView) AppHost.follow(CommissionListActivity.class).findViewById(R.id.commission_recycler_container);
            InfoHost.tapRow(rows, "PULSA");
            InfoHost.tapRow(rows, "XL");
            AppHost.waitForText(rows, "XL 10.000");
            shown = AppHost.visibleText(rows);
            // A boolean comparison: the upline header block with its values must appear when the
            // link is komisi_afiliasi and be absent for cashback_transaksi.
            assertEquals(shown, link.equals("komisi_afiliasi"),
                    shown.contains("XL 10.000\nHarga Jual\n10800\nUpline 1\nUpline 2\nUpline 3\nUpline 4\nUpline 5\n15\n7\n"));
        }
    }
}
