/*
 * Holds one product row for list adapters: a code, a display name, an optional price, an icon
 * source and display flags, plus a state string that marks the row as a header or an ordinary row.
 * It sorts by name or by price depending on its own order_mode. Two items are equal when code,
 * name and price match, and the hash is kept consistent with that. It can travel in an Android
 * Parcel or through Java serialization. The parcel carries only the strings, flags, order mode and
 * state, so price, drawable_res, drawable and aria_data come back at their field defaults.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.bm.sc.util.common.Var;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ProdukListEntity implements Comparable<ProdukListEntity>, Serializable, Parcelable {
    /**
     * Reads values in exactly the order writeToParcel writes them, so changing one side without
     * the other shifts every later field. Fields not in the parcel keep their initializers; for
     * example, price and drawable_res stay null.
     */
    protected ProdukListEntity(Parcel in) {
        code = in.readString();
        name = in.readString();
        subname = in.readString();
        drawable_url = in.readString();
        price_prefix = in.readString();
        price_suffix = in.readString();
        // Flags come back as bytes, with any non-zero value meaning true, which matches the
        // 0x01/0x00 that writeToParcel writes.
        is_enabled = in.readByte() != 0x00;
        use_fraction = in.readByte() != 0x00;
        order_mode = in.readByte();
        state = in.readString();
    }
    /**
     * Copies every field except aria_data, which starts null in the copy. Reference fields such as
     * the Drawable are shared with the source, not duplicated.
     */
    public ProdukListEntity(ProdukListEntity e) {
        this.code = e.code; this.name = e.name;
        this.price = e.price;
        this.drawable_res = e.drawable_res;
        this.subname = e.subname;
        this.drawable_url = e.drawable_url;
        this.price_prefix = e.price_prefix;
        this.price_suffix = e.price_suffix;
        this.drawable = e.drawable;
        this.is_enabled = e.is_enabled;
        this.use_fraction = e.use_fraction;
        this.order_mode = e.order_mode;
        this.state = e.state;
    }
    /**
     * The other fields take their initial values: no price, prefix "Rp ", empty suffix, enabled,
     * use_fraction true, sorted by name, and state STATE_ROW.
     */
    public ProdukListEntity(String code, String name) {
        this.code = code; this.name = name;
    }

    public static final Creator<ProdukListEntity> CREATOR = new Creator<ProdukListEntity>() {
        @Override
        public ProdukListEntity createFromParcel(Parcel in) {
            return new ProdukListEntity(in);
        }

        @Override
        public ProdukListEntity[] newArray(int size) {
            return new ProdukListEntity[size];
        }
    };

    public Double getPrice() {
        return price;
    }
    public void setPrice(Double price) {
        this.price = price;
    }
    @Override
    public int describeContents() {
        return 0;
    }
    public String getCode() {
        return code;
    }
    public Integer getDrawable_res() {
        return drawable_res;
    }
    public void setDrawable_res(Integer drawable_res) {
        this.drawable_res = drawable_res;
    }
    public String getSubname() {
        return subname;
    }
    public String getName() {
        return name;
    }
    public void setCode(String code) {
        this.code = code;
    }
    public void setSubname(String subname) {
        this.subname = subname;
    }
    public String getDrawable_url() {
        return drawable_url;
    }
    public void setDrawable_url(String drawable_url) {
        this.drawable_url = drawable_url;
    }
    public byte getOrder_mode() {
        return order_mode;
    }
    public void setOrder_mode(byte order_mode) {
        this.order_mode = order_mode;
    }

    public boolean is_enabled() {
        return is_enabled;
    }

    public void setIs_enabled(boolean is_enabled) {
        this.is_enabled = is_enabled;
    }

    public Drawable getDrawable() {
        return drawable;
    }
    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }
    public String getPrice_prefix() {
        return price_prefix;
    }
    public void setPrice_prefix(String price_prefix) {
        this.price_prefix = price_prefix;
    }
    public String getPrice_suffix() {
        return price_suffix;
    }
    public void setPrice_suffix(String price_suffix) {
        this.price_suffix = price_suffix;
    }

    public boolean isUse_fraction() {
        return use_fraction;
    }
    public void setUse_fraction(boolean use_fraction) {
        this.use_fraction = use_fraction;
    }

    public Serializable getAria_data() {
        return aria_data;
    }

    public void setAria_data(Serializable aria_data) {
        this.aria_data = aria_data;
    }

    private String code;
    private final String name;
    private Double price= null;
    private Integer drawable_res = null;
    private String subname = null;
    private String drawable_url = null;
    private String price_prefix = "Rp ";
    private String price_suffix = "";
    private String state = STATE_ROW;
    private Serializable aria_data;
    /**
     * Transient, so Java serialization skips the loaded image and it comes back null after
     * deserializing.
     */
    private transient Drawable drawable = null;
    private boolean is_enabled = true;
    private boolean use_fraction = true;
    /**
     * Only the receiving object's mode is read by compareTo, so if one list mixes modes, the
     * result depends on which item is the receiver.
     */
    private byte order_mode = BY_NAME;
    public static final byte BY_NAME = 0x00, BY_PRICE = 0x01;
    public static final String STATE_HEADER = "state_header", STATE_ROW = "state_row";

    @Override
    public int compareTo(@NonNull ProdukListEntity entity) {
        return (order_mode == BY_PRICE) ?
                Double.compare(Var.toDouble(this.getPrice(), 0.0), Var.toDouble(entity.getPrice(), 0.0)) :
                this.getName().compareTo(entity.getName());
    }
    @Override
    public String toString() {
        // Text form for debugging that omits state, price_prefix, price_suffix and every flag
        // except is_enabled. HashMap gives no fixed key order.
        Map<String, String> map = new HashMap<>();
        map.put("code", code);
        map.put("name", name);
        map.put("price", String.valueOf(price));
        map.put("drawable_res", String.valueOf(drawable_res));
        map.put("drawable_url", drawable_url);
        map.put("subname", subname);
        map.put("is_enabled", String.valueOf(is_enabled));
        return map.toString();
    }

    /**
     * Uses the same keys as toString plus state. Price and drawable_res go through String.valueOf,
     * so a missing value appears as the text "null".
     */
    public Map getMap() {
        Map<String, String> map = new HashMap<>();
        map.put("code", code);
        map.put("name", name);
        map.put("price", String.valueOf(price));
        map.put("drawable_res", String.valueOf(drawable_res));
        map.put("drawable_url", drawable_url);
        map.put("subname", subname);
        map.put("is_enabled", String.valueOf(is_enabled));
        map.put("state", state);
        return map;
    }
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        else if (obj == this) return true;
        else if (!(obj instanceof ProdukListEntity)) return false;
        else {
            ProdukListEntity item = (ProdukListEntity) obj;
            return (
                    (Var.toString(item.getCode(),"").equals(Var.toString(code,""))) &&
                    (Var.toString(item.getName(),"").equals(Var.toString(name,""))) &&
                    (Var.toDouble(item.getPrice(), 0.) == (price == null ? 0. : price))
            );
        }
    }
    @Override
    public int hashCode() {
        // Adding 0. turns -0.0 into 0.0, which == already treats as equal, so both give the same
        // bits and the same hash. A null price hashes like 0.0, as in equals.
        long bits = Double.doubleToLongBits((price == null ? 0. : price) + 0.);
        int result = Var.toString(code, "").hashCode();
        result = 31 * result + Var.toString(name, "").hashCode();
        // Folds the 64-bit price pattern into an int the same way Double.hashCode does.
        return 31 * result + (int) (bits ^ (bits >>> 32));
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format that the Parcel constructor reads back.
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(subname);
        dest.writeString(drawable_url);
        dest.writeString(price_prefix);
        dest.writeString(price_suffix);
        dest.writeByte((byte) (is_enabled ? 0x01 : 0x00));
        dest.writeByte((byte) (use_fraction ? 0x01 : 0x00));
        dest.writeByte(order_mode);
        dest.writeString(state);
    }

    public String getState() {
        return state;
    }
    public void setState(String state) {
        this.state = state;
    }
}
