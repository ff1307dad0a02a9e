// Stand-in for the FlexibleAdapter library (eu.davidea, not served here): a StaggeredGridLayoutManager
// made from a Context (vertical unless told otherwise).
package eu.davidea.flexibleadapter.common;

import android.content.Context;
import android.support.v7.widget.StaggeredGridLayoutManager;

public class SmoothScrollStaggeredLayoutManager extends StaggeredGridLayoutManager {

    public SmoothScrollStaggeredLayoutManager(Context context, int spanCount) {
        this(context, spanCount, VERTICAL);
    }

    public SmoothScrollStaggeredLayoutManager(Context context, int spanCount, int orientation) {
        super(spanCount, orientation);
    }
}
