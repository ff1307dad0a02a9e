/*
 * Builds a "TRX"/"PAY" request from an outlet, a PIN and a caller-chosen product code, or wraps a
 * received BaseMessage, and names six additional-data slots by index.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class TrainingMessage extends MPMessage{
    public static final int ADD_NO_HP = 0;
    public static final int ADD_NAMA = 1;
    public static final int ADD_ALAMAT = 2;
    public static final int ADD_EMAIL = 3;
    public static final int ADD_KOTA = 4;
    public static final int ADD_PROPINSI = 5;

    public TrainingMessage(BaseMessage baseMessage) {
        super(baseMessage);
    }

    public TrainingMessage(String outlet, String pin, String product_code) {
        setMsg_type("TRX");
        setProcessing_code("PAY");
        setOutlet_id(outlet);
        setPin(pin);
        setIncludesValue("product_code", product_code);
    }

    @Override
    public int getAdditionalDataCapacity() {
        // Six slots, one for each index from 0 through 5 declared above.
        return 6;
    }
}
