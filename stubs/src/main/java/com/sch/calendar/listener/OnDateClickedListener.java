// Stand-in for the calendar library com.sch.calendar (not served here): told which day cell was tapped
// (month 0-based).
package com.sch.calendar.listener;

import android.view.View;

public interface OnDateClickedListener {
    void onDateClicked(View item, int year, int month, int dayOfMonth);
}
