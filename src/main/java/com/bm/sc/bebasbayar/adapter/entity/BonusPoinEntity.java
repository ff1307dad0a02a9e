/*
 * One bonus point record: a date with point and visitor counts. All are set through setters, so
 * the date is null and both counts are 0 until set.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import java.util.Date;

/**
 * Bonus Poin Entity
 **/

public class BonusPoinEntity {
    private Date tanggal;
    private int point, visitor;

    public Date getTanggal() {
        return tanggal;
    }

    public void setTanggal(Date tanggal) {
        this.tanggal = tanggal;
    }

    public int getVisitor() {
        return visitor;
    }

    public void setVisitor(int visitor) {
        this.visitor = visitor;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }
}
