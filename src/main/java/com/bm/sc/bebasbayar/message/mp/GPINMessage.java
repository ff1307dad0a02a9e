/*
 * Builds a message with type TRX, processing code ADMTRASI, product code GPIN, outlet id and PIN.
 * It has a single additional-data slot, ADD_NEW_PIN at index 0, so its capacity is 1.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class GPINMessage extends MPMessage {

    public static final int ADD_NEW_PIN = 0;

    @Override
    public int getAdditionalDataCapacity() {
        return 1;
    }
    public GPINMessage(String outletId, String pin){
        this.setMsg_type("TRX");
        this.setProcessing_code("ADMTRASI");
        this.setIncludesValue("product_code", "GPIN");
        this.setOutlet_id(outletId);
        this.setPin(pin);
    }

    public GPINMessage(BaseMessage baseMessage){
        super(baseMessage);
    }

}
