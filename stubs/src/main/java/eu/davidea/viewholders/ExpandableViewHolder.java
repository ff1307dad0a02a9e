// Stand-in for the FlexibleAdapter library (eu.davidea, not served here): view holder of an expandable
// row; a click expands or collapses it before the click is reported.
package eu.davidea.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public class ExpandableViewHolder extends FlexibleViewHolder {

    public ExpandableViewHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter);
    }

    public ExpandableViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view, adapter, stickyHeader);
    }

    /**
     * true rebinds the row itself after it expands or collapses (e.g. to turn its arrow).
     */
    protected boolean shouldNotifyParentOnClick() {
        return false;
    }

    @Override
    public void onClick(View view) {
        int position = getAdapterPosition();
        if (position != RecyclerView.NO_POSITION && mAdapter != null) {
            if (mAdapter.isExpanded(position)) mAdapter.collapse(position);
            else mAdapter.expand(position);
            if (shouldNotifyParentOnClick()) mAdapter.notifyItemChanged(position);
        }
        reportClick(view, position);
    }
}
