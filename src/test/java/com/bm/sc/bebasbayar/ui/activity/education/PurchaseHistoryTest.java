/*
 * Checks the purchase history with a paid book order placed for each test through
 * ShopHost.paidBook, which returns the order's reference. Each test opens the history from the
 * side menu and taps the order "Pembelian #" plus that reference. One test tracks the parcel, then
 * confirms receipt with a note and polls the server until the order is done. The other sends a
 * first discussion message through the form and then sees it in the thread. The order helper looks
 * the reference up among BB0001's orders on the server.
 */
package com.bm.sc.bebasbayar.ui.activity.education;

import android.widget.EditText;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import standin.Shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The purchase history (side menu, "Riwayat Belanja") lists a paid order in "Proses"; its
 * detail tracks the parcel and confirms its receipt, which ends the order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PurchaseHistoryTest {

    @Test
    public void trackAndConfirmReceipt() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        // Places a paid order for book "5006" at 45000 and keeps its reference to find the order
        // on screen and on the server.
        String reff = ShopHost.paidBook("5006", 45000);
        ShopHost.menu(home, "Riwayat Belanja");
        BookHistoryActivity history = AppHost.follow(BookHistoryActivity.class);
        ShopHost.tapText(history, "Pembelian #" + reff);
        // "no resi" on screen shows that the order's detail has loaded.
        ShopHost.waitText(history, "no resi");

        ShopHost.tap(history, R.id.btn_check_resi);
        // The tracking result must show the parcel's status and its step text.
        ShopHost.waitText(history, "ON PROCESS");
        String screen = ShopHost.screen(history);
        assertTrue(screen, screen.contains("Paket dalam perjalanan ke kota tujuan"));
        // Leaves the tracking view before the confirm button of the detail is tapped.
        ShopHost.tap(history, R.id.frame_toolbar_logo);

        ShopHost.tap(history, R.id.btn_confirm);
        ((EditText) ShopHost.waitView(history, R.id.input_reason)).setText("Buku sudah sampai dengan baik");
        ShopHost.tap(history, R.id.btn_save);
        // Polls the server until the order's status is "1", then checks that it reached step 5 and
        // kept the note.
        AppHost.waitFor("the order done", () -> "1".equals(order(reff).get("status")));
        assertEquals(5, order(reff).get("step"));
        assertEquals("Buku sudah sampai dengan baik", order(reff).get("received_note"));
    }

    /** The order's discussion: a first message through the form, then the thread shown. */
    @Test
    public void discussTheOrderWithTheSeller() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        String reff = ShopHost.paidBook("5005", 49000);
        ShopHost.menu(home, "Riwayat Belanja");
        BookHistoryActivity history = AppHost.follow(BookHistoryActivity.class);
        ShopHost.tapText(history, "Pembelian #" + reff);
        ShopHost.tap(history, R.id.btn_action);
        ShopHost.tap(history, R.id.input_segment);
        // The chosen reason appears in the thread as "Permintaan solusi: Barang rusak".
        ShopHost.tapText(history, "Barang rusak");
        ((EditText) ShopHost.waitView(history, R.id.input_subject)).setText("Sampul sobek");
        ((EditText) ShopHost.waitView(history, R.id.input_reason)).setText("Sampul buku sobek di bagian depan");
        ShopHost.tap(history, R.id.btn_send);
        ShopHost.waitText(history, "Diskusi Anda sudah terkirim.");
        // Closes the dialog that reports the message sent, so the action button can be tapped
        // again.
        AppHost.confirmDialog();

        // With a message now stored, the same button shows the thread instead of the form.
        ShopHost.tap(history, R.id.btn_action);
        ShopHost.waitText(history, "Sampul sobek");
        String screen = ShopHost.screen(history);
        assertTrue(screen, screen.contains("Sampul buku sobek di bagian depan") && screen.contains("Permintaan solusi: Barang rusak"));
    }

    /**
     * Returns BB0001's first order whose reference matches; if none matches it throws an
     * AssertionError that names the reference.
     */
    private static Map<String, Object> order(String reff) {
        for (Map<String, Object> o : Shopping.orders(AppHost.server(), "BB0001")) if (reff.equals(o.get("reff"))) return o;
        throw new AssertionError("no order " + reff);
    }
}
