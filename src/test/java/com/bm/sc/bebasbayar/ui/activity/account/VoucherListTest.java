/*
 * Drives the reward screen end to end: a new agent holding 1400 points logs in and reaches the
 * reward screen through the dashboard's more menu. Two offers are redeemed, and the test checks
 * that the points fall to zero, that both voucher codes the server holds for the agent appear in
 * the "Kode Voucher" dialog and its count, and that copying a code puts it on the clipboard. The
 * server's own list of codes is the reference the screen is compared to.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.Accounts;
import standin.AccountMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Vouchers redeemed with the reward screen's buttons listed in the "Kode Voucher" dialog (the points
 * label lowered), a code copied.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class VoucherListTest {

    @Test
    public void redeemedVouchersListed() {
        Accounts.Account agent = AccountHost.newAgent("Agen Voucher", "BB0001");
        // 1400 is exactly 400 + 1000, the prices of the two redemptions below, so the balance must
        // end at 0.
        agent.points = 1400;
        HomeActivitySC home = AppHost.login(agent.id, agent.pin);
        AccountHost.tapText(home.findViewById(R.id.dashboard_container), "Lainnya");
        AccountHost.tapText(home.getWindow().getDecorView(), "Poin Reward");
        RewardPointActivity reward = AppHost.follow(RewardPointActivity.class);
        RecyclerView offers = reward.findViewById(R.id.rv_reward);

        // Each pair is the row index to tap and the confirmation text expected: row 1 costs 400
        // points and row 0 costs 1000.
        String[][] redeem = {{"1", "Tukar 400 poin dengan voucher Diskon Pulsa Rp 5.000?"},
                {"0", "Tukar 1000 poin dengan voucher Voucher Saldo Rp 10.000?"}};
        for (String[] r : redeem) {
            // Both offer rows must be present on each pass before a row is picked by index.
            AppHost.waitFor("the offers", () -> offers.getChildCount() == 2);
            offers.getChildAt(Integer.parseInt(r[0])).findViewById(R.id.vcr_redeem).performClick();
            AccountHost.confirm(r[1]);
            AccountHost.confirm("Penukaran Poin Sukses");
            AppHost.waitFor("the list", () -> reward.getSupportFragmentManager().findFragmentByTag("Kode Voucher") != null);
            DialogFragment dialog = (DialogFragment) reward.getSupportFragmentManager().findFragmentByTag("Kode Voucher");
            // Only the first redemption's dialog is closed; the second stays open so the checks
            // below can find it by the same tag.
            if (r[0].equals("1")) dialog.dismiss();
        }
        // 1400 - 400 - 1000 = 0 on the account itself, before the shown label is checked.
        assertEquals(0, agent.points);
        TextView points = reward.findViewById(R.id.vcr_poin_label);
        // The label is polled until it reads "0 Poin" rather than read once.
        AppHost.waitFor("the points after", () -> points.getText().toString().equals("0 Poin"));
        List<String> codes = AccountMenu.voucherCodes(AppHost.server(), agent.id);
        assertEquals(2, codes.size());
        View dialog = ((DialogFragment) reward.getSupportFragmentManager().findFragmentByTag("Kode Voucher")).getView();
        RecyclerView list = dialog.findViewById(R.id.container_voucher_type);
        AppHost.waitFor("both vouchers", () -> list.getChildCount() == 2);
        // Each code must be followed by a line break in the list's text, so it has to end a shown
        // line.
        assertTrue(AppHost.visibleText(list).contains(codes.get(0) + "\n") && AppHost.visibleText(list).contains(codes.get(1) + "\n"));
        // The count on the reward screen must agree with the two list rows.
        assertEquals("2", AppHost.visibleText(reward.findViewById(R.id.vm_my_voucher_count)).trim());

        // Copies the second code through the row that shows it, so the clipboard check below tells
        // the two rows apart.
        AccountHost.tapText(AccountHost.rowOf(list, codes.get(1)), "Salin Kode");
        ClipboardManager clip = (ClipboardManager) reward.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(codes.get(1), clip.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
