/*
 * Builds an escrow inquiry message with message type TRX, processing code INQ, product code
 * ESCROW, outlet id and PIN; a second constructor wraps an existing BaseMessage.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class EscrowMessage extends MPMessage {

    /**
     * Nine fixed additional-data indices, 0 to 8, with no gaps.
     */
    public static final int ADD_IDPROCESS   = 0;
    public static final int ADD_STATUS      = 1;
    public static final int ADD_FIELD       = 2;
    public static final int ADD_VALUE       = 3;
    public static final int ADD_ORDER       = 4;
    public static final int ADD_LIMIT       = 5;
    public static final int ADD_OFFSET      = 6;
    public static final int ADD_OPTION      = 7;
    public static final int ADD_ROW         = 8;

    /**
     * Returns 9, one past ADD_ROW (8), so every index declared above fits.
     */
    @Override
    public int getAdditionalDataCapacity() {
        return 9;
    }
    public EscrowMessage(String outletId, String pin){
        this.setMsg_type("TRX");
        this.setProcessing_code("INQ");
        this.setOutlet_id(outletId);
        this.setPin(pin);
        this.setIncludesValue("product_code", "ESCROW");
    }

    public EscrowMessage(BaseMessage message){
        super(message);
    }
}
