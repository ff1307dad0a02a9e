/*
 * Parcelable address holding the province, city, district and subdistrict, each as a name and a
 * numeric id, plus street address, postal code, a row id, a name and a state. getFullAddress joins
 * the text parts into one line, and getData maps the values to request keys. writeToParcel and the
 * Parcel constructor must use the same order (seven strings, then six ints). If one order changes
 * without the other, fields are scrambled after a round trip. Android rebuilds instances through
 * CREATOR.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Address Entity
 **/

public class AddressEntity implements Parcelable {
    public static final Creator<AddressEntity> CREATOR = new Creator<AddressEntity>() {
        @Override
        public AddressEntity createFromParcel(Parcel in) {
            return new AddressEntity(in);
        }

        @Override
        public AddressEntity[] newArray(int size) {
            return new AddressEntity[size];
        }
    };
    /**
     * Values meant for setState. New instances start at -1, which matches neither of them.
     */
    public static int STATE_ACTIVE = 1;
    public static int STATE_INACTIVE = 2;
    /**
     * The ids stay 0 until set, and getData only treats a subdistrict id of 0 specially.
     */
    private int id, state, prov_id, city_id, district_id, subdistrict_id;
    private String name, province, city, district, subdistrict, address, poscode;

    /**
     * Delegates with id 0 and an empty name. All location strings stay null.
     */
    public AddressEntity() {
        this(0, "");
    }

    public AddressEntity(int id, String title) {
        this.id = id;
        this.name = title;
        this.state = -1;
    }

    /**
     * Reads in exactly the order writeToParcel writes: strings first, then ints.
     */
    protected AddressEntity(Parcel in) {
        name = in.readString();
        province = in.readString();
        city = in.readString();
        district = in.readString();
        subdistrict = in.readString();
        address = in.readString();
        poscode = in.readString();
        id = in.readInt();
        state = in.readInt();
        prov_id = in.readInt();
        city_id = in.readInt();
        district_id = in.readInt();
        subdistrict_id = in.readInt();
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public void setName(String title) {
        this.name = title;
    }

    public String getName() {
        return name;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getProvince() {
        return province;
    }

    public void setProv_id(int prov_id) {this.prov_id = prov_id;}

    public int getProv_id() {return prov_id;}

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    public void setCity_id(int city_id) {this.city_id = city_id;}

    public int getCity_id() {return city_id;}

    public void setDistrict(String district) {this.district = district;}

    public String getDistrict() {return district;}

    public void setDistrict_id(int district_id) {this.district_id = district_id;}

    public int getDistrict_id() {return district_id;}

    public void setSubdistrict_id(int subdistrict_id) {this.subdistrict_id = subdistrict_id;}

    public int getSubdistrict_id() {return subdistrict_id;}

    public void setSubdistrict(String subdistrict) {this.subdistrict = subdistrict;}

    public String getSubdistrict() {return subdistrict;}

    public void setAddress(String address) {this.address = address;}

    public String getAddress() {return address;}

    /**
     * Built by string concatenation, so any null part appears as the text "null". Example: address
     * "Jl. A", subdistrict "B", district "C", city "D", province "E" and postal code "123" give
     * "Jl. A, B, C, D, E, Kodepos 123".
     */
    public String getFullAddress() {return address + ", " + subdistrict + ", " + district + ", " + city + ", " + province + ", Kodepos " + poscode;}

    public void setPoscode(String poscode) {this.poscode = poscode;}

    public String getPoscode() {return poscode;}

    /**
     * Builds the keyed address data. kelurahan_id is added only when it is positive, and
     * kelurahan_name only when the subdistrict name is non-null and non-empty.
     */
    public HashMap<String, Object> getData() {
        // Every key except the two kelurahan ones is always put, even when its value is null or 0.
        // The int ids are stored boxed as Integer.
        HashMap<String, Object> data = new HashMap<>();
        data.put("propinsi_id", prov_id);
        data.put("propinsi_name", province);
        data.put("kota_id", city_id);
        data.put("kota_name", city);
        data.put("kecamatan_id", district_id);
        data.put("kecamatan_name", district);
        if (subdistrict_id > 0) data.put("kelurahan_id", subdistrict_id);
        if (subdistrict != null && !subdistrict.isEmpty()) data.put("kelurahan_name", subdistrict);
        data.put("alamat", address);
        data.put("pos", poscode);
        return data;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Must mirror the field order read in the Parcel constructor.
        parcel.writeString(name);
        parcel.writeString(province);
        parcel.writeString(city);
        parcel.writeString(district);
        parcel.writeString(subdistrict);
        parcel.writeString(address);
        parcel.writeString(poscode);
        parcel.writeInt(id);
        parcel.writeInt(state);
        parcel.writeInt(prov_id);
        parcel.writeInt(city_id);
        parcel.writeInt(district_id);
        parcel.writeInt(subdistrict_id);
    }
}
