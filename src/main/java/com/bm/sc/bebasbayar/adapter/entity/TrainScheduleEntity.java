/*
 * Holds one train schedule entry: carriage code and name, stations, dates kept as strings,
 * departure and arrival times as four-digit HHmm strings, class codes, remaining seats, prices,
 * cashback, availability and a day, month and year. Setting either time string also derives a Date
 * with that hour and minute, stored in the estimated start or end field. compareTo orders entries
 * by departure and breaks ties by arrival. It uses the derived Dates when both entries have them
 * and otherwise parses the HHmm strings, so entries built through the time setters sort on the
 * Dates.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * The natural ordering looks only at clock times. Two entries with equal departure and arrival
 * compare as 0 even when every other field differs, so a sorted set such as a TreeSet keeps just
 * one of them.
 */
public class TrainScheduleEntity implements Serializable, Comparable<TrainScheduleEntity> {

    public final static String TRAIN_ARS_PREFIX = "ARS";

    /**
     * These are the codes getClassName recognises. CLASS_INVALID has no branch of its own there
     * and returns "Invalid" like any unknown code.
     */
    public static final String CLASS_INVALID = "XXX";
    public static final String CLASS_EXECUTIVE = "E";
    public static final String CLASS_BUSSINESS = "B";
    public static final String CLASS_ECONOMY = "K";

    public @interface TrainClass {

    }

    private String kode_gerbong;
    private String nama_gerbong;

    private String departure_date;
    private String arrival_date;
    /**
     * The "0000" defaults hold until the setters run. The estimated Dates stay null until then,
     * which sends compareTo down the string-parsing path.
     */
    private String departure_time = "0000";
    private String arrival_time = "0000";
    private String departure_station;
    private String arrival_station;

    private String kelas;
    private String subkelas;
    private int sisa_kursi = 0;
    private int price;
    private String price_child;
    private String price_infant;

    private int cashback = 0;

    /**
     * Entries count as available until setIs_available(false) is called.
     */
    private boolean is_available = true;

    /**
     * Only setDeparture_time and setArrival_time fill these two fields; no setter writes them
     * directly.
     */
    private Date estimated_time_end;
    private Date estimated_time_start;

    private int day;
    private int month;
    private int year;

    public TrainScheduleEntity() { }

    public void setKode_gerbong(String kode_gerbong) {
        this.kode_gerbong = kode_gerbong;
    }

    public void setNama_gerbong(String nama_gerbong) {
        this.nama_gerbong = nama_gerbong;
    }

    public String getKode_gerbong() {
        return kode_gerbong;
    }

    public String getNama_gerbong() {
        return nama_gerbong;
    }

    public String getDeparture_time() {
        return departure_time;
    }

    public String getDeparture_station() {
        return departure_station;
    }

    public String getArrival_station() {
        return arrival_station;
    }

    public void setDeparture_station(String departure_station) {
        this.departure_station = departure_station;
    }

    public void setArrival_station(String arrival_station) {
        this.arrival_station = arrival_station;
    }

    public void setDeparture_time(String departure_time) {
        this.departure_time = departure_time;
        // The date comes from the moment of this call, so the resulting Date also depends on
        // when the setter ran. Seconds and milliseconds are cleared.
        Calendar calendar = Calendar.getInstance();
        // The time needs at least two characters, or substring throws
        // StringIndexOutOfBoundsException, and a null time throws NullPointerException. For "0930"
        // the hour is read from "09" and the minute from "30", which is everything after the
        // second character.
        calendar.set(Calendar.HOUR_OF_DAY, Var.toInt(departure_time.substring(0, 2), 0));
        calendar.set(Calendar.MINUTE, Var.toInt(departure_time.substring(2), 0));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        this.estimated_time_start = calendar.getTime();
    }

    public String getArrival_time() {
        return arrival_time;
    }

    public void setArrival_time(String arrival_time) {
        this.arrival_time = arrival_time;
        Calendar calendar = Calendar.getInstance();
        // Uses the same split as setDeparture_time, so "1745" gives the hour from "17" and the
        // minute from "45".
        calendar.set(Calendar.HOUR_OF_DAY, Var.toInt(arrival_time.substring(0, 2), 0));
        calendar.set(Calendar.MINUTE, Var.toInt(arrival_time.substring(2), 0));
        this.estimated_time_end = calendar.getTime();
    }

    @TrainClass
    public String getKelas() {
        return kelas;
    }

    public void setKelas(@TrainClass String kelas) {
        this.kelas = kelas;
    }

    public String getSubkelas() {
        return subkelas;
    }

    public void setSubkelas(String subkelas) {
        this.subkelas = subkelas;
    }

    public int getSisa_kursi() {
        return sisa_kursi;
    }

    public void setSisa_kursi(int sisa_kursi) {
        this.sisa_kursi = sisa_kursi;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getDeparture_date() {
        return departure_date;
    }

    public void setDeparture_date(String departure_date) {
        this.departure_date = departure_date;
    }

    public String getArrival_date() {
        return arrival_date;
    }

    public void setArrival_date(String arrival_date) {
        this.arrival_date = arrival_date;
    }

    public boolean is_available() {
        return is_available;
    }

    public void setIs_available(boolean is_available) {
        this.is_available = is_available;
    }

    public void setPrice_child(String price_child) {
        this.price_child = price_child;
    }

    public void setPrice_infant(String price_infant) {
        this.price_infant = price_infant;
    }

    public String getPrice_child() {
        return price_child;
    }

    public String getPrice_infant() {
        return price_infant;
    }

    public Date getEstimated_time_end() {
        return estimated_time_end;
    }

    public Date getEstimated_time_start() {
        return estimated_time_start;
    }

    public void setCashback(int cashback) {
        this.cashback = cashback;
    }

    public int getCashback() {
        return this.cashback;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getDay() {
        return day;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getMonth() {
        return month;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getYear() {
        return year;
    }

    /**
     * Maps a class code to its Indonesian display label. Matching is exact and case-sensitive, so
     * "e" returns "Invalid". A null argument throws NullPointerException because equals is called
     * on it.
     */
    public static String getClassName(@TrainClass String trainClass) {
        if(trainClass.equals(TrainScheduleEntity.CLASS_EXECUTIVE)) {
            return "Eksekutif";
        } else if(trainClass.equals(TrainScheduleEntity.CLASS_BUSSINESS)) {
            return "Bisnis";
        } else if(trainClass.equals(TrainScheduleEntity.CLASS_ECONOMY)) {
            return "Ekonomi";
        } else {
            return "Invalid";
        }
    }

    @Override
    public int compareTo(TrainScheduleEntity o) {
        // Negative means this entry sorts first. For example, if this entry's departure was set to
        // "0800" and the other's to "0915", both have Dates, 08:00 precedes 09:15 when the setters
        // ran on the same day, and the result is negative.
        int estimation = 0;

        // Both sides must have the derived Date. If either lacks it, both are compared from their
        // strings, so a Date is never compared against a parsed string.
        if(this.estimated_time_start != null && o.getEstimated_time_start() != null) {
            estimation = this.estimated_time_start.compareTo(o.getEstimated_time_start());
        } else {
            DateTime dateTime1 = DateTime.parse(this.departure_time, "HHmm");
            DateTime dateTime2 = DateTime.parse(o.getDeparture_time(), "HHmm");
            estimation = dateTime1.compareTo(dateTime2);
        }

        // Arrival is consulted only on a departure tie, so "0800" to "1000" sorts before "0800" to
        // "1130".
        if(estimation == 0) {
            if(this.estimated_time_end != null && o.getEstimated_time_end() != null) {
                estimation = this.estimated_time_end.compareTo(o.getEstimated_time_end());
            } else {
                DateTime dateTime1 = DateTime.parse(this.arrival_time, "HHmm");
                DateTime dateTime2 = DateTime.parse(o.getArrival_time(), "HHmm");
                estimation = dateTime1.compareTo(dateTime2);
            }
        }

        return estimation;
    }

}
