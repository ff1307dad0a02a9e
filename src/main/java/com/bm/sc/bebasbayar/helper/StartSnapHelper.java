/*
 * Snaps a RecyclerView so an item lines up with the start edge of the list instead of its centre.
 * findSnapView picks the item to align, and calculateDistanceToFinalSnap gives the scroll that
 * puts that item's start at the start padding; the orientation helpers both use are cached per
 * layout manager.
 */
package com.bm.sc.bebasbayar.helper;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class StartSnapHelper extends LinearSnapHelper {
    private OrientationHelper mVerticalHelper;
    private OrientationHelper mHorizontalHelper;
    private RecyclerView.LayoutManager mVerticalLayoutManager;
    private RecyclerView.LayoutManager mHorizontalLayoutManager;

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        // Detaching first clears this helper from any RecyclerView it held, so a repeat call
        // re-runs the setup; every exception from either call is caught, so the method never
        // throws despite its declaration.
        try{
            super.attachToRecyclerView(null);
            super.attachToRecyclerView(recyclerView);
        }catch (Exception e){
        }
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            // Distance is the item's decorated start minus the start padding: a start of 40 with
            // padding 16 scrolls by 24, and an item cut off at -30 scrolls by -46, back into view.
            out[0] = distanceToStart(targetView, getHorizontalHelper(layoutManager));
        } else {
            out[0] = 0;
        }

        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToStart(targetView, getVerticalHelper(layoutManager));
        } else {
            out[1] = 0;
        }
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // Start alignment applies only to LinearLayoutManager; other managers keep
        // LinearSnapHelper's own choice. A manager that can scroll horizontally is treated as
        // horizontal even if it also scrolls vertically.
        if (layoutManager instanceof LinearLayoutManager) {
            if (layoutManager.canScrollHorizontally()) {
                return getStartView(layoutManager, getHorizontalHelper(layoutManager));
            } else {
                return getStartView(layoutManager, getVerticalHelper(layoutManager));
            }
        }
        return super.findSnapView(layoutManager);
    }

    private int distanceToStart(View targetView, OrientationHelper helper) {
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }

    private View getStartView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager mlayoutManager = (LinearLayoutManager)layoutManager;
            int firstChild = mlayoutManager.findFirstVisibleItemPosition();

            // When the last item is fully visible no snap is made, so the end of the list is not
            // pulled back to align its first visible item.
            boolean isLastItem = mlayoutManager.findLastCompletelyVisibleItemPosition()
                    == layoutManager.getItemCount() - 1;
            if (firstChild == RecyclerView.NO_POSITION || isLastItem) {
                return null;
            }


            View child = layoutManager.findViewByPosition(firstChild);
            // Keeps the first visible item when its decorated end is above 0 and at least half its
            // decorated size, else moves to the next one: for a 200 px item, an end at 120 keeps
            // it, while an end at 60 picks position firstChild + 1.
            if (helper.getDecoratedEnd(child) >= helper.getDecoratedMeasurement(child) / 2
                    && helper.getDecoratedEnd(child) > 0) {
                return child;
            } else {
                if (mlayoutManager.findLastCompletelyVisibleItemPosition()
                        == layoutManager.getItemCount() - 1) {
                    return null;
                } else {
                    return layoutManager.findViewByPosition(firstChild + 1);
                }
            }
        }
        return super.findSnapView(layoutManager);
    }

    /**
     * Created on first use and cached, and created again whenever a different layout manager is
     * passed in.
     */
    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (mVerticalHelper == null || mVerticalLayoutManager != layoutManager) {
            mVerticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
            mVerticalLayoutManager = layoutManager;
        }
        return mVerticalHelper;
    }

    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (mHorizontalHelper == null || mHorizontalLayoutManager != layoutManager) {
            mHorizontalHelper =
                    OrientationHelper.createHorizontalHelper(layoutManager);
            mHorizontalLayoutManager = layoutManager;
        }
        return mHorizontalHelper;
    }
}
