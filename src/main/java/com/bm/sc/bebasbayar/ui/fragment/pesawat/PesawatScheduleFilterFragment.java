/*
 * Shows a dialog that narrows a flight schedule list by airline, departure and arrival time slots,
 * price, and number of transits, then hands the chosen criteria back as a FilterData. Callers
 * build the arguments with setupDefaultBundle. onViewCreated reads them, fills the airline grid
 * and time lists, sets up the price bar in thousands, and restores the selections of a previous
 * FilterData when one is passed. Moving the price pins stores each pin value in a label's tag. The
 * search button reads those tags, validates the selection, and sends a new FilterData to the
 * closing listener before dismissing.
 */
package com.bm.sc.bebasbayar.ui.fragment.pesawat;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.TimesAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.grid.MaskapaiGridAdapter;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;
import com.bm.sc.util.format.Strings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class PesawatScheduleFilterFragment extends BaseDialogFragment implements AdapterInvoker<ProdukListEntity>, MenuItem.OnMenuItemClickListener, RangeBar.OnRangeBarChangeListener {
    /**
     * Keys for the argument Bundle, written by setupDefaultBundle and read back in onViewCreated.
     */
    private final static String
            SELECTED_MASKAPAI = "selected:maskapai",
            RANGE_PRICE       = "range:price",
            AUTO_FILTERED_DATA= "auto:filtered:data";

    /**
     * Airline entries shown in the grid. Each entry's enabled flag is its selection state,
     * restored from a previous filter and set back to true by resetFilter.
     */
    private ArrayList<ProdukListEntity> maskapaiListEntities;

    private MaskapaiGridAdapter maskapaiGridAdapter;

    private RecyclerView fpsf_departure, fpsf_arrival;

    private RangeBar fpsf_price;

    private TextView fpsf_price_min, fpsf_price_max;

    private CheckBox fpsf_transite_0, fpsf_transite_1, fpsf_transite_2, fpsf_transite_3;

    /**
     * fmi and fma are the price bar's bounds in units of multiplier, so a range of 500000 to
     * 1500000 becomes 500 and 1500. Both are zeroed when the bar cannot be set up, and onClick
     * uses them as fallbacks when a label tag does not parse.
     */
    private double fmi, fma, multiplier = 1000;

    /**
     * Departure and arrival time-slot lists. onClick reads their getMin and getMax to build the
     * time ranges.
     */
    private TimesAdapter dep_adapter, arr_adapter;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_pesawat_schedule_filter;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Without arguments there is nothing to filter, so the dialog closes at once.
        Bundle args = getArguments();
        if (args == null) {
            dismiss();
            return;
        }

        FilterData autoFilter = (FilterData) args.getSerializable(AUTO_FILTERED_DATA);

        maskapaiListEntities = new ArrayList<>((ArrayList<ProdukListEntity>) args.getSerializable(SELECTED_MASKAPAI));
        // With a previous filter, an airline stays enabled only if its id appears in that filter's
        // airline list. Without one, the entities keep the enabled state they arrived with.
        if (autoFilter != null) for (ProdukListEntity entity: maskapaiListEntities) entity.setIs_enabled(autoFilter.isContainMaskapai(entity.getAria_data()));

        maskapaiGridAdapter = new MaskapaiGridAdapter(this);
        maskapaiGridAdapter.updateList(maskapaiListEntities);

        // The column count comes from a resource integer, so it can differ per screen
        // configuration.
        StaggeredGridLayoutManager mgl = new StaggeredGridLayoutManager(getResources().getInteger(R.integer.maskapai_grid_column), StaggeredGridLayoutManager.VERTICAL);

        RecyclerView main = (RecyclerView) view.findViewById(R.id.fpsf_plane);
        main.setLayoutManager(mgl);
        main.setAdapter(maskapaiGridAdapter);

        dep_adapter = new TimesAdapter(null);
        dep_adapter.updateList(TimesAdapter.times());
        arr_adapter = new TimesAdapter(null);
        arr_adapter.updateList(TimesAdapter.times());

        if (autoFilter != null) {
            if (autoFilter.getJam_berangkat() != null) {
                int min = autoFilter.getJam_berangkat()[0], max = autoFilter.getJam_berangkat()[1];
                // A slot is checked only if it lies wholly inside the stored [min, max]. With [6,
                // 12], a slot from 6 to 12 is checked and one from 12 to 18 is not. The adapter is
                // notified afterwards because the entities were changed in place.
                for (TimesAdapter.TimeEntity entity: dep_adapter.getCollection())
                    entity.setChecked(entity.getTimeStart() >= min &&
                            entity.getTimeEnd() <= max);
                dep_adapter.notifyDataSetChanged();
            }

            if (autoFilter.getJam_tiba() != null) {
                int min = autoFilter.getJam_tiba()[0], max = autoFilter.getJam_tiba()[1];
                for (TimesAdapter.TimeEntity entity: arr_adapter.getCollection())
                    entity.setChecked(entity.getTimeStart() >= min &&
                            entity.getTimeEnd() <= max);
                arr_adapter.notifyDataSetChanged();
            }
        }

        fpsf_departure = (RecyclerView) view.findViewById(R.id.fpsf_departure);
        fpsf_departure.setLayoutManager(new LinearLayoutManager(getInvokerActivity()));
        fpsf_departure.setNestedScrollingEnabled(false);
        fpsf_departure.setAdapter(dep_adapter);

        fpsf_arrival = (RecyclerView) view.findViewById(R.id.fpsf_arrival);
        fpsf_arrival.setLayoutManager(new LinearLayoutManager(getInvokerActivity()));
        fpsf_arrival.setNestedScrollingEnabled(false);
        fpsf_arrival.setAdapter(arr_adapter);

        double[] priceRange = args.getDoubleArray(RANGE_PRICE);

        // Both bounds are divided by multiplier so the bar works in thousands, and later steps
        // multiply by the same factor to get full prices back.
        fmi = Var.getIgnoreBound(priceRange, 0, 0.0) / multiplier;
        fma = Var.getIgnoreBound(priceRange, 1, 0.0) / multiplier;

        fpsf_price_min = (TextView) view.findViewById(R.id.fpsf_price_min);
        fpsf_price_max = (TextView) view.findViewById(R.id.fpsf_price_max);
        fpsf_price = (RangeBar) view.findViewById(R.id.fpsf_price);
        try {
            fpsf_price.setTickEnd((float) fma);
            fpsf_price.setTickStart((float) fmi);
            // The bar gets 20 steps across its range. With bounds 500 and 1500, the tick interval
            // is 50, which stands for 50000 in full prices.
            fpsf_price.setTickInterval((float) ((fma - fmi) / (double) 20));
            fpsf_price.setOnRangeBarChangeListener(this);
        } catch (Exception e) {
            // If any bar setter throws, the bounds are zeroed and the price panel is hidden. The
            // label tags set below still carry the full range from the arguments, so onClick keeps
            // sending it.
            fmi = fma = 0;
            view.findViewById(R.id.fpsf_price_filter_panel).setVisibility(View.GONE);
        }

        /* 2. UNTUK MEMBUAT PRINT OUT KEMBALI INPUT FILTER PREVIOUS INPUTS */
        if (autoFilter != null) {
            // Stored prices are in full units, so they are divided back into bar units for the
            // tags and pins. The labels show the full amount as money, and the tag text is what
            // onClick later parses.
            double curMin = (autoFilter.getFilter_harga()[0] / multiplier), curMax = (autoFilter.getFilter_harga()[1] / multiplier);
            WidgetHelper.setProductIdTag(fpsf_price_min, String.valueOf(curMin),
                    Locales.money(autoFilter.getFilter_harga()[0]));
            WidgetHelper.setProductIdTag(fpsf_price_max, String.valueOf(curMax),
                    Locales.money(autoFilter.getFilter_harga()[1]));
            try {
                // If the stored prices cannot be placed as pins, the labels revert to the full
                // argument range and the price panel is hidden, just as when the bar setup fails.
                fpsf_price.setRangePinsByValue((float) curMin, (float) curMax);
            } catch (Exception e) {
                WidgetHelper.setProductIdTag(fpsf_price_min, String.valueOf(Var.getIgnoreBound(priceRange, 0, 0.0) / multiplier),
                        Locales.money(Var.getIgnoreBound(priceRange, 0, 0.0)));
                WidgetHelper.setProductIdTag(fpsf_price_max, String.valueOf(Var.getIgnoreBound(priceRange, 1, 0.0) / multiplier),
                        Locales.money(Var.getIgnoreBound(priceRange, 1, 0.0)));
                fmi = fma = 0;
                view.findViewById(R.id.fpsf_price_filter_panel).setVisibility(View.GONE);
            }
        } else {
            // Taken from the price range, not fmi/fma, which are zeroed when the bar is given up.
            WidgetHelper.setProductIdTag(fpsf_price_min, String.valueOf(Var.getIgnoreBound(priceRange, 0, 0.0) / multiplier),
                    Locales.money(Var.getIgnoreBound(priceRange, 0, 0.0)));
            WidgetHelper.setProductIdTag(fpsf_price_max, String.valueOf(Var.getIgnoreBound(priceRange, 1, 0.0) / multiplier),
                    Locales.money(Var.getIgnoreBound(priceRange, 1, 0.0)));
        }

        fpsf_transite_0 = (CheckBox) view.findViewById(R.id.fpsf_transite_0);
        fpsf_transite_1 = (CheckBox) view.findViewById(R.id.fpsf_transite_1);
        fpsf_transite_2 = (CheckBox) view.findViewById(R.id.fpsf_transite_2);
        fpsf_transite_3 = (CheckBox) view.findViewById(R.id.fpsf_transite_3);

        /* 1. UNTUK PRINT OUT KEMBALI VALUE YANG DIINPUT KE FILTER COMPONENT */
        if (autoFilter != null) {
            // Checkbox i maps to index i of filter_transit, the same order onClick uses to build
            // the array.
            fpsf_transite_0.setChecked(autoFilter.getFilter_transit()[0]);
            fpsf_transite_1.setChecked(autoFilter.getFilter_transit()[1]);
            fpsf_transite_2.setChecked(autoFilter.getFilter_transit()[2]);
            fpsf_transite_3.setChecked(autoFilter.getFilter_transit()[3]);
        }

        View search = view.findViewById(R.id.btn_search);
        // The search button routes to this fragment's onClick. Any other clicked view is passed on
        // to the superclass.
        search.setOnClickListener(this);
   }

    /**
     * Runs from the reset menu item and only changes widgets and entity flags. Nothing is sent to
     * the listener until search is pressed.
     */
    private void resetFilter() {
        for (ProdukListEntity entity: maskapaiListEntities) entity.setIs_enabled(true);
        // The grid must be notified because the entity flags were changed directly.
        maskapaiGridAdapter.notifyDataSetChanged();

        ((TimesAdapter) fpsf_departure.getAdapter()).reset();
        ((TimesAdapter) fpsf_arrival.getAdapter()).reset();

        // Resetting puts the pins back on the full bar range (unless the bar was given up and its
        // bounds zeroed) and re-enables every airline and transit option.
        if (fma > fmi) fpsf_price.setRangePinsByValue((float) fmi, (float) fma);

        fpsf_transite_0.setChecked(true);
        fpsf_transite_1.setChecked(true);
        fpsf_transite_2.setChecked(true);
        fpsf_transite_3.setChecked(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem menuItem = menu.findItem(R.id.menu_reset);
        // The reset item is made visible here, and its clicks go to onMenuItemClick.
        menuItem.setVisible(true);
        menuItem.setOnMenuItemClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_search) {
            ArrayList<String> selectedMaskapai = maskapaiGridAdapter.getCheckedEntity();
            // Two checks run in order: an empty airline selection, then no transit box ticked.
            // Each one shows a message and returns, so the dialog stays open.
            if (selectedMaskapai.isEmpty()) {
                Affinity.info(getActivity(), false, "Minimal sertakan 1 maskapai dalam filter maskapai");
                return;
            } else if (!fpsf_transite_0.isChecked() && !fpsf_transite_1.isChecked() && !fpsf_transite_2.isChecked() && !fpsf_transite_3.isChecked()) {
                Affinity.info(getActivity(), false, "Minimal sertakan 1 jenis transit yang akan difilter");
                return;
            } else {
                // The tags hold bar units as text, which is parsed and multiplied back to full
                // prices. A tag of "750.0" gives 750000, and text that does not parse falls back
                // to fmi or fma before scaling.
                double minimum = Var.toDouble(WidgetHelper.getProductIdTag(fpsf_price_min), fmi) * multiplier,
                        maximum = Var.toDouble(WidgetHelper.getProductIdTag(fpsf_price_max), fma) * multiplier;

                FilterData filterData = new FilterData();
                filterData.setFilter_maskapai(selectedMaskapai);
                int dmi = dep_adapter.getMin(), dma = dep_adapter.getMax(),
                        ami = arr_adapter.getMin(), ama = arr_adapter.getMax();
                // A value of -1 means no slot was picked, so that range stays null and the restore
                // code in onViewCreated skips it.
                if (dmi > -1 && dma > -1) filterData.setJam_berangkat(new int[] {dmi, dma});
                if (ami > -1 && ama > -1) filterData.setJam_tiba(new int[] {ami, ama});
                filterData.setFilter_harga(new double[]{minimum, maximum});
                filterData.setFilter_transit(new boolean[]{fpsf_transite_0.isChecked(), fpsf_transite_1.isChecked(),
                        fpsf_transite_2.isChecked(), fpsf_transite_3.isChecked()});
                // The filter is logged only when logging is enabled. With no listener the result
                // is dropped, but the dialog is still dismissed.
                if (onDialogClosingListener != null) {
                    if (ApiConfig.isLoggable()) Log.e("Filter Pesawat", filterData.toString());
                    onDialogClosingListener.onDialogClosing(this, filterData);
                }
                dismiss();
            }
        } else super.onClick(view);
    }

    @Override
    public Bundle setupDefaultBundle(Object... args) {
        Bundle data = new Bundle();
        if (args.length > 0 && args[0] instanceof String) {
            data.putString("title:tag", (String) args[0]);
        }
        if (args.length > 1 && args[1] instanceof ArrayList) {
            data.putSerializable(SELECTED_MASKAPAI, (ArrayList<ProdukListEntity>) args[1]);
        }
        if (args.length > 2 && args[2] instanceof double[]) {
            data.putDoubleArray(RANGE_PRICE, (double []) args[2]);
        }
        if (args.length > 3 && args[3] instanceof FilterData) {
            data.putSerializable(AUTO_FILTERED_DATA, (FilterData) args[3]);
        }
        return data;
    }

    @Override
    public Activity getInvokerActivity() {
        return getActivity();
    }

    @Override
    public void adapterResult(BaseAdapter adapter, ProdukListEntity data, int position) {

    }

    @Override
    public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
        WidgetHelper.setProductIdTag(fpsf_price_min, leftPinValue, Locales.money(Var.toDouble(leftPinValue, fmi) * multiplier));
        WidgetHelper.setProductIdTag(fpsf_price_max, rightPinValue, Locales.money(Var.toDouble(rightPinValue, fma) * multiplier));
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning true marks the click as handled after the reset.
        resetFilter();
        return true;
    }

    /**
     * Criteria passed out to the listener and fed back in as AUTO_FILTERED_DATA, which is why it
     * is Serializable. Prices are in full units, the times are [min, max] pairs, and transit holds
     * four flags in checkbox order.
     */
    public static class FilterData implements Serializable {
        private ArrayList<String> filter_maskapai;
        private double[]  filter_harga;
        private Date[] filter_jam_berangkat, filter_jam_tiba;
        private int[]      jam_berangkat, jam_tiba;

        private boolean[] filter_transit;

        public ArrayList<String> getFilter_maskapai() {
            return filter_maskapai;
        }

        public void setFilter_maskapai(ArrayList<String> filter_maskapai) {
            this.filter_maskapai = filter_maskapai;
        }

        /**
         * Wraps both the text built by Strings.splitBy from the selected list and the candidate in
         * colons, so only a whole colon-delimited entry matches. With text ":GA:JT:", the id "JT"
         * matches but "J" does not. A null candidate is treated as an empty string.
         */
        public boolean isContainMaskapai(Serializable potential_maskapai) {
            if (potential_maskapai == null) potential_maskapai = "";
            return (":" + Strings.splitBy(":", getFilter_maskapai()) + ":").contains(":" + potential_maskapai + ":");
        }

        @Override
        public String toString() {
            // Used for the debug log in onClick. It prints the int time ranges but leaves out the
            // Date arrays.
            return "Maskapai: " + filter_maskapai + "\n" +
                    "Jam: " + Arrays.toString(jam_berangkat) + " - " + Arrays.toString(jam_tiba) + "\n" +
                    "Harga: " + Arrays.toString(filter_harga) + "\n" +
                    "Transit: " + Arrays.toString(filter_transit);
        }

        public double[] getFilter_harga() {
            return filter_harga;
        }

        public void setFilter_harga(double[] filter_harga) {
            this.filter_harga = filter_harga;
        }

        public boolean[] getFilter_transit() {
            return filter_transit;
        }

        public void setFilter_transit(boolean[] filter_transit) {
            this.filter_transit = filter_transit;
        }

        public Date[] getFilter_jam_berangkat() {
            return filter_jam_berangkat;
        }

        public void setFilter_jam_berangkat(Date[] filter_jam_berangkat) {
            this.filter_jam_berangkat = filter_jam_berangkat;
        }

        public Date[] getFilter_jam_tiba() {
            return filter_jam_tiba;
        }

        public void setFilter_jam_tiba(Date[] filter_jam_tiba) {
            this.filter_jam_tiba = filter_jam_tiba;
        }

        public int[] getJam_berangkat() {
            return jam_berangkat;
        }

        public void setJam_berangkat(int[] jam_berangkat) {
            this.jam_berangkat = jam_berangkat;
        }

        public int[] getJam_tiba() {
            return jam_tiba;
        }

        public void setJam_tiba(int[] jam_tiba) {
            this.jam_tiba = jam_tiba;
        }
    }
}
