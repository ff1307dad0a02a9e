/*
 * Runs two insurance payments through the shared bill helpers. The first fills a customer id, a
 * three-month period and a phone, then pays and checks the receipt, code, id and balance. The
 * second chooses a product in the travel group and fills its fields. It confirms both date pickers
 * without choosing a day, and the inquiry must echo today's date in yyyy-MM-dd form.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.util.format.DateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** Insurance premiums: BPJS Kesehatan from its home grid entry, and the travel group's own fields. */
@RunWith(RobolectricTestRunner.class)
public class AsuransiActivityTest {

    @Test
    public void paysBpjsKesehatan() {
        AsuransiActivity screen = UbpHost.open("BPJS Kesehatan", AsuransiActivity.class);
        // The balance is read before any input, as the base that paid compares against the balance
        // after payment.
        long before = UbpHost.balance();
        UbpHost.closeGuide(screen);

        UbpHost.type(screen, R.id.input_id_pelanggan, "0001234567890");
        UbpHost.tap(screen, R.id.input_bpjs_period);
        UbpHost.tapText(screen, "3 Bulan");
        UbpHost.type(screen, R.id.input_bpjs_notelp, "081298765432");

        String receipt = UbpHost.inquireAndPay(screen, "PERIODE : 3 BULAN", "TAGIHAN : Rp 126.000");
        UbpHost.paid(before, receipt, "ASRBPJSKS", "0001234567890");
    }

    /** The travel group sends its birth and departure dates as the server reads them (yyyy-MM-dd). */
    @Test
    public void travelInsuranceSendsItsDates() {
        AsuransiActivity screen = UbpHost.open("Asuransi", AsuransiActivity.class);
        UbpHost.closeGuide(screen);

        UbpHost.tap(screen, R.id.input_product_group);
        UbpHost.tapText(screen, "ASURANSI PERJALANAN");
        UbpHost.tapText(screen, "ASURANSI EQUITY");
        UbpHost.type(screen, R.id.input_id_pelanggan, "3171011708850001");
        UbpHost.type(screen, R.id.input_jln_nama, "Rina Marlina");
        UbpHost.type(screen, R.id.input_jln_notelp, "081377788899");
        UbpHost.type(screen, R.id.input_jln_notelp_heir, "081366655544");
        UbpHost.tap(screen, R.id.input_jln_birth_date);
        UbpHost.confirmDate(screen, "birth_date_picker");
        UbpHost.tap(screen, R.id.input_jln_dep_date);
        UbpHost.confirmDate(screen, "dep_date_picker");

        // Both pickers were confirmed as opened, so each date is expected to be today; the
        // departure also carries a 00:00 time.
        String today = DateTime.format(new Date(), "yyyy-MM-dd");
        UbpHost.inquireAndPay(screen, "NAMA : RINA MARLINA", "BERANGKAT : " + today + " 00:00", "TGL LAHIR : " + today);
    }
}
