/*
 * Buys phone credit through UbpHost and through the home screen's phone box. The first test pays
 * for a product, saves the receipt as a PDF, then fills the number again from the provider history
 * once BBTemporaryDataService has stored the provider data. The second checks that a number typed
 * at home opens the credit screen with that number's products.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.service.BBTemporaryDataService;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Phone credit from the home grid: products by number, the buy dialog, payment, the receipt inline (saved from
 * its print button), the number picked again from the provider's history.
 */
@RunWith(RobolectricTestRunner.class)
public class PulsaActivityTest {

    @Test
    public void buysPhoneCredit() {
        PulsaActivity pulsa = UbpHost.open("Pulsa", PulsaActivity.class);
        long before = UbpHost.balance();

        UbpHost.closeGuide(pulsa);
        // Products are listed by number, so the number goes in before a row is looked for.
        UbpHost.type(pulsa, R.id.pulsa_field_nohp, "081234567890");
        UbpHost.tapInRow(pulsa, "Telkomsel 10.000 (S10)", R.id.btn_buy);
        UbpHost.tap(pulsa, R.id.btn_pay);
        UbpHost.waitText(pulsa, "STRUK PEMBELIAN PULSA");

        String shown = UbpHost.screen(pulsa);
        assertTrue(shown, shown.contains("NO. HP : 081234567890"));
        assertTrue(shown, shown.contains("TOTAL BAYAR : Rp 10.700"));
        assertEquals(before - 10700, UbpHost.balance());
        // The receipt's balance line must match the server balance after the charge, in dotted
        // form.
        assertTrue(shown, shown.contains("Saldo SpeedCash Anda Rp " + UbpHost.money(UbpHost.balance())));
        UbpHost.tap(pulsa, R.id.btn_print);
        UbpHost.tapText(pulsa, "Simpan PDF");

        // The history needs the provider data the service stores under prop:temp:pulsa:new; the
        // wait ends once that session value is not empty.
        AppHost.runServices(BBTemporaryDataService.class);
        AppHost.waitFor("the providers", () -> !new DataSession(pulsa).retrieve("prop:temp:pulsa:new").isEmpty());
        UbpHost.tap(pulsa, R.id.transaction_import_idpel);
        UbpHost.tapText(pulsa, "Riwayat");
        UbpHost.tapText(pulsa, "Provider TELKOMSEL");
        UbpHost.waitDialog("081234567890");
        UbpHost.tapText(pulsa, "081234567890");
        // Picking the number from the history lists its products again.
        UbpHost.waitText(pulsa, "Telkomsel 10.000 (S10)");
    }

    /** The home screen's phone box opens the same screen with that number's products listed at once. */
    @Test
    public void homePhoneBoxListsTheNumbersProducts() {
        HomeActivitySC home = AppHost.login(UbpHost.AGENT, "123456");
        UbpHost.type(home, R.id.home_field_nohp, "085712345678");
        UbpHost.tap(home, R.id.btn_inquiry);
        // Tapping inquiry on the home screen starts PulsaActivity, which is taken here from the
        // started activities.
        PulsaActivity pulsa = AppHost.follow(PulsaActivity.class);
        UbpHost.closeGuide(pulsa);
        UbpHost.waitText(pulsa, "Indosat 10.000 (I10)");
    }
}
