/*
 * Carries one passenger's train ticket details: train name and class, wagon, seat, passenger name,
 * age category and price. All are plain fields set one by one. The age category defaults to ADULT,
 * with INFANT as the other declared value.
 */
package com.bm.sc.bebasbayar.adapter.entity;

public class KeretaTicketEntity {
    private String train_name;
    private String train_class;
    private String wagon;
    private String pax_name;
    /**
     * Starts as ADULT, so a ticket whose age is never set counts as an adult. Using the constant
     * before its declaration is valid because it is a compile-time constant.
     */
    private String pax_age = ADULT;
    private String seat_num_col;
    private double price;

    public String getWagon() {
        return wagon;
    }

    public void setWagon(String wagon) {
        this.wagon = wagon;
    }

    public String getSeat_num_col() {
        return seat_num_col;
    }

    public void setSeat_num_col(String seat_num_col) {
        this.seat_num_col = seat_num_col;
    }

    public String getTrain_name() {
        return train_name;
    }

    public void setTrain_name(String train_name) {
        this.train_name = train_name;
    }

    public String getTrain_class() {
        return train_class;
    }

    public void setTrain_class(String train_class) {
        this.train_class = train_class;
    }

    public String getPax_name() {
        return pax_name;
    }

    public void setPax_name(String pax_name) {
        this.pax_name = pax_name;
    }

    @PaxAge
    public String getPax_age() {
        return pax_age;
    }

    /**
     * Accepts any string. Nothing restricts it to ADULT or INFANT.
     */
    public void setPax_age(@PaxAge String pax_age) {
        this.pax_age = pax_age;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * An empty marker annotation with no value list, so it documents the expected values without
     * enforcing them.
     */
    public @interface PaxAge {}

    public static final String ADULT = "adult";
    public static final String INFANT = "infant";
}
