/*
 * Opens the shop home from the home menu and, once it has loaded, checks the names of its sections
 * and their entries. It then taps the scan icon without running a scanner. Robolectric's shadow
 * hands the shop a scan result directly. The test checks that the product detail screen then shows
 * the scanned product and that the single-product call reached the server.
 */
package com.bm.sc.bebasbayar.ui.activity.education;

import android.content.Intent;
import android.os.Looper;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.bebasbayar.ui.activity.ScanQRSSNActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shop home from the home menu ("Lainnya", "Belanja") shows the shop's tags with their
 * products and suppliers; its scan icon opens the scanner, and a scanned product code opens that
 * product.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ShopHomeTest {

    @Test
    public void shopHomeShowsTagsAndScanOpensTheProduct() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        ShopHost.homeMenu(home, "Belanja");
        BelanjaActivity shop = AppHost.follow(BelanjaActivity.class);
        // Waiting for this text lets the home finish loading before the screen text is captured
        // once. The checks below read that snapshot without waiting again.
        ShopHost.waitText(shop, "Toko Sumber Rejeki");
        String screen = ShopHost.screen(shop);
        assertTrue(screen, screen.contains("Produk Terlaris") && screen.contains("Beras Premium 5 kg")
                && screen.contains("Toko Pilihan") && screen.contains("Penerbit Cerdas"));

        ShopHost.tap(shop, R.id.scan_icon);
        // tap clicks and idles the main looper, so the scanner's start is already recorded here.
        // The shadow returns its intent and request code.
        ShadowActivity.IntentForResult scan = shadowOf(shop).getNextStartedActivityForResult();
        assertEquals(ScanQRSSNActivity.class.getName(), scan.intent.getComponent().getClassName());
        // receiveResult answers that request as if the scanner finished, with result code 212 and
        // the code in the SCAN_RESULT extra.
        shadowOf(shop).receiveResult(scan.intent, 212, new Intent().putExtra("SCAN_RESULT", "SSN-PRODUK-5003"));
        // Idling runs whatever the result posted to the main thread before the detail screen is
        // followed.
        shadowOf(Looper.getMainLooper()).idle();
        BelanjaProductDetailActivity detail = AppHost.follow(BelanjaProductDetailActivity.class);
        ShopHost.waitText(detail, "Gula Pasir 1 kg");
        assertTrue(AppHost.server().seen().contains("msissn/product/get_single_product"));
    }
}
