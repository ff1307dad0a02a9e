/*
 * Pays six single-id bills through the same steps. Each opens its screen from the home entry,
 * reads the balance, closes the guide, chooses a product where the screen has one and types the
 * id, plus an amount for the card. It then inquires and pays while checking receipt fragments, and
 * hands the starting balance, receipt, product code and id to paid. The screens differ only in how
 * the product is chosen: through a product field, by tapping its name at once, or not at all.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp;

import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bills with one customer id, from the home grid: product, id, inquiry, confirm, pay, receipt. */
@RunWith(RobolectricTestRunner.class)
public class BillPaymentTest {

    /** Water (product from the login catalogue). */
    @Test
    public void paysAWaterBill() {
        PDAMActivity screen = UbpHost.open("PDAM", PDAMActivity.class);
        // The balance is read right after opening, before any input, as the base paid compares
        // with the balance after payment.
        long before = UbpHost.balance();
        UbpHost.closeGuide(screen);
        UbpHost.tap(screen, R.id.input_product_code);
        UbpHost.tapText(screen, "PDAM Kota Bogor");
        UbpHost.type(screen, R.id.input_idpel, "20190012345");
        String receipt = UbpHost.inquireAndPay(screen, "ID PELANGGAN: 20190012345", "PDAM Kota Bogor");
        UbpHost.paid(before, receipt, "PDAMBGR", "20190012345");
    }

    /** Telkom landline. */
    @Test
    public void paysALandlineBill() {
        // This screen has no product choice, so the inquiry text alone must name the service.
        TelkomActivity screen = UbpHost.open("Telepon Rumah", TelkomActivity.class);
        long before = UbpHost.balance();
        UbpHost.closeGuide(screen);
        UbpHost.type(screen, R.id.input_idpel, "0215550123");
        String receipt = UbpHost.inquireAndPay(screen, "ID PELANGGAN: 0215550123", "Telkom Telepon Rumah");
        UbpHost.paid(before, receipt, "TELEPON", "0215550123");
    }

    /** Postpaid mobile. */
    @Test
    public void paysAPostpaidMobileBill() {
        HPPascaActivity screen = UbpHost.open("HP Pascabayar", HPPascaActivity.class);
        long before = UbpHost.balance();
        UbpHost.closeGuide(screen);
        UbpHost.tap(screen, R.id.input_product_code);
        UbpHost.tapText(screen, "Telkomsel Halo");
        UbpHost.type(screen, R.id.input_idpel, "081311112222");
        // The receipt check here names only the id; the product is checked through the code passed
        // to paid.
        String receipt = UbpHost.inquireAndPay(screen, "ID PELANGGAN: 081311112222");
        UbpHost.paid(before, receipt, "HPTSEL", "081311112222");
    }

    /** Multifinance installment. */
    @Test
    public void paysAnInstallment() {
        FinanceActivity screen = UbpHost.open("Cicilan", FinanceActivity.class);
        long before = UbpHost.balance();
        UbpHost.closeGuide(screen);
        UbpHost.tap(screen, R.id.input_product_code);
        UbpHost.tapText(screen, "Adira Finance");
        UbpHost.type(screen, R.id.input_idpel, "1234567890");
        String receipt = UbpHost.inquireAndPay(screen, "ID PELANGGAN: 1234567890");
        UbpHost.paid(before, receipt, "FNADIRA", "1234567890");
    }

    /** Credit card (from "Lainnya"), the amount typed. */
    @Test
    public void paysACreditCard() {
        CCActivity screen = UbpHost.open("Kartu Kredit", CCActivity.class);
        long before = UbpHost.balance();
        UbpHost.closeGuide(screen);
        // The issuer is tapped by name with no product field opened first, and the typed 750000
        // must come back on the inquiry as Rp 750.000.
        UbpHost.tapText(screen, "Kartu Kredit BCA");
        UbpHost.type(screen, R.id.input_idpel, "4111111111111111");
        UbpHost.type(screen, R.id.input_nominal, "750000");
        String receipt = UbpHost.inquireAndPay(screen, "NO. KARTU : 4111111111111111", "TAGIHAN : Rp 750.000");
        UbpHost.paid(before, receipt, "KKBCA", "4111111111111111");
    }

    /** Cable TV. */
    @Test
    public void paysCableTv() {
        TVActivity screen = UbpHost.open("TV Kabel", TVActivity.class);
        long before = UbpHost.balance();
        UbpHost.closeGuide(screen);
        UbpHost.tapText(screen, "Indovision");
        UbpHost.type(screen, R.id.input_idpel, "401234567890");
        String receipt = UbpHost.inquireAndPay(screen, "ID PELANGGAN: 401234567890");
        UbpHost.paid(before, receipt, "TVINDVS", "401234567890");
    }
}
