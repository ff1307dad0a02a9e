/*
 * Builds a message with type TRX, processing code ADMTRASI, product code MENU, outlet id and PIN.
 * It reports capacity 0, with no additional-data slots, and can also wrap an existing BaseMessage.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class MenuMessage extends MPMessage {

    @Override
    public int getAdditionalDataCapacity() {
        return 0;
    }
    public MenuMessage(String outletId, String pin){
        this.setMsg_type("TRX");
        this.setProcessing_code("ADMTRASI");
        this.setIncludesValue("product_code", "MENU");
        this.setOutlet_id(outletId);
        this.setPin(pin);
    }

    public MenuMessage(BaseMessage baseMessage){
        super(baseMessage);
    }

}
