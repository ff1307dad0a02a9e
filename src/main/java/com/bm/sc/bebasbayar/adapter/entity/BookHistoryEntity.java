/*
 * Holds one purchase history record: order step, escrow status, amounts, voucher, item, buyer,
 * seller and shipment data. It can be passed between Android components as a Parcelable. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them. The two
 * nullable fields, expedition_price and waktu_transaksi, are each preceded by a one-byte presence
 * flag. detail_step is never written to the parcel, so a record rebuilt through CREATOR has it
 * null. Everything except process_id is filled through setters after construction.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

public class BookHistoryEntity implements Parcelable{
    /**
     * Final and set only by the constructors, so a record's process id cannot change after it is
     * built.
     */
    private final int process_id;
    private int step;
    private String id_reff_transaction;
    private double total_pembelian;
    /**
     * Boxed so that "no shipping price" can be told apart from 0.0 when parceling. The getter
     * still reports a missing price as 0.0, and the setter takes a primitive, so once a price is
     * set it cannot be cleared back to null through the setter.
     */
    private Double expedition_price;
    private String itemname;
    private String itemcover;
    private Date waktu_transaksi;
    private String nama_merchant;
    private String expedition_code;
    private String expedition_noresi;
    private String expedition_type;
    private String seller_id;
    private String buyer_phone;
    private int status_escrow;
    private double nominal_admin;
    private double item_price;
    private int item_qty;
    private String seller_shop;
    private String buyer_name;
    private String buyer_address;
    private String expedition_name;
    private String item_note;
    private int item_weight;
    private int item_id;
    /**
     * Raw list with no element type. Its getter and setter hand over the same reference, and it is
     * skipped by writeToParcel, so it does not survive a Parcel round trip.
     */
    private ArrayList detail_step;
    private String kode_voucher;
    private double nominal_voucher;

    /**
     * Only process_id is given here. All other fields keep Java defaults (0, 0.0, null) until
     * their setters run.
     */
    public BookHistoryEntity(int process_id) {
        this.process_id = process_id;
    }

    /**
     * The read sequence mirrors writeToParcel field for field. Adding, removing or reordering a
     * field on one side only shifts every later value into the wrong field, or misreads bytes as
     * the wrong type.
     */
    protected BookHistoryEntity(Parcel in) {
        process_id = in.readInt();
        id_reff_transaction = in.readString();
        kode_voucher = in.readString();
        step = in.readInt();
        status_escrow = in.readInt();
        total_pembelian = in.readDouble();
        nominal_admin = in.readDouble();
        nominal_voucher = in.readDouble();
        itemname = in.readString();
        itemcover = in.readString();
        item_note = in.readString();
        item_price = in.readDouble();
        item_qty = in.readInt();
        item_weight = in.readInt();
        item_id = in.readInt();
        nama_merchant = in.readString();
        seller_shop = in.readString();
        seller_id = in.readString();
        buyer_name = in.readString();
        buyer_phone = in.readString();
        buyer_address = in.readString();
        expedition_type = in.readString();
        expedition_name = in.readString();
        expedition_code = in.readString();
        expedition_noresi = in.readString();
        // A flag byte of 0 means the writer had a null price, and no double follows in the stream.
        if (in.readByte() == 0) {
            expedition_price = null;
        } else {
            expedition_price = in.readDouble();
        }
        // When the flag is 0, no long follows and waktu_transaksi keeps its default of null.
        if (in.readByte() != 0) {
            waktu_transaksi = new Date(in.readLong());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract the Parcel constructor reads back; keep both lists
        // in step.
        dest.writeInt(process_id);
        dest.writeString(id_reff_transaction);
        dest.writeString(kode_voucher);
        dest.writeInt(step);
        dest.writeInt(status_escrow);
        dest.writeDouble(total_pembelian);
        dest.writeDouble(nominal_admin);
        dest.writeDouble(nominal_voucher);
        dest.writeString(itemname);
        dest.writeString(itemcover);
        dest.writeString(item_note);
        dest.writeDouble(item_price);
        dest.writeInt(item_qty);
        dest.writeInt(item_weight);
        dest.writeInt(item_id);
        dest.writeString(nama_merchant);
        dest.writeString(seller_shop);
        dest.writeString(seller_id);
        dest.writeString(buyer_name);
        dest.writeString(buyer_phone);
        dest.writeString(buyer_address);
        dest.writeString(expedition_type);
        dest.writeString(expedition_name);
        dest.writeString(expedition_code);
        dest.writeString(expedition_noresi);
        // A flag byte is written first so the reader knows whether a double follows. Writing the
        // Double directly would fail on null through auto-unboxing.
        if (expedition_price == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(expedition_price);
        }
        if (waktu_transaksi == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            // Stores only the millisecond timestamp; the reader rebuilds an equal Date from it.
            dest.writeLong(waktu_transaksi.getTime());
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR. The framework calls it to rebuild records from a
     * Parcel and to allocate typed arrays.
     */
    public static final Creator<BookHistoryEntity> CREATOR = new Creator<BookHistoryEntity>() {
        @Override
        public BookHistoryEntity createFromParcel(Parcel in) {
            return new BookHistoryEntity(in);
        }

        @Override
        public BookHistoryEntity[] newArray(int size) {
            return new BookHistoryEntity[size];
        }
    };

    public int getProcess_id() {
        return process_id;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public String getId_reff_transaction() {
        return id_reff_transaction;
    }

    public void setId_reff_transaction(String id_reff_transaction) {
        this.id_reff_transaction = id_reff_transaction;
    }

    public double getTotal_pembelian() {
        return total_pembelian;
    }

    public void setTotal_pembelian(double total_pembelian) {
        this.total_pembelian = total_pembelian;
    }

    /**
     * Maps an absent price to 0.0. For example, a record parceled with no price set comes back
     * with a null field, and this still returns 0.0.
     */
    public double getExpedition_price() {
        return expedition_price == null ? 0.0 : expedition_price;
    }

    public void setExpedition_price(double expedition_price) {
        this.expedition_price = expedition_price;
    }

    public String getItemname() {
        return itemname;
    }

    public void setItemname(String itemname) {
        this.itemname = itemname;
    }

    public String getItemcover() {
        return itemcover;
    }

    public void setItemcover(String itemcover) {
        this.itemcover = itemcover;
    }

    public Date getWaktu_transaksi() {
        return waktu_transaksi;
    }

    public void setWaktu_transaksi(Date waktu_transaksi) {
        this.waktu_transaksi = waktu_transaksi;
    }

    public String getNama_merchant() {
        return nama_merchant;
    }

    public void setNama_merchant(String nama_merchant) {
        this.nama_merchant = nama_merchant;
    }

    public String getExpedition_code() {
        return expedition_code;
    }

    public void setExpedition_code(String expedition_code) {
        this.expedition_code = expedition_code;
    }

    public String getExpedition_noresi() {
        return expedition_noresi;
    }

    public void setExpedition_noresi(String expedition_noresi) {
        this.expedition_noresi = expedition_noresi;
    }

    public String getExpedition_type() {
        return expedition_type;
    }

    public void setExpedition_type(String expedition_type) {
        this.expedition_type = expedition_type;
    }

    public String getSeller_id() {
        return seller_id;
    }

    public void setSeller_id(String seller_id) {
        this.seller_id = seller_id;
    }

    public String getBuyer_phone() {
        return buyer_phone;
    }

    public void setBuyer_phone(String buyer_phone) {
        this.buyer_phone = buyer_phone;
    }

    public void setStatus_escrow(int status_escrow) {
        this.status_escrow = status_escrow;
    }

    public int getStatus_escrow() {
        return status_escrow;
    }

    public double getNominal_admin() {
        return nominal_admin;
    }

    public void setNominal_admin(double nominal_admin) {
        this.nominal_admin = nominal_admin;
    }

    public double getItem_price() {
        return item_price;
    }

    public void setItem_price(double item_price) {
        this.item_price = item_price;
    }

    public int getItem_qty() {
        return item_qty;
    }

    public void setItem_qty(int item_qty) {
        this.item_qty = item_qty;
    }

    public String getSeller_shop() {
        return seller_shop;
    }

    public void setSeller_shop(String seller_shop) {
        this.seller_shop = seller_shop;
    }

    public String getBuyer_name() {
        return buyer_name;
    }

    public void setBuyer_name(String buyer_name) {
        this.buyer_name = buyer_name;
    }

    public String getBuyer_address() {
        return buyer_address;
    }

    public void setBuyer_address(String buyer_address) {
        this.buyer_address = buyer_address;
    }

    public String getExpedition_name() {
        return expedition_name;
    }

    public void setExpedition_name(String expedition_name) {
        this.expedition_name = expedition_name;
    }

    public String getItem_note() {
        return item_note;
    }

    public void setItem_note(String item_note) {
        this.item_note = item_note;
    }

    public int getItem_weight() {
        return item_weight;
    }

    public void setItem_weight(int item_weight) {
        this.item_weight = item_weight;
    }

    public int getItem_id() {
        return item_id;
    }

    public void setItem_id(int item_id) {
        this.item_id = item_id;
    }

    /**
     * Returns the stored list itself, so changes made by the caller affect this record.
     */
    public ArrayList getDetail_step() {
        return detail_step;
    }

    public void setDetail_step(ArrayList detail_step) {
        this.detail_step = detail_step;
    }

    public String getKode_voucher() {
        return kode_voucher;
    }

    public void setKode_voucher(String kode_voucher) {
        this.kode_voucher = kode_voucher;
    }

    public double getNominal_voucher() {
        return nominal_voucher;
    }

    public void setNominal_voucher(double nominal_voucher) {
        this.nominal_voucher = nominal_voucher;
    }
}
