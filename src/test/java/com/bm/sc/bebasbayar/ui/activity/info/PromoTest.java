/*
 * Opens the promo screen from the home dashboard grid and checks the list fetched from
 * "api/web/contents". It opens one promo in the web dialog tagged "Promo BebasBayar" and checks
 * the URL that dialog loaded. Then it closes the screen and opens it again. The request count
 * taken before the first open must rise by only one, so the second open has to show the list
 * without asking the server again.
 */
package com.bm.sc.bebasbayar.ui.activity.info;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The promos from web/contents (home grid), one opened in the web dialog, and the list again from the cache. */
@RunWith(RobolectricTestRunner.class)
public class PromoTest {

    @Test
    public void promosOpenAndCache() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.dashboard_container);
        // Read after login, so requests sent during login are not counted.
        int calls = Collections.frequency(AppHost.server().seen(), "api/web/contents");
        InfoHost.tapRow(grid, "Promo");
        PromoActivity promo = AppHost.follow(PromoActivity.class);
        RecyclerView rows = (RecyclerView) promo.findViewById(R.id.flp_list);
        AppHost.waitForText(rows, "Gratis Admin Bayar PLN");
        assertEquals(calls + 1, Collections.frequency(AppHost.server().seen(), "api/web/contents"));

        InfoHost.tapRow(rows, "Cashback Pulsa Akhir Pekan");
        // The web dialog is found by its tag in the activity's fragment manager.
        DialogFragment dialog = (DialogFragment) promo.getSupportFragmentManager().findFragmentByTag("Promo BebasBayar");
        WebView web = (WebView) dialog.getView().findViewById(R.id.lc_web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL must start at the test server's promo page. Each query parameter is checked with
        // contains, so their order does not matter.
        assertTrue(url, url.startsWith(AppHost.server().url() + "/web/promo/cashback-pulsa?")
                && url.contains("utm_campaign=301") && url.contains("utm_medium=promo-kunjungi") && url.contains("lite=true"));

        // Finishing the activity makes the second tap build a new PromoActivity, so the rows it
        // shows cannot be the first screen's views.
        promo.finish();
        InfoHost.tapRow(grid, "Promo");
        PromoActivity again = AppHost.follow(PromoActivity.class);
        AppHost.waitForText(again.findViewById(R.id.flp_list), "Gratis Admin Bayar PLN");
        // The count is unchanged from the first open, so the second list was not requested again.
        assertEquals(calls + 1, Collections.frequency(AppHost.server().seen(), "api/web/contents"));
    }
}
