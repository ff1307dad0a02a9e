/*
 * Describes an escrow update request. The two-argument constructor fills in message type "TRX",
 * processing code "SCRB", the outlet, the PIN and the fixed product code "ESCUPD". The other
 * constructor wraps a received BaseMessage. Sixteen additional-data slots are declared and named
 * by the index constants.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class Transaksi_Escrow extends MPMessage {

    public static final int ADD_NOMINAL = 0;
    public static final int ADD_REFFID = 1;

    public static final int ADD_ISAPPROVE = 2;
    public static final int ADD_UNKNOWN1 = 3;
    public static final int ADD_NOTE = 4;
    public static final int ADD_FROMMERCHANT = 5;
    public static final int ADD_TOMERCHANT = 6;
    public static final int ADD_STEP = 7;
    public static final int ADD_UNKNOWN2 = 8;
    public static final int ADD_OUTLETID = 9;
    public static final int ADD_PENDINGTYPE = 10;
    public static final int ADD_UNKNOWN3 = 11;
    public static final int ADD_UNKNOWN4 = 12;
    /**
     * The EXPEDITION_ constants lack the ADD_ prefix but are ordinary slot indices, continuing the
     * run at 13 to 15.
     */
    public static final int EXPEDITION_CODE = 13;
    public static final int EXPEDITION_DETAILS = 14;
    public static final int EXPEDITION_RESI = 15;


    public Transaksi_Escrow(BaseMessage baseMessage) {
        super(baseMessage);
    }

    public Transaksi_Escrow(String outlet , String pin) {
        setMsg_type("TRX");
        setProcessing_code("SCRB");
        setOutlet_id(outlet);
        setPin(pin);
        setIncludesValue("product_code", "ESCUPD");
    }

    @Override
    public int getAdditionalDataCapacity() {
        // Sixteen slots, one for each index from 0 through 15 declared above.
        return 16;
    }
}
