package com.bm.sc.bebasbayar.ui.activity.ubp;

import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7: a multifinance installment from the home grid: company, contract number, inquiry, confirm, pay, receipt. */
@RunWith(RobolectricTestRunner.class)
public class FinanceActivityTest {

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
}
