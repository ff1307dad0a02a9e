/*
 * Builds a pay-by-QR transaction message on top of MPMessage, with message type TRX and product
 * code PAYBYQR. A static initializer numbers one hundred additional-data slots in order: ADD_TYPE
 * first, then ADD_DE1 to ADD_DE99. The same counter that hands out those indices then serves as
 * the capacity each instance reports. The main constructor picks the processing code through
 * setIsPayment and stores the caller's type string in the ADD_TYPE slot. The second constructor
 * only passes an existing BaseMessage to the parent constructor.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class DimoMessage extends MPMessage {

    /**
     * Blank final index of the first additional-data slot. It gets its value, 0, only in the
     * static block below, and the constructor writes the type string at this index.
     */
    public static final int ADD_TYPE;
    /**
     * ADD_DE1 through ADD_DE99 are also blank finals. The static block gives them consecutive
     * indices 1 to 99 in the order they are declared, so ADD_DEn always equals n.
     */
    public static final int ADD_DE1;
    public static final int ADD_DE2;
    public static final int ADD_DE3;
    public static final int ADD_DE4;
    public static final int ADD_DE5;
    public static final int ADD_DE6;
    public static final int ADD_DE7;
    public static final int ADD_DE8;
    public static final int ADD_DE9;
    public static final int ADD_DE10;
    public static final int ADD_DE11;
    public static final int ADD_DE12;
    public static final int ADD_DE13;
    public static final int ADD_DE14;
    public static final int ADD_DE15;
    public static final int ADD_DE16;
    public static final int ADD_DE17;
    public static final int ADD_DE18;
    public static final int ADD_DE19;
    public static final int ADD_DE20;
    public static final int ADD_DE21;
    public static final int ADD_DE22;
    public static final int ADD_DE23;
    public static final int ADD_DE24;
    public static final int ADD_DE25;
    public static final int ADD_DE26;
    public static final int ADD_DE27;
    public static final int ADD_DE28;
    public static final int ADD_DE29;
    public static final int ADD_DE30;
    public static final int ADD_DE31;
    public static final int ADD_DE32;
    public static final int ADD_DE33;
    public static final int ADD_DE34;
    public static final int ADD_DE35;
    public static final int ADD_DE36;
    public static final int ADD_DE37;
    public static final int ADD_DE38;
    public static final int ADD_DE39;
    public static final int ADD_DE40;
    public static final int ADD_DE41;
    public static final int ADD_DE42;
    public static final int ADD_DE43;
    public static final int ADD_DE44;
    public static final int ADD_DE45;
    public static final int ADD_DE46;
    public static final int ADD_DE47;
    public static final int ADD_DE48;
    public static final int ADD_DE49;
    public static final int ADD_DE50;
    public static final int ADD_DE51;
    public static final int ADD_DE52;
    public static final int ADD_DE53;
    public static final int ADD_DE54;
    public static final int ADD_DE55;
    public static final int ADD_DE56;
    public static final int ADD_DE57;
    public static final int ADD_DE58;
    public static final int ADD_DE59;
    public static final int ADD_DE60;
    public static final int ADD_DE61;
    public static final int ADD_DE62;
    public static final int ADD_DE63;
    public static final int ADD_DE64;
    public static final int ADD_DE65;
    public static final int ADD_DE66;
    public static final int ADD_DE67;
    public static final int ADD_DE68;
    public static final int ADD_DE69;
    public static final int ADD_DE70;
    public static final int ADD_DE71;
    public static final int ADD_DE72;
    public static final int ADD_DE73;
    public static final int ADD_DE74;
    public static final int ADD_DE75;
    public static final int ADD_DE76;
    public static final int ADD_DE77;
    public static final int ADD_DE78;
    public static final int ADD_DE79;
    public static final int ADD_DE80;
    public static final int ADD_DE81;
    public static final int ADD_DE82;
    public static final int ADD_DE83;
    public static final int ADD_DE84;
    public static final int ADD_DE85;
    public static final int ADD_DE86;
    public static final int ADD_DE87;
    public static final int ADD_DE88;
    public static final int ADD_DE89;
    public static final int ADD_DE90;
    public static final int ADD_DE91;
    public static final int ADD_DE92;
    public static final int ADD_DE93;
    public static final int ADD_DE94;
    public static final int ADD_DE95;
    public static final int ADD_DE96;
    public static final int ADD_DE97;
    public static final int ADD_DE98;
    public static final int ADD_DE99;

    /**
     * Counter shared by the whole class. It starts at 0, and each post-increment in the static
     * block hands out its current value and then adds one, so it holds 100 once the block ends.
     * This declaration must stay above the static block: Java runs static initializers in textual
     * order, so if it moved below the block, the reset to 0 would run last and the reported
     * capacity would become 0.
     */
    private static int additionalDataCounter = 0x00;

    /**
     * Returns the counter. Only the static block changes it, so after class initialization every
     * instance reports 100. That is one more than ADD_DE99 (99), so indices 0 to 99 fit.
     */
    @Override
    public int getAdditionalDataCapacity() {
        return additionalDataCounter;
    }

    static {
        // Each line takes the counter's current value and then increments it: ADD_TYPE gets 0,
        // ADD_DE1 gets 1, and so on. Inserting or reordering a line here shifts every later index
        // and the capacity along with it.
        ADD_TYPE = additionalDataCounter++;
        ADD_DE1 = additionalDataCounter++;
        ADD_DE2 = additionalDataCounter++;
        ADD_DE3 = additionalDataCounter++;
        ADD_DE4 = additionalDataCounter++;
        ADD_DE5 = additionalDataCounter++;
        ADD_DE6 = additionalDataCounter++;
        ADD_DE7 = additionalDataCounter++;
        ADD_DE8 = additionalDataCounter++;
        ADD_DE9 = additionalDataCounter++;
        ADD_DE10 = additionalDataCounter++;
        ADD_DE11 = additionalDataCounter++;
        ADD_DE12 = additionalDataCounter++;
        ADD_DE13 = additionalDataCounter++;
        ADD_DE14 = additionalDataCounter++;
        ADD_DE15 = additionalDataCounter++;
        ADD_DE16 = additionalDataCounter++;
        ADD_DE17 = additionalDataCounter++;
        ADD_DE18 = additionalDataCounter++;
        ADD_DE19 = additionalDataCounter++;
        ADD_DE20 = additionalDataCounter++;
        ADD_DE21 = additionalDataCounter++;
        ADD_DE22 = additionalDataCounter++;
        ADD_DE23 = additionalDataCounter++;
        ADD_DE24 = additionalDataCounter++;
        ADD_DE25 = additionalDataCounter++;
        ADD_DE26 = additionalDataCounter++;
        ADD_DE27 = additionalDataCounter++;
        ADD_DE28 = additionalDataCounter++;
        ADD_DE29 = additionalDataCounter++;
        ADD_DE30 = additionalDataCounter++;
        ADD_DE31 = additionalDataCounter++;
        ADD_DE32 = additionalDataCounter++;
        ADD_DE33 = additionalDataCounter++;
        ADD_DE34 = additionalDataCounter++;
        ADD_DE35 = additionalDataCounter++;
        ADD_DE36 = additionalDataCounter++;
        ADD_DE37 = additionalDataCounter++;
        ADD_DE38 = additionalDataCounter++;
        ADD_DE39 = additionalDataCounter++;
        ADD_DE40 = additionalDataCounter++;
        ADD_DE41 = additionalDataCounter++;
        ADD_DE42 = additionalDataCounter++;
        ADD_DE43 = additionalDataCounter++;
        ADD_DE44 = additionalDataCounter++;
        ADD_DE45 = additionalDataCounter++;
        ADD_DE46 = additionalDataCounter++;
        ADD_DE47 = additionalDataCounter++;
        ADD_DE48 = additionalDataCounter++;
        ADD_DE49 = additionalDataCounter++;
        ADD_DE50 = additionalDataCounter++;
        ADD_DE51 = additionalDataCounter++;
        ADD_DE52 = additionalDataCounter++;
        ADD_DE53 = additionalDataCounter++;
        ADD_DE54 = additionalDataCounter++;
        ADD_DE55 = additionalDataCounter++;
        ADD_DE56 = additionalDataCounter++;
        ADD_DE57 = additionalDataCounter++;
        ADD_DE58 = additionalDataCounter++;
        ADD_DE59 = additionalDataCounter++;
        ADD_DE60 = additionalDataCounter++;
        ADD_DE61 = additionalDataCounter++;
        ADD_DE62 = additionalDataCounter++;
        ADD_DE63 = additionalDataCounter++;
        ADD_DE64 = additionalDataCounter++;
        ADD_DE65 = additionalDataCounter++;
        ADD_DE66 = additionalDataCounter++;
        ADD_DE67 = additionalDataCounter++;
        ADD_DE68 = additionalDataCounter++;
        ADD_DE69 = additionalDataCounter++;
        ADD_DE70 = additionalDataCounter++;
        ADD_DE71 = additionalDataCounter++;
        ADD_DE72 = additionalDataCounter++;
        ADD_DE73 = additionalDataCounter++;
        ADD_DE74 = additionalDataCounter++;
        ADD_DE75 = additionalDataCounter++;
        ADD_DE76 = additionalDataCounter++;
        ADD_DE77 = additionalDataCounter++;
        ADD_DE78 = additionalDataCounter++;
        ADD_DE79 = additionalDataCounter++;
        ADD_DE80 = additionalDataCounter++;
        ADD_DE81 = additionalDataCounter++;
        ADD_DE82 = additionalDataCounter++;
        ADD_DE83 = additionalDataCounter++;
        ADD_DE84 = additionalDataCounter++;
        ADD_DE85 = additionalDataCounter++;
        ADD_DE86 = additionalDataCounter++;
        ADD_DE87 = additionalDataCounter++;
        ADD_DE88 = additionalDataCounter++;
        ADD_DE89 = additionalDataCounter++;
        ADD_DE90 = additionalDataCounter++;
        ADD_DE91 = additionalDataCounter++;
        ADD_DE92 = additionalDataCounter++;
        ADD_DE93 = additionalDataCounter++;
        ADD_DE94 = additionalDataCounter++;
        ADD_DE95 = additionalDataCounter++;
        ADD_DE96 = additionalDataCounter++;
        ADD_DE97 = additionalDataCounter++;
        ADD_DE98 = additionalDataCounter++;
        // Last assignment: ADD_DE99 receives 99 and leaves the counter at 100, the value
        // getAdditionalDataCapacity returns.
        ADD_DE99 = additionalDataCounter++;
    }

    public static final String INQUIRY = "INQ";
    public static final String PAYMENT = "PAY";
    public static final String REQUEST_KEY = "API_KEY";

    /**
     * Empty marker annotation with no members; in this class it only tags the type parameter of
     * the main constructor.
     */
    public @interface PType {}


    /**
     * Sets message type TRX, product code PAYBYQR, the processing code chosen by isPayment, the
     * type string at slot ADD_TYPE, and the outlet id and PIN. For example, isPayment true with
     * type PAYMENT gives processing code DIMOPAY and puts "PAY" in slot 0.
     */
    @SuppressWarnings("WeakerAccess")
    public DimoMessage(String outletId, String pin, boolean isPayment, @PType String type){
        this.setMsg_type("TRX");
        this.setIncludesValue("product_code", "PAYBYQR");
        this.setIsPayment(isPayment);
        // ADD_TYPE is already 0 here because Java completes class initialization, including the
        // static block, before the first instance is created.
        this.setAdditional_dataValue(ADD_TYPE, type);
        this.setOutlet_id(outletId);
        this.setPin(pin);
    }

    /**
     * Passes an already built BaseMessage straight to the MPMessage constructor; none of the
     * defaults in the other constructor are applied.
     */
    public DimoMessage(BaseMessage message){
        super(message);
    }

    /**
     * Maps the flag to processing code DIMOPAY when true and DIMOINQ when false. The constructor
     * calls it, and because it is public, a built message can be switched between the two codes.
     */
    @SuppressWarnings("WeakerAccess")
    public void setIsPayment(boolean isPayment){
        if (isPayment)
            this.setProcessing_code("DIMOPAY");
        else
            this.setProcessing_code("DIMOINQ");
    }
}
