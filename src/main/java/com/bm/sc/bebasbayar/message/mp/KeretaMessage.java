/*
 * Builds messages with type TRX, outlet id and PIN whose additional data describes routes, trains,
 * passengers and seats. setProcessingProductCode sets the processing code and the product code
 * together. The indices from 8 to 95 are laid out in fixed-size blocks: four each for adults,
 * children and infants, plus four seat blocks, matching LIMIT_PASSENGER. A new message starts on
 * NKAISTATION; switching to any PROCESSING_ constant also moves the product code to TKAI.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class KeretaMessage extends MPMessage {
    /**
     * Indices start at 8, with no constants for 0 to 7 here, and rise by one per field with no
     * gaps up to 95.
     */
    public static final int ADD_ERR_CODE = 8;
    public static final int ADD_ERR_MSG = 9;
    public static final int ADD_ORG = 10;
    public static final int ADD_DES = 11;
    public static final int ADD_DEP_DATE = 12;
    public static final int ADD_ARV_DATE = 13;
    public static final int ADD_SCHEDULE = 14;
    public static final int ADD_TRAIN_NO = 15;
    public static final int ADD_CLASS = 16;
    public static final int ADD_SUBCLASS = 17;
    public static final int ADD_NUM_PAX_ADULT = 18;
    public static final int ADD_NUM_PAX_CHILD = 19;
    public static final int ADD_NUM_PAX_INFANT = 20;
    /**
     * Adult n has four fields (name, birth date, mobile, id number) starting at 21 + 4*(n-1), so
     * adult 2 starts at 25 and adult 4 ends at 36.
     */
    public static final int ADD_ADULT_NAME1 = 21;
    public static final int ADD_ADULT_BIRTHDATE1 = 22;
    public static final int ADD_ADULT_MOBILE1 = 23;
    public static final int ADD_ADULT_ID_NO1 = 24;
    public static final int ADD_ADULT_NAME2 = 25;
    public static final int ADD_ADULT_BIRTHDATE2 = 26;
    public static final int ADD_ADULT_MOBILE2 = 27;
    public static final int ADD_ADULT_ID_NO2 = 28;
    public static final int ADD_ADULT_NAME3 = 29;
    public static final int ADD_ADULT_BIRTHDATE3 = 30;
    public static final int ADD_ADULT_MOBILE3 = 31;
    public static final int ADD_ADULT_ID_NO3 = 32;
    public static final int ADD_ADULT_NAME4 = 33;
    public static final int ADD_ADULT_BIRTHDATE4 = 34;
    public static final int ADD_ADULT_MOBILE4 = 35;
    public static final int ADD_ADULT_ID_NO4 = 36;
    /**
     * Each child has two fields starting at 37 + 2*(n-1). Infants use the same layout starting at
     * 45, so infant 4's birth date is 52.
     */
    public static final int ADD_CHILD_NAME1 = 37;
    public static final int ADD_CHILD_BIRTHDATE1 = 38;
    public static final int ADD_CHILD_NAME2 = 39;
    public static final int ADD_CHILD_BIRTHDATE2 = 40;
    public static final int ADD_CHILD_NAME3 = 41;
    public static final int ADD_CHILD_BIRTHDATE3 = 42;
    public static final int ADD_CHILD_NAME4 = 43;
    public static final int ADD_CHILD_BIRTHDATE4 = 44;
    public static final int ADD_INFANT_NAME1 = 45;
    public static final int ADD_INFANT_BIRTHDATE1 = 46;
    public static final int ADD_INFANT_NAME2 = 47;
    public static final int ADD_INFANT_BIRTHDATE2 = 48;
    public static final int ADD_INFANT_NAME3 = 49;
    public static final int ADD_INFANT_BIRTHDATE3 = 50;
    public static final int ADD_INFANT_NAME4 = 51;
    public static final int ADD_INFANT_BIRTHDATE4 = 52;
    public static final int ADD_CALLER = 53;
    public static final int ADD_NUM_CODE = 54;
    public static final int ADD_BOOK_CODE = 55;
    public static final int ADD_SEAT = 56;
    public static final int ADD_NORMAL_SALES = 57;
    public static final int ADD_EXTRA_FEE = 58;
    public static final int ADD_BOOK_BALANCE = 59;
    public static final int ADD_SEAT_MAP_NULL = 60;
    public static final int ADD_WAGON_CODE = 61;
    public static final int ADD_WAGON_NO = 62;
    /**
     * Numbered seat blocks of wagon code, wagon number, row and column start at 63 + 4*(n-1), so
     * seat 3 begins at 71 and seat 4 ends at 78. The unnumbered ADD_WAGON_CODE and ADD_WAGON_NO at
     * 61 and 62 sit outside these blocks.
     */
    public static final int ADD_WAGON_CODE1 = 63;
    public static final int ADD_WAGON_NO1 = 64;
    public static final int ADD_SEAT_ROW1 = 65;
    public static final int ADD_SEAT_COL1 = 66;
    public static final int ADD_WAGON_CODE2 = 67;
    public static final int ADD_WAGON_NO2 = 68;
    public static final int ADD_SEAT_ROW2 = 69;
    public static final int ADD_SEAT_COL2 = 70;
    public static final int ADD_WAGON_CODE3 = 71;
    public static final int ADD_WAGON_NO3 = 72;
    public static final int ADD_SEAT_ROW3 = 73;
    public static final int ADD_SEAT_COL3 = 74;
    public static final int ADD_WAGON_CODE4 = 75;
    public static final int ADD_WAGON_NO4 = 76;
    public static final int ADD_SEAT_ROW4 = 77;
    public static final int ADD_SEAT_COL4 = 78;
    public static final int ADD_CANCEL_REASON = 79;
    public static final int ADD_STATUS_CANCEL = 80;
    public static final int ADD_REFUND = 81;
    public static final int ADD_PAY_TYPE = 82;
    public static final int ADD_ROUTE = 83;
    public static final int ADD_PAX = 84;
    public static final int ADD_PAX_NUM = 85;
    public static final int ADD_REVENUE = 86;
    public static final int ADD_TRAIN_NAME = 87;
    public static final int ADD_ORIGINATION = 88;
    public static final int ADD_DEP_TIME = 89;
    public static final int ADD_DESTINATION = 90;
    public static final int ADD_ARV_TIME = 91;
    public static final int ADD_SEAT_NUMBER = 92;
    public static final int ADD_PRICE_ADULT = 93;
    public static final int ADD_PRICE_CHILD = 94;
    public static final int ADD_PRICE_INFANT = 95;

    /**
     * None of these processing codes equals NKAISTATION, so passing any of them to
     * setProcessingProductCode sets product code TKAI.
     */
    public static final String PROCESSING_AVAILABLE = "NKAIAVB";
    public static final String PROCESSING_CANCEL = "NKAICAN";
    public static final String PROCESSING_PAY = "NKAIPAY";
    public static final String PROCESSING_BOOK = "NKAIBOOK";
    public static final String PROCESSING_SCHEDULE = "NKAISCH";
    public static final String PROCESSING_SEAT_CHANGE = "NKAISEAT";
    public static final String PROCESSING_SEAT_MAP = "NKAIMAP";


    /**
     * Product code NKAISTATION is set only when the processing code is NKAISTATION itself; the
     * private constant below holds the same text for the product side.
     */
    public static final String INC_PRODUCT_CODE_TKAI = "TKAI";
    public static final String PROCESSING_CODE_NKAI = "NKAISTATION";
    private static final String INC_PRODUCT_CODE_NKAI = "NKAISTATION";

    /**
     * Four of each passenger kind, matching the four numbered adult, child and infant blocks and
     * the four seat blocks.
     */
    public static final int LIMIT_PASSENGER = 4;

    /**
     * Returns 96, one past ADD_PRICE_INFANT (95).
     */
    @Override
    public int getAdditionalDataCapacity() {
        return 96;
    }

    private @interface ProcessingCode {}

    /**
     * Sets message type, outlet id and PIN, then starts on processing and product code
     * NKAISTATION.
     */
    public KeretaMessage(String outletId, String pin){
        this.setMsg_type("TRX");
        this.setOutlet_id(outletId);
        this.setPin(pin);
        this.setProcessingProductCode(KeretaMessage.PROCESSING_CODE_NKAI);
    }

    public KeretaMessage(BaseMessage baseMessage){
        super(baseMessage);
    }

    /**
     * Sets the processing code first, then compares it by string equality. Only NKAISTATION keeps
     * product code NKAISTATION; any other value, such as PROCESSING_BOOK (NKAIBOOK), sets TKAI. A
     * null argument throws NullPointerException at equals, after setProcessing_code has already
     * been called.
     */
    @SuppressWarnings("WeakerAccess")
    public void setProcessingProductCode(@ProcessingCode String processingCode){
        this.setProcessing_code(processingCode);

        if (processingCode.equals(PROCESSING_CODE_NKAI))
            this.setIncludesValue("product_code", INC_PRODUCT_CODE_NKAI);
        else
            this.setIncludesValue("product_code", INC_PRODUCT_CODE_TKAI);
    }
}
