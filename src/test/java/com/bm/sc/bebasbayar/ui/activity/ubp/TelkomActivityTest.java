package com.bm.sc.bebasbayar.ui.activity.ubp;

import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5: a Telkom landline bill from the home grid: number, inquiry, confirm, pay, receipt. */
@RunWith(RobolectricTestRunner.class)
public class TelkomActivityTest {

    @Test
    public void paysALandlineBill() {
        TelkomActivity screen = UbpHost.open("Telepon Rumah", TelkomActivity.class);
        long before = UbpHost.balance();
        UbpHost.closeGuide(screen);
        UbpHost.type(screen, R.id.input_idpel, "0215550123");
        String receipt = UbpHost.inquireAndPay(screen, "ID PELANGGAN: 0215550123", "Telkom Telepon Rumah");
        UbpHost.paid(before, receipt, "TELEPON", "0215550123");
    }
}
