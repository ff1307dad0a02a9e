/*
 * Drives the shop search through ShopHost. It logs in as BB0001, opens the shop from the home
 * menu, types a keyword and checks the category and product suggestions. It then taps a category
 * suggestion and checks both the product list that opens and that the search call reached the
 * server.
 */
package com.bm.sc.bebasbayar.ui.activity.education;

import android.widget.EditText;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Typing in the shop's search field shows the matching categories and products from the
 * catalogue host; a category opens the list of its matching products.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class SearchTest {

    @Test
    public void typedSearchShowsCategoriesAndOpensTheList() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        ShopHost.homeMenu(home, "Belanja");
        BelanjaActivity shop = AppHost.follow(BelanjaActivity.class);
        ShopHost.waitText(shop, "Produk Terlaris");
        ((EditText) ShopHost.waitView(shop, R.id.search_field)).setText("minyak");
        // waitText matches by containment, so the suggestion counts as shown even if it is
        // embedded in a longer label. A timeout fails with the whole screen and the server calls
        // seen.
        ShopHost.waitText(shop, "minyak di kategori Sembako");
        String screen = ShopHost.screen(shop);
        assertTrue(screen, screen.contains("Semua kategori") && screen.contains("Minyak goreng"));

        ShopHost.tapText(shop, "minyak di kategori Sembako");
        BelanjaProductListActivity list = AppHost.follow(BelanjaProductListActivity.class);
        ShopHost.waitText(list, "Minyak Goreng 2 Liter");
        // productNames reads each laid-out row's name in order. The tall screen from @Config keeps
        // the rows on screen, so an exact one-element list means only that product is shown.
        assertEquals(Arrays.asList("Minyak Goreng 2 Liter"), ShopHost.productNames(list));
        assertTrue(AppHost.server().seen().contains("msissn/dataproduk/get_search_produk"));
    }
}
