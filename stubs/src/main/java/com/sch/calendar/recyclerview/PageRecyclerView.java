// Stand-in for the calendar library com.sch.calendar (not served here): the RecyclerView a CalendarView
// pages its months in; dragging can be turned off.
package com.sch.calendar.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PageRecyclerView extends RecyclerView {

    private boolean canDrag = true;

    public PageRecyclerView(Context context) {
        this(context, null);
    }

    public PageRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanDrag(boolean canDrag) {
        this.canDrag = canDrag;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return canDrag && super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return canDrag && super.onTouchEvent(e);
    }
}
