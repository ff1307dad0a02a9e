/*
 * Builds Telkom bill messages on MPMessage. The four-argument constructor takes the product
 * (TELEPON or SPEEDY) and the inquiry or payment choice, and setIsPayment can change that choice
 * afterwards. Slots 8 to 20 are named.
 */
package com.bm.sc.bebasbayar.message.mp;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

public class TelkomMessage extends MPMessage {
    public static final int ADD_KODE_AREA = 0x8;
    public static final int ADD_NOMOR_TELP = 0x9;
    public static final int ADD_KODE_DIVRE = 10;
    public static final int ADD_KODE_DATEL = 11;
    public static final int ADD_JUMLAH_BILL = 12;
    /**
     * Bill references and amounts run in reverse: the pair for bill 3 comes first (13, 14) and
     * bill 1 comes last (17, 18).
     */
    public static final int ADD_REFNUM_3 = 13;
    public static final int ADD_AMOUNT_3 = 14;
    public static final int ADD_REFNUM_2 = 15;
    public static final int ADD_AMOUNT_2 = 16;
    public static final int ADD_REFNUM_1 = 17;
    public static final int ADD_AMOUNT_1 = 18;
    public static final int ADD_NAMA_PELANGGAN = 19;
    public static final int ADD_NPWP = 20;

    public static final String SPEEDY = "SPEEDY";
    public static final String TELEPON = "TELEPON";

    public TelkomMessage(BaseMessage message) {
        super(message);
    }

    /**
     * StringDef only lets lint check the product code, and any string is accepted at run time.
     */
    @NonNull
    @StringDef({TELEPON, SPEEDY})
    public @interface ProductCode {
    }

    public TelkomMessage(String sourceNumber, String pin, @ProductCode String biller, boolean isPayment) {
        setMsg_type("TRX");
        // true gives processing code "PAY" and false gives "INQ", the same mapping as setIsPayment
        // below.
        setIsPayment(isPayment);
        setIncludesValue("product_code", biller);
        setOutlet_id(sourceNumber);
        setPin(pin);
    }

    public void setIsPayment(boolean isPayment) {
        if (isPayment)
            setProcessing_code("PAY");
        else
            setProcessing_code("INQ");
    }

    @Override
    public int getAdditionalDataCapacity() {
        // 0x15 is 21, one past ADD_NPWP = 20.
        return 0x15;
    }
}
