/*
 * Shows a searchable, sticky-headed list of airports in a dialog and reports the tapped airport to
 * whoever opened it. setupDefaultBundle packs a title, the airport list and a request code into
 * the arguments. onCreate copies the list into master_collection, which onViewCreated hands to an
 * AirportAdapter. Each keystroke in the search box reruns the adapter filter through each item's
 * filter method. A tap builds a ProdukListEntity, sends it to the parent fragment or the activity
 * as an option choice, and then closes the dialog.
 */
package com.bm.sc.bebasbayar.ui.fragment.pesawat;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own item-click listener, passed to the adapter as the listeners object, and as the
 * search box's text watcher.
 */
public class AirportFragment extends BaseDialogFragment implements FlexibleAdapter.OnItemClickListener, TextWatcher {

    private static final String DATA_TAG = "data:tag";
    private static final String REQUEST_CODE_TAG = "rescode:tag";

    /**
     * Full airport list taken from the arguments; the adapter filters on top of it, so it must be
     * filled in onCreate before onViewCreated builds the adapter.
     */
    private ArrayList<AirportEntity> master_collection = new ArrayList<>();
    /**
     * Request code sent back with the choice so the receiver can tell which field asked; it stays
     * 0 when the arguments lack it.
     */
    private int rescode;
    private AirportAdapter adapter;

    @Override
    public Bundle setupDefaultBundle(Object... objects) {
        Bundle bundle = new Bundle();
        // Each slot is taken only if it has the expected type, so a missing or wrongly typed value
        // just leaves that key out; for example ("Title", list) gives a title and data but no
        // request code.
        if (objects.length > 0 && objects[0] instanceof String) bundle.putString("title:tag", objects[0].toString());
        if (objects.length > 1 && objects[1] instanceof Serializable) bundle.putSerializable(DATA_TAG, (Serializable) objects[1]);
        if (objects.length > 2 && objects[2] instanceof Integer) bundle.putInt(REQUEST_CODE_TAG, (Integer) objects[2]);

        return bundle;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            Serializable data = arguments.getSerializable(DATA_TAG);
            // The clear keeps a repeated onCreate from doubling the list; a payload of another
            // type is caught by the cast and leaves the list empty.
            try {
                master_collection.clear();
                master_collection.addAll((ArrayList<AirportEntity>) data);
            } catch (ClassCastException cce) {
                // Do nothing
            }
            rescode = arguments.getInt(REQUEST_CODE_TAG);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_airport;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recycler_view = (RecyclerView) view.findViewById(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new AirportAdapter(master_collection, this);
        // Headers are shown from the first draw and pinned to the top while their section scrolls.
        adapter.setDisplayHeadersAtStartUp(true);
        adapter.setStickyHeaders(true);
        recycler_view.setAdapter(adapter);

        ((TextView) view.findViewById(R.id.fo_recycler_search))
                .addTextChangedListener(this);
    }

    @Override
    public boolean onItemClick(View view, int position) {
        // The label reads "city (id)", the same text the row shows; for example city "Xyz" with id
        // "ABC" gives "Xyz (ABC)".
        AirportEntity item = adapter.getItem(position);
        ProdukListEntity airport = new ProdukListEntity(item.airport_id, String.format("%s (%s)", item.airport_city, item.airport_id));

        // The parent fragment is asked first, then the activity; if neither listens, nothing is
        // reported and the dialog stays open.
        OptionListFragment.OnOptionChoosenListener listener = null;
        if (getParentFragment() instanceof OptionListFragment.OnOptionChoosenListener) {
            listener = (OptionListFragment.OnOptionChoosenListener) getParentFragment();
        } else if (getActivity() instanceof OptionListFragment.OnOptionChoosenListener) {
            listener = (OptionListFragment.OnOptionChoosenListener) getActivity();
        }

        if (listener != null) {
            listener.onOptionChoosen(null, rescode, airport);
            dismiss();
        }

        // False tells the adapter not to treat the tap as activating the row.
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Setting the filter alone changes nothing on screen; filterItems applies it by calling
        // filter on each item with the typed text, and then calls onPostFilter.
        adapter.setFilter(s.toString());
        adapter.filterItems();
    }

    // --------------------------------------------------------------------------------------------

    public static class AirportEntity extends AbstractFlexibleItem<AirportViewHolder> implements IFilterable<String> {

        /**
         * Header, id, city and name all feed the search filter; the id alone also defines
         * equality.
         */
        String header_name;
        String airport_id;
        String airport_city;
        String airport_name;
        int iconRes;

        public AirportEntity(String id, String name, String city, String header, int icon) {
            airport_id = id;
            airport_name = name;
            airport_city = city;
            header_name = header;
            iconRes = icon;
        }

        @Override
        public boolean equals(Object inObject) {
            if (inObject instanceof AirportEntity) {
                AirportEntity inItem = (AirportEntity) inObject;
                // Two entries with the same airport_id count as one item for the adapter, whatever
                // their city, name or icon; hashCode follows the same key.
                return airport_id.equals(inItem.airport_id);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return airport_id.hashCode();
        }

        @Override
        public AirportViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            return new AirportViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, AirportViewHolder holder, int position, List<Object> payloads) {
            holder.clp_name.setText(String.format("%s (%s)", airport_city, airport_id));
            // An empty airport_name hides the second line rather than leaving a blank gap.
            if (!airport_name.isEmpty()) {
                holder.clp_sub_name.setVisibility(View.VISIBLE);
                holder.clp_sub_name.setText(airport_name);
            } else {
                holder.clp_sub_name.setVisibility(View.GONE);
            }
            holder.clp_drawable.setImageResource(iconRes);
        }

        @Override
        public boolean filter(String constraint) {
            // The id must match whole, ignoring case, while the other fields match on any
            // substring; for id "ABC" and city "Xyz", "abc" matches through the id and "xy"
            // through the city, but "ab" matches neither.
            constraint = constraint.toLowerCase();
            return (header_name.toLowerCase().contains(constraint)
                    || airport_id.equalsIgnoreCase(constraint)
                    || airport_city.toLowerCase().contains(constraint)
                    || airport_name.toLowerCase().contains(constraint));
        }

        @Override
        public int getLayoutRes() {
            return R.layout.component_list_product;
        }
    }

    /**
     * Holds every view of the shared component_list_product row, though only the name, sub-name
     * and icon views are bound here.
     */
    public static class AirportViewHolder extends FlexibleViewHolder {

        public View clp_bg;
        public ImageView clp_drawable, clp_cursor;
        public TextView clp_name, clp_sub_name, clp_price;

        public AirportViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            clp_bg = view.findViewById(R.id.clp_bg);
            clp_drawable = (ImageView) view.findViewById(R.id.clp_drawable);
            clp_cursor = (ImageView) view.findViewById(R.id.clp_cursor);
            clp_name = (TextView) view.findViewById(R.id.clp_name);
            clp_sub_name = (TextView) view.findViewById(R.id.clp_sub_name);
            clp_price = (TextView) view.findViewById(R.id.clp_price);
        }
    }

    /**
     * Section header row; its own filter keeps it when the typed text occurs in its title,
     * ignoring case.
     */
    public static class AirportHeader extends AbstractHeaderItem<AirportHeaderViewHolder> implements IFilterable<String> {

        String title;

        public AirportHeader(String title) {
            this.title = title;
        }

        /**
         * Equality and hash both rest on the title text alone.
         */
        @Override
        public boolean equals(Object inObject) {
            if (inObject instanceof AirportHeader) {
                AirportHeader inItem = (AirportHeader) inObject;
                return inItem.title.equals(title);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return title.hashCode();
        }

        @Override
        public AirportHeaderViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            return new AirportHeaderViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, AirportHeaderViewHolder holder, int position, List<Object> payloads) {
            holder.text_view.setText(title);
        }

        @Override
        public boolean filter(String constraint) {
            return title.toLowerCase().contains(constraint.toLowerCase());
        }

        @Override
        public int getLayoutRes() {
            return R.layout.component_airport_header;
        }
    }

    public static class AirportHeaderViewHolder extends FlexibleViewHolder {

        TextView text_view;

        public AirportHeaderViewHolder(View view, FlexibleAdapter adapter) {
            // The true flag marks this holder as a sticky header view, which pairs with
            // setStickyHeaders in onViewCreated.
            super(view, adapter, true);
            text_view = (TextView) view.findViewById(R.id.text_view);
        }
    }

    /**
     * Adapter over AirportEntity rows that shows the headers again once the search is cleared.
     */
    public class AirportAdapter extends FlexibleAdapter<AirportEntity> {

        public AirportAdapter(@Nullable ArrayList<AirportEntity> items, @Nullable Object listeners) {
            super(items, listeners);
        }

        @Override
        protected void onPostFilter() {
            super.onPostFilter();
            // Once the box is emptied, hasFilter is false and the headers are shown again, so the
            // list returns to how it looked at start-up.
            if (!hasFilter()) {
                setHeadersShown(true);
            }
        }
    }
}
