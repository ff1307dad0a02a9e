/*
 * Expandable list that measures itself to the full height of its rows instead of scrolling, so a
 * surrounding container handles any scrolling.
 */
package com.bm.sc.bebasbayar.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class NonScrollExpandableListView extends ExpandableListView
{
    public NonScrollExpandableListView(Context context) {
        super(context);
    }

    public NonScrollExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Integer.MAX_VALUE shifted right by two is the largest size that fits beside the two mode
     * bits a MeasureSpec keeps at the top.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with the largest possible height so every row is laid out
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
        // Storing the measured height in the layout params makes later layout passes keep the full
        // height.
        getLayoutParams().height = getMeasuredHeight();
    }
}
