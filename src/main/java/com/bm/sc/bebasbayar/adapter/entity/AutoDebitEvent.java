/*
 * One scheduled auto-debit run. It is keyed by order id, scheduler id and product id, which are
 * fixed at construction. It also holds the scheduled and delivery times, delivery outcome fields,
 * amount, an enabled flag, a category and a cta action code. compareTo orders events by scheduled
 * time, so a list of events can be sorted by schedule.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import java.util.Date;

/**
 * Auto Debit Event Entity
 **/
public class AutoDebitEvent implements Comparable<AutoDebitEvent> {
    /**
     * Action codes stored in cta. The field starts at 0, which matches CTA_DETAIL.
     */
    public static final int CTA_DETAIL = 0;
    public static final int CTA_EDIT = 1;
    public static final int CTA_DELETE = 2;
    public static final int CTA_ENABLE = 3;
    public static final int CTA_DISABLE = 4;
    public static final int CTA_RETRY = 5;

    private final int idorder, id_scheduler;
    private final String id_produk;
    /**
     * Both times stay null until set, and a null scheduled_time changes how compareTo behaves.
     */
    private Date scheduled_time, delivery_time;
    private String delivery_status, response_code, keterangan, id_transaksi, subject;
    private double nominal;
    private boolean enable;
    /**
     * idkategori starts at 0 and cta starts at 0, which is CTA_DETAIL.
     */
    private int idkategori, cta = 0;

    public AutoDebitEvent(int idorder, int id_scheduler, String id_produk) {
        this.idorder = idorder;
        this.id_scheduler = id_scheduler;
        this.id_produk = id_produk;
    }

    public int getIdorder() {
        return idorder;
    }

    public int getId_scheduler() {
        return id_scheduler;
    }

    public String getId_produk() {
        return id_produk;
    }

    public Date getDelivery_time() {
        return delivery_time;
    }

    public void setDelivery_time(Date delivery_time) {
        this.delivery_time = delivery_time;
    }

    public Date getScheduled_time() {
        return scheduled_time;
    }

    public void setScheduled_time(Date scheduled_time) {
        this.scheduled_time = scheduled_time;
    }

    public String getDelivery_status() {
        return delivery_status;
    }

    public void setDelivery_status(String delivery_status) {
        this.delivery_status = delivery_status;
    }

    public String getResponse_code() {
        return response_code;
    }

    public void setResponse_code(String response_code) {
        this.response_code = response_code;
    }

    public String getKeterangan() {
        return keterangan;
    }

    public void setKeterangan(String keterangan) {
        this.keterangan = keterangan;
    }

    public String getId_transaksi() {
        return id_transaksi;
    }

    public void setId_transaksi(String id_transaksi) {
        this.id_transaksi = id_transaksi;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public double getNominal() {
        return nominal;
    }

    public void setNominal(double nominal) {
        this.nominal = nominal;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getIdkategori() {
        return idkategori;
    }

    public void setIdkategori(int idkategori) {
        this.idkategori = idkategori;
    }

    public int getCta() {
        return cta;
    }

    public void setCta(int cta) {
        this.cta = cta;
    }

    @Override
    public int compareTo(AutoDebitEvent autoDebitEvent) {
        // If either scheduled time is null, the result is 0 and the pair counts as equal.
        // Otherwise Date.compareTo puts an earlier time first and returns a negative value. A null
        // argument throws NullPointerException when its getter is called.
        return scheduled_time != null && autoDebitEvent.getScheduled_time() != null ? scheduled_time.compareTo(autoDebitEvent.getScheduled_time()) : 0;
    }
}
