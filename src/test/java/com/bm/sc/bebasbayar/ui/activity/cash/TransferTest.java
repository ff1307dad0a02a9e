/*
 * Drives a transfer of 75000 from BB0001 to BB0002 through the screens, then checks the amount on
 * the receipt, on the transfer screen and in both server accounts. Both balances are read before
 * the flow starts, so every check is a difference from them rather than a fixed figure. The
 * transfer runs in two steps: an inquiry that resolves the recipient, then the payment with a note
 * and a PIN, which opens the receipt.
 */
package com.bm.sc.bebasbayar.ui.activity.cash;

import android.widget.EditText;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.PaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Transfer to another id, from the wallet hub's TRANSFER tile. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @Test
    public void transferMovesBalanceToRecipient() {
        SpeedcashActivity wallet = CashHost.wallet();
        // Read before any tap, so the test holds whatever amounts earlier tests left in these
        // accounts.
        long from = CashHost.account("BB0001").balance, to = CashHost.account("BB0002").balance;
        CashHost.tapText(wallet, "TRANSFER");
        CashHost.tapText(wallet, "Transfer Saldo");
        TransferActivity transfer = AppHost.follow(TransferActivity.class);

        ((EditText) transfer.findViewById(R.id.input_idpel)).setText("BB0002");
        ((EditText) transfer.findViewById(R.id.input_nominal)).setText("75000");
        AppHost.tap(transfer, R.id.btn_inquiry);
        // The recipient's name next to the id shows that the inquiry resolved BB0002 before the
        // note and PIN are filled in.
        CashHost.waitText(transfer, "Agen OTP (BB0002)");

        ((EditText) transfer.findViewById(R.id.input_reason)).setText("bayar arisan");
        ((EditText) transfer.findViewById(R.id.input_userpass)).setText("123456");
        AppHost.tap(transfer, R.id.btn_payment);
        PaymentActivity receipt = AppHost.follow(PaymentActivity.class);

        String shown = AppHost.visibleText(receipt.getWindow().getDecorView());
        // Amounts are shown with dot thousands, so 75000 appears as "75.000".
        assertTrue(shown, shown.contains("TOTAL TRANSFER") && shown.contains("75.000"));
        // The transfer screen stays under the receipt and shows the new balance, the starting
        // balance minus 75000.
        assertTrue(CashHost.shown(transfer).contains("Saldo SpeedCash Anda " + CashHost.rp(from - 75000)));
        assertEquals(from - 75000, CashHost.account("BB0001").balance);
        assertEquals(to + 75000, CashHost.account("BB0002").balance);
    }
}
