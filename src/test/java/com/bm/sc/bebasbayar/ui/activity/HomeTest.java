/*
 * Logs in as an agent and walks the home screen: balance, tiles, shop strip, side menu, Belanja
 * tab, the "Lainnya" sub-menu and a grid entry. Each tap is checked by waiting for the activity
 * start request it causes rather than launching that activity, so both tests stay on one home
 * instance throughout. The side menu slides open only as frames are drawn, so opening it polls
 * with drawFrame until the drawer reports open.
 */
package com.bm.sc.bebasbayar.ui.activity;

import android.support.v4.view.GravityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.SupplierProductEntity;
import com.bm.sc.bebasbayar.ui.activity.account.RewardPointActivity;
import com.bm.sc.bebasbayar.ui.activity.cash.DepositActivity;
import com.bm.sc.bebasbayar.ui.activity.cash.InvoiceActivity;
import com.bm.sc.bebasbayar.ui.activity.cash.TransferActivity;
import com.bm.sc.bebasbayar.ui.activity.education.BelanjaProductDetailActivity;
import com.bm.sc.bebasbayar.ui.activity.ubp.PulsaActivity;
import com.bm.sc.util.format.Locales;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;

import static com.bm.sc.bebasbayar.ui.activity.HomeHost.shown;
import static com.bm.sc.bebasbayar.ui.activity.HomeHost.started;
import static com.bm.sc.bebasbayar.ui.activity.HomeHost.tapText;
import static com.bm.sc.bebasbayar.ui.activity.HomeHost.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen after login, as the agent uses it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeShowsBalanceTilesGridShopAndSideMenu() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        Accounts.Account agent = AppHost.server().accounts.find("BB0001");
        TextView balance = home.findViewById(R.id.sc_balance);
        // Polled, since the label may be filled after login returns; it must equal the agent's
        // balance as formatted by Locales.money.
        AppHost.waitFor("balance", () -> balance.getText().toString().equals(Locales.money(String.valueOf(agent.balance))));

        // Tiles: TRANSFER opens the options sheet, SCAN QR its screen.
        tapText(home.findViewById(R.id.sc_rv), "TRANSFER");
        // TRANSFER opens a bottom sheet; shown waits for its list before its entry is tapped.
        tapText(shown(home, R.id.recycler_view), home.getString(R.string.app_scti));
        started(TransferActivity.class);
        // The sheet is closed and allowed to slide away before the next tile is tapped.
        HomeHost.dismissSheet(home);
        tapText(home.findViewById(R.id.sc_rv), "SCAN QR");
        started(InvoiceActivity.class);

        // Shop strip (booksale/tag, booksale/product): a product opens its detail.
        RecyclerView shop = home.findViewById(R.id.shopping_recycler);
        tapText(shop, "Beras Premium 5 kg");
        // The product rides in the start intent as a parcelable extra named "product", carrying
        // the tapped product's id.
        SupplierProductEntity product = started(BelanjaProductDetailActivity.class).getParcelableExtra("product");
        assertEquals("5001", product.getProductId());

        // Side menu (MenuConfig rows) from the toolbar's menu icon.
        shadowOf(home).clickMenuItem(android.R.id.home);
        // The drawer's open state only advances when a frame is drawn, so each poll draws one
        // first.
        AppHost.waitFor("side menu", () -> {
            HomeHost.drawFrame(home);
            return home.getDrawer().isDrawerOpen(GravityCompat.START);
        });
        View drawer = home.findViewById(R.id.bb_drawer_wrapper);
        // Waiting for the ticket entry makes sure the menu rows are in place before deposit is
        // tapped.
        waitText(drawer, home.getString(R.string.app_ticket));
        tapText(drawer, home.getString(R.string.app_deposit));
        started(DepositActivity.class);

        // Belanja tab: the sections of booksale/tag.
        tapText(home.findViewById(R.id.home_tab_strip), "Belanja");
        waitText(home.findViewById(R.id.tag_view), "Produk Terlaris");
        tapText(home.findViewById(R.id.home_tab_strip), "Beranda");

        // "Lainnya" opens the sub-menu, whose reward entry shows the server's points (1250).
        View grid = home.findViewById(R.id.dashboard_container);
        tapText(grid, "Lainnya");
        View sub = shown(home, R.id.component_recycler_view);
        // 1250 points show as "1.3k": thousands with one decimal, 1.25 rounded to 1.3.
        waitText(sub, "1.3k");
        // The points come from api/reward-point/get-point, which the sub-menu must have asked for.
        assertTrue(AppHost.server().seen().contains("api/reward-point/get-point"));
        tapText(sub, home.getString(R.string.app_reward));
        started(RewardPointActivity.class);
        // The grid still answers taps after the sub-menu's reward entry has opened its screen.
        tapText(grid, home.getString(R.string.app_pulsa_reg));
        started(PulsaActivity.class);
    }

    /** Tapping the side menu's header (name and balance) leaves the menu usable. */
    @Test
    public void sideMenuHeaderTap() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        // The drawer is opened directly here rather than through the toolbar icon.
        home.getDrawer().openDrawer(GravityCompat.START);
        AppHost.waitFor("side menu", () -> {
            HomeHost.drawFrame(home);
            return home.getDrawer().isDrawerOpen(GravityCompat.START);
        });
        View drawer = home.findViewById(R.id.bb_drawer_wrapper);
        waitText(drawer, home.getString(R.string.app_ticket));
        ExpandableListView list = findExpandable(drawer);
        // Position 0 of the expandable list is the header with the agent's name and balance.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // One frame is drawn so any change the header tap made is applied before the next tap.
        HomeHost.drawFrame(home);
        tapText(drawer, home.getString(R.string.app_deposit));
        // Deposit still opening proves the menu stays usable after the header tap.
        started(DepositActivity.class);
    }

    /**
     * Depth-first search for the first ExpandableListView, null if there is none; unlike
     * HomeHost's search it ignores visibility.
     */
    private static ExpandableListView findExpandable(View view) {
        if (view instanceof ExpandableListView) return (ExpandableListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ExpandableListView found = findExpandable(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
