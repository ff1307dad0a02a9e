package com.bm.sc.bebasbayar.adapter.entity;

import java.util.Date;

/**
 * One step of a shipment's tracking history.
 **/

public class ExpeditionEntity {
    private String exp_name = "";
    private Date waktu;
    private String pesan = "";
    private String posisi = "";
    private String status = "";

    public String getExp_name() {
        return exp_name;
    }

    public void setExp_name(String exp_name) {
        this.exp_name = exp_name;
    }

    public Date getWaktu() {
        return waktu;
    }

    public void setWaktu(Date waktu) {
        this.waktu = waktu;
    }

    public String getPesan() {
        return pesan;
    }

    public void setPesan(String pesan) {
        this.pesan = pesan;
    }

    /**
     * Never null: the adapter calls isEmpty() on it.
     */
    public String getPosisi() {
        return posisi;
    }

    public void setPosisi(String posisi) {
        this.posisi = posisi == null ? "" : posisi;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
