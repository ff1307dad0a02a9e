/*
 * Covers the purchase screen of the shop, reached from a product's detail screen. A shared helper
 * buys the rice to a new Senayan address and waits until the cheapest shipping is chosen. The
 * first test then adds a percent voucher and pays from the balance, and checks the debit, the new
 * order and the saved address. Another test changes the quantity after shipping is set. A third
 * sends a book to a promo city with free shipping. The last saves an address with only district
 * and postcode, and checks that it reaches the server with no sub-district key.
 */
package com.bm.sc.bebasbayar.ui.activity.education;

import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import standin.Accounts;
import standin.Shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Buying a product from the home screen's shop strip: a new delivery address picked down to
 * the sub-district, the cheapest shipping chosen for it, a percent voucher, then the order and its payment
 * from the balance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class CheckoutTest {

    @Test
    public void buyWithNewAddressShippingAndVoucher() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        Accounts.Account agent = AppHost.server().accounts.lastLogin;
        long balance = agent.balance;
        // The balance and order count are taken before buying, so the checks below measure only
        // this purchase.
        int orders = Shopping.orders(AppHost.server(), agent.id).size();

        BelanjaPurchaseActivity buy = buyRiceToSenayan(home);
        // The shipping chosen by the helper costs Rp 67.500.
        assertEquals("Rp 67.500", ((TextView) buy.findViewById(R.id.txt_exp_price)).getText().toString());
        ShopHost.tap(buy, R.id.btn_process_payment);
        ((EditText) ShopHost.waitView(buy, R.id.pulsa_field_voucher)).setText("DISKON5");
        ShopHost.tap(buy, R.id.btn_voucher);
        ShopHost.waitText(buy, "Voucher berhasil ditambahkan");
        // The dialog that confirms the voucher has to be closed before the pay button can be used.
        AppHost.confirmDialog();
        ShopHost.tap(buy, R.id.btn_pay);
        ShopHost.waitText(buy, "Transaksi Berhasil");

        // 5% of Rp 65.000 off the items
        assertEquals(65000 - 3250 + 67500, balance - agent.balance);
        List<Map<String, Object>> placed = Shopping.orders(AppHost.server(), agent.id);
        assertEquals(orders + 1, placed.size());
        // New orders are appended, so the last one is this purchase.
        Map<String, Object> order = placed.get(placed.size() - 1);
        assertEquals("5001", order.get("product_id"));
        assertEquals(Boolean.TRUE, order.get("paid"));
        assertTrue(String.valueOf(order.get("address")).contains("Senayan"));
        boolean senayan = false;
        for (Map<String, Object> a : Shopping.addresses(AppHost.server(), agent.id)) {
            // Any saved address with the Senayan sub-district passes; it sits inside each
            // address's nested "data" map.
            senayan |= "Senayan".equals(((Map<?, ?>) a.get("data")).get("kelurahan_name"));
        }
        assertTrue(senayan);
    }

    /** A quantity typed after the shipping was chosen drops the shipping from the total shown. */
    @Test
    public void typedQuantityResetsTheTotal() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        BelanjaPurchaseActivity buy = buyRiceToSenayan(home);
        // 65.000 for the items plus 67.500 shipping gives 132.500.
        assertEquals("Rp 132.500", ((TextView) buy.findViewById(R.id.txt_total_bayar)).getText().toString());

        ((EditText) buy.findViewById(R.id.input_count)).setText("2");
        assertEquals("Rp 130.000", ((TextView) buy.findViewById(R.id.txt_subtotal)).getText().toString());
        // Quantity 2 gives 2 × 65.000 = 130.000, and the total equals the subtotal because the
        // shipping was dropped.
        assertEquals("Rp 130.000", ((TextView) buy.findViewById(R.id.txt_total_bayar)).getText().toString());
    }

    /** Books ship free to Jakarta (the product's promo cities): the shipping options cost nothing. */
    @Test
    public void freeShippingToAPromoCity() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        ShopHost.homeMenu(home, "Buku");
        BelanjaActivity shop = AppHost.follow(BelanjaActivity.class);
        ShopHost.tapText(shop, "Buku Pintar Usaha Warung");
        BelanjaProductDetailActivity detail = AppHost.follow(BelanjaProductDetailActivity.class);
        ShopHost.tap(detail, R.id.btn_buy);
        BelanjaPurchaseActivity buy = AppHost.follow(BelanjaPurchaseActivity.class);
        ShopHost.deliverToSenayan(buy);
        ShopHost.waitText(buy, "Promo - Gratis Pengiriman");
        assertEquals("Rp 0", ((TextView) buy.findViewById(R.id.txt_exp_price)).getText().toString());
        // With free shipping, the total is the book's price alone.
        assertEquals("Rp 49.000", ((TextView) buy.findViewById(R.id.txt_total_bayar)).getText().toString());
    }

    /** The sub-district is optional: an address saved without one reaches the server. */
    @Test
    public void addressWithoutSubDistrict() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        String agent = AppHost.server().accounts.lastLogin.id;
        // The new address will be at this index in the server's list.
        int saved = Shopping.addresses(AppHost.server(), agent).size();
        ShopHost.tapText(home, "Gula Pasir 1 kg");
        BelanjaProductDetailActivity detail = AppHost.follow(BelanjaProductDetailActivity.class);
        ShopHost.tap(detail, R.id.btn_buy);
        BelanjaPurchaseActivity buy = AppHost.follow(BelanjaPurchaseActivity.class);
        ShopHost.waitText(buy, "Alamat Pengiriman");
        // With no saved address the form opens from the add layout; otherwise the address picker
        // is opened first and a new address is added from it.
        if (saved == 0) {
            ShopHost.tap(buy, R.id.layout_add_address);
        } else {
            ShopHost.tap(buy, R.id.edit_address);
            ShopHost.tap(buy, R.id.add_address);
        }
        // Only the district and the postcode are chosen; the sub-district picker is never touched.
        ShopHost.tap(buy, R.id.input_district);
        ShopHost.tapText(buy, "Tebet");
        ShopHost.tap(buy, R.id.input_kodepos);
        ShopHost.tapText(buy, "12810");
        ShopHost.tap(buy, R.id.btn_process_payment);
        // Waits until the server holds exactly one more address.
        AppHost.waitFor("the saved address", () -> Shopping.addresses(AppHost.server(), agent).size() == saved + 1);
        Map<?, ?> data = (Map<?, ?>) Shopping.addresses(AppHost.server(), agent).get(saved).get("data");
        assertEquals("Tebet", data.get("kecamatan_name"));
        assertEquals("12810", data.get("pos"));
        // The sub-district key must be absent, not merely empty.
        assertTrue(!data.containsKey("kelurahan_name"));
    }

    /** The rice from the home screen's shop strip, bought to a new address in Senayan, its shipping chosen. */
    private static BelanjaPurchaseActivity buyRiceToSenayan(HomeActivitySC home) {
        ShopHost.tapText(home, "Beras Premium 5 kg");
        BelanjaProductDetailActivity detail = AppHost.follow(BelanjaProductDetailActivity.class);
        ShopHost.tap(detail, R.id.btn_buy);
        BelanjaPurchaseActivity buy = AppHost.follow(BelanjaPurchaseActivity.class);

        ShopHost.deliverToSenayan(buy);

        // Bandung to Jakarta, 5 kg at Rp 15.000/kg: POS (90%) is the cheapest.
        ShopHost.waitText(buy, "pos - Pos Kilat Khusus");
        // Callers rely on the Rp 67.500 shipping being selected when this returns.
        return buy;
    }
}
