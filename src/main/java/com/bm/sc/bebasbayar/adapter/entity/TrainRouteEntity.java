/*
 * One row of a train route list. The view_type, fixed at construction to one of the VT_ constants,
 * decides which kind of row it is. The text fields hold time, station, train and duration details,
 * and a drawable id holds the train logo.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import com.bm.sc.bebasbayar.R;

public class TrainRouteEntity {

    /**
     * These four values are meant to be passed to the constructor and read back through
     * getView_type.
     */
    public static final int VT_DURATION = 0;
    public static final int VT_DEPART = 1;
    public static final int VT_ARRIVE = 2;
    public static final int VT_HEADER = 3;

    /**
     * The string fields start as empty strings, so their getters return non-null values unless a
     * setter stores null.
     */
    private String time = "";

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getStation_code() {
        return station_code;
    }

    public void setStation_code(String station_code) {
        this.station_code = station_code;
    }

    public String getStation() {
        return station;
    }

    public void setStation(String station) {
        this.station = station;
    }

    private final int view_type;
    private String station_code = "";
    private String station = "";
    private String duration_info = "";
    private String train = "";

    public String getTrain() {
        return train;
    }

    public void setTrain(String train) {
        this.train = train;
    }

    public int getTrain_logo() {
        return train_logo;
    }

    public void setTrain_logo(int train_logo) {
        this.train_logo = train_logo;
    }

    /**
     * A drawable resource id, not an image; it starts as the app's launcher icon until
     * setTrain_logo replaces it.
     */
    private int train_logo = R.mipmap.ic_launcher;

    public int getView_type() {
        return view_type;
    }

    /**
     * view_type is final, so a row cannot change its kind after it is built.
     */
    public TrainRouteEntity(int vt) {
        view_type = vt;
    }

    public String getDuration_info() {
        return duration_info;
    }

    public void setDuration_info(String duration_info) {
        this.duration_info = duration_info;
    }
}
