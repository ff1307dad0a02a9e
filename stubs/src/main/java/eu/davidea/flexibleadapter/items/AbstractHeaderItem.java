// Stand-in for the FlexibleAdapter library (eu.davidea, not served here): base class of header items.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

public abstract class AbstractHeaderItem<VH extends RecyclerView.ViewHolder> extends AbstractFlexibleItem<VH> implements IHeader<VH> {
}
