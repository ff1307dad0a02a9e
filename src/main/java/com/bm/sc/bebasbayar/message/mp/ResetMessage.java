/*
 * Builds a PIN request message with processing code "ADMTRASI" and product code "RQPIN". The phone
 * number or email goes in slot 0, the only slot, and no outlet ID or PIN is set.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class ResetMessage extends MPMessage {
    public static final int ADD_NO_HP_OR_EMAIL = 0;

    public ResetMessage(BaseMessage message) {
        super(message);
    }

    public ResetMessage(String hpOrEmail) {
        setMsg_type("TRX");
        setProcessing_code("ADMTRASI");
        setIncludesValue("product_code", "RQPIN");
        setAdditional_dataValue(ADD_NO_HP_OR_EMAIL, hpOrEmail);
    }

    @Override
    public int getAdditionalDataCapacity() {
        return 1;
    }
}
