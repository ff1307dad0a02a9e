/*
 * Drives the side-menu news list under Robolectric. It logs in, opens the "Daftar Promo" dialog
 * and waits for the rows the server returns. It then opens one item and checks the title, the
 * detail pane and the HTML given to the WebView, and goes back to the list. A count of
 * "api/merchants/broadcastnews" requests, taken before the dialog opens, shows that the list is
 * fetched exactly once and that going back does not fetch it again.
 */
package com.bm.sc.bebasbayar.ui.activity.info;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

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

/** The news broadcast to the agent (merchants/broadcastnews) listed from the side menu, one read, back to the list. */
@RunWith(RobolectricTestRunner.class)
public class NewsListTest {

    @Test
    public void listDetailAndBack() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        // Counted before opening, so the asserts measure only the requests this test causes,
        // whatever earlier logins already sent.
        int calls = Collections.frequency(AppHost.server().seen(), "api/merchants/broadcastnews");
        InfoHost.sideMenu(home, "Daftar Promo", null);
        // The dialog is found by its tag, and all later views are looked up in its view.
        View view = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Daftar Promo")).getView();
        RecyclerView rows = (RecyclerView) view.findViewById(R.id.flp_list);
        AppHost.waitForText(rows, "Harga Pulsa Baru");
        // One more request than before means that opening the list made exactly one fetch.
        assertEquals(calls + 1, Collections.frequency(AppHost.server().seen(), "api/merchants/broadcastnews"));

        InfoHost.tapRow(rows, "Promo Bayar PLN & PDAM");
        TextView title = (TextView) view.findViewById(R.id.frame_title);
        assertEquals("Promo Bayar PLN & PDAM", title.getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.flp_detail).getVisibility());
        // The shadow records the last loadDataWithBaseURL call, so this reads the HTML the detail
        // pane was given, not anything rendered.
        String content = shadowOf((WebView) view.findViewById(R.id.flp_content)).getLastLoadDataWithBaseURL().data;
        assertTrue(content, content.contains("<p>Bayar tagihan PLN & PDAM sebelum tanggal 20, dapatkan cashback <b>Rp 1.000</b>.</p>"));
        // Waits until the server has seen the request for the item's image.
        AppHost.waitFor("the image", () -> AppHost.server().seen().contains("web/img/berita_81.png"));

        view.findViewById(R.id.flp_show_list).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.flp_detail).getVisibility());
        assertEquals("Daftar Promo", title.getText().toString());
        assertTrue(AppHost.visibleText(rows).contains("Harga Pulsa Baru"));
        // Still calls + 1: the list shown after going back came without a new request.
        assertEquals(calls + 1, Collections.frequency(AppHost.server().seen(), "api/merchants/broadcastnews"));
    }
}
