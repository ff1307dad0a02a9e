/*
 * Builds account-verification requests ("TRX"/"ACCMNGMT") for an outlet and PIN, or wraps a
 * received BaseMessage. It names 36 additional-data slots covering owner, merchant, bank, contact
 * and validation fields. The outlet/PIN constructor defaults the product code to the resend value.
 * Callers switch to the verify request through setProductCode, whose parameter the ProductCode
 * annotation limits to the two declared codes.
 */
package com.bm.sc.bebasbayar.message.mp;

import android.support.annotation.StringDef;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class VerifyMessage extends MPMessage {

    public static final String INC_PRODUCT_CODE_VERIFY = "VNOHPACC";
    public static final String INC_PRODUCT_CODE_RESEND = "RNOHPACC";

    /**
     * Slots are identified by value, not declaration order: ADD_ALAMAT_PEMILIK is 1, while
     * ADD_NAMA_PEMILIK, declared after it, is 0. The values then run without gaps up to 35.
     */
    public static final int ADD_ALAMAT_PEMILIK = 1;
    public static final int ADD_NAMA_PEMILIK = 0;
    public static final int ADD_KODEPOS = 2;
    public static final int ADD_KOTA = 3;
    public static final int ADD_PROPINSI = 4;
    public static final int ADD_NOTELP = 5;
    public static final int ADD_TANGGAL_REGISTRASI = 6;
    public static final int ADD_NAMA_MERCHANT = 7;
    public static final int ADD_ALAMAT_MERCHANT = 8;
    public static final int ADD_NOTELP_MERCHANT = 9;
    public static final int ADD_LAST_ACTIVE = 10;
    public static final int ADD_EMAIL = 11;
    public static final int ADD_TANGGAL_LAHIR = 12;
    public static final int ADD_NO_KTP = 13;
    public static final int ADD_NAMA_IBU_KANDUNG = 14;
    public static final int ADD_VIRTUAL_ACCOUNT_NUMBER = 15;
    public static final int ADD_LEVEL_MERCHANT = 16;
    public static final int ADD_NAME_LEVEL_MERCHANT = 17;
    public static final int ADD_ID_YM = 18;
    public static final int ADD_ID_GTALK = 19;
    public static final int ADD_DOCUMENTS = 20;
    public static final int ADD_DOCUMENTS_UPLOAD = 21;
    public static final int ADD_ID_WHATSAPP = 22;
    public static final int ADD_KODE_BANK = 23;
    public static final int ADD_NOREK_BANK = 24;
    public static final int ADD_AN_BANK = 25;
    public static final int ADD_NAMA_BANK = 26;
    public static final int ADD_CABANG_BANK = 27;
    public static final int ADD_NOREK_VALID = 28;
    public static final int ADD_NOTELP_VALID = 29;
    public static final int ADD_EMAIL_VALID = 30;
    public static final int ADD_DATA_VALID = 31;
    public static final int ADD_JENIS_STRUK = 32;
    public static final int ADD_ADD_DATA = 33;
    public static final int ADD_ID_BBM = 34;
    public static final int ADD_GENDER = 35;

    public VerifyMessage(BaseMessage baseMessage) {
        super(baseMessage);
    }

    public VerifyMessage(String outlet, String pin) {
        setMsg_type("TRX");
        setProcessing_code("ACCMNGMT");
        setOutlet_id(outlet);
        setPin(pin);
        // Resend is the default; to send the verify request instead, call
        // setProductCode(INC_PRODUCT_CODE_VERIFY) after construction.
        setProductCode(INC_PRODUCT_CODE_RESEND);
    }

    /**
     * The annotation has SOURCE retention, so only lint flags other literals; at run time any
     * String reaches product_code.
     */
    public void setProductCode(@ProductCode String product_code) {
        setIncludesValue("product_code", product_code);
    }

    @Override
    public int getAdditionalDataCapacity() {
        // Thirty-six slots cover indices 0 through 35.
        return 36;
    }

    // region annotations
    @StringDef({INC_PRODUCT_CODE_VERIFY, INC_PRODUCT_CODE_RESEND})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ProductCode {
    }
    // endregion
}
