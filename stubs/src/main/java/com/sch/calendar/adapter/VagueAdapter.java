// Stand-in for the calendar library com.sch.calendar (not served here): makes and marks the day cells
// of a CalendarView from one cell layout.
package com.sch.calendar.adapter;

import android.view.View;
import android.widget.TextView;

import com.sch.calendar.entity.Date;

/**
 * Every cell is bound with onBindVague; a day of the previous or next month then goes to
 * onBindStartOverflowDate or onBindEndOverflowDate, a day of the month itself to flagToday or
 * flagNotToday. T is the type of the data the subclass keeps.
 */
public abstract class VagueAdapter<T> {

    private final int layoutRes;

    public VagueAdapter(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public int getLayoutRes() {
        return layoutRes;
    }

    /**
     * Writes the day number in the cell's tv_day_of_month text (or in the cell, if it is a text).
     */
    public void onBindVague(View item, int year, int month, int dayOfMonth) {
        TextView day = dayText(item);
        if (day != null) day.setText(String.valueOf(dayOfMonth));
    }

    public void onBindStartOverflowDate(View item, int year, int month, int dayOfMonth) {
        item.setAlpha(0.4f);
    }

    public void onBindEndOverflowDate(View item, int year, int month, int dayOfMonth) {
        item.setAlpha(0.4f);
    }

    public abstract void flagToday(View item);

    public abstract void flagNotToday(View item, Date date);

    private static TextView dayText(View item) {
        int id = item.getResources().getIdentifier("tv_day_of_month", "id", item.getContext().getPackageName());
        View v = id != 0 ? item.findViewById(id) : null;
        if (v instanceof TextView) return (TextView) v;
        return item instanceof TextView ? (TextView) item : null;
    }
}
