/*
 * Dialog that builds a FilterData of departure hours, arrival hours and price for a train schedule
 * list. setupDefaultBundle stores a title, a two-element price range and an optional earlier
 * FilterData. onViewCreated fills two TimesAdapter lists, pre-checks slots inside the earlier hour
 * ranges and sets up a RangeBar that works in prices divided by multiplier. Pin moves write bar
 * values into the min/max labels' tags. onClick reads those tags back, scales them up and passes a
 * new FilterData to onDialogClosingListener. The reset menu item resets both adapters and moves
 * the pins back to fmi and fma.
 */
package com.bm.sc.bebasbayar.ui.fragment.kereta;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.TimesAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class TrainScheduleFilterFragment extends BaseDialogFragment implements AdapterInvoker<ProdukListEntity>, RangeBar.OnRangeBarChangeListener, MenuItem.OnMenuItemClickListener{

    /**
     * Argument keys for the earlier filter and the price range written by setupDefaultBundle.
     */
    private static final String AUTO_FILTERED_DATA = "auto:filtered:data";
    private static final String RANGE_PRICE = "range:price";

    private TimePickerDialog hour_min_dialog, hour_max_dialog, arrival_min_dialog, arrival_max_dialog;
    private String time_picker_current_tag;

    private RecyclerView ftsf_departure;
    private RecyclerView ftsf_arrival;
    private RangeBar ftsf_price;
    private TextView ftsf_price_min, ftsf_price_max;

    /**
     * Price bounds in bar units (money divided by multiplier). Both are set to 0 when the RangeBar
     * rejects its setup.
     */
    private double fmi, fma;
    /**
     * Scale between money and bar ticks: 250000 is 250.0 on the bar, and onClick multiplies it
     * back to 250000.
     */
    private double multiplier = 1000.0;

    private TimesAdapter dep_adapter, arr_adapter;

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Without arguments there is no price range or earlier filter, so the dialog closes at
        // once.
        if(bundle == null) {
            dismiss();
            return;
        }

        FilterData auto_filter = (FilterData) bundle.getSerializable(AUTO_FILTERED_DATA);

        // Each list gets its own adapter with the full slot list, so the two selections stay
        // independent.
        dep_adapter = new TimesAdapter(null);
        dep_adapter.updateList(TimesAdapter.times());

        arr_adapter = new TimesAdapter(null);
        arr_adapter.updateList(TimesAdapter.times());

        if(auto_filter != null){
            if(auto_filter.getJam_berangkat() != null){
                int min = auto_filter.getJam_berangkat()[0], max = auto_filter.getJam_berangkat()[1];
                for (TimesAdapter.TimeEntity time : dep_adapter.getCollection()) {
                    // A slot is checked only when it lies wholly inside the saved range. With
                    // saved range {6, 12}, a slot 6–12 is checked but a slot 10–14 is not.
                    time.setChecked((time.getTimeStart() >= min && time.getTimeEnd() <= max));
                }
                dep_adapter.notifyDataSetChanged();
            }

            if(auto_filter.getJam_tiba() != null){
                int min = auto_filter.getJam_tiba()[0], max = auto_filter.getJam_tiba()[1];
                for (TimesAdapter.TimeEntity time : arr_adapter.getCollection()) {
                    time.setChecked((time.getTimeStart() >= min && time.getTimeEnd() <= max));
                }
                arr_adapter.notifyDataSetChanged();
            }
        }

        ftsf_departure = (RecyclerView) view.findViewById(R.id.ftsf_departure);
        ftsf_departure.setLayoutManager(new LinearLayoutManager(getInvokerActivity()));
        ftsf_departure.setNestedScrollingEnabled(false);
        ftsf_departure.setAdapter(dep_adapter);

        ftsf_arrival = (RecyclerView) view.findViewById(R.id.ftsf_arrival);
        ftsf_arrival.setLayoutManager(new LinearLayoutManager(getInvokerActivity()));
        ftsf_arrival.setNestedScrollingEnabled(false);
        ftsf_arrival.setAdapter(arr_adapter);

        // Index 0 is the lowest price and index 1 the highest, with 0 passed as the default.
        // {150000, 550000} gives fmi 150 and fma 550.
        double range_price[] = bundle.getDoubleArray(RANGE_PRICE);
        fmi = Var.getIgnoreBound(range_price, 0, 0d) / multiplier;
        fma = Var.getIgnoreBound(range_price, 1, 0d) / multiplier;

        ftsf_price_min = (TextView) view.findViewById(R.id.ftsf_price_min);
        ftsf_price_max = (TextView) view.findViewById(R.id.ftsf_price_max);
        ftsf_price = (RangeBar) view.findViewById(R.id.ftsf_price);

        try{
            // The tick interval splits the span into 20 steps, so 150..550 gives 20. If the
            // RangeBar throws, the price panel is hidden and the bounds become 0.
            ftsf_price.setTickEnd((float) fma);
            ftsf_price.setTickStart((float) fmi);
            ftsf_price.setTickInterval((float)((fma - fmi) / 20));
            ftsf_price.setOnRangeBarChangeListener(this);
        }catch(Exception ignored){
            fmi=0; fma=0;
            view.findViewById(R.id.ftsf_price_filter_panel).setVisibility(View.GONE);
        }

        if(auto_filter != null){
            // Saved prices are in money units, so getFilter_harga must be non-null here; onClick
            // always sets it. The values are divided for the bar, while the labels show the
            // unscaled amounts.
            double am = auto_filter.getFilter_harga()[0] / multiplier;
            double bm = auto_filter.getFilter_harga()[1] / multiplier;
            // The tag holds the bar value as text and is what onClick parses; the visible text is
            // the formatted money.
            WidgetHelper.setProductIdTag(ftsf_price_min, String.valueOf(am), Locales.money(auto_filter.getFilter_harga()[0]));
            WidgetHelper.setProductIdTag(ftsf_price_max, String.valueOf(bm), Locales.money(auto_filter.getFilter_harga()[1]));
            try{
                ftsf_price.setRangePinsByValue((float) am, (float) bm);
            }catch(Exception ignored){
                fmi=0; fma=0;
                view.findViewById(R.id.ftsf_price_filter_panel).setVisibility(View.GONE);
            }
        }else{
            WidgetHelper.setProductIdTag(ftsf_price_min, String.valueOf(fmi), Locales.money(Var.getIgnoreBound(range_price, 0, 0d)));
            WidgetHelper.setProductIdTag(ftsf_price_max, String.valueOf(fma), Locales.money(Var.getIgnoreBound(range_price, 1, 0d)));
        }

        view.findViewById(R.id.btn_search).setOnClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item_reset = menu.findItem(R.id.menu_reset);
        item_reset.setVisible(true);
        item_reset.setOnMenuItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Calendar.getInstance();
        if(v.getId() == R.id.btn_search){
            // Tags hold bar values, so multiplying restores money, with fmi or fma passed as the
            // fallback. A tag of "200" gives 200000.
            double fmo = Var.toDouble(WidgetHelper.getProductIdTag(ftsf_price_min), fmi) * multiplier;
            double fmz = Var.toDouble(WidgetHelper.getProductIdTag(ftsf_price_max), fma) * multiplier;

            FilterData filter = new FilterData();

            int jam_min = dep_adapter.getMin(), jam_max = dep_adapter.getMax();
            int tiba_min = arr_adapter.getMin(), tiba_max = arr_adapter.getMax();

            // A -1 from getMin or getMax counts as no selection, so that hour range stays null in
            // the filter.
            if(jam_min > -1 && jam_max > -1)
                filter.setJam_berangkat(new int[]{jam_min, jam_max});

            if(tiba_min > -1 && tiba_max > -1)
                filter.setJam_tiba(new int[]{tiba_min, tiba_max});

            // The price range is always set, so a FilterData that returns through
            // setupDefaultBundle has the price array onViewCreated needs.
            filter.setFilter_harga(new double[]{fmo, fmz});

            // The listener inherited from the base dialog gets the filter before the dialog
            // closes. With no listener, the result is dropped.
            if(onDialogClosingListener != null){
                onDialogClosingListener.onDialogClosing(this, filter);
            }
            dismiss();
        }
    }

    @Override
    public Bundle setupDefaultBundle(Object... objects) {
        Bundle bundle = new Bundle();
        // Arguments are positional: index 0 is the title String, index 1 the double[] price range
        // and index 2 an earlier FilterData. Entries of the wrong type are skipped.
        if(objects.length > 0 && objects[0] instanceof String){
            bundle.putString("title:tag", objects[0].toString());
        }
        if(objects.length > 1 && objects[1] instanceof double[]){
            bundle.putDoubleArray(RANGE_PRICE, (double[])objects[1]);
        }
        if(objects.length > 2 && objects[2] instanceof FilterData){
            bundle.putSerializable(AUTO_FILTERED_DATA, (FilterData) objects[2]);
        }
        return bundle;
    }

    @Override
    public Activity getInvokerActivity() {
        return getActivity();
    }

    @Override
    public void adapterResult(BaseAdapter adapter, ProdukListEntity selectedItem, int position) {
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_train_schedule_filter;
    }

    @Override
    public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String mi, String ma) {
        // RangeBar reports pin values as strings in bar units. They go into the tags unchanged,
        // and the labels show them times multiplier, so "300" displays as the money form of
        // 300000.
        WidgetHelper.setProductIdTag(ftsf_price_min, mi, Locales.money(Var.toDouble(mi, fmi) * multiplier));
        WidgetHelper.setProductIdTag(ftsf_price_max, ma, Locales.money(Var.toDouble(ma, fma) * multiplier));
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returning true marks the menu click as handled.
        resetFilter();
        return true;
    }

    /**
     * Each adapter handles its own reset, and the pins return to the full bar span fmi..fma from
     * onViewCreated.
     */
    private void resetFilter(){
        ((TimesAdapter)ftsf_departure.getAdapter()).reset();
        ((TimesAdapter)ftsf_arrival.getAdapter()).reset();
        ftsf_price.setRangePinsByValue((float)fmi, (float)fma);
    }

    /**
     * Serializable so it can travel in the arguments Bundle. The hour arrays are {min, max} pairs
     * taken from TimesAdapter, and filter_harga is {min, max} in money units, not bar units.
     */
    public static class FilterData implements Serializable {
        private double[] filter_harga;
        private Date[] filter_jam_berangkat;
        private Date[] filter_jam_tiba;
        private int[] jam_berangkat;
        private int[] jam_tiba;

        public double[] getFilter_harga() {
            return filter_harga;
        }

        public void setFilter_harga(double[] filter_harga) {
            this.filter_harga = filter_harga;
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
