package com.bm.sc.bebasbayar.ui.activity.account;

import android.content.Intent;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.info.ReportingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account summary (J17): balance, activity and the latest transactions from the server; a row opens its report. */
@RunWith(RobolectricTestRunner.class)
public class SummaryTest {

    @Test
    public void summaryShowsTheAccountsTransactions() {
        Accounts.Account agent = AccountHost.newAgent("Agen Ringkasan", "BB0001");
        Accounts.Trx deposit = AppHost.server().accounts.credit(agent, "DEPOSIT", agent.id, 75000, "Deposit via Bank BCA");
        AccountHost.sideMenu(AppHost.login(agent.id, agent.pin), "Setting Akun Saya", "Ringkasan Akun");
        SummaryActivity summary = AppHost.follow(SummaryActivity.class);
        AccountHost.waitText(summary, "1 Transaksi");
        String shown = AppHost.visibleText(summary.getWindow().getDecorView());
        assertTrue(shown, shown.contains("75.000") && shown.contains("DEPOSIT Deposit via Bank BCA"));

        AccountHost.tapText(summary.findViewById(R.id.summary_transaction), shownDate(deposit));
        Intent report = shadowOf(summary).getNextStartedActivity();
        assertEquals(ReportingActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(deposit.id, report.getStringExtra("report:query:tag"));
    }

    private static String shownDate(Accounts.Trx t) {
        return Accounts.format(t.time, "yyyy-MM-dd HH:mm:ss");
    }
}
