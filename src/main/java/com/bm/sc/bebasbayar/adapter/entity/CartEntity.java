/*
 * Represents one cart line: product, member, image, name, price, strike-through price, source id
 * and quantity. It can move between components as a Parcelable, or be saved and restored as a JSON
 * string. getJson and setJson share the same key names, so a string produced by getJson can be fed
 * back to setJson. The parcel read order must match the write order.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Mapper;

import java.util.HashMap;

public class CartEntity implements Parcelable {
    private String productId;
    private String memberId;
    private String image;
    private String productName;
    private double price;
    private double strikePrice;
    private String sourceId;
    private int qty;

    /**
     * Leaves all fields null or 0, including qty 0. setJson instead falls back to a quantity of 1
     * when none is given.
     */
    public CartEntity() {
    }

    /**
     * sourceId is read before price and strikePrice because writeToParcel writes it there, not in
     * declaration order. Both methods must change together.
     */
    protected CartEntity(Parcel in) {
        productId = in.readString();
        memberId = in.readString();
        image = in.readString();
        productName = in.readString();
        sourceId = in.readString();
        price = in.readDouble();
        strikePrice = in.readDouble();
        qty = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(memberId);
        dest.writeString(image);
        dest.writeString(productName);
        dest.writeString(sourceId);
        dest.writeDouble(price);
        dest.writeDouble(strikePrice);
        dest.writeInt(qty);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CartEntity> CREATOR = new Creator<CartEntity>() {
        @Override
        public CartEntity createFromParcel(Parcel in) {
            return new CartEntity(in);
        }

        @Override
        public CartEntity[] newArray(int size) {
            return new CartEntity[size];
        }
    };

    public void setProductId(String productId) {
        this.productId = productId;
    }
    public String getProductId() {
        return productId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }
    public String getMemberId() {
        return memberId;
    }

    public void setImage(String image) {
        this.image = image;
    }
    public String getImage() {
        return image;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }
    public String getProductName() {
        return productName;
    }

    public void setPrice(double price) {
        this.price = price;
    }
    public double getPrice() {
        return price;
    }

    public void setStrikePrice(double strikePrice) {
        this.strikePrice = strikePrice;
    }
    public double getStrikePrice() {
        return strikePrice;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
    public String getSourceId() {
        return sourceId;
    }

    public String getJson () {
        // Each field goes under a fixed key that setJson reads back. Numbers are put in boxed as
        // Double and Integer.
        HashMap<String, Object> hashMap = new HashMap<>();

        hashMap.put("productId", productId);
        hashMap.put("memberId", memberId);
        hashMap.put("image", image);
        // The name is stored under "getProductName", and setJson reads that same key. Renaming it
        // on one side only would make restored carts lose their product name.
        hashMap.put("getProductName", productName);
        hashMap.put("price", price);
        hashMap.put("strikePrice", strikePrice);
        hashMap.put("sourceId", sourceId);
        hashMap.put("qty", qty);

        return Mapper.mapToJSON(hashMap).toString();
    }

    /**
     * The String keys are cast directly, so a non-String value throws ClassCastException and a
     * missing key gives null. The numeric keys go through Var with fallbacks of 0.0 for prices and
     * 1 for qty.
     */
    public void setJson (HashMap<String, Object> data) {
        productId = (String) data.get("productId");
        memberId = (String) data.get("memberId");
        image = (String) data.get("image");
        productName = (String) data.get("getProductName");
        price = Var.toDouble(data.get("price"), 0.0);
        strikePrice = Var.toDouble(data.get("strikePrice"), 0.0);
        qty = Var.toInt(data.get("qty"), 1);
        sourceId = (String) data.get("sourceId");
    }

    /**
     * Parses the string with Mapper.jsonToMap, then applies the same key rules as the map
     * overload.
     */
    public void setJson (String data) {
        setJson(Mapper.jsonToMap(data));
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public int getQty() {
        return qty;
    }
}
