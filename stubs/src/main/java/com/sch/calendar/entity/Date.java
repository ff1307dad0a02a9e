// Stand-in for the calendar library com.sch.calendar (not served here): a calendar day (month is
// 0-based, as in java.util.Calendar), equal to any Date of the same day.
package com.sch.calendar.entity;

public class Date {

    private final int year;
    private final int month;
    private final int dayOfMonth;

    public Date(int year, int month, int dayOfMonth) {
        this.year = year;
        this.month = month;
        this.dayOfMonth = dayOfMonth;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Date)) return false;
        Date d = (Date) o;
        return d.year == year && d.month == month && d.dayOfMonth == dayOfMonth;
    }

    @Override
    public int hashCode() {
        return (year * 12 + month) * 31 + dayOfMonth;
    }

    @Override
    public String toString() {
        return year + "-" + (month + 1) + "-" + dayOfMonth;
    }
}
