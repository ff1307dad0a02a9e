/*
 * Holds one row of a points history: its date, a keterangan text, a total, the remaining points
 * (sisa_poin) and whether the row is a credit. Besides its getters and setters it implements
 * Parcelable, writing the five fields into a Parcel and reading them back in the same order so it
 * can be passed between Android components.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class PointMutationEntity implements Parcelable {
    String date;
    String keterangan;
    int total;
    int sisa_poin;
    boolean isKredit;

    public PointMutationEntity(){ }

    /**
     * Field order here must mirror writeToParcel exactly, since a Parcel is read sequentially with
     * no field names.
     */
    protected PointMutationEntity(Parcel in) {
        date = in.readString();
        keterangan = in.readString();
        total = in.readInt();
        sisa_poin = in.readInt();
        // The boolean travels as a byte: writeToParcel writes 1 or 0, and any nonzero byte reads
        // back as true.
        isKredit = in.readByte() != 0;
    }

    public static final Creator<PointMutationEntity> CREATOR = new Creator<PointMutationEntity>() {
        @Override
        public PointMutationEntity createFromParcel(Parcel in) {
            return new PointMutationEntity(in);
        }

        @Override
        public PointMutationEntity[] newArray(int size) {
            return new PointMutationEntity[size];
        }
    };

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return this.date;
    }

    public void setKeterangan(String keterangan) {
        this.keterangan = keterangan;
    }

    public String getKeterangan() {
        return this.keterangan;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotal() {
        return this.total;
    }

    public void setSisa_poin(int sisa_poin) {
        this.sisa_poin = sisa_poin;
    }

    public int getSisa_poin() {
        return this.sisa_poin;
    }

    public void setKredit(boolean kredit) {
        isKredit = kredit;
    }

    public boolean getIsKredit() {
        return this.isKredit;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date);
        dest.writeString(keterangan);
        dest.writeInt(total);
        dest.writeInt(sisa_poin);
        dest.writeByte((byte) (isKredit ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }
}
