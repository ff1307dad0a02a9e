package com.bm.sc.bebasbayar.ui.activity.ubp;

import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4: a water bill from the home grid: product from the login catalogue, customer id, inquiry, confirm, pay, receipt. */
@RunWith(RobolectricTestRunner.class)
public class PDAMActivityTest {

    @Test
    public void paysAWaterBill() {
        PDAMActivity screen = UbpHost.open("PDAM", PDAMActivity.class);
        long before = UbpHost.balance();
        UbpHost.closeGuide(screen);
        UbpHost.tap(screen, R.id.input_product_code);
        UbpHost.tapText(screen, "PDAM Kota Bogor");
        UbpHost.type(screen, R.id.input_idpel, "20190012345");
        String receipt = UbpHost.inquireAndPay(screen, "ID PELANGGAN: 20190012345", "PDAM Kota Bogor");
        UbpHost.paid(before, receipt, "PDAMBGR", "20190012345");
    }
}
