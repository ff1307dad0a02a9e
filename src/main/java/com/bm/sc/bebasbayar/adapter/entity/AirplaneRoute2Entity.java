/*
 * One flight leg. The flight number and airline are fixed at construction. The logo drawable id
 * defaults to a generic flight icon until setAirline_logo replaces it. The departure and arrival
 * points are AirplaneRouteEntity objects that stay null until their setters are called.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import com.bm.sc.bebasbayar.R;

/**
 * Airplane Flight Route Item
 **/

public class AirplaneRoute2Entity {
    private final String flight_number, airline;
    private int airline_logo;
    /**
     * Both stay null until set, so readers must handle a missing departure or arrival.
     */
    private AirplaneRouteEntity departure, arrival;

    public AirplaneRoute2Entity(String flight_number, String airline) {
        this.airline_logo = R.drawable.ic_flight_black_48dp;
        this.flight_number = flight_number;
        this.airline = airline;
    }

    public String getFlight_number() {
        return flight_number;
    }

    public String getAirline() {
        return airline;
    }

    public int getAirline_logo() {
        return airline_logo;
    }

    public void setAirline_logo(int airline_logo) {
        this.airline_logo = airline_logo;
    }

    public AirplaneRouteEntity getDeparture() {
        return departure;
    }

    public void setDeparture(AirplaneRouteEntity departure) {
        this.departure = departure;
    }

    public AirplaneRouteEntity getArrival() {
        return arrival;
    }

    public void setArrival(AirplaneRouteEntity arrival) {
        this.arrival = arrival;
    }
}
