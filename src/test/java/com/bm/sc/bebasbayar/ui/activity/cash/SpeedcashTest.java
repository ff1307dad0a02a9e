package com.bm.sc.bebasbayar.ui.activity.cash;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;

import static org.junit.Assert.assertTrue;

/** The wallet hub shows the balance and its tiles, and reloads the balance from the server. */
@RunWith(RobolectricTestRunner.class)
public class SpeedcashTest {

    @Test
    public void hubShowsTilesAndReloadsBalance() {
        SpeedcashActivity wallet = CashHost.wallet();
        Accounts.Account me = CashHost.account("BB0001");
        String shown = CashHost.shown(wallet);
        assertTrue(shown, shown.contains(CashHost.rp(me.balance)));
        for (String tile : new String[]{"TRANSFER", "SCAN QR", "MUTASI SALDO", "DEPOSIT E-MONEY"}) {
            assertTrue(tile, shown.contains(tile));
        }
        // A deposit is confirmed at the server while the hub is open; the reload button fetches it.
        AppHost.server().accounts.credit(me, "DEPOSIT", "BCA", 20000, "Deposit BCA terkonfirmasi");
        AppHost.tap(wallet, R.id.sc_balance_reload);
        CashHost.waitText(wallet, CashHost.rp(me.balance));
    }
}
