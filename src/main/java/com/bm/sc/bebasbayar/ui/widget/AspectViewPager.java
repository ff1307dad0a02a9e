/*
 * View pager whose height wraps the child at the selected page index whenever the parent does not
 * fix that height. A page change listener records the selected position and requests a new layout.
 * setAdapter keeps every page attached, so that child can be measured.
 */
package com.bm.sc.bebasbayar.ui.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class AspectViewPager extends ViewPager {
    /**
     * Index of the selected page, set by the listener in init; it is 0 until the first selection.
     */
    private int mCurrentPagePosition = 0;

    public AspectViewPager(Context context) {
        super(context);
        init();
    }

    public AspectViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // Only wrap the current page's height when the height is not fixed.
        if (mode == MeasureSpec.UNSPECIFIED || mode == MeasureSpec.AT_MOST) {
            // super is called first so the child views are set up.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int height = 0;
            try {
                View child = getChildAt(mCurrentPagePosition);
                if (child != null) {
                    // Measured with the pager's width and an unbounded height, so the child
                    // reports its natural height.
                    child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    height = child.getMeasuredHeight();
                    if (height <= 0) {
                        height = 0;
                    }
                    // Turns that height into an exact spec, so the final super call sizes the
                    // pager to the selected page.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                }
            } catch (Exception e) {

            }
        }

        // super is called again so the new specs are treated as exact measurements
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // setOffscreenPageLimit below reads adapter.getCount(), so the adapter passed in must not
        // be null.
        super.setAdapter(adapter);
        // always keep all pages around.
        this.setOffscreenPageLimit(adapter.getCount());
    }

    private void init() {
        this.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mCurrentPagePosition = position;
                // The relayout makes onMeasure run again against the newly selected page's height.
                requestLayout();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
}
