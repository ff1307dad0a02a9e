/*
 * Builds zakat requests whose processing code is "PAY" or "INQ" depending on the paid flag, using
 * the caller's product code, outlet and PIN, or wraps a received BaseMessage. The slot indices
 * named here start at 8, so 0 through 7 have no constant in this class. The capacity reserves 24
 * slots, enough for the highest index, 23.
 */
package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class ZakatMessage extends MPMessage {

    /**
     * tambah data
     */
    public static final int ADD_NAMA_PRODUK    = 9;
    /**
     * Slots 9 to 16 hold product, identity and address fields; ADD_PROVIDER_NAME, declared further
     * down, fills slot 8.
     */
    public static final int ADD_NO_KTP            = 10;
    public static final int ADD_NO_TELPON        = 11;
    public static final int ADD_NAMA            = 12;
    public static final int ADD_ALAMAT            = 13;
    public static final int ADD_ID_PROPINSI        = 14;
    public static final int ADD_ID_KOTA            = 15;
    public static final int ADD_KODE_POS        = 16;
    /**
     * Three start/end pairs of survey times occupy 17 to 22, with each AWALn directly followed by
     * its AKHIRn.
     */
    public static final int ADD_WAKTU_SURVEY_AWAL1 = 17;
    public static final int ADD_WAKTU_SURVEY_AKHIR1= 18;
    public static final int ADD_WAKTU_SURVEY_AWAL2 = 19;
    public static final int ADD_WAKTU_SURVEY_AKHIR2= 20;
    public static final int ADD_WAKTU_SURVEY_AWAL3 = 21;
    public static final int ADD_WAKTU_SURVEY_AKHIR3= 22;
    public static final int ADD_CONTACT_PERSON    = 23;

    public static final int ADD_PROVIDER_NAME    = 8;

    public ZakatMessage(BaseMessage baseMessage) {
        super(baseMessage);
    }

    /**
     * @param outlet_id outlet id
     * @param pin pin
     * @param product_code product code
     * @param is_paid status payment
     */
    public ZakatMessage(String outlet_id, String pin, String product_code, boolean is_paid) {
        setMsg_type("TRX");
        // The flag only picks the processing code; the product code, outlet and PIN are the same
        // for an inquiry and a payment.
        setIsPayment(is_paid);
        setIncludesValue("product_code", product_code);
        setOutlet_id(outlet_id);
        setPin(pin);
    }

    /**
     * @param is_payment change the process code to inquiry if input false
     *                   otherwise proccess code eq to payment
     */
    public void setIsPayment(boolean is_payment) {
        if (is_payment) {
            setProcessing_code("PAY");
        } else {
            setProcessing_code("INQ");
        }
    }

    @Override
    public int getAdditionalDataCapacity() {
        // Twenty-four slots cover indices 0 through 23.
        return 24;
    }
}
