package com.bm.sc.bebasbayar.ui.activity.ubp;

import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: a cable TV bill from the home grid: provider, customer id, inquiry, confirm, pay, receipt. */
@RunWith(RobolectricTestRunner.class)
public class TVActivityTest {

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
