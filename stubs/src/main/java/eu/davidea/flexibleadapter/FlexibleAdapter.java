// Stand-in for the FlexibleAdapter library 5.0.x (eu.davidea, support-library build, not served here):
// a RecyclerView adapter that binds IFlexible items, reports item clicks, filters, expands and
// reports its size to update listeners.
package eu.davidea.flexibleadapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main items are kept in mItems; mShown is what the list displays: the main items that pass the
 * applied filter, each followed by the sub items of an expanded IExpandable. Positions given to
 * and by the adapter are positions in mShown. The view type of a row is its item's layout.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        /**
         * @return true to activate the clicked item (no selection mode is kept here)
         */
        boolean onItemClick(View view, int position);
    }

    public interface OnUpdateListener {
        void onUpdateEmptyView(int size);
    }

    public OnItemClickListener mItemClickListener;
    private List<OnUpdateListener> mUpdateListeners = new ArrayList<>();

    private List<T> mItems = new ArrayList<>();
    private List<IFlexible> mShown = new ArrayList<>();
    private Map<Integer, IFlexible> mTypeInstances = new HashMap<>();

    private Serializable mFilter;
    private Serializable mAppliedFilter;
    // Headers start out shown in this stub, while the library hides them until
    // setDisplayHeadersAtStartUp(true) is called.
    private boolean headersShown = true;
    private boolean autoCollapseOnExpand = false;
    private boolean autoScrollOnExpand = false;
    private RecyclerView mRecyclerView;

    public FlexibleAdapter(@Nullable List<T> items) {
        this(items, null);
    }

    public FlexibleAdapter(@Nullable List<T> items, @Nullable Object listeners) {
        if (items != null) mItems.addAll(items);
        rebuild();
        addListener(listeners);
    }

    /**
     * Takes an OnItemClickListener and/or an OnUpdateListener; an update listener is told the
     * current size at once.
     */
    public FlexibleAdapter<T> addListener(@Nullable Object listener) {
        if (listener instanceof OnItemClickListener)
            mItemClickListener = (OnItemClickListener) listener;
        if (listener instanceof OnUpdateListener) {
            mUpdateListeners.add((OnUpdateListener) listener);
            ((OnUpdateListener) listener).onUpdateEmptyView(getItemCount());
        }
        return this;
    }

    // ---------------------------------------------------------------- items

    @Nullable
    public T getItem(int position) {
        if (position < 0 || position >= mShown.size()) return null;
        return (T) mShown.get(position);
    }

    @NonNull
    public List<T> getCurrentItems() {
        return Collections.unmodifiableList(new ArrayList<T>((List<T>) (List) mShown));
    }

    public int getGlobalPositionOf(@NonNull IFlexible item) {
        return mShown.indexOf(item);
    }

    @Override
    public int getItemCount() {
        return mShown.size();
    }

    public boolean addItem(@NonNull T item) {
        mItems.add(item);
        rebuild();
        return true;
    }

    public boolean addItem(int position, @NonNull T item) {
        mItems.add(toMainIndex(position), item);
        rebuild();
        return true;
    }

    /**
     * A position below 0 or past the end appends the items.
     */
    public boolean addItems(int position, @NonNull List<T> items) {
        mItems.addAll(toMainIndex(position), items);
        rebuild();
        return true;
    }

    public void clear() {
        mItems.clear();
        rebuild();
    }

    public void updateDataSet(@Nullable List<T> items) {
        updateDataSet(items, false);
    }

    // The animate flag is ignored here, and the whole list is swapped at once, while the library
    // animates the changes when the flag is true.
    public void updateDataSet(@Nullable List<T> items, boolean animate) {
        List<T> copy = items == null ? new ArrayList<T>() : new ArrayList<T>(items);
        mItems.clear();
        mItems.addAll(copy);
        rebuild();
    }

    public void updateItem(@NonNull T item) {
        updateItem(item, null);
    }

    /**
     * The row equal to item is replaced by item and bound again.
     */
    public void updateItem(@NonNull T item, @Nullable Object payload) {
        int position = mShown.indexOf(item);
        if (position >= 0) updateItem(position, item, payload);
    }

    public void updateItem(int position, @NonNull T item, @Nullable Object payload) {
        if (position < 0 || position >= mShown.size()) return;
        IFlexible old = mShown.get(position);
        int main = indexOfInstance(mItems, old);
        if (main >= 0) mItems.set(main, item);
        mShown.set(position, item);
        notifyItemChanged(position, payload);
    }

    private int toMainIndex(int position) {
        if (position < 0 || position >= mShown.size()) return mItems.size();
        for (int p = position; p < mShown.size(); p++) {
            int main = indexOfInstance(mItems, mShown.get(p));
            if (main >= 0) return main;
        }
        return mItems.size();
    }

    private static int indexOfInstance(List<?> list, Object o) {
        for (int i = 0; i < list.size(); i++) if (list.get(i) == o) return i;
        return -1;
    }

    // ---------------------------------------------------------------- filter and headers

    /**
     * Only stores the filter; filterItems() applies it.
     */
    public void setFilter(@Nullable Serializable filter) {
        mFilter = filter;
    }

    public boolean hasFilter() {
        return isFilter(mFilter);
    }

    private static boolean isFilter(Serializable f) {
        if (f instanceof String) return !((String) f).isEmpty();
        return f != null;
    }

    /**
     * Shows only the items that implement IFilterable and match the filter (an expandable also
     * stays when one of its sub items matches); an empty filter shows every item again.
     */
    public void filterItems() {
        // The filter is applied at once on the calling thread here, while the library filters in a
        // background task and calls onPostFilter when that task ends.
        mAppliedFilter = mFilter;
        rebuild();
        onPostFilter();
    }

    protected void onPostFilter() {
    }

    public FlexibleAdapter<T> setHeadersShown(boolean shown) {
        if (headersShown != shown) {
            headersShown = shown;
            rebuild();
        }
        return this;
    }

    public FlexibleAdapter<T> setDisplayHeadersAtStartUp(boolean displayHeaders) {
        return setHeadersShown(displayHeaders);
    }

    /**
     * Kept for the callers; headers scroll with the list here.
     */
    public FlexibleAdapter<T> setStickyHeaders(boolean sticky) {
        return this;
    }

    // ---------------------------------------------------------------- expansion

    public FlexibleAdapter<T> setAutoCollapseOnExpand(boolean collapseOnExpand) {
        autoCollapseOnExpand = collapseOnExpand;
        return this;
    }

    public FlexibleAdapter<T> setAutoScrollOnExpand(boolean scrollOnExpand) {
        autoScrollOnExpand = scrollOnExpand;
        return this;
    }

    public boolean isExpanded(int position) {
        IFlexible item = getItem(position);
        return item instanceof IExpandable && ((IExpandable) item).isExpanded();
    }

    public void expand(int position) {
        IFlexible item = getItem(position);
        if (!(item instanceof IExpandable) || ((IExpandable) item).isExpanded()) return;
        IExpandable expandable = (IExpandable) item;
        if (autoCollapseOnExpand) {
            for (IFlexible other : mShown) {
                if (other != item && other instanceof IExpandable
                        && ((IExpandable) other).getExpansionLevel() == expandable.getExpansionLevel())
                    ((IExpandable) other).setExpanded(false);
            }
        }
        expandable.setExpanded(true);
        rebuild();
        final int target = mShown.indexOf(item) + (expandable.getSubItems() == null ? 0 : expandable.getSubItems().size());
        if (autoScrollOnExpand && mRecyclerView != null && target >= 0) {
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (mRecyclerView != null && target < getItemCount()) mRecyclerView.smoothScrollToPosition(target);
                }
            });
        }
    }

    public void collapse(int position) {
        IFlexible item = getItem(position);
        if (!(item instanceof IExpandable) || !((IExpandable) item).isExpanded()) return;
        ((IExpandable) item).setExpanded(false);
        rebuild();
    }

    // ---------------------------------------------------------------- animation settings (no animation here)

    public FlexibleAdapter<T> setAnimateToLimit(int limit) {
        return this;
    }

    public FlexibleAdapter<T> setNotifyMoveOfFilteredItems(boolean notifyMove) {
        return this;
    }

    public FlexibleAdapter<T> setAnimationOnForwardScrolling(boolean enabled) {
        return this;
    }

    public FlexibleAdapter<T> setAnimationOnReverseScrolling(boolean enabled) {
        return this;
    }

    // ---------------------------------------------------------------- display list

    private void rebuild() {
        mShown.clear();
        for (T item : mItems) {
            if (item == null) continue;
            if (item instanceof IHeader && !headersShown) continue;
            if (isFilter(mAppliedFilter) && !matches(item)) continue;
            mShown.add(item);
            addSubItems(item);
        }
        // Every change, even a single added item, redraws the whole list in this stub, while the
        // library sends per-row inserted, removed and changed notifications, so no row animations
        // run here.
        notifyDataSetChanged();
        for (OnUpdateListener listener : new ArrayList<>(mUpdateListeners))
            listener.onUpdateEmptyView(getItemCount());
    }

    private void addSubItems(IFlexible item) {
        if (!(item instanceof IExpandable) || !((IExpandable) item).isExpanded()) return;
        List<IFlexible> subs = ((IExpandable) item).getSubItems();
        if (subs == null) return;
        for (IFlexible sub : subs) {
            if (sub == null) continue;
            if (isFilter(mAppliedFilter) && !matches(sub)) continue;
            mShown.add(sub);
            addSubItems(sub);
        }
    }

    private boolean matches(IFlexible item) {
        if (item instanceof IFilterable && ((IFilterable) item).filter(mAppliedFilter)) return true;
        if (item instanceof IExpandable && ((IExpandable) item).getSubItems() != null) {
            for (Object sub : ((IExpandable) item).getSubItems())
                if (sub instanceof IFlexible && matches((IFlexible) sub)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- RecyclerView.Adapter

    @Override
    public int getItemViewType(int position) {
        IFlexible item = mShown.get(position);
        int type = item.getLayoutRes();
        mTypeInstances.put(type, item);
        return type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        IFlexible item = mTypeInstances.get(viewType);
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return item.createViewHolder(view, (FlexibleAdapter<IFlexible>) (FlexibleAdapter) this);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        mShown.get(position).bindViewHolder((FlexibleAdapter<IFlexible>) (FlexibleAdapter) this, holder, position, payloads);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }
}
