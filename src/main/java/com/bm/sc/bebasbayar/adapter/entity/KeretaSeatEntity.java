/*
 * Holds one row of a train seat map: a fixed row label plus six seat columns, A to F. Each column
 * holds one of the three status constants, and every column starts as UNAVAILABLE until a setter
 * changes it.
 */
package com.bm.sc.bebasbayar.adapter.entity;

public class KeretaSeatEntity {
    /**
     * These three ints are the only values the columns are meant to hold. The setters perform no
     * check, so any int is stored as given.
     */
    public static final int UNAVAILABLE = 0;
    public static final int AVAILABLE = 1;
    public static final int CHOSEN = 2;

    private final String row;
    private int colA = UNAVAILABLE;
    private int colB = UNAVAILABLE;
    private int colC = UNAVAILABLE;
    private int colD = UNAVAILABLE;
    private int colE = UNAVAILABLE;
    private int colF = UNAVAILABLE;

    public KeretaSeatEntity(String row) {
        this.row = row;
    }

    public String getRow() {
        return row;
    }

    @ColumnStatus
    public int getColA() {
        return colA;
    }

    public void setColA(@ColumnStatus int colA) {
        this.colA = colA;
    }

    @ColumnStatus
    public int getColB() {
        return colB;
    }

    public void setColB(@ColumnStatus int colB) {
        this.colB = colB;
    }

    @ColumnStatus
    public int getColC() {
        return colC;
    }

    public void setColC(@ColumnStatus int colC) {
        this.colC = colC;
    }

    @ColumnStatus
    public int getColD() {
        return colD;
    }

    public void setColD(@ColumnStatus int colD) {
        this.colD = colD;
    }

    @ColumnStatus
    public int getColE() {
        return colE;
    }

    public void setColE(@ColumnStatus int colE) {
        this.colE = colE;
    }

    @ColumnStatus
    public int getColF() {
        return colF;
    }

    public void setColF(@ColumnStatus int colF) {
        this.colF = colF;
    }

    /**
     * A private marker annotation with no members and no allowed-value list. It labels the status
     * getters and setters but enforces nothing at compile or run time.
     */
    private @interface ColumnStatus {}
}
