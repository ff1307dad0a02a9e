// Stand-in for the calendar library com.sch.calendar (not served here): a LinearLayoutManager whose
// smooth scroll speed can be raised.
package com.sch.calendar.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class SpeedScrollLinearLayoutManager extends LinearLayoutManager {

    /** milliseconds to scroll one inch; LinearSmoothScroller's own speed is 25 */
    private float millisPerInch = 25f;

    public SpeedScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void fastScroll() {
        millisPerInch = 5f;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return millisPerInch / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
