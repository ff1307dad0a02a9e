/*
 * Buys a game voucher through UbpHost as a user would: open the voucher menu after login, close
 * the guide, pick the provider, enter the player id, buy one listed item, pay, then check the
 * inline receipt and the balance.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp;

import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A game voucher from the home grid: catalogue, game, user id, the buy dialog, payment, the receipt inline. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void buysAGameVoucher() {
        GameActivity game = UbpHost.open("Voucher Game", GameActivity.class);
        // Read after open, which tops the balance up first, so the drop checked below comes from
        // this purchase alone.
        long before = UbpHost.balance();
        UbpHost.closeGuide(game);

        UbpHost.tapText(game, "GARENA");
        UbpHost.type(game, R.id.input_notelp, "GRN778899");
        UbpHost.tapInRow(game, "Garena 33 Shell", R.id.btn_buy);
        UbpHost.tap(game, R.id.btn_pay);
        UbpHost.waitText(game, "STRUK PEMBELIAN VOUCHER");

        String shown = UbpHost.screen(game);
        assertTrue(shown, shown.contains("ID PELANGGAN: GRN778899"));
        assertTrue(shown, shown.contains("TOTAL BAYAR : Rp 9.800"));
        assertEquals(before - 9800, UbpHost.balance());
    }
}
