/*
 * Holds one product's data for passing between screens. It stores descriptions, a quantity with a
 * skip flag, numeric ids, lists of PromoKota, PromoPembelian and ProductData entries plus untyped
 * variants, and a group of temporary_ fields for a chosen expedition and order references. Java
 * serialization carries the whole object, lists included. The Parcelable path carries only the
 * scalar fields: writeToParcel and the Parcel constructor must walk the same field order, and an
 * object rebuilt from a parcel always comes back with four empty lists.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;

public class SSNProductEntity implements Serializable, Parcelable {

    /**
     * Starts false and crosses the parcel as a single byte, 1 for true and 0 for false.
     */
    private boolean isSkipQuantity = false;

    private String deskripsi_bisnis;
    private String deskripsi;
    private int quantity;
    private String token;
    private String id_member;

    private int bobot;
    private int id_kota;
    private ArrayList<PromoKota> daftar_promo_kota;
    private ArrayList<PromoPembelian> daftar_promo_pembelian;
    private ArrayList<ProductData> daftar_detail_produk ;
    private ArrayList<Object> varian;

    private String temporary_expedition;
    private String temporary_merchant_transaction_reff;
    private String temporary_order_reff;
    private String temporary_expedition_name;
    private double temporary_expedition_price;
    private String temporary_expedition_img;
    private String category;

    /**
     * Every list starts empty rather than null, so callers can iterate or add to the getters'
     * results straight away.
     */
    public SSNProductEntity() {
        daftar_promo_kota = new ArrayList<>();
        daftar_promo_pembelian = new ArrayList<>();
        daftar_detail_produk = new ArrayList<>();
        varian = new ArrayList<>();
    }

    /**
     * Reads in exactly the order writeToParcel writes: eleven strings, one double, three ints, one
     * byte. Adding or moving a field in only one of the two methods shifts every later value into
     * the wrong field. The lists are set up empty here because the parcel contains none of them.
     */
    protected SSNProductEntity(Parcel in) {
        daftar_promo_kota = new ArrayList<>();
        daftar_promo_pembelian = new ArrayList<>();
        daftar_detail_produk = new ArrayList<>();
        varian = new ArrayList<>();
        deskripsi_bisnis = in.readString();
        deskripsi = in.readString();
        token = in.readString();
        id_member = in.readString();
        temporary_expedition = in.readString();
        temporary_expedition_name = in.readString();
        temporary_expedition_img = in.readString();
        temporary_merchant_transaction_reff = in.readString();
        temporary_order_reff = in.readString();
        // sku is declared further down the class, but in the parcel it sits between
        // temporary_order_reff and category.
        sku = in.readString();
        category = in.readString();
        temporary_expedition_price = in.readDouble();
        quantity = in.readInt();
        bobot = in.readInt();
        id_kota = in.readInt();
        // Any nonzero byte reads back as true and only 0 as false, matching the 1/0 written in
        // writeToParcel.
        isSkipQuantity = in.readByte() != 0;
    }

    /**
     * Android finds this static field by its name CREATOR to rebuild instances from a parcel; both
     * methods only delegate to the Parcel constructor or allocate the array.
     */
    public static final Creator<SSNProductEntity> CREATOR = new Creator<SSNProductEntity>() {
        @Override
        public SSNProductEntity createFromParcel(Parcel in) {
            return new SSNProductEntity(in);
        }

        @Override
        public SSNProductEntity[] newArray(int size) {
            return new SSNProductEntity[size];
        }
    };

    public String getDeskripsi_bisnis() {
        return deskripsi_bisnis;
    }

    public void setDeskripsi_bisnis(String deskripsi_bisnis) {
        this.deskripsi_bisnis = deskripsi_bisnis;
    }

    public String getDeskripsi() {
        return deskripsi;
    }

    public void setDeskripsi(String deskripsi) {
        this.deskripsi = deskripsi;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isSkipQuantity() {
        return isSkipQuantity;
    }

    public void setSkipQuantity(boolean skipQuantity) {
        isSkipQuantity = skipQuantity;
    }

    public String getId_member() {
        return id_member;
    }

    public void setId_member(String id_member) {
        this.id_member = id_member;
    }

    public int getBobot() {
        return bobot;
    }

    public void setBobot(int bobot) {
        this.bobot = bobot;
    }

    public int getId_kota() {
        return id_kota;
    }

    public void setId_kota(int id_kota) {
        this.id_kota = id_kota;
    }

    public ArrayList<PromoKota> getDaftar_promo_kota() {
        return daftar_promo_kota;
    }

    /**
     * The list setters store the reference they are given, so later changes the caller makes to
     * that list show through here, and passing null replaces the empty default with null.
     */
    public void setDaftar_promo_kota(ArrayList<PromoKota> daftar_promo_kota) {
        this.daftar_promo_kota = daftar_promo_kota;
    }

    public ArrayList<PromoPembelian> getDaftar_promo_pembelian() {
        return daftar_promo_pembelian;
    }

    public void setDaftar_promo_pembelian(ArrayList<PromoPembelian> daftar_promo_pembelian) {
        this.daftar_promo_pembelian = daftar_promo_pembelian;
    }

    public ArrayList<ProductData> getDaftar_detail_produk() {
        return daftar_detail_produk;
    }

    public void setDaftar_detail_produk(ArrayList<ProductData> daftar_detail_produk) {
        this.daftar_detail_produk = daftar_detail_produk;
    }

    public String getTemporary_expedition() {
        return temporary_expedition;
    }

    public void setTemporary_expedition(String temporary_expedition) {
        this.temporary_expedition = temporary_expedition;
    }

    public String getTemporary_merchant_transaction_reff() {
        return temporary_merchant_transaction_reff;
    }

    public void setTemporary_merchant_transaction_reff(String temporary_merchant_transaction_reff) {
        this.temporary_merchant_transaction_reff = temporary_merchant_transaction_reff;
    }

    public String getTemporary_order_reff() {
        return temporary_order_reff;
    }

    public void setTemporary_order_reff(String temporary_order_reff) {
        this.temporary_order_reff = temporary_order_reff;
    }

    public double getTemporary_expedition_price() {
        return temporary_expedition_price;
    }

    public void setTemporary_expedition_price(double temporary_expedition_price) {
        this.temporary_expedition_price = temporary_expedition_price;
    }

    public String getTemporary_expedition_name() {
        return temporary_expedition_name;
    }

    public void setTemporary_expedition_name(String temporary_expedition_name) {
        this.temporary_expedition_name = temporary_expedition_name;
    }

    /**
     * varian is typed as Object, so anything can go in it; it is not part of the parcel.
     */
    public void setVarian(ArrayList<Object> varian) {
        this.varian = varian;
    }

    public ArrayList<Object> getVarian() {
        return varian;
    }

    /**
     * Included in both parcel methods as the tenth string.
     */
    private String sku;

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public void setTemporary_expedition_img(String temporary_expedition_img) {
        this.temporary_expedition_img = temporary_expedition_img;
    }

    public String getTemporary_expedition_img() {
        return temporary_expedition_img;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Returns 0 because the parcel holds only strings and numbers, no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the same order the Parcel constructor reads them; flags is ignored.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deskripsi_bisnis);
        dest.writeString(deskripsi);
        dest.writeString(token);
        dest.writeString(id_member);
        dest.writeString(temporary_expedition);
        dest.writeString(temporary_expedition_name);
        dest.writeString(temporary_expedition_img);
        dest.writeString(temporary_merchant_transaction_reff);
        dest.writeString(temporary_order_reff);
        dest.writeString(sku);
        dest.writeString(category);
        dest.writeDouble(temporary_expedition_price);
        dest.writeInt(quantity);
        dest.writeInt(bobot);
        dest.writeInt(id_kota);
        // Booleans are written as a byte: true becomes 1 and false becomes 0.
        dest.writeByte((byte) (isSkipQuantity ? 1 : 0));
    }

    /**
     * Pairs a province id with a city id; both ids are fixed at construction, while the two names
     * are set afterwards.
     */
    public static class PromoKota implements Serializable, Comparable<PromoKota> {

        private final int id_kota;
        private final int id_propinsi;
        private String kota;
        private String propinsi;

        /**
         * The province id comes first and the city id second: new PromoKota(3, 12) gives
         * id_propinsi 3 and id_kota 12.
         */
        public PromoKota(int p, int k) {
            id_kota = k;
            id_propinsi = p;
        }

        public int getId_kota() {
            return id_kota;
        }

        public int getId_propinsi() {
            return id_propinsi;
        }

        public String getKota() {
            return kota;
        }

        public void setKota(String kota) {
            this.kota = kota;
        }

        public String getPropinsi() {
            return propinsi;
        }

        public void setPropinsi(String propinsi) {
            this.propinsi = propinsi;
        }

        /**
         * Orders by the propinsi text only, in String natural order, so sorting groups entries by
         * province name; two entries with the same propinsi compare as 0 even when their kota or
         * ids differ.
         */
        @Override
        public int compareTo(@NonNull PromoKota pk) {
            return getPropinsi().compareTo(pk.getPropinsi());
        }

    }

    /**
     * A purchase promotion: a minimum amount paired with the reward text.
     */
    public static class PromoPembelian implements Serializable, Comparable<PromoPembelian> {

        private int minimum_pembelian;
        private String hadiah_barang;

        public int getMinimum_pembelian() {
            return minimum_pembelian;
        }

        public void setMinimum_pembelian(int minimum_pembelian) {
            this.minimum_pembelian = minimum_pembelian;
        }

        public String getHadiah_barang() {
            return hadiah_barang;
        }

        public void setHadiah_barang(String hadiah_barang) {
            this.hadiah_barang = hadiah_barang;
        }

        /**
         * Builds and fills an instance in one call, because the class has only the default
         * constructor.
         */
        public static PromoPembelian get(int minimum, String hadiah) {
            PromoPembelian pp = new PromoPembelian();
            pp.setHadiah_barang(hadiah);
            pp.setMinimum_pembelian(minimum);
            return pp;
        }

        /**
         * Sorts ascending by minimum_pembelian: 5 against 10 gives -1, 10 against 5 gives 1, equal
         * values give 0. Comparing instead of subtracting keeps large or negative values from
         * overflowing the int result.
         */
        @Override
        public int compareTo(@NonNull PromoPembelian pb) {
            if (getMinimum_pembelian() == pb.getMinimum_pembelian()) return 0;
            return getMinimum_pembelian() > pb.getMinimum_pembelian() ? 1 : -1;
        }

    }

    /**
     * One detail entry; id_produk_data is fixed at construction, and the description, offset and
     * image URL are set afterwards.
     */
    public static class ProductData implements Serializable {
        private final int id_produk_data;
        private String description;
        private int offset;
        private String url_image;

        public ProductData(int p) {
            id_produk_data = p;
        }

        public int getId_produk_data() {
            return id_produk_data;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getOffset() {
            return offset;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public void setUrl_image(String url_image) {
            this.url_image = url_image;
        }

        public String getUrl_image() {
            return url_image;
        }
    }
}
