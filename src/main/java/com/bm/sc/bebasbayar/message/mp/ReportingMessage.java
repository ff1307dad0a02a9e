/*
 * Builds report requests on MPMessage with an empty processing code and product code "REPMERC",
 * which is the same text as PC_REPORT.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class ReportingMessage extends MPMessage {
    public static final String PC_REPORT = "REPMERC";
    public static final String PC_ADMINISTRATION = "ADMTRASI";

    /**
     * Slot 3 has no name here, and ADD_OPTIONS and ADD_REFF are 4 and 5, inside the six slots
     * given by getAdditionalDataCapacity.
     */
    public static final int ADD_METHOD = 0;
    public static final int ADD_DATE_START = 1;
    public static final int ADD_DATE_END = 2;
    public static final int ADD_OPTIONS = 4;
    public static final int ADD_REFF = 5;

    public ReportingMessage(BaseMessage message) {
        super(message);
    }

    public ReportingMessage(String sourceNumber, String pin) {
        setMsg_type("TRX");
        setProcessing_code("");
        setOutlet_id(sourceNumber);
        setPin(pin);
        setIncludesValue("product_code", "REPMERC");
    }

    @Override
    public int getAdditionalDataCapacity() {
        return 6;
    }
}
