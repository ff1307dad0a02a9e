/*
 * Models an invoice with a title, description, amount, item list, payment and PIN flags, owner and
 * buyer. It travels three ways: as a Parcelable, as a Map (built by one constructor and produced
 * by getMap with the same keys), and as readable text from toString. Setting a non-empty buyer
 * switches the PIN requirement on.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InvoiceEntity implements Parcelable{
    private String title;
    private String desc;
    private double nominal;
    /**
     * Raw list. It is parceled with writeList and read back with readArrayList(null), which
     * supplies no app class loader. That works for elements Parcel restores with its default
     * loader, such as strings, numbers and maps.
     */
    private ArrayList items;
    private boolean isPay = false;
    private String owner;
    /**
     * Defaults to an empty string so that setBuyer-free invoices print and parcel a blank buyer
     * rather than null.
     */
    private String buyer = "";
    private boolean isNeedPin = false;

    /**
     * Private, so it is reached only through CREATOR. The read order mirrors writeToParcel.
     * Booleans travel as ints, 1 or 0, and any value above 0 reads back as true.
     */
    private InvoiceEntity(Parcel in) {
        title = in.readString();
        desc = in.readString();
        nominal = in.readDouble();
        items = in.readArrayList(null);
        isPay = in.readInt() > 0;
        owner = in.readString();
        buyer = in.readString();
        isNeedPin = in.readInt() > 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(desc);
        parcel.writeDouble(nominal);
        parcel.writeList(items);
        parcel.writeInt(isPay ? 1 : 0);
        parcel.writeString(owner);
        parcel.writeString(buyer);
        parcel.writeInt(isNeedPin ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<InvoiceEntity> CREATOR = new Parcelable.Creator<InvoiceEntity>() {
        @Override
        public InvoiceEntity createFromParcel(Parcel parcel) {
            return new InvoiceEntity(parcel);
        }

        @Override
        public InvoiceEntity[] newArray(int i) {
            return new InvoiceEntity[i];
        }
    };

    /**
     * Sets only the four given values. isPay and isNeedPin stay false, owner stays null and buyer
     * stays "".
     */
    public InvoiceEntity(String title, String desc, double nominal, ArrayList items){
        setTitle(title);
        setDesc(desc);
        setNominal(nominal);
        setItems(items);
    }

    /**
     * nominal must be present as a number or numeric String: Double.parseDouble throws on null or
     * non-numeric text. isPay and isNeedPin become true only for Boolean true or the String "true"
     * (ignoring case); null or anything else gives false.
     */
    public InvoiceEntity(Map<String, Object> data) {
        this.title= (String) data.get("title");
        this.desc= (String) data.get("desc");
        // Casts directly, so a non-ArrayList value throws ClassCastException, and a missing key
        // leaves items null.
        this.items= (ArrayList) data.get("items");
        this.nominal = Double.parseDouble(String.valueOf(data.get("nominal"))) ;
        this.isPay= Boolean.valueOf(String.valueOf(data.get("isPay")));
        this.isNeedPin= Boolean.valueOf(String.valueOf(data.get("isNeedPin")));
        // owner and buyer become null when the map lacks them, unlike the "" default buyer of the
        // other constructors.
        this.owner = (String) data.get("owner");
        this.buyer = (String) data.get("buyer");
    }

    public String getOwner() {
        return owner;
    }

    public String getBuyer() {
        return buyer;
    }

    public boolean isNeedPin() {
        return isNeedPin;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public double getNominal() {
        return nominal;
    }

    public ArrayList getItems() {
        return items;
    }

    public boolean isPay() {
        return isPay;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setNominal(double nominal) {
        this.nominal = nominal;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    public void setPay(boolean isPay) {
        this.isPay = isPay;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setBuyer(String buyer) {
        this.buyer = buyer;
        // A null buyer throws here. An empty buyer leaves isNeedPin as it was, so setBuyer("x")
        // followed by setBuyer("") keeps the PIN requirement true.
        if (!buyer.isEmpty()) isNeedPin = true;
    }

    /**
     * Uses the keys the Map constructor reads, so new InvoiceEntity(getMap()) restores the
     * invoice. For example, nominal 15000.0 goes through String.valueOf as "15000.0" and parses
     * back to 15000.0, while the booleans round-trip as "true"/"false".
     */
    public Map getMap(){
        Map map = new HashMap<>();
        map.put("title", this.title);
        map.put("desc", this.desc);
        map.put("items", this.items);
        map.put("nominal", this.nominal);
        map.put("isPay", this.isPay);
        map.put("isNeedPin", this.isNeedPin);
        map.put("owner", this.owner);
        map.put("buyer", this.buyer);
        return map;
    }

    @Override
    public String toString() {
        String mytitle = this.title;
        String mydesc = this.desc;
        String myitems = "";
        // Each item is followed by a newline. A null list prints an empty items section, but a
        // null element inside the list would throw on toString.
        if (this.items != null) for (Iterator iterator = this.items.iterator(); iterator.hasNext();) {
            Object next = iterator.next();
            myitems += next.toString() + "\n";

        }
        double mynominal = this.nominal;
        String myowner = this.owner;
        String mybuyer = this.buyer;
        // Produces one labelled line per field, with the amount printed as a double, for example
        // "total: 15000.0".
        return mytitle + "\n" +
                "keterangan: " + mydesc + "\n" +
                "items: " + myitems + "\n" +
                "total: " + mynominal + "\n" +
                "owner: " + myowner + "\n" +
                "buyer: " + mybuyer + "\n";
    }
}
