/*
 * Builds a bill inquiry or payment message with type TRX, a product code given by the caller,
 * outlet id and PIN; setIsPayment picks processing code PAY or INQ. The additional-data indices
 * run from 0x08 to 0x21 and include three period groups with the same five fields. A second
 * constructor wraps an existing BaseMessage.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class HPPascaMessage extends MPMessage {

    public static final int ADD_SWITCHER_ID = 0x08;
    public static final int ADD_BILLER_CODE = 0x09;
    public static final int ADD_CUSTOMER_ID = 0x0A;
    public static final int ADD_BILL_QUANTITY = 0x0B;
    public static final int ADD_GW_REFNUM = 0x0C;
    public static final int ADD_SW_REFNUM = 0x0D;
    public static final int ADD_CUSTOMER_NAME = 0x0E;
    public static final int ADD_CUSTOMER_ADDRESS = 0x0F;
    public static final int ADD_ADMIN_BILLER = 0x10;
    public static final int ADD_AMOUNT = 0x11;
    public static final int ADD_PROVIDER_NAME = 0x12;
    /**
     * Each period group holds month, year, penalty, bill amount and misc amount in that order, and
     * the groups are 5 apart. Group n starts at 0x13 + 5*(n-1), so group 2 starts at 0x18 and
     * group 3 at 0x1D.
     */
    public static final int ADD_MONTH_PERIOD_1 = 0x13;
    public static final int ADD_YEAR_PERIOD_1 = 0x14;
    public static final int ADD_PENALTY_1 = 0x15;
    public static final int ADD_BILL_AMOUNT_1 = 0x16;
    public static final int ADD_MISC_AMOUNT_1 = 0x17;
    public static final int ADD_MONTH_PERIOD_2 = 0x18;
    public static final int ADD_YEAR_PERIOD_2 = 0x19;
    public static final int ADD_PENALTY_2 = 0x1A;
    public static final int ADD_BILL_AMOUNT_2 = 0x1B;
    public static final int ADD_MISC_AMOUNT_2 = 0x1C;
    public static final int ADD_MONTH_PERIOD_3 = 0x1D;
    public static final int ADD_YEAR_PERIOD_3 = 0x1E;
    public static final int ADD_PENALTY_3 = 0x1F;
    public static final int ADD_BILL_AMOUNT_3 = 0x20;
    public static final int ADD_MISC_AMOUNT_3 = 0x21;

    /**
     * Returns 34, one past ADD_MISC_AMOUNT_3 (0x21 = 33).
     */
    @Override
    public int getAdditionalDataCapacity() {
        return 34;
    }
    public HPPascaMessage(String outletId, String pin, String productCode, boolean isPayment){
        this.setMsg_type("TRX");
        this.setIsPayment(isPayment);
        this.setIncludesValue("product_code", productCode);
        this.setOutlet_id(outletId);
        this.setPin(pin);
    }

    public HPPascaMessage(BaseMessage baseMessage){
        super(baseMessage);
    }

    public void setIsPayment(boolean isPayment){
        if (isPayment)
            this.setProcessing_code("PAY");
        else
            this.setProcessing_code("INQ");
    }
}
