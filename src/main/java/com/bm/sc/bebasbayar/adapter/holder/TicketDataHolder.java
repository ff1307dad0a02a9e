/*
 * Packs booking values and payment flags into an Android Bundle under fixed string keys, and reads
 * them back into a mutable holder object. The five-argument composeBookingBundle builds the base
 * bundle. Each six-argument overload calls it and adds one more key, either the issued flag or the
 * voucher string, so one bundle carries only one of the two. The Bundle constructor reads the same
 * keys back, and the copy constructor builds a holder from another holder's accessors.
 */
package com.bm.sc.bebasbayar.adapter.holder;

import android.os.Bundle;

public class TicketDataHolder {
    /**
     * Java chooses between this overload and the voucher overload by the static type of the sixth
     * argument: boolean selects this one, String selects the other.
     */
    public static Bundle composeBookingBundle(String maskapai, String bookcode, String reffId, boolean hasPaid, boolean isPurge, boolean issued) {
        Bundle data = composeBookingBundle(maskapai, bookcode, reffId, hasPaid, isPurge);
        data.putBoolean(ISSUED_TAG, issued);
        return data;
    }

    public static Bundle composeBookingBundle(String maskapai, String bookcode, String reffId, boolean hasPaid, boolean isPurge) {
        Bundle data = new Bundle();
        data.putString(MASKAPAI_TAG, maskapai);
        data.putString(BOOKCODE_TAG, bookcode);
        data.putString(REFF_TAG, reffId);
        data.putBoolean(HASPAID_TAG, hasPaid);
        data.putBoolean(PURGE_TAG, isPurge);
        return data;
    }

    /**
     * These keys are written by the compose methods and read back by the Bundle constructor, so
     * renaming one changes both sides at once.
     */
    private static final String MASKAPAI_TAG = "maskapai:tag";
    private static final String BOOKCODE_TAG = "bookcode:tag";
    private static final String REFF_TAG = "reff:tag";
    private static final String HASPAID_TAG = "haspaid:tag";
    private static final String PURGE_TAG = "purge:tag";
    private static final String VOUCHER_TAG = "voucher:tag";
    private static final String ISSUED_TAG = "issued:tag";

    public static Bundle composeBookingBundle(String maskapai, String bookcode, String reffId, boolean hasPaid, boolean isPurge, String voucher) {
        Bundle data = composeBookingBundle(maskapai, bookcode, reffId, hasPaid, isPurge);
        data.putString(VOUCHER_TAG, voucher);
        return data;
    }

    String maskapai, bookcode, reffid, voucher_code;
    boolean haspaid, ispurge, issued;

    public TicketDataHolder(TicketDataHolder ticketDataHolder) {
        setBookcode(ticketDataHolder.getBookcode());
        setMaskapai(ticketDataHolder.getMaskapai());
        setReffid(ticketDataHolder.getReffid());
        setHaspaid(ticketDataHolder.isHaspaid());
        setIspurge(ticketDataHolder.ispurge());
        setIssued(ticketDataHolder.issued());
    }

    /**
     * Bundle.getString with a default returns that default when the key is missing or maps to
     * null. For example, a bundle from the five-argument overload yields voucher "" and issued
     * false, and a null maskapai passed to composeBookingBundle comes back as "".
     */
    public TicketDataHolder(Bundle data) {
        setBookcode(data.getString(BOOKCODE_TAG, ""));
        setMaskapai(data.getString(MASKAPAI_TAG, ""));
        setReffid(data.getString(REFF_TAG, ""));
        setHaspaid(data.getBoolean(HASPAID_TAG, false));
        setIspurge(data.getBoolean(PURGE_TAG, false));
        setVoucher_code(data.getString(VOUCHER_TAG, ""));
        setIssued(data.getBoolean(ISSUED_TAG, false));
    }

    public String getMaskapai() {
        return maskapai;
    }

    public void setMaskapai(String maskapai) {
        this.maskapai = maskapai;
    }

    public String getBookcode() {
        return bookcode;
    }

    public void setBookcode(String bookcode) {
        this.bookcode = bookcode;
    }

    public String getReffid() {
        return reffid;
    }

    public void setReffid(String reffid) {
        this.reffid = reffid;
    }

    public boolean isHaspaid() {
        return haspaid;
    }

    public void setHaspaid(boolean haspaid) {
        this.haspaid = haspaid;
    }

    public boolean ispurge() {
        return ispurge;
    }

    public void setIspurge(boolean ispurge) {
        this.ispurge = ispurge;
    }

    public String getVoucher_code() {
        return voucher_code;
    }

    public void setVoucher_code(String voucher) {
        voucher_code = voucher;
    }

    public void setIssued(boolean issued) {
        this.issued = issued;
    }

    public boolean issued() {
        return issued;
    }
}
