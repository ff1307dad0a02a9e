package com.bm.sc.bebasbayar.ui.activity.account;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.bebasbayar.ui.fragment.cash.InvoiceHelpFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.Accounts;
import standin.Area4Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reward points (J21): the points shown, a voucher redeemed from its detail, the points reduced. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class RewardTest {

    private RewardPointActivity open(Accounts.Account agent) {
        HomeActivitySC home = AppHost.login(agent.id, agent.pin);
        AccountHost.tapText(home.findViewById(R.id.dashboard_container), "Lainnya");
        AccountHost.tapText(home.getWindow().getDecorView(), "Poin Reward");
        return AppHost.follow(RewardPointActivity.class);
    }

    @Test
    public void redeemVoucherWithPoints() {
        Accounts.Account agent = AccountHost.newAgent("Agen Poin", "BB0001");
        agent.points = 1500;
        RewardPointActivity reward = open(agent);
        AccountHost.waitText(reward, "1.000 Poin");
        final TextView label = reward.findViewById(R.id.vcr_poin_label);
        AppHost.waitFor("the points", () -> label.getText().toString().startsWith("1.5"));

        ((RecyclerView) reward.findViewById(R.id.rv_reward)).getChildAt(0).performClick();
        DetailVoucherActivity detail = AppHost.follow(DetailVoucherActivity.class);
        AccountHost.waitText(detail, "Voucher Saldo Rp 10.000");
        AccountHost.tap(detail, R.id.dv_redeem);
        AccountHost.confirm("Tukar 1000 poin dengan voucher Voucher Saldo Rp 10.000?");
        AccountHost.confirm("Berhasil redeem voucher");
        AccountHost.result(reward, detail);

        AppHost.waitFor("the points after", () -> label.getText().toString().equals("500 Poin"));
        assertEquals(500, agent.points);
        String code = Area4Account.voucherCodes(AppHost.server(), agent.id).get(0);
        AccountHost.tap(reward, R.id.vm_my_voucher_more);
        assertTrue(AccountHost.dialogText(code).contains(code));
    }

    @Test
    public void helpShowsTheRewardGuide() {
        RewardPointActivity reward = open(AccountHost.newAgent("Agen Bantuan", "BB0001"));
        Toolbar bar = reward.findViewById(R.id.toolbar);
        AppHost.waitFor("the help in the menu", () -> bar.getMenu().findItem(R.id.menu_item_help) != null);
        bar.getMenu().performIdentifierAction(R.id.menu_item_help, 0);
        AccountHost.idle();
        InvoiceHelpFragment help = (InvoiceHelpFragment) reward.getSupportFragmentManager().findFragmentByTag("Cara pakai Poin BebasBayar");
        WebView web = AccountHost.find(help.getDialog().getWindow().getDecorView(), WebView.class);
        assertEquals("file:///android_asset/html/panduan_reward_point.html", shadowOf(web).getLastLoadedUrl());
    }
}
