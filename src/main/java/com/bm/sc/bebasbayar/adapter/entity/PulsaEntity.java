/*
 * Represents one product with id, name, selling price and denomination held as strings, plus an
 * optional cashback text and an icon resource id. Items sort by numeric price, then by name. They
 * can be passed in a Parcel, which carries every string field but not resid.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.bm.sc.util.common.Var;

public class PulsaEntity implements Comparable<PulsaEntity>, Parcelable {

    public static final Creator<PulsaEntity> CREATOR = new Creator<PulsaEntity>() {
        @Override
        public PulsaEntity createFromParcel(Parcel in) {
            return new PulsaEntity(in);
        }

        @Override
        public PulsaEntity[] newArray(int size) {
            return new PulsaEntity[size];
        }
    };

    // Please use setter/getter for this
    private String cashback = null;

    /**
     * Reads in the same order writeToParcel writes. resid is not in the parcel and comes back
     * null.
     */
    protected PulsaEntity(Parcel in) {
        idproduk = in.readString();
        namaproduk = in.readString();
        hargajual = in.readString();
        denom = in.readString();
        cashback = in.readString();
    }

    public PulsaEntity(String idproduk, String namaproduk, String hargajual, String denom) {
        this.idproduk = idproduk;
        this.namaproduk = namaproduk;
        this.hargajual = hargajual;
        this.denom = denom;
    }

    public String getIdproduk() {
        return idproduk;
    }
    public String getNamaproduk() {
        return namaproduk;
    }
    public String getHargajual() {
        return hargajual;
    }
    public String getDenom() {
        return denom;
    }
    /**
     * These are final, so only cashback and resid can change after construction.
     */
    private final String idproduk, namaproduk, hargajual, denom;

    public String getCashback() {
        return cashback;
    }
    public void setCashback(String cashback) {
        this.cashback = cashback;
    }

    public Integer getResid() {
        return resid;
    }

    public void setResid(Integer resid) {
        this.resid = resid;
    }

    private Integer resid;

    /**
     * Orders by hargajual as a number, so "9000" sorts before "10000", then by namaproduk, which
     * must be non-null.
     */
    @Override
    public int compareTo(PulsaEntity entity) {
        int b = Double.compare(Var.toDouble(this.getHargajual(), 0D), Var.toDouble(entity.getHargajual(), 0D));
        // Equal prices fall back to name order; for example, two items priced "5000" sort by
        // namaproduk.
        if(b==0)
            b = this.getNamaproduk().compareTo(entity.getNamaproduk());
        return b;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order.
        dest.writeString(idproduk);
        dest.writeString(namaproduk);
        dest.writeString(hargajual);
        dest.writeString(denom);
        dest.writeString(cashback);
    }
}
