/*
 * Builds SCTI transaction messages, using "SCTI" as both processing code and product code. Its
 * three slots, ADD_IDMEMBER, ADD_NOMINAL and ADD_KETERANGAN at 0 to 2, exactly fill the capacity
 * of 3.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class SCTIMessage extends MPMessage {
    public static final String PRODUCT_ID = "SCTI";
    public static final int ADD_IDMEMBER = 0;
    public static final int ADD_NOMINAL = 1;
    public static final int ADD_KETERANGAN = 2;

    public SCTIMessage(BaseMessage message) {
        super(message);
    }

    /**
     * The phone argument becomes the outlet ID.
     */
    public SCTIMessage(String phone, String pin) {
        setMsg_type("TRX");
        setProcessing_code(PRODUCT_ID);
        setIncludesValue("product_code", PRODUCT_ID);
        setOutlet_id(phone);
        setPin(pin);
    }

    @Override
    public int getAdditionalDataCapacity() {
        return 3;
    }
}
