/*
 * Holds one train booking's reff_id, admin, description, cashback, etiket, paid flag and a list of
 * extra strings, and converts it to and from a JSON string. toJSON puts each value into a map
 * under the public tag constants and passes the map to Mapper.mapToJSON. fromJSON parses the
 * string, turns it back into a map with Mapper.jsonToMap and reads the same tags, so both methods
 * must keep the same key set.
 */
package com.bm.sc.bebasbayar.adapter.holder;

import com.bm.sc.util.format.Mapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainBookDataHolder {
    public static final String
            ADMIN_TAG = "admin:tag",
            REFF_TAG = "reff:tag",
            DESC_TAG = "desc:tag",
            DATA_TAG = "data:tag",
            CASHBACK_TAG = "cashback:tag",
            PAID_TAG = "paid:tag",
            ETIKET_TAG = "tag:etiket";
    /**
     * Set only by a constructor; the copy constructor reaches it by chaining through this(String).
     */
    private final String reff_id;
    /**
     * Only etiket starts as an empty string; admin, description and cashback start as null until
     * set.
     */
    private String admin, description, cashback, etiket = "";
    private boolean paid = false;
    private ArrayList<String> additional_data;

    public TrainBookDataHolder(String reff_id) {
        this.reff_id = reff_id;
    }

    /**
     * The extra-data list is copied by reference, so both holders share one ArrayList and changes
     * made through either one show in the other.
     */
    public TrainBookDataHolder(TrainBookDataHolder booking) {
        this(booking.getReff_id());
        setAdmin(booking.getAdmin());
        setDescription(booking.getDescription());
        setAdditional_data(booking.getAdditional_data());
    }

    public String getReff_id() {
        return reff_id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAdmin() {
        return admin;
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }

    public String getCashback() {
        return cashback;
    }

    public void setCashback(String cashback) {
        this.cashback = cashback;
    }

    public ArrayList<String> getAdditional_data() {
        return additional_data;
    }

    public void setAdditional_data(ArrayList<String> additional_data) {
        this.additional_data = additional_data;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public boolean isPaid() {
        return paid;
    }

    public String getEtiket() {
        return etiket;
    }

    public void setEtiket(String etiket) {
        this.etiket = etiket;
    }

    public static String toJSON(TrainBookDataHolder holder) {
        Map<String, Object> map = new HashMap<>();
        map.put(REFF_TAG, holder.getReff_id());
        map.put(ADMIN_TAG, holder.getAdmin());
        map.put(DESC_TAG, holder.getDescription());
        map.put(DATA_TAG, holder.getAdditional_data());
        map.put(CASHBACK_TAG, holder.getCashback());
        // The paid flag travels as the string "1" or "0"; fromJSON turns only "1" back into true.
        map.put(PAID_TAG, holder.isPaid() ? "1" : "0");
        map.put(ETIKET_TAG, holder.getEtiket());

        JSONObject jsonObject = Mapper.mapToJSON(map);
        return jsonObject.toString();
    }

    /**
     * A tag absent from the map makes map.get return null, and the following toString call throws
     * NullPointerException. The DATA_TAG value is cast without checking its elements, and a value
     * that is not an ArrayList throws ClassCastException.
     */
    public static TrainBookDataHolder fromJSON(String json) throws JSONException, NullPointerException, ClassCastException {
        JSONObject jsonObject = new JSONObject(json);
        Map<String, Object> map = Mapper.jsonToMap(jsonObject);
        TrainBookDataHolder holder = new TrainBookDataHolder(map.get(REFF_TAG).toString());
        holder.setAdmin(map.get(ADMIN_TAG).toString());
        holder.setDescription(map.get(DESC_TAG).toString());
        holder.setAdditional_data((ArrayList<String>) map.get(DATA_TAG));
        holder.setCashback(map.get(CASHBACK_TAG).toString());
        // For example, "1" gives true, while "0" or any other string gives false.
        holder.setPaid(map.get(PAID_TAG).toString().equals("1"));
        holder.setEtiket(map.get(ETIKET_TAG).toString());
        return holder;
    }
}
