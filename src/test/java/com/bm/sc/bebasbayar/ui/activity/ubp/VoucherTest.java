/*
 * Applies the DISKON10 voucher on the confirm screen of a postpaid PLN bill, then checks the
 * discount shown, the total after it, the receipt's voucher line and the amount the server
 * charged.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp;

import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.PaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A percentage voucher on the confirm screen of a PLN bill: the discounted total shown, the code sent with the payment. */
@RunWith(RobolectricTestRunner.class)
public class VoucherTest {

    @Test
    public void discountsAPlnBill() {
        PLNActivity pln = UbpHost.open("PLN", PLNActivity.class);
        long before = UbpHost.balance();
        UbpHost.closeGuide(pln);
        UbpHost.tap(pln, R.id.input_product_code);
        UbpHost.tapText(pln, "PLN Pascabayar");
        UbpHost.type(pln, R.id.input_idpel, "532100445566");
        UbpHost.tap(pln, R.id.btn_inquiry);

        PaymentActivity confirm = UbpHost.follow(pln, PaymentActivity.class);
        long bill = digits(confirm, R.id.transaction_nominal);
        UbpHost.tap(confirm, R.id.btn_ubp_voucher);
        UbpHost.type(confirm, R.id.voucher_input, "DISKON10");
        UbpHost.tap(confirm, R.id.voucher_check);
        UbpHost.waitText(confirm, "Batalkan Voucher");
        // Ten percent, capped at 10.000: a bill of 80.000 gives 8.000 off and one of 150.000 gives
        // 10.000; integer division drops any remainder.
        long off = Math.min(bill / 10, 10000);
        assertEquals(off, digits(confirm, R.id.voucher_used));
        assertEquals(bill - off, digits(confirm, R.id.transaction_nominal));

        UbpHost.pay(pln, confirm);
        String receipt = UbpHost.screen(UbpHost.follow(pln, PaymentActivity.class));
        assertTrue(receipt, receipt.contains("VOUCHER : -Rp " + UbpHost.money(off) + " (DISKON10)"));
        Accounts.Trx t = UbpHost.paid(before, receipt, "PLNPASC", "532100445566");
        // The amount plus the fee on the server must equal the discounted bill.
        assertEquals(bill - off, t.amount + t.fee);
    }

    /**
     * Keeps only the digits of the field, so Rp 52.500 reads as 52500; a field without digits
     * throws NumberFormatException.
     */
    private static long digits(PaymentActivity screen, int id) {
        return Long.parseLong(((TextView) screen.findViewById(id)).getText().toString().replaceAll("[^0-9]", ""));
    }
}
