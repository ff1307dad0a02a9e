/*
 * Carries one voucher's data: text fields, codes, expiry and menu page strings, point and rating
 * numbers, a product list and a purchased flag. It can be passed between Android components as a
 * Parcelable. A Parcel stores values by position with no names, so writeToParcel and the Parcel
 * constructor must handle the same fields in the same order with matching types. The platform
 * rebuilds instances through CREATOR. The no-argument constructor leaves every field null, zero or
 * false until the setters fill it.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class VoucherEntity implements Parcelable {

    private String caption;
    private String code;
    private String image;
    private String description;
    private String sk;
    private String instruction;
    private String type;
    private String kode_voucher;
    private String date_expired;
    private String menu_page;
    private int poin;
    private int rate;
    private int rated;
    private int rateSubmitted;
    /**
     * The setter stores the caller's list itself, so later changes to that list show up in this
     * voucher.
     */
    private List<String> products;
    /**
     * Held as a boolean but written to the Parcel as one byte.
     */
    private boolean purchased;

    public VoucherEntity() { }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSk() {
        return sk;
    }

    public void setSk(String sk) {
        this.sk = sk;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPoin() {
        return poin;
    }

    public void setPoin(int poin) {
        this.poin = poin;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getRated() {
        return rated;
    }

    public void setRated(int rated) {
        this.rated = rated;
    }

    public int getRateSubmitted() {
        return rateSubmitted;
    }

    public void setRateSubmitted(int rateSubmitted) {
        this.rateSubmitted = rateSubmitted;
    }

    public List<String> getProducts() {
        return products;
    }

    public void setProducts(List<String> products) {
        this.products = products;
    }

    public String getKode_voucher() {
        return kode_voucher;
    }

    public void setKode_voucher(String kode_voucher) {
        this.kode_voucher = kode_voucher;
    }

    public String getDate_expired() {
        return date_expired;
    }

    public void setDate_expired(String date_expired) {
        this.date_expired = date_expired;
    }

    public String getMenu_page() {
        return menu_page;
    }

    public void setMenu_page(String menu_page) {
        this.menu_page = menu_page;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    /**
     * Zero tells the platform the flattened form holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.caption);
        dest.writeString(this.code);
        dest.writeString(this.image);
        dest.writeString(this.description);
        dest.writeString(this.sk);
        dest.writeString(this.instruction);
        dest.writeString(this.type);
        dest.writeString(this.kode_voucher);
        dest.writeString(this.date_expired);
        dest.writeString(this.menu_page);
        // The ints go in the order poin, rate, rateSubmitted, rated, not the declaration order.
        // The constructor reads them in this same order. Any reordering or new field has to change
        // both methods together, or values shift into the wrong fields.
        dest.writeInt(this.poin);
        dest.writeInt(this.rate);
        dest.writeInt(this.rateSubmitted);
        dest.writeInt(this.rated);
        // The constructor reads this back with createStringArrayList, which builds a new
        // ArrayList. The restored voucher therefore does not share the original list.
        dest.writeStringList(this.products);
        // True is written as 1 and false as 0. The constructor treats any nonzero byte as true.
        dest.writeByte(this.purchased ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the fields back in the exact order writeToParcel wrote them, including the poin, rate,
     * rateSubmitted, rated sequence of ints.
     */
    protected VoucherEntity(Parcel in) {
        this.caption = in.readString();
        this.code = in.readString();
        this.image = in.readString();
        this.description = in.readString();
        this.sk = in.readString();
        this.instruction = in.readString();
        this.type = in.readString();
        this.kode_voucher = in.readString();
        this.date_expired = in.readString();
        this.menu_page = in.readString();
        this.poin = in.readInt();
        this.rate = in.readInt();
        this.rateSubmitted = in.readInt();
        this.rated = in.readInt();
        this.products = in.createStringArrayList();
        this.purchased = in.readByte() != 0;
    }

    /**
     * Parcelable requires a public static field named CREATOR, and unparceling looks it up by
     * name. createFromParcel hands the Parcel to the protected constructor.
     */
    public static final Parcelable.Creator<VoucherEntity> CREATOR = new Parcelable.Creator<VoucherEntity>() {
        @Override
        public VoucherEntity createFromParcel(Parcel source) {
            return new VoucherEntity(source);
        }

        @Override
        public VoucherEntity[] newArray(int size) {
            // Every slot in the returned array starts as null, for the caller to fill.
            return new VoucherEntity[size];
        }
    };
}
