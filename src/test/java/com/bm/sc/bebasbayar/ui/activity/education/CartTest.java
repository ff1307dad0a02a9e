/*
 * Adds the cooking oil to the cart from its detail screen and checks the change in three places:
 * the badge counter, the server's cart for the logged-in agent and the cart screen. It then
 * deletes the item. The cart size is taken from the server before the add, so the badge must show
 * that size plus one, and after the delete the server cart must be back to that size without
 * product "5002".
 */
package com.bm.sc.bebasbayar.ui.activity.education;

import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import standin.Shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A product put in the cart from its detail screen shows on the cart badge and in the cart
 * (opened from the badge), and deleting it there empties the agent's cart on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class CartTest {

    @Test
    public void addToCartShowsTheCountAndTheCartDeletesIt() {
        final HomeActivitySC home = AppHost.login("BB0001", "123456");
        // The server's last login gives the agent id under which the cart is stored.
        String agent = AppHost.server().accounts.lastLogin.id;
        ShopHost.tapText(home, "Minyak Goreng 2 Liter");
        final BelanjaProductDetailActivity detail = AppHost.follow(BelanjaProductDetailActivity.class);
        ShopHost.waitText(detail, "Beli 5 Gratis Minyak Goreng 250 ml");
        // Declared final so the anonymous Callable below can read it.
        final int before = Shopping.cart(AppHost.server(), agent).size();
        ShopHost.tap(detail, R.id.btn_cart);
        // Polls until the badge exists and shows the new count; an empty cart before the add means
        // the badge must read "1".
        AppHost.waitFor("the cart badge", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView counter = ShopHost.view(detail, R.id.mail_new_counter);
                return counter != null && counter.getText().toString().equals(String.valueOf(before + 1));
            }
        });
        assertTrue(Shopping.cart(AppHost.server(), agent).contains("5002"));

        // The cart is opened from the badge icon on the detail screen, not from a menu.
        ShopHost.tap(detail, R.id.mail_new_icon);
        BelanjaCartActivity cart = AppHost.follow(BelanjaCartActivity.class);
        ShopHost.waitText(cart, "Minyak Goreng 2 Liter");
        String screen = ShopHost.screen(cart);
        // Both prices of the item must appear in the cart.
        assertTrue(screen, screen.contains("Rp 34.500") && screen.contains("Rp 36.000"));
        ShopHost.tap(cart, R.id.cart_delete);
        // The delete starts a new cart screen; following it waits for the reload before the server
        // cart is read.
        BelanjaCartActivity reloaded = AppHost.follow(BelanjaCartActivity.class);
        assertFalse(Shopping.cart(AppHost.server(), agent).contains("5002"));
        assertEquals(before, Shopping.cart(AppHost.server(), agent).size());
    }
}
