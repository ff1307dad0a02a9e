/*
 * Builds PDAM request messages on top of MPMessage. One constructor wraps an existing BaseMessage,
 * and the other fills the header fields for a new transaction. setIsPayment switches the
 * processing code between inquiry and payment. The ADD_ constants name slot indices in the
 * additional-data area, and getAdditionalDataCapacity reports how many slots the message has.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class PDAMMessage extends MPMessage {
    /**
     * Slot numbering starts at 8 here, and indices 0 to 7 have no name in this class.
     */
    public static final int ADD_SWITCHER_ID = 0x8;
    public static final int ADD_BILLER_CODE = 0x9;
    public static final int ADD_CUSTOMER_ID_1 = 0xa;
    public static final int ADD_CUSTOMER_ID_2 = 0xb;
    public static final int ADD_CUSTOMER_ID_3 = 0xc;
    public static final int ADD_BILL_QUANTITY = 0xd;
    public static final int ADD_GW_REFNUM = 0xe;
    public static final int ADD_SW_REFNUM = 0xf;
    public static final int ADD_CUSTOMER_NAME = 0x10;
    public static final int ADD_CUSTOMER_ADDRESS = 0x11;
    public static final int ADD_CUSTOMER_DETAIL_INFORMATION = 0x12;
    public static final int ADD_BILLER_ADMIN_CHARGE = 0x13;
    public static final int ADD_TOTAL_BILL_AMOUNT = 0x14;
    public static final int ADD_PDAM_NAME = 0x15;
    /**
     * From here the slots repeat in six blocks of seven: month, year, first and last meter read,
     * penalty, bill amount and misc amount. Block n starts at 0x16 + 7 × (n − 1), so block 3
     * starts at 0x16 + 14 = 0x24, which is ADD_MONTH_PERIOD_3.
     */
    public static final int ADD_MONTH_PERIOD_1 = 0x16;
    public static final int ADD_YEAR_PERIOD_1 = 0x17;
    public static final int ADD_FIRST_METER_READ_1 = 0x18;
    public static final int ADD_LAST_METER_READ_1 = 0x19;
    public static final int ADD_PENALTY_1 = 0x1a;
    public static final int ADD_BILL_AMOUNT_1 = 0x1b;
    public static final int ADD_MISC_AMOUNT_1 = 0x1c;
    public static final int ADD_MONTH_PERIOD_2 = 0x1d;
    public static final int ADD_YEAR_PERIOD_2 = 0x1e;
    public static final int ADD_FIRST_METER_READ_2 = 0x1f;
    public static final int ADD_LAST_METER_READ_2 = 0x20;
    public static final int ADD_PENALTY_2 = 0x21;
    public static final int ADD_BILL_AMOUNT_2 = 0x22;
    public static final int ADD_MISC_AMOUNT_2 = 0x23;
    public static final int ADD_MONTH_PERIOD_3 = 0x24;
    public static final int ADD_YEAR_PERIOD_3 = 0x25;
    public static final int ADD_FIRST_METER_READ_3 = 0x26;
    public static final int ADD_LAST_METER_READ_3 = 0x27;
    public static final int ADD_PENALTY_3 = 0x28;
    public static final int ADD_BILL_AMOUNT_3 = 0x29;
    public static final int ADD_MISC_AMOUNT_3 = 0x2a;
    public static final int ADD_MONTH_PERIOD_4 = 0x2b;
    public static final int ADD_YEAR_PERIOD_4 = 0x2c;
    public static final int ADD_FIRST_METER_READ_4 = 0x2d;
    public static final int ADD_LAST_METER_READ_4 = 0x2e;
    public static final int ADD_PENALTY_4 = 0x2f;
    public static final int ADD_BILL_AMOUNT_4 = 0x30;
    public static final int ADD_MISC_AMOUNT_4 = 0x31;
    public static final int ADD_MONTH_PERIOD_5 = 0x32;
    public static final int ADD_YEAR_PERIOD_5 = 0x33;
    public static final int ADD_FIRST_METER_READ_5 = 0x34;
    public static final int ADD_LAST_METER_READ_5 = 0x35;
    public static final int ADD_PENALTY_5 = 0x36;
    public static final int ADD_BILL_AMOUNT_5 = 0x37;
    public static final int ADD_MISC_AMOUNT_5 = 0x38;
    public static final int ADD_MONTH_PERIOD_6 = 0x39;
    public static final int ADD_YEAR_PERIOD_6 = 0x3a;
    public static final int ADD_FIRST_METER_READ_6 = 0x3b;
    public static final int ADD_LAST_METER_READ_6 = 0x3c;
    public static final int ADD_PENALTY_6 = 0x3d;
    public static final int ADD_BILL_AMOUNT_6 = 0x3e;
    public static final int ADD_MISC_AMOUNT_6 = 0x3f;

    public PDAMMessage(BaseMessage message) {
        super(message);
    }

    /**
     * New messages always start as an inquiry because setIsPayment(false) is called here, so
     * callers must call setIsPayment(true) afterwards to send a payment. The biller argument is
     * stored under the "product_code" key.
     */
    public PDAMMessage(String sourceNumber, String pin, String biller) {
        setMsg_type("TRX");
        setIsPayment(false);
        setIncludesValue("product_code", biller);
        setOutlet_id(sourceNumber);
        setPin(pin);
    }

    /**
     * Only the processing code changes: true gives "PAY" and false gives "INQ", and each call
     * overwrites the value set before it.
     */
    public void setIsPayment(boolean isPayment) {
        if (isPayment)
            setProcessing_code("PAY");
        else
            setProcessing_code("INQ");
    }

    @Override
    public int getAdditionalDataCapacity() {
        // 0x40 is 64, one past the highest slot declared above (ADD_MISC_AMOUNT_6 = 0x3f = 63), so
        // every ADD_ index is below the capacity.
        return 0x40;
    }
}
