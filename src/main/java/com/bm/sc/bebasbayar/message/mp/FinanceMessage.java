/*
 * Builds a finance bill message with message type TRX, a product code chosen by the caller, outlet
 * id and PIN. The isPayment flag, passed to setIsPayment, selects processing code PAY or INQ. The
 * named additional-data indices start at 0x08 and run without gaps to 0x26. A second constructor
 * wraps an existing BaseMessage instead of setting these defaults.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class FinanceMessage extends MPMessage {

    /**
     * Named indices begin at 0x08 (8); this class declares nothing for 0 to 7. Each following
     * constant is one higher, up to ADD_MAXIMUM_PAY_AMOUNT at 0x26 (38).
     */
    public static final int ADD_SWITCHER_ID = 0x08;
    public static final int ADD_BILLER_CODE = 0x09;
    public static final int ADD_CUSTOMER_ID = 0x0A;
    public static final int ADD_BILL_QUANTITY = 0x0B;
    public static final int ADD_GW_REFNUM = 0x0C;
    public static final int ADD_SW_REFNUM = 0x0D;
    public static final int ADD_CUSTOMER_NAME = 0x0E;
    public static final int ADD_PRODUCT_CATEGORY = 0x0F;
    public static final int ADD_BILL_AMOUNT_MINOR = 0x10;
    public static final int ADD_BILL_AMOUNT = 0x11;
    public static final int ADD_STAMP_DUTY = 0x12;
    public static final int ADD_PPN = 0x13;
    public static final int ADD_ADMIN_CHARGE = 0x14;
    public static final int ADD_BILLER_REFNUM = 0x15;
    public static final int ADD_PT_NAME = 0x16;
    public static final int ADD_BRANCH_NAME = 0x17;
    public static final int ADD_ITEM_MERK_TYPE = 0x18;
    public static final int ADD_CHASIS_NUMBER = 0x19;
    public static final int ADD_CAR_NUMBER = 0x1A;
    public static final int ADD_TENOR = 0x1B;
    public static final int ADD_LAST_PAID_PERIODE = 0x1C;
    public static final int ADD_LAST_PAID_DUE_DATE = 0x1D;
    public static final int ADD_OS_INSTALLMENT_AMOUNT_MINOR = 0x1E;
    public static final int ADD_OS_INSTALLMENT_AMOUNT = 0x1F;
    public static final int ADD_OD_INSTALLMENT_PERIOD = 0x20;
    public static final int ADD_OD_INSTALLMENT_AMOUNT = 0x21;
    public static final int ADD_OD_PENALTY_FEE = 0x22;
    public static final int ADD_BILLER_ADMIN_FEE = 0x23;
    public static final int ADD_MISC_FEE = 0x24;
    public static final int ADD_MINIMUM_PAY_AMOUNT = 0x25;
    public static final int ADD_MAXIMUM_PAY_AMOUNT = 0x26;

    /**
     * Returns 39, one past the top index 0x26 = 38, so indices 0 to 38 fit. Adding a constant
     * above 0x26 requires raising this number.
     */
    @Override
    public int getAdditionalDataCapacity() {
        return 39;
    }
    @SuppressWarnings("WeakerAccess")
    public FinanceMessage(String outletId, String pin, String productCode, boolean isPayment){
        this.setMsg_type("TRX");
        this.setIsPayment(isPayment);
        this.setIncludesValue("product_code", productCode);
        this.setOutlet_id(outletId);
        this.setPin(pin);
    }

    public FinanceMessage(BaseMessage baseMessage){
        super(baseMessage);
    }

    /**
     * True selects processing code PAY and false selects INQ. The constructor calls it before
     * setting the product code, and callers can call it again on a built message to switch between
     * the two.
     */
    @SuppressWarnings("WeakerAccess")
    public void setIsPayment(boolean isPayment){
        if (isPayment)
            this.setProcessing_code("PAY");
        else
            this.setProcessing_code("INQ");
    }
}
