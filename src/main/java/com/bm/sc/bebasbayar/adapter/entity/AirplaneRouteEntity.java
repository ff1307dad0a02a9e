/*
 * One row in a flight route list. The row's kind is fixed at construction by view_type: header,
 * depart, arrive or void. Every string field starts as an empty string rather than null, and the
 * logo defaults to the launcher icon until a setter changes it.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import com.bm.sc.bebasbayar.R;

/**
 * Airplane Flight Route Item
 **/

public class AirplaneRouteEntity {
    /**
     * Values for view_type. The constructor does not check the value, so any int is accepted and
     * stored.
     */
    public static final int VT_HEADER = 0;
    public static final int VT_DEPART = 1;
    public static final int VT_ARRIVE = 2;
    public static final int VT_VOID = 3;
    private final int view_type;
    private String time, flight_number, airport, void_info, airline, previous_route_last_time;
    private int airline_logo;

    public AirplaneRouteEntity(int view_type) {
        // The chained assignment sets all six strings to "", so every getter returns "" rather
        // than null until its setter runs.
        time = flight_number = airport = void_info = airline = previous_route_last_time = "";
        airline_logo = R.mipmap.ic_launcher;
        this.view_type = view_type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getFlight_number() {
        return flight_number;
    }

    public void setFlight_number(String flight_number) {
        this.flight_number = flight_number;
    }

    public String getAirport() {
        return airport;
    }

    public void setAirport(String airport) {
        this.airport = airport;
    }

    public String getVoid_info() {
        return void_info;
    }

    public void setVoid_info(String void_info) {
        this.void_info = void_info;
    }

    public int getAirline_logo() {
        return airline_logo;
    }

    public void setAirline_logo(int airline_logo) {
        this.airline_logo = airline_logo;
    }

    public int getView_type() {
        return view_type;
    }

    public String getAirline() {
        return airline;
    }

    public void setAirline(String airline) {
        this.airline = airline;
    }

    public String getPrevious_route_last_time() {
        return previous_route_last_time;
    }

    public void setPrevious_route_last_time(String previous_route_last_time) {
        this.previous_route_last_time = previous_route_last_time;
    }
}
