/*
 * Withdraws to another bank in two rounds. In the first, a withdrawal is inquired and its screen
 * closed. The last-access time stored in CashOutSession is then set back past ten minutes, so the
 * reopened screen hides the confirm button. In the second round, a fresh inquiry is left and the
 * screen reopened at once. The pending withdrawal is resumed through the confirm button and paid
 * with the security code, and the balance drops by the total of 106500. The helpers open the
 * screen from the hub and fill and inquire the form, in that order.
 */
package com.bm.sc.bebasbayar.ui.activity.cash;

import android.widget.EditText;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.setting.session.CashOutSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Withdraw to another bank: inquiry, the screen left, the pending withdrawal resumed (within ten minutes) and paid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class WithdrawTest {

    @Test
    public void withdrawalInquiredResumedAndPaid() {
        SpeedcashActivity wallet = CashHost.wallet();
        long balance = CashHost.account("BB0001").balance;
        // A withdrawal left unpaid for more than ten minutes (its time set back as if they passed) is not offered again.
        inquire(open(wallet)).finish();
        CashOutSession held = new CashOutSession(wallet);
        long at = Long.parseLong(held.retrieve("sess:cashout:last:access"));
        // The stored time is in milliseconds: 11 * 60 * 1000 = 660000 ms earlier, one minute past
        // the ten-minute window.
        held.store("sess:cashout:last:access", String.valueOf(at - 11 * 60 * 1000L));
        WithdrawActivity withdraw = open(wallet);
        // With the confirm button hidden, the stale withdrawal is not offered for resuming.
        assertFalse(withdraw.findViewById(R.id.btn_confirm).isShown());

        // Left and opened again at once, it is resumed and paid.
        inquire(withdraw).finish();
        withdraw = open(wallet);
        AppHost.tap(withdraw, R.id.btn_confirm);
        // The resumed withdrawal shows the same total as the inquiry: 100000 requested plus 6500
        // on top.
        CashHost.waitText(withdraw, "Total: Rp 106.500");
        ((EditText) withdraw.findViewById(R.id.input_security)).setText("1234");
        AppHost.tap(withdraw, R.id.btn_payment);
        CashHost.waitText(withdraw, "Status: SUKSES");

        String shown = CashHost.shown(withdraw);
        // Both the destination account number and the new balance, 106500 below the start, must be
        // shown.
        assertTrue(shown, shown.contains("5270123456") && shown.contains("Saldo SpeedCash Anda " + CashHost.rp(balance - 106500)));
        assertEquals(balance - 106500, CashHost.account("BB0001").balance);
    }

    /**
     * Fills the withdrawal form for a BCA account through its pickers and waits for the inquiry's
     * total. It returns the same activity, so callers can finish it in one expression.
     */
    private static WithdrawActivity inquire(WithdrawActivity withdraw) {
        AppHost.tap(withdraw, R.id.input_product_group);
        CashHost.tapText(withdraw, "Ke Rekening Bank Lain");
        CashHost.tapText(withdraw, "Bank BCA");
        ((EditText) withdraw.findViewById(R.id.input_nomor_rekening)).setText("5270123456");
        ((EditText) withdraw.findViewById(R.id.input_atas_nama)).setText("Demo Agen");
        ((EditText) withdraw.findViewById(R.id.input_nominal)).setText("100000");
        ((EditText) withdraw.findViewById(R.id.input_keterangan)).setText("modal toko");
        ((EditText) withdraw.findViewById(R.id.input_pin)).setText("123456");
        AppHost.tap(withdraw, R.id.btn_inquiry);
        CashHost.waitText(withdraw, "Total: Rp 106.500");
        return withdraw;
    }

    private static WithdrawActivity open(SpeedcashActivity wallet) {
        CashHost.tapText(wallet, "TRANSFER");
        // Each call goes through the hub again and follows a new WithdrawActivity.
        CashHost.tapText(wallet, "Tarik Tunai");
        return AppHost.follow(WithdrawActivity.class);
    }
}
