/*
 * Builds top-up payment messages on MPMessage. The constructor always sets processing code "PAY",
 * since this class has no inquiry switch, and puts the biller under "product_code". Named slots
 * run from 8 to 18.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class PulsaGameMessage extends MPMessage {
    public static final int ADD_NO_HP = 0x8;
    public static final int ADD_NOMINAL = 0x9;
    public static final int ADD_LOKET_ID = 0xa;
    public static final int ADD_PIN = 0xb;
    public static final int ADD_TOKEN = 0xc;
    public static final int ADD_KODE_PRODUK_BILLER = 0xd;
    public static final int ADD_SN = 0xe;
    public static final int ADD_BALANCE = 0xf;
    public static final int ADD_TRX_ID = 0x10;
    public static final int ADD_STATUS = 0x11;
    public static final int ADD_KETERANGAN = 0x12;

    public PulsaGameMessage(BaseMessage message) {
        super(message);
    }

    public PulsaGameMessage(String sourceNumber, String pin, String biller) {
        setMsg_type("TRX");
        setProcessing_code("PAY");
        setIncludesValue("product_code", biller);
        setOutlet_id(sourceNumber);
        setPin(pin);
    }

    @Override
    public int getAdditionalDataCapacity() {
        // 0x13 is 19, one past the highest slot, ADD_KETERANGAN = 0x12 = 18.
        return 0x13;
    }
}
