package com.bm.sc.bebasbayar.ui.activity.ubp;

import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6: a postpaid mobile bill from the home grid: operator, number, inquiry, confirm, pay, receipt. */
@RunWith(RobolectricTestRunner.class)
public class HPPascaActivityTest {

    @Test
    public void paysAPostpaidMobileBill() {
        HPPascaActivity screen = UbpHost.open("HP Pascabayar", HPPascaActivity.class);
        long before = UbpHost.balance();
        UbpHost.closeGuide(screen);
        UbpHost.tap(screen, R.id.input_product_code);
        UbpHost.tapText(screen, "Telkomsel Halo");
        UbpHost.type(screen, R.id.input_idpel, "081311112222");
        String receipt = UbpHost.inquireAndPay(screen, "ID PELANGGAN: 081311112222");
        UbpHost.paid(before, receipt, "HPTSEL", "081311112222");
    }
}
