package com.bm.sc.bebasbayar.ui.activity.ubp;

import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8: a credit card bill from the side grid ("Lainnya"): bank, card, amount, inquiry, confirm, pay, receipt. */
@RunWith(RobolectricTestRunner.class)
public class CCActivityTest {

    @Test
    public void paysACreditCard() {
        CCActivity screen = UbpHost.open("Kartu Kredit", CCActivity.class);
        long before = UbpHost.balance();
        UbpHost.closeGuide(screen);
        UbpHost.tapText(screen, "Kartu Kredit BCA");
        UbpHost.type(screen, R.id.input_idpel, "4111111111111111");
        UbpHost.type(screen, R.id.input_nominal, "750000");
        String receipt = UbpHost.inquireAndPay(screen, "NO. KARTU : 4111111111111111", "TAGIHAN : Rp 750.000");
        UbpHost.paid(before, receipt, "KKBCA", "4111111111111111");
    }
}
