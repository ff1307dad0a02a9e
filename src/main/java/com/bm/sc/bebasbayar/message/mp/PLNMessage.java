/*
 * Builds PLN request messages on MPMessage. The four-argument constructor sets type, product code,
 * outlet and PIN, and unlike the PDAM variant it takes the inquiry or payment choice directly. The
 * ADD_ constants run without gaps from 8 to 41, written partly in hex and partly in decimal.
 */
package com.bm.sc.bebasbayar.message.mp;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class PLNMessage extends MPMessage {
    public static final int ADD_SWITCHER_ID = 0x8;
    public static final int ADD_METER_NUMBER = 0x9;
    public static final int ADD_SUBSCRIBER_ID = 10;
    public static final int ADD_FLAG = 11;
    public static final int ADD_PLN_REFNUM = 12;
    public static final int ADD_SW_REFNUM = 13;
    public static final int ADD_VENDING_RECEIPT_NUMBER = 14;
    public static final int ADD_SUBSCRIBER_NAME = 15;
    public static final int ADD_SUBSCRIBER_SEGMENTATION = 16;
    public static final int ADD_POWER_CONSUMING_CATEGORY = 17;
    public static final int ADD_ADMIN_CHARGE_MINOR = 18;
    public static final int ADD_ADMIN_CHARGE = 19;
    public static final int ADD_BUYING_OPTION = 20;
    public static final int ADD_DISTRIBUTION_CODE = 21;
    public static final int ADD_SERVICE_UNIT = 22;
    public static final int ADD_SERVICE_UNIT_PHONE = 23;
    public static final int ADD_MAX_KWH_LIMIT = 24;
    public static final int ADD_TOTAL_REPEAT_UNSOLD_TOKEN = 25;
    public static final int ADD_TOKEN_UNSOLD_1 = 26;
    public static final int ADD_TOKEN_UNSOLD_2 = 27;
    public static final int ADD_TOKEN = 28;
    public static final int ADD_STAMP_DUTY_MINOR = 29;
    public static final int ADD_STAMP_DUTY = 30;
    public static final int ADD_PPN_MINOR = 31;
    public static final int ADD_PPN = 32;
    public static final int ADD_PPJ_MINOR = 33;
    public static final int ADD_PPJ = 34;

    /**
     * Several amounts come as pairs, a *_MINOR slot followed at the next index by its main slot,
     * for example ADD_PPN_MINOR = 31 and ADD_PPN = 32.
     */
    public static final int ADD_CUSTOMER_PAYABLE_INSTALLMENT_MINOR = 35;
    public static final int ADD_CUSTOMER_PAYABLE_INSTALLMENT = 36;
    public static final int ADD_POWER_PURCHASE_MINOR = 37;
    public static final int ADD_POWER_PURCHASE = 38;
    public static final int ADD_PURCHASED_KWH_MINOR = 39;
    public static final int ADD_PURCHASED_KWH = 40;
    public static final int ADD_INFO_TEXT = 41;

    public static final String PLNPRA = "PLNPRA";
    public static final String PLNPASC = "PLNPASC";
    public static final String PLNNON = "PLNNON";

    public PLNMessage(BaseMessage message) {
        super(message);
    }

    /**
     * StringDef only lets lint check that callers pass one of PLNPRA, PLNPASC or PLNNON, and at
     * run time any string is accepted.
     */
    @NonNull
    @StringDef({PLNPRA, PLNPASC, PLNNON})
    public @interface ProductCode {
    }

    /**
     * The biller string goes under the "product_code" key, and isPayment true gives processing
     * code "PAY" while false gives "INQ".
     */
    public PLNMessage(String sourceNumber, String pin, @ProductCode String biller, boolean isPayment) {
        setMsg_type("TRX");
        setIsPayment(isPayment);
        setIncludesValue("product_code", biller);
        setOutlet_id(sourceNumber);
        setPin(pin);
    }

    /**
     * Can be called after construction to turn an inquiry into a payment, and the later call wins.
     */
    public void setIsPayment(boolean isPayment) {
        if (isPayment)
            setProcessing_code("PAY");
        else
            setProcessing_code("INQ");
    }

    @Override
    public int getAdditionalDataCapacity() {
        // Returns 0x29, which is 41 in decimal.
        return 0x29;
    }
}
