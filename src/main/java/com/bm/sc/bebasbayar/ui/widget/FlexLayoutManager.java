package com.bm.sc.bebasbayar.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays items out in rows that wrap: each item goes to the right of the previous one while it fits
 * the width, otherwise it starts a new row. Items as wide as the list therefore stack as a plain
 * vertical list. All items are laid out at once (meant for short lists), the list scrolls
 * vertically, and it measures to its content when its height is wrap_content, also inside a
 * scroll view. With reverseLayout the items flow from the last one to the first.
 * Only the vertical orientation is supported; the orientation argument is kept for the callers.
 */
public class FlexLayoutManager extends RecyclerView.LayoutManager {

    private final int orientation;
    private final boolean reverseLayout;
    private int scrollOffset = 0;
    private int contentHeight = 0;

    public FlexLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
        this.reverseLayout = reverseLayout;
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = getItemCount();
        if (count == 0) {
            scrollOffset = 0;
            contentHeight = 0;
            return;
        }

        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int x = left;
        int y = getPaddingTop();
        int rowHeight = 0;

        for (int i = 0; i < count; i++) {
            View child = recycler.getViewForPosition(reverseLayout ? count - 1 - i : i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int w = getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
            int h = getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;

            // Wrap to a new row unless the item is the first of its row.
            if (x > left && x + w > right) {
                x = left;
                y += rowHeight;
                rowHeight = 0;
            }
            layoutDecoratedWithMargins(child, x, y, x + w, y + h);
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
        contentHeight = y + rowHeight + getPaddingBottom();

        // Keep the earlier scroll position within the new content.
        int wanted = Math.max(0, Math.min(scrollOffset, contentHeight - getHeight()));
        scrollOffset = 0;
        if (wanted > 0) {
            offsetChildrenVertical(-wanted);
            scrollOffset = wanted;
        }
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0) return 0;
        int max = Math.max(0, contentHeight - getHeight());
        int target = Math.max(0, Math.min(scrollOffset + dy, max));
        int delta = target - scrollOffset;
        if (delta != 0) {
            offsetChildrenVertical(-delta);
            scrollOffset = target;
        }
        return delta;
    }

    @Override
    public void scrollToPosition(int position) {
        if (position < 0 || position >= getItemCount()) return;
        View child = findViewByPosition(position);
        if (child != null) {
            scrollOffset = Math.max(0, Math.min(scrollOffset + getDecoratedTop(child) - getPaddingTop(),
                    Math.max(0, contentHeight - getHeight())));
        } else if (position == 0) {
            scrollOffset = 0;
        }
        requestLayout();
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return scrollOffset;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getHeight();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return contentHeight;
    }
}
