// Stand-in for the FlexibleAdapter library (eu.davidea, not served here): view holder whose row click
// reaches the adapter's OnItemClickListener.
package eu.davidea.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * The row view reports clicks to the adapter's listener with the row's position. A holder made
 * as a sticky header is a section title and reports no clicks.
 */
public class FlexibleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    protected final FlexibleAdapter mAdapter;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    public FlexibleViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view);
        mAdapter = adapter;
        if (!stickyHeader) view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        reportClick(view, getAdapterPosition());
    }

    protected void reportClick(View view, int position) {
        if (position == RecyclerView.NO_POSITION || mAdapter == null) return;
        if (mAdapter.mItemClickListener != null) mAdapter.mItemClickListener.onItemClick(view, position);
    }
}
