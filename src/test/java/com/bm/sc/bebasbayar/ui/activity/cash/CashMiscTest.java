/*
 * Sends money to a PayPal account from the side menu's other-transactions screen and checks both
 * the screens and the ledger. An inquiry for 150000 leads to a confirmation screen showing the
 * target account and a dollar figure. Paying it returns a result to the first screen, which then
 * opens a receipt. The receipt must show a total of 155000 and the new balance, and the server
 * account must drop by the same amount.
 */
package com.bm.sc.bebasbayar.ui.activity.cash;

import android.widget.EditText;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.PaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Money sent to PayPal from the side menu: inquiry, confirmation screen, payment and receipt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CashMiscTest {

    @Test
    public void sendToPaypalConfirmedAndPaid() {
        CashHost.menu("Kirim Uang", "Transaksi Lainnya");
        CashMiscActivity misc = AppHost.follow(CashMiscActivity.class);
        // The balance is read before paying so the expected balance after it can be derived.
        long balance = CashHost.account("BB0001").balance;
        CashHost.tapText(misc, "Kirim Uang ke Paypal");
        ((EditText) misc.findViewById(R.id.input_nominal)).setText("150000");
        ((EditText) misc.findViewById(R.id.input_pin)).setText("123456");
        AppHost.tap(misc, R.id.btn_inquiry);

        PaymentActivity confirm = AppHost.follow(PaymentActivity.class);
        String shown = CashHost.shown(confirm);
        assertTrue(shown, shown.contains("demo.agen@contoh.co.id") && shown.contains("USD 10.00"));
        AppHost.tap(confirm, R.id.btn_payment);
        CashHost.result(misc, confirm);

        PaymentActivity receipt = AppHost.follow(PaymentActivity.class);
        CashHost.waitText(receipt, "Status: SUKSES");
        String paid = CashHost.shown(receipt);
        // 155000 is the 150000 sent plus the extra the receipt charges. With a balance of 1000000,
        // the receipt must show "Rp 845.000", as CashHost.rp formats it.
        assertTrue(paid, paid.contains("Rp155.000") && paid.contains(CashHost.rp(balance - 155000)));
        assertEquals(balance - 155000, CashHost.account("BB0001").balance);
    }
}
