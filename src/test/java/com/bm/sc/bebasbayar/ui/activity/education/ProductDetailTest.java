/*
 * Opens a book through the home menu's "Buku" shop and checks its detail screen: price, struck
 * price, weight, and the city and province it ships to for free. Waiting for the city text means
 * the detail has loaded before any field is read. Clicking the first variant opens a new detail
 * screen for another book with its own price.
 */
package com.bm.sc.bebasbayar.ui.activity.education;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A book from the home menu's "Buku" shop: its detail shows price, struck price, weight and
 * the cities it ships to for free; tapping a variant opens that book.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ProductDetailTest {

    @Test
    public void bookDetailShowsPricesPromoAndVariants() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        ShopHost.homeMenu(home, "Buku");
        BelanjaActivity shop = AppHost.follow(BelanjaActivity.class);
        ShopHost.waitText(shop, "Buku Pilihan");
        ShopHost.tapText(shop, "Buku Pintar Usaha Warung");
        BelanjaProductDetailActivity detail = AppHost.follow(BelanjaProductDetailActivity.class);
        // The check waits for this text so that the price fields below are not read before the
        // detail has loaded.
        ShopHost.waitText(detail, "Kota Jakarta Selatan");
        assertEquals("Rp 49.000", ((TextView) detail.findViewById(R.id.shopping_price)).getText().toString());
        assertEquals("Rp 55.000", ((TextView) detail.findViewById(R.id.shopping_strike_price)).getText().toString());
        String screen = ShopHost.screen(detail);
        assertTrue(screen, screen.contains("Berat: 400 gram") && screen.contains("DKI Jakarta"));

        // Waits for the variant list, since it can appear after the rest of the detail.
        RecyclerView variants = ShopHost.waitView(detail, R.id.rv_shopping_variant);
        // The click opens a new detail activity instead of updating the current one.
        variants.getChildAt(0).performClick();
        BelanjaProductDetailActivity variant = AppHost.follow(BelanjaProductDetailActivity.class);
        ShopHost.waitText(variant, "Modul Akuntansi Sederhana");
        assertEquals("Rp 45.000", ((TextView) variant.findViewById(R.id.shopping_price)).getText().toString());
    }
}
