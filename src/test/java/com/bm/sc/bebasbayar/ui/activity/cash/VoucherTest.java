/*
 * Redeems a voucher from the top-up screen: an unused code is taken from the server's voucher
 * store, typed in lowercase, checked, and then redeemed. The check must show the voucher's
 * nominal, and the redeem must add exactly that nominal to BB0001's balance and set the voucher's
 * status from "0" to "1".
 */
package com.bm.sc.bebasbayar.ui.activity.cash;

import android.widget.EditText;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.account.VoucherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import static org.junit.Assert.assertEquals;

/** A voucher code checked and redeemed from the top-up screen adds its value to the balance. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class VoucherTest {

    @Test
    public void voucherCheckedAndRedeemed() {
        SpeedcashActivity wallet = CashHost.wallet();
        CashHost.tapText(wallet, "DEPOSIT E-MONEY");
        CashHost.tapText(AppHost.follow(DepositActivity.class), "Redeem Voucher");
        VoucherActivity voucher = AppHost.follow(VoucherActivity.class);

        // Keeps the first voucher with status "0"; the store must hold at least one, or code stays
        // null and the setText call below throws.
        String code = null;
        for (Map<String, Object> v : AppHost.server().accounts.vouchers.values()) {
            if (code == null && "0".equals(v.get("status"))) code = (String) v.get("voucher_code");
        }
        long balance = CashHost.account("BB0001").balance;
        ((EditText) voucher.findViewById(R.id.input_voucher)).setText(code.toLowerCase());
        AppHost.tap(voucher, R.id.btn_submit);
        CashHost.waitText(voucher, "Tukar Voucher");
        // The nominal is kept as a string in the store and is parsed here to compute the expected
        // balance.
        long nominal = Long.parseLong((String) AppHost.server().accounts.vouchers.get(code).get("nominal"));
        CashHost.waitText(voucher, CashHost.rp(nominal));

        AppHost.tap(voucher, R.id.btn_redeem);
        CashHost.waitText(voucher, "Saldo Anda bertambah " + CashHost.rp(nominal));
        // The balance may move by the nominal alone.
        assertEquals(balance + nominal, CashHost.account("BB0001").balance);
        assertEquals("1", AppHost.server().accounts.vouchers.get(code).get("status"));
    }
}
