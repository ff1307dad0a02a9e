/*
 * Builds TV biller request messages on MPMessage. The three-argument constructor sets type,
 * product code, outlet and PIN and starts the message as an inquiry, and setIsPayment switches
 * between "INQ" and "PAY". Slots 8 to 31 are named, written partly in hex and partly in decimal.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class TVMessage extends MPMessage {
    public static final int ADD_SWITCHER_ID = 0x8;
    public static final int ADD_BILLER_CODE = 0x9;
    public static final int ADD_CUSTOMER_ID = 10;
    public static final int ADD_BILL_QUANTITY = 11;
    public static final int ADD_GW_REFNUM = 12;
    public static final int ADD_SW_REFNUM = 13;
    public static final int ADD_CUSTOMER_NAME = 14;
    public static final int ADD_CUSTOMER_ADDRESS = 15;
    public static final int ADD_PRODUCT_CATEGORY = 16;
    public static final int ADD_BILL_AMOUNT = 17;
    public static final int ADD_PENALTY = 18;
    public static final int ADD_STAMP_DUTY = 19;
    public static final int ADD_PPN = 20;
    public static final int ADD_ADMIN_CHARGE = 21;
    public static final int ADD_BILLER_REFNUM = 22;
    public static final int ADD_PT_NAME = 23;
    public static final int ADD_BILLER_ADMIN_FEE = 24;
    public static final int ADD_MISC_FEE = 25;
    public static final int ADD_MISC_NUMBER = 26;
    public static final int ADD_PERIOD = 27;
    public static final int ADD_DUE_DATE = 28;
    /**
     * The three custom-info slots continue the run in hex: 0x1d, 0x1e and 0x1f are 29, 30 and 31,
     * right after ADD_DUE_DATE = 28.
     */
    public static final int ADD_CUSTOM_INFO_1 = 0x1d;
    public static final int ADD_CUSTOM_INFO_2 = 0x1e;
    public static final int ADD_CUSTOM_INFO_3 = 0x1f;

    public TVMessage(BaseMessage message) {
        super(message);
    }

    public TVMessage(String sourceNumber, String pin, String biller) {
        setMsg_type("TRX");
        setIncludesValue("product_code", biller);
        setOutlet_id(sourceNumber);
        setPin(pin);
        // Every new message starts as an inquiry ("INQ"), and a later setIsPayment(true) turns it
        // into "PAY".
        setIsPayment(false);
    }

    public void setIsPayment(boolean isPayment) {
        if (isPayment)
            setProcessing_code("PAY");
        else
            setProcessing_code("INQ");
    }

    @Override
    public int getAdditionalDataCapacity() {
        // 0x20 is 32, one past ADD_CUSTOM_INFO_3 = 0x1f = 31.
        return 0x20;
    }
}
