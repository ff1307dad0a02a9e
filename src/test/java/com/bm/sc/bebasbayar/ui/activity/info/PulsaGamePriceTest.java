/*
 * Checks the credit and game price screen. BBTemporaryDataService is run first, and the test waits
 * until the session holds both price caches before opening the screen from the side menu. It
 * drills into a provider, filters by search, goes back, switches to the game tab and prints.
 * BBDownloadManager performs the print download, and the test checks the PDF text and the request
 * the Information log recorded for it.
 */
package com.bm.sc.bebasbayar.ui.activity.info;

import android.support.v7.widget.RecyclerView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.service.BBDownloadManager;
import com.bm.sc.bebasbayar.service.BBTemporaryDataService;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.Information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Credit and game prices by provider, search, back, the game tab and the printed list. */
@RunWith(RobolectricTestRunner.class)
public class PulsaGamePriceTest {

    @Test
    public void pricesByProvider() {
        Information info = Information.of(AppHost.server());
        // The log size before login is the index at which this test's first logged request lands;
        // it is read back at the end.
        int before = info.served().size();
        final HomeActivitySC home = AppHost.login("BB0001", "123456");
        AppHost.runServices(BBTemporaryDataService.class);
        // The screen's lists come from these two session keys, so the screen is opened only once
        // both are non-empty.
        AppHost.waitFor("the price caches", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DataSession data = new DataSession(home);
                return !data.retrieve("prop:temp:pulsa:new").isEmpty() && !data.retrieve("prop:temp:game:new").isEmpty();
            }
        });
        InfoHost.sideMenu(home, "Bantuan", "Harga Pulsa dan Game");
        PulsaGamePriceActivity prices = AppHost.follow(PulsaGamePriceActivity.class);
        RecyclerView rows = (RecyclerView) prices.findViewById(R.id.appg_list);
        InfoHost.tapRow(rows, "XL");
        AppHost.waitForText(rows, "XL 10.000");
        // "x25" matches the product code X25. Waiting for "XL 10.000" to disappear shows the
        // filter has been applied.
        prices.setSearchText("x25");
        InfoHost.waitForGone(rows, "XL 10.000");
        String shown = AppHost.visibleText(rows);
        // A row reads name, code, then price. The price 25.100 shows in the PDF as 25100.
        assertTrue(shown, shown.startsWith("XL 25.000\nX25\n") && shown.contains("25.100"));
        // Back leaves the provider's products for the provider list, which shows TELKOMSEL again.
        prices.onBackPressed();
        AppHost.waitForText(rows, "TELKOMSEL");
        AppHost.tap(prices, R.id.appg_game);
        AppHost.waitForText(rows, "GARENA");
        InfoHost.tapRow(rows, "GARENA");
        AppHost.waitForText(rows, "Garena 66 Shell");

        AppHost.tap(prices, R.id.btn_print);
        assertEquals("Mengunduh BebasBayar-InfoHargaPulsaGame.pdf", InfoHost.toast());
        AppHost.runServices(BBDownloadManager.class);
        assertTrue(InfoHost.downloaded("-InfoHargaPulsaGame.pdf").contains("X25\tXL 25.000\t25100"));
        // The first request logged after "before" must be the print call, carrying the method, the
        // title and the agent id.
        assertEquals("method:info_harga_pulsa_game Info Harga Pulsa dan Game BB0001", info.served().get(before));
    }
}
