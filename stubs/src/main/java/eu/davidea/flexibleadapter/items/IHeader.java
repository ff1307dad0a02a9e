// Stand-in for the FlexibleAdapter library (eu.davidea, not served here): marks an item as a section header.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

public interface IHeader<VH extends RecyclerView.ViewHolder> extends IFlexible<VH> {
}
