/*
 * Describes one flight option: an airline as a ProdukListEntity, a flight number and up to four
 * route segments, each a semicolon-separated string. The constructor derives everything else from
 * these: the transit count from the flight number, the total price from field 3 of each segment,
 * and departure and arrival times from field 8 of the first segment and field 9 of the last
 * non-empty one. compareTo then sorts options by price, with positive prices first and ascending,
 * then by number of transits, then by start time and then by end time.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.support.annotation.NonNull;

import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;

import java.util.Date;

public class PlaneScheduleEntity implements Comparable<PlaneScheduleEntity> {
    @NonNull
    private final ProdukListEntity maskapai;
    @NonNull
    private final String no_penerbangan;
    @NonNull
    private final String route_0, route_1, route_2, route_3;
    private String price = "";
    private String cashback = "0";
    private final boolean is_transit;
    private final int count_transit;
    private boolean is_never_loaded = true;

    private Date estimated_time_start, estimated_time_end;

    /**
     * A routes array shorter than four fills the missing segments with "" through
     * Var.getIgnoreBound, so all four route fields are non-null.
     */
    public PlaneScheduleEntity(@NonNull ProdukListEntity maskapai, @NonNull String no_penerbangan, @NonNull String[] routes){
        this.maskapai = maskapai;
        this.no_penerbangan = no_penerbangan;
        route_0 = Var.getIgnoreBound(routes, 0, "");
        route_1 = Var.getIgnoreBound(routes, 1, "");
        route_2 = Var.getIgnoreBound(routes, 2, "");
        route_3 = Var.getIgnoreBound(routes, 3, "");
        // is_transit is used only to decide where the arrival time comes from; isTransit() answers
        // from count_transit instead.
        is_transit = !route_1.isEmpty() || !route_2.isEmpty() || !route_3.isEmpty();

        // Counts the parts of the flight number split on '>': for example "GA100>GA200" gives 2
        // parts and one transit. Since split drops trailing empty strings, a length of 0 occurs
        // only when the flight number consists solely of '>' characters, and only then are the
        // non-empty segments counted instead.
        int count_split = no_penerbangan.split("\\>").length;
        if(count_split > 0){
            count_transit = count_split - 1;
        }else{
            int count_transit = 0;
            if(!route_1.isEmpty()) ++count_transit;
            if(!route_2.isEmpty()) ++count_transit;
            if(!route_3.isEmpty()) ++count_transit;
            this.count_transit = count_transit;
        }

        // The price stays "" unless the segment prices sum to more than 0. Field 3 of each segment
        // must be an integer string or absent, or Integer.valueOf throws NumberFormatException
        // here.
        int total_price = getTotalPrice();
        if(total_price > 0) setPrice(String.valueOf(total_price));

        // With an empty first segment no times are parsed and both estimated times stay null,
        // which sends compareTo to its fallback parsing.
        if(!route_0.isEmpty()){
            String[] mRoutes = route_0.split(";");
            String str_estimated_time_start = Var.getIgnoreBound(mRoutes,8,"00:00");
            String str_estimated_time_end = Var.getIgnoreBound(mRoutes,9,"00:00");
            // Each later non-empty segment overwrites the end time, so the arrival comes from the
            // last one: with route_0 ending ";08:00;09:30" and route_1 ending ";10:15;11:45", the
            // trip runs from 08:00 to 11:45.
            if(is_transit){
                if(!route_1.isEmpty()){
                    mRoutes = route_1.split(";");
                    str_estimated_time_end = Var.getIgnoreBound(mRoutes,9,"00:00");
                }
                if(!route_2.isEmpty()){
                    mRoutes = route_2.split(";");
                    str_estimated_time_end = Var.getIgnoreBound(mRoutes,9,"00:00");
                }
                if(!route_3.isEmpty()){
                    mRoutes = route_3.split(";");
                    str_estimated_time_end = Var.getIgnoreBound(mRoutes,9,"00:00");
                }
            }
            estimated_time_start = DateTime.parse(str_estimated_time_start, "HH:mm");
            estimated_time_end = DateTime.parse(str_estimated_time_end, "HH:mm");
        }

    }

    /**
     * Adds field 3 of each segment; an empty segment splits to a single empty element, so index 3
     * falls outside it and counts as "0". Example: "a;b;c;500000" and "a;b;c;250000" with two
     * empty segments give 750000.
     */
    private int getTotalPrice(){
        String[] mRoutes_0 = route_0.split(";"),
                mRoutes_1 = route_1.split(";"),
                mRoutes_2 = route_2.split(";"),
                mRoutes_3 = route_3.split(";");
        return Integer.valueOf(Var.getIgnoreBound(mRoutes_0,3,"0"))+
                Integer.valueOf(Var.getIgnoreBound(mRoutes_1,3,"0"))+
                Integer.valueOf(Var.getIgnoreBound(mRoutes_2,3,"0"))+
                Integer.valueOf(Var.getIgnoreBound(mRoutes_3,3,"0"));
    }

    @NonNull
    public String getPrice() {
        return price;
    }

    public void setPrice(@NonNull String price) {
        this.price = price;
    }

    @NonNull
    public ProdukListEntity getMaskapai() {
        return maskapai;
    }

    @NonNull
    public String getNo_penerbangan() {
        return no_penerbangan;
    }

    @NonNull
    public String getRoute_0() {
        return route_0;
    }

    @NonNull
    public String getRoute_1() {
        return route_1;
    }

    @NonNull
    public String getRoute_2() {
        return route_2;
    }

    @NonNull
    public String getRoute_3() {
        return route_3;
    }

    @NonNull
    public String[] getRoutes() {
        return new String[]{route_0, route_1, route_2, route_3};
    }

    public boolean isTransit() {
        return count_transit > 0;
    }

    public int getTransitCount() { return count_transit; }

    public boolean isNeverLoaded() { return is_never_loaded; }

    public void setIs_never_loaded(boolean is_never_loaded) { this.is_never_loaded = is_never_loaded; }

    public Date getEstimated_time_end() {
        return estimated_time_end;
    }

    public void setEstimated_time_end(Date estimated_time_end) {
        this.estimated_time_end = estimated_time_end;
    }

    public Date getEstimated_time_start() {
        return estimated_time_start;
    }

    public void setEstimated_time_start(Date estimated_time_start) {
        this.estimated_time_start = estimated_time_start;
    }

    @NonNull
    public String getCashback() {
        return cashback;
    }

    public void setCashback(@NonNull String cashback) {
        this.cashback = cashback;
    }

    @Override
    public int compareTo(@NonNull PlaneScheduleEntity o) {
        //Compare total price
        double price_a = Var.toDouble(getPrice(), 0), price_b = Var.toDouble(o.getPrice(), 0);
        if(price_a <= 0 && price_b > 0) return 1;
        if(price_a > 0 && price_b <= 0) return -1;
        int cp = Double.compare(price_a, price_b);
        if(cp != 0) return cp;

        //Compare transit count
        cp = Integer.valueOf(getTransitCount()).compareTo(o.getTransitCount());
        if(cp != 0) return cp;

        //Compare start time if same price
        String[] mRoutes_0 = route_0.split(";");
        String[] o_mRoutes_0 = o.getRoute_0().split(";");
        // If either option has no stored start time, both are compared by parsing field 8 of their
        // first segment, with "00:00" as the default.
        if(estimated_time_start != null && o.getEstimated_time_start() != null)
            cp = estimated_time_start.compareTo(o.getEstimated_time_start());
        else
            cp = DateTime.parse(Var.getIgnoreBound(mRoutes_0,8,"00:00"),"HH:mm")
                    .compareTo(DateTime.parse(Var.getIgnoreBound(o_mRoutes_0,8,"00:00"),"HH:mm"));
        if(cp != 0) return cp;

        // The end-time fallback also reads field 9 of the first segment only, not the last segment
        // the constructor used.
        if(estimated_time_end != null && o.getEstimated_time_end() != null)
            return estimated_time_end.compareTo(o.getEstimated_time_end());
        else
            return DateTime.parse(Var.getIgnoreBound(mRoutes_0,9,"00:00"),"HH:mm")
                    .compareTo(DateTime.parse(Var.getIgnoreBound(o_mRoutes_0,9,"00:00"),"HH:mm"));
    }

    @Override
    public String toString() {
        // Recomputes the price from the segments with getTotalPrice, so it shows the sum even when
        // the stored price was left "" or later changed with setPrice.
        return "Maskapai: "+maskapai
                +"\nNomor Penerbangan: "+no_penerbangan
                +"\nRute 0: "+route_0
                +"\nRute 1: "+route_1
                +"\nRute 2: "+route_2
                +"\nRute 3: "+route_3
                +"\nHarga: "+getTotalPrice();
    }

}
