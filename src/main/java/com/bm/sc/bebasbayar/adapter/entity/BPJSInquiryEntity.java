/*
 * Holds a payment code and a paid flag parsed from a string, plus a mode chosen from PAY, PRINT or
 * REG. The mode defaults to REG.
 */
package com.bm.sc.bebasbayar.adapter.entity;

/**
 * BPJS Inquiry Entity
 **/
public class BPJSInquiryEntity {
    public static final byte PAY = 1;
    public static final byte PRINT = 2;
    public static final byte REG = 3;
    private final String kode_bayar;
    private boolean is_paid;
    /**
     * The byte constants widen to int here, and setMode accepts any int.
     */
    private int mode = REG;

    public BPJSInquiryEntity(String kode_bayar, String is_paid) {
        this.kode_bayar = kode_bayar;
        setIs_paid(is_paid);
    }

    public String getKode_bayar() {
        return kode_bayar;
    }

    public boolean is_paid() {
        return is_paid;
    }

    public void setIs_paid(String is_paid) {
        // Only the exact string "Y" counts as paid; "y", "N" or any other value gives false. A
        // null argument throws NullPointerException, including when it comes from the constructor.
        this.is_paid = is_paid.equals("Y");
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
