/*
 * Base for list adapters that show a placeholder while loading or empty, an optional header row,
 * and optional entry animations. getItemCount and getItemViewType read the shared state
 * loading_state, hidden_state, header and collection, and onCreateViewHolder and onBindViewHolder
 * act on the view type they return. Subclasses give the row layout, the binding and the holder,
 * and accept or refuse the invoker. Every adapter position is shifted by one when a header is set,
 * so positions passed to subclasses, and to updateItem and appendData notifications, are
 * translated by that offset.
 */
package com.bm.sc.bebasbayar.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.util.android.AnimatorUtil;
import com.bm.sc.util.android.ViewAnimator;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter<O, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements SectionIndexer {

    protected static final int VIEW_TYPE_PROGRESS_VIEW = -1;
    protected static final int VIEW_TYPE_EMPTY_LIST_PLACEHOLDER = 0;
    protected static final int VIEW_TYPE_OBJECT_VIEW = 1;
    protected static final int VIEW_TYPE_HEADER_VIEW = 2;

    /**
     * Starts true, so a new adapter shows the progress row until data arrives through updateList,
     * appendUniqueList, appendData with update, or setLoadingState(false).
     */
    protected boolean loading_state = true;
    protected boolean hidden_state = false;
    protected View header = null;

    protected List<O> collection;
    protected AdapterInvoker<O> invoker;
    protected ViewAnimator mViewAnimator;
    protected Object aria_data;

    public BaseAdapter(AdapterInvoker<O> invoker) {
        // This check runs inside the superclass constructor, so a subclass override cannot rely on
        // the subclass's own fields being set yet.
        if (!isInvokerAccepted(invoker)) {
            throw new AdapterInvoker.IllegalAdapterInstanceArgumentException("Invoker not accepted: " + invoker.getClass().getName());
        }
        this.invoker = invoker;
        this.collection = new ArrayList<>();
    }

    public void updateList(List<O> obj) {
        // A null collection adopts the given list itself; otherwise the items are copied into the
        // existing list.
        if (collection == null)
            collection = obj;
        else {
            collection.clear();
            collection.addAll(obj);
        }
        setLoadingState(false);
        // Resetting the animator after new data lets rows animate in again.
        if (mViewAnimator != null)
            mViewAnimator.reset();
    }

    public void updateItem(int position, O obj) {
        collection.set(position, obj);
        // The notification adds one when a header takes adapter position 0.
        notifyItemChanged(position + (header != null ? 1 : 0));
    }

    public O getItem(int position) {
        return collection.get(position);
    }

    public void appendUniqueList(List<O> objs) {
        // Duplicates are judged with equals through contains, so each incoming item scans the
        // whole list.
        for (O obj : objs) if (!collection.contains(obj)) collection.add(obj);
        setLoadingState(false);
    }

    public void appendData(O obj, boolean update) {
        // Taken before the add. While a placeholder row was shown, the first item does not change
        // the count (1 row before and after, no header), only the row's type, so a full refresh is
        // needed instead of an insert.
        boolean placeholder = loading_state || collection.isEmpty();
        collection.add(obj);
        // With update false the item is stored without any notification and loading_state is left
        // as it was.
        if (update) {
            loading_state = false;
            if (placeholder)
                notifyDataSetChanged();
            else notifyItemInserted(collection.size() - 1 + (header != null ? 1 : 0));
        }
    }

    public void setHeader(View header) {
        this.header = header;
        notifyDataSetChanged();
    }

    public void setLoadingState(boolean state) {
        this.loading_state = state;
        notifyDataSetChanged();
    }

    public void setHiddenState(boolean state) {
        this.hidden_state = state;
        notifyDataSetChanged();
    }

    public boolean isLoading() {
        return this.loading_state;
    }

    public boolean isHidden() {
        return this.hidden_state;
    }

    public void clear() {
        // Nothing is notified here, so the view shows the old rows until the caller triggers a
        // notify.
        this.collection.clear();
    }

    // A single placeholder row is shown while loading or when the list is empty
    @Override public int getItemCount() {
        // Examples: a header while loading gives 1 + 1 = 2; hidden with a header gives 0 + 1 = 1;
        // five items and no header give 5.
        return ((hidden_state) ? 0 : (loading_state || collection == null || getOrganicItemCount() == 0) ? 1 : getOrganicItemCount()) + (header != null ? 1 : 0);
    }

    public int getOrganicItemCount() {
        return collection.size();
    }

    @Override public int getItemViewType(int position) {
        // hidden_state is not checked here; it only shrinks the count in getItemCount and hides
        // rows in onBindViewHolder.
        if (header != null && position == 0)
            return VIEW_TYPE_HEADER_VIEW;
        else if (loading_state)
            return VIEW_TYPE_PROGRESS_VIEW;
        else return collection == null ? VIEW_TYPE_EMPTY_LIST_PLACEHOLDER :
                collection.size() == 0 ?
                        VIEW_TYPE_EMPTY_LIST_PLACEHOLDER : VIEW_TYPE_OBJECT_VIEW;
    }

    @Override public void onBindViewHolder(@NonNull VH holder, int position) {
        int type = getItemViewType(position);
        // Position in the collection, e.g. adapter position 3 with a header binds item 2.
        int real_position = position - (header != null ? 1 : 0);
        if (type == VIEW_TYPE_OBJECT_VIEW) {
            bindLayoutInflated(holder, real_position);
            if (mViewAnimator != null) {
                // A recycled view may still be mid-animation from its last row, so that animation
                // is cancelled before a new one starts.
                mViewAnimator.cancelExistingAnimation(holder.itemView);
                Animator[] animators = getAnimators(holder.itemView);
                if (animators != null) {
                    // The subclass animators run together with a fade from transparent to opaque.
                    mViewAnimator.animateViewIfNecessary(real_position, holder.itemView, AnimatorUtil.concatAnimators(animators, ObjectAnimator.ofFloat(holder.itemView, "alpha", 0f, 1f)));
                }
            }
        }
        // The header stays visible even in the hidden state; every other row is hidden.
        if ((type == VIEW_TYPE_HEADER_VIEW || !hidden_state))
            holder.itemView.setVisibility(View.VISIBLE);
        else holder.itemView.setVisibility(View.GONE);
    }

    @NonNull
    @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        // The header type returns the one header View given to setHeader rather than inflating a
        // layout. An empty-layout id of 0 gives a blank View.
        View inflated = viewType == VIEW_TYPE_HEADER_VIEW ? header :
                viewType == VIEW_TYPE_PROGRESS_VIEW ?
                        mInflater.inflate(getLayoutProgressing(), parent, false) :
                        viewType == VIEW_TYPE_OBJECT_VIEW ?
                                mInflater.inflate(getLayoutInflated(), parent, false) :
                                getLayoutEmpty() != 0 ?
                                        mInflater.inflate(getLayoutEmpty(), parent, false)
                                        : new View(parent.getContext());
        return getViewHolder(inflated, viewType);
    }

    protected int getLayoutEmpty() {
        return R.layout.component_list_empty;
    }

    protected int getLayoutProgressing() {
        return R.layout.component_list_waiting;
    }

    protected abstract int getLayoutInflated();

    protected abstract void bindLayoutInflated(VH holder, int position);

    protected abstract VH getViewHolder(View inflated, int viewType);

    protected abstract boolean isInvokerAccepted(AdapterInvoker<O> ai);

    @Override public Object[] getSections() {
        return collection.toArray();
    }

    public List<O> getCollection() {
        return collection;
    }

    @Override public int getPositionForSection(int sectionIndex) {
        // Every section maps to position 0.
        return 0;
    }

    @Override public int getSectionForPosition(int pos) {
        // Clamps to the last item, e.g. 3 items and pos 5 give 2; the header offset is not
        // subtracted here.
        if (header != null && pos == 0)
            return 0;
        else if (loading_state)
            return 0;
        else return collection == null ? 0 :
                collection.size() == 0 ? 0 :
                        pos >= collection.size() ? collection.size() - 1 : pos;
    }

    protected Animator[] getAnimators(View view) {
        // Slides the row up from half the RecyclerView's measured height (>> 1 halves it) to its
        // place. It reads mViewAnimator, which onBindViewHolder checks for null before calling
        // this.
        return new Animator[] {ObjectAnimator.ofFloat(view, "translationY",
                mViewAnimator.getRecyclerView().getMeasuredHeight() >> 1, 0)};
    }

    public void setViewAnimator(ViewAnimator mViewAnimator) {
        this.mViewAnimator = mViewAnimator;
    }

    public Object getAria_data() {
        return aria_data;
    }

    public void setAria_data(Object aria_data) {
        this.aria_data = aria_data;
    }

}
