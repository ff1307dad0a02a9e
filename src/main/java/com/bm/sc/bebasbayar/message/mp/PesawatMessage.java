/*
 * Builds flight-ticket request messages on MPMessage. The constructor prepares a first-step
 * request with step GET_RUTE, route "0", process "01" and the reservation processing code. Callers
 * then move through the booking flow by calling setStep with the next FlightStep value, along with
 * setProductCode, setIsPayment and the additional-data setters that use the ADD_ slots. setStep
 * maps each step number to the text written into the ADD_FLIGHT_STEP slot.
 */
package com.bm.sc.bebasbayar.message.mp;

import androidx.annotation.IntDef;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class PesawatMessage extends MPMessage {
    /**
     * Text written into ADD_FLIGHT_STEP for the GET_RUTE step.
     */
    public static final String AIRPORT = "AIRPORT";
    public static final int ADD_FLIGHT_STEP = 0x8;
    public static final int ADD_INDEX = 0x9;
    public static final int ADD_MASKAPAI = 0xa;
    public static final int ADD_RUTE = 0xb;
    public static final int ADD_CITY_ORIGIN = 0xc;
    public static final int ADD_CITY_DESTINATION = 0xd;
    public static final int ADD_DATE_DEPARTURE = 0xe;
    public static final int ADD_DATE_ARRIVAL = 0xf;
    public static final int ADD_COUNT_ADULT = 0x10;
    public static final int ADD_COUNT_CHILD = 0x11;
    public static final int ADD_COUNT_BABY = 0x12;
    /**
     * Declaration order does not follow slot order here: by value, ADD_PROCESS (0x13) comes before
     * ADD_CAPTCHA (0x14). The same holds for ADD_CODE_FLIGHT (0x32) and ADD_DEPT_TIME (0x33)
     * below, so go by the values, not the positions.
     */
    public static final int ADD_CAPTCHA = 0x14;
    public static final int ADD_PROCESS = 0x13;
    public static final int ADD_FILE_NAME = 0x15;
    public static final int ADD_CLASSNAME1 = 0x16;
    public static final int ADD_CLASSNAME2 = 0x17;
    public static final int ADD_CLASSNAME3 = 0x18;
    public static final int ADD_CLASSNAME4 = 0x19;
    /**
     * Passenger slots come in seven groups of three (adult, child, infant), and group n starts at
     * 0x1a + 3 × (n − 1). For example, group 4 starts at 0x1a + 9 = 0x23, which is ADD_ADULT4.
     */
    public static final int ADD_ADULT1 = 0x1a;
    public static final int ADD_CHILD1 = 0x1b;
    public static final int ADD_INFAN1 = 0x1c;
    public static final int ADD_ADULT2 = 0x1d;
    public static final int ADD_CHILD2 = 0x1e;
    public static final int ADD_INFAN2 = 0x1f;
    public static final int ADD_ADULT3 = 0x20;
    public static final int ADD_CHILD3 = 0x21;
    public static final int ADD_INFAN3 = 0x22;
    public static final int ADD_ADULT4 = 0x23;
    public static final int ADD_CHILD4 = 0x24;
    public static final int ADD_INFAN4 = 0x25;
    public static final int ADD_ADULT5 = 0x26;
    public static final int ADD_CHILD5 = 0x27;
    public static final int ADD_INFAN5 = 0x28;
    public static final int ADD_ADULT6 = 0x29;
    public static final int ADD_CHILD6 = 0x2a;
    public static final int ADD_INFAN6 = 0x2b;
    public static final int ADD_ADULT7 = 0x2c;
    public static final int ADD_CHILD7 = 0x2d;
    public static final int ADD_INFAN7 = 0x2e;
    public static final int ADD_MESSAGE = 0x2f;
    public static final int ADD_BOOKING_CODE = 0x30;
    public static final int ADD_PAYMENT_CODE = 0x31;
    public static final int ADD_DEPT_TIME = 0x33;
    public static final int ADD_CODE_FLIGHT = 0x32;
    public static final int ADD_ARR_TIME = 0x34;
    public static final int ADD_DEPT_TIME2 = 0x35;
    public static final int ADD_ARR_TIME2 = 0x36;
    public static final int ADD_DEPT_TIME_RETURN = 0x37;
    public static final int ADD_ARR_TIME_RETURN = 0x38;
    public static final int ADD_DEPT_TIME_RETURN2 = 0x39;
    public static final int ADD_ARR_TIME_RETURN2 = 0x3a;
    public static final int ADD_RESERVATION_DATE = 0x3b;
    public static final int ADD_TIMELIMIT = 0x3c;
    public static final int ADD_ISSUED_DATE = 0x3d;
    public static final int ADD_ISSUED_SIGN = 0x3e;
    public static final int ADD_ISSUED_CODE = 0x3f;
    public static final int ADD_CODE_FLIGHT_BACK = 0x40;
    public static final int ADD_FLIGHT_INFO_GO = 0x41;
    public static final int ADD_FLIGHT_INFO_BACK = 0x42;
    public static final int ADD_PAX_PAID = 0x43;
    public static final int ADD_OTHER_PAID = 0x44;
    public static final int ADD_NTA = 0x45;
    public static final int ADD_AGENT_PAID = 0x46;
    public static final int ADD_IS_TRANSIT_GO = 0x47;
    public static final int ADD_IS_TRANSIT_BACK = 0x48;
    public static final int ADD_TRANSIT_VIA_GO = 0x49;
    public static final int ADD_TRANSIT_VIA_BACK = 0x4a;
    public static final int ADD_CODE_FLIGHT_TRANSIT_GO = 0x4b;
    public static final int ADD_CODE_FLIGHT_TRANSIT_BACK = 0x4c;
    public static final int ADD_DATE_TRANSIT_GO = 0x4d;
    public static final int ADD_DATE_TRANSIT_BACK = 0x4e;
    public static final int ADD_TRANSIT_VIA_GO2 = 0x4f;
    public static final int ADD_TRANSIT_VIA_BACK2 = 0x50;
    public static final int ADD_CODE_FLIGHT_TRANSIT_GO2 = 0x51;
    public static final int ADD_CODE_FLIGHT_TRANSIT_BACK2 = 0x52;
    public static final int ADD_DATE_TRANSIT_GO2 = 0x53;
    public static final int ADD_DATE_TRANSIT_BACK2 = 0x54;
    public static final int ADD_DEPT_TIME3 = 0x55;
    public static final int ADD_ARR_TIME3 = 0x56;
    public static final int ADD_DEPT_TIME_RETURN3 = 0x57;
    public static final int ADD_ARR_TIME_RETURN3 = 0x58;
    /**
     * Step numbers 1 to 7 are the inputs to setStep, not slot indices, and each maps to one
     * ADD_FLIGHT_STEP text.
     */
    public static final int GET_RUTE = 1;
    public static final int SEARCH = 2;
    public static final int GET_SCHEDULE = 3;
    public static final int FARE = 4;
    public static final int BOOKING = 5;
    public static final int SMS = 6;
    public static final int ISSUING = 7;

    /**
     * These use a numbering separate from the ADD_ slots: 0 to 12 run in order, and
     * CONFIG_IS_TYPEIDENTITAS jumps to 99.
     */
    public static final int CONFIG_CODE_MASKAPAI = 0;
    public static final int CONFIG_STATUS_MASKAPAI = 1;
    public static final int CONFIG_IS_FIRSTNAME = 2;
    public static final int CONFIG_IS_LASTNAME = 3;
    public static final int CONFIG_IS_TITLE = 4;
    public static final int CONFIG_IS_NOTELP_REG = 5;
    public static final int CONFIG_IS_NOTELP_HP = 6;
    public static final int CONFIG_IS_TANGGALLAHIR = 7;
    public static final int CONFIG_IS_NOIDENTITAS = 8;
    public static final int CONFIG_IS_NATIONALITY = 9;
    public static final int CONFIG_IS_ALAMATRUMAH = 10;
    public static final int CONFIG_IS_ALAMATEMAIL = 11;
    public static final int CONFIG_IS_ALAMATKODEPOS = 12;
    public static final int CONFIG_IS_TYPEIDENTITAS = 99;

    public PesawatMessage(BaseMessage message) {
        super(message);
    }

    /**
     * IntDef only lets lint check that setStep receives one of the seven step constants, and
     * nothing checks it at run time.
     */
    @IntDef({GET_RUTE, SEARCH, GET_SCHEDULE, FARE, BOOKING, SMS, ISSUING})
    public @interface FlightStep {
    }

    /**
     * The product code is not set here, so call setProductCode before sending. setStep(1) is
     * GET_RUTE, so ADD_FLIGHT_STEP starts as "AIRPORT", and setIsPayment(false) gives "RESTIKET".
     */
    public PesawatMessage(String sourceNumber, String pin) {
        setMsg_type("TRX");
        setOutlet_id(sourceNumber);
        setPin(pin);
        setStep(1);
        setIsPayment(false);

        setAdditional_dataValue(ADD_RUTE, "0");
        setAdditional_dataValue(ADD_PROCESS, "01");
    }

    /**
     * Stores the code under the "product_code" key, and a later call replaces it.
     */
    public void setProductCode(String productCode) {
        setIncludesValue("product_code", productCode);
    }

    /**
     * Each step writes a fixed text into ADD_FLIGHT_STEP, replacing the previous one; for example,
     * GET_SCHEDULE (3) writes "AVAIL" and ISSUING (7) writes "ISSUE". There is no default branch,
     * so a number outside 1 to 7 writes nothing and the earlier step text stays.
     */
    public void setStep(@FlightStep int step) {
        switch (step) {
            case (GET_RUTE):
                setAdditional_dataValue(ADD_FLIGHT_STEP, AIRPORT);
                break;
            case (SEARCH):
                setAdditional_dataValue(ADD_FLIGHT_STEP, "SEARCH");
                break;
            case (GET_SCHEDULE):
                setAdditional_dataValue(ADD_FLIGHT_STEP, "AVAIL");
                break;
            case (FARE):
                setAdditional_dataValue(ADD_FLIGHT_STEP, "FARE");
                break;
            case (BOOKING):
                setAdditional_dataValue(ADD_FLIGHT_STEP, "BOOKING");
                break;
            case (SMS):
                setAdditional_dataValue(ADD_FLIGHT_STEP, "SMS");
                break;
            case (ISSUING):
                setAdditional_dataValue(ADD_FLIGHT_STEP, "ISSUE");
                break;
        }
    }

    /**
     * Ticket messages use their own codes: true gives "PAYTIKET" and false gives "RESTIKET".
     */
    public void setIsPayment(boolean isPayment) {
        if (isPayment)
            setProcessing_code("PAYTIKET");
        else
            setProcessing_code("RESTIKET");
    }

    @Override
    public int getAdditionalDataCapacity() {
        // 0x59 is 89, one past the highest slot declared above (ADD_ARR_TIME_RETURN3 = 0x58 = 88).
        return 0x59;
    }
}
