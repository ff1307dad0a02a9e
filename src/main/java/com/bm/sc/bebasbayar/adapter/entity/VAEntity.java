package com.bm.sc.bebasbayar.adapter.entity;

/**
 * A virtual account of the merchant at one bank.
 **/

public class VAEntity {
    private String nama_bank = "";
    private String nomor_rekening = "";
    private String atas_nama = "";

    public VAEntity() {
    }

    public VAEntity(String nama_bank, String nomor_rekening, String atas_nama) {
        this.nama_bank = nama_bank;
        this.nomor_rekening = nomor_rekening;
        this.atas_nama = atas_nama;
    }

    public String getNama_bank() {
        return nama_bank;
    }

    public void setNama_bank(String nama_bank) {
        this.nama_bank = nama_bank;
    }

    public String getNomor_rekening() {
        return nomor_rekening;
    }

    public void setNomor_rekening(String nomor_rekening) {
        this.nomor_rekening = nomor_rekening;
    }

    public String getAtas_nama() {
        return atas_nama;
    }

    public void setAtas_nama(String atas_nama) {
        this.atas_nama = atas_nama;
    }
}
