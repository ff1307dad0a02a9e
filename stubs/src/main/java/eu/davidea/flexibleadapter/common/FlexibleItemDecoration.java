// Stand-in for the FlexibleAdapter library (eu.davidea, not served here): an item decoration that puts
// an even offset (in dp) around every row.
package eu.davidea.flexibleadapter.common;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class FlexibleItemDecoration extends RecyclerView.ItemDecoration {

    private final float density;
    private int offset = 0;

    public FlexibleItemDecoration(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * @param offset space in dp kept on each side of a row
     */
    public FlexibleItemDecoration withOffset(int offset) {
        this.offset = (int) (offset * density);
        return this;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(offset / 2, offset / 2, offset / 2, offset / 2);
    }
}
