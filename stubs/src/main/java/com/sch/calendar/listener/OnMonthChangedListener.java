// Stand-in for the calendar library com.sch.calendar (not served here): told the first day of the month
// a CalendarView turned to.
package com.sch.calendar.listener;

import com.sch.calendar.entity.Date;

public interface OnMonthChangedListener {
    void onMonthChanged(Date date);
}
