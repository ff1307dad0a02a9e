/*
 * Buys a prepaid PLN token through UbpHost: choose the product and the amount from the option
 * lists, enter the meter number, then inquire, pay and check the receipt and the balance.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp;

import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A PLN token from the home grid: product, meter, amount, inquiry, confirm, pay, receipt. */
@RunWith(RobolectricTestRunner.class)
public class PLNActivityTest {

    @Test
    public void buysAPrepaidToken() {
        PLNActivity pln = UbpHost.open("PLN", PLNActivity.class);
        long before = UbpHost.balance();
        UbpHost.closeGuide(pln);

        UbpHost.tap(pln, R.id.input_product_code);
        UbpHost.tapText(pln, "PLN Prabayar");
        UbpHost.type(pln, R.id.input_idpel, "543210987654");
        UbpHost.tap(pln, R.id.input_nominal);
        UbpHost.tapText(pln, "Token PLN 50.000");
        // Fails before paying unless the confirm screen shows both texts; the Rp52.500 shown there
        // is the same sum the balance must lose.
        String shown = UbpHost.inquireAndPay(pln, "IDPEL : 543210987654", "Total Bayar\nRp52.500");

        assertTrue(shown, shown.contains("Struk Pembayaran"));
        assertTrue(shown, shown.contains("TOKEN : "));
        assertEquals(before - 52500, UbpHost.balance());
        // money writes the balance with dot separators, so a balance of 989300 must appear as Rp
        // 989.300.
        assertTrue(UbpHost.screen(pln).contains("Saldo SpeedCash Anda Rp " + UbpHost.money(UbpHost.balance())));
    }
}
