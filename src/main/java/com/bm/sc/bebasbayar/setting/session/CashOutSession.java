/*
 * Keeps the state of one cash-out flow under "sess:cashout:" keys in the shared session store: the
 * chosen product and bank, the user's note and nominal, and the response fields. clear() removes
 * each of the thirteen keys the class declares. getLastAccess turns the stored last-access string
 * into a long.
 */
package com.bm.sc.bebasbayar.setting.session;

import android.content.Context;

import com.bm.sc.util.common.Var;

public class CashOutSession extends BaseSession {

    /**
     * Private, as is PROPERTY_LAST_ACCESS, so outside code reaches the last-access value only
     * through getLastAccess.
     */
    private static final String MASTER_KEY = "sess:cashout:"
    ;

    private static final String PROPERTY_LAST_ACCESS = MASTER_KEY //
            + "last:access"
    ;

    public static final String PROPERTY_KODE_PRODUK = MASTER_KEY //
            + "kode:produk"
    ;

    public static final String PROPERTY_KODE_BANK = MASTER_KEY //
            + "kode:bank"
    ;

    public static final String PROPERTY_NAMA_BANK = MASTER_KEY //
            + "nama:bank"
    ;

    public static final String PROPERTY_NOREK_BANK = MASTER_KEY //
            + "norek:bank"
    ;

    public static final String PROPERTY_ATAS_NAMA_BANK = MASTER_KEY //
            + "an:bank"
    ;

    public static final String PROPERTY_INPUT_NOTE = MASTER_KEY //
            + "input:note"
    ;

    public static final String PROPERTY_INPUT_NOMINAL = MASTER_KEY //
            + "input:nominal"
    ;

    public static final String PROPERTY_RESP_DESCRIPTION = MASTER_KEY //
            + "resp:description"
    ;

    public static final String PROPERTY_RESP_INVOICE = MASTER_KEY //
            + "resp:invoice"
    ;

    public static final String PROPERTY_RESP_REFF_ID = MASTER_KEY //
            + "resp:reff"
    ;

    public static final String PROPERTY_RESP_AMOUNT = MASTER_KEY //
            + "resp:amount"
    ;

    public static final String PROPERTY_RESP_ADMIN = MASTER_KEY //
            + "resp:admin"
    ;

    public CashOutSession(Context context) {
        super(context);
    }

    /**
     * Removes only these cash-out keys. The other sessions' entries in the same file are left
     * alone, unlike clearAll.
     */
    @Override
    public void clear() {
        remove(PROPERTY_LAST_ACCESS);
        remove(PROPERTY_KODE_PRODUK);
        remove(PROPERTY_KODE_BANK);
        remove(PROPERTY_NAMA_BANK);
        remove(PROPERTY_NOREK_BANK);
        remove(PROPERTY_ATAS_NAMA_BANK);
        remove(PROPERTY_INPUT_NOTE);
        remove(PROPERTY_INPUT_NOMINAL);
        remove(PROPERTY_RESP_DESCRIPTION);
        remove(PROPERTY_RESP_INVOICE);
        remove(PROPERTY_RESP_REFF_ID);
        remove(PROPERTY_RESP_AMOUNT);
        remove(PROPERTY_RESP_ADMIN);

    }

    /**
     * An unset key makes retrieve return "", which is passed to Var.toLong together with 0L as its
     * second argument.
     */
    public long getLastAccess() {
        return Var.toLong(retrieve(PROPERTY_LAST_ACCESS), 0L);
    }

}
