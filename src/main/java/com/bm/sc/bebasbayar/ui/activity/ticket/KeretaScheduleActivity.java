/*
 * Shows the train schedules for one route and date, lets the user change the date or filter the
 * list, and checks a chosen seat before opening the booking form. onCreate builds the request
 * message from the intent extras, sets up the list and swipe-to-refresh, then calls
 * refreshSchedules. That request's response is parsed into one entity per seat class and stored in
 * train_schedule_master. The master list is sorted and handed to the adapter, and cashback values
 * are then fetched for the shown rows. The date picker and filter dialog report back through
 * onDateSet, calendar_dialog_listener and onDialogClosing. Each of these either sends the request
 * again or rebuilds the shown list from the master list.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.TrainScheduleEntity;
import com.bm.sc.bebasbayar.adapter.list.TrainScheduleAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.TicketingHelper;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.mp.KeretaMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.account.CalendarFragment3;
import com.bm.sc.bebasbayar.ui.fragment.kereta.TrainScheduleFilterFragment;
import com.bm.sc.util.android.ViewAnimator;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Mapper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class KeretaScheduleActivity extends BaseActivity
        implements DatePickerDialog.OnDateSetListener, AdapterInvoker<TrainScheduleEntity>,
                   BaseDialogFragment.OnDialogClosingListener {

    /**
     * Intent extra key for a boolean flag; when true, the cashback lookup after each load is
     * skipped.
     */
    public static final String IS_RAILINK = "is:railink";

    /**
     * Request template for schedule queries; field 12 holds the travel date as yyyyMMdd and is
     * rewritten whenever the user picks a new date.
     */
    private KeretaMessage scheduleMessage;
    /**
     * Full unfiltered result of the latest load; filtering always starts from this list, so
     * clearing a filter can restore every row.
     */
    private ArrayList<TrainScheduleEntity> train_schedule_master = new ArrayList<>();
    private TrainScheduleAdapter           trainScheduleAdapter;
    private HashMap<String, String>        rute_map;
    /**
     * Price bounds offered to the filter dialog; only prices of 2 or more move them, so with no
     * such price they stay at Double.MAX_VALUE and 2.
     */
    private double                         minPrice = Double.MAX_VALUE;
    private double                         maxPrice = 2;

    private CalendarFragment3 calendar_dialog = new CalendarFragment3();
    private SwipeRefreshLayout swipe_refresh;
    /**
     * Kept so the filter dialog reopens with the user's previous choices; set to null when the
     * dialog closes without filter data.
     */
    private TrainScheduleFilterFragment.FilterData last_filter_data;

    private boolean is_railink;

    /**
     * Parsed cashback ranges, each a map with min_price, max_price and cashback strings; stays
     * null until the first lookup returns.
     */
    private ArrayList<Object> cashback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without extras the activity shows a warning and finishes, and initUI is never called, so
        // the adapter and swipe layout stay unset.
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Affinity.info(this, 2, getString(R.string.title_warning), getString(R.string.train_err_empty_data), new BBCallback<Boolean>() {
                @Override
                public void do_callback(int status, Boolean response) {
                    KeretaScheduleActivity.this.finish();
                }
            });
        } else {
            scheduleMessage = TicketingHelper.getKeretaMessageFromBundle(this, extras);
            // Station codes are mapped to display names from the session entry under the key
            // "prop:temp:station"; initUI uses this map for the title.
            rute_map = MessageParser.parseKeretaRoute(dataSession.retrieve("prop:temp:station"));
            this.is_railink = extras.getBoolean(IS_RAILINK, false);
            initUI();
            refreshSchedules();
        }

    }

    /**
     * Returns the cashback of the first range whose min_price and max_price contain the price,
     * both ends inclusive, else "0". For example, with ranges 0–100000 paying 5000 and
     * 100001–300000 paying 10000, a price of 100000 gives "5000". A null list or an empty list
     * also gives "0".
     */
    private String getCashback (String price) {
        String result = "0";
        if (cashback == null) {
            return result;
        }

        int actual_price = Integer.parseInt(price);
        for (HashMap data: (ArrayList<HashMap>) (ArrayList) cashback) {
            if (Integer.parseInt((String) data.get("min_price")) <= actual_price
                    && Integer.parseInt((String) data.get("max_price")) >= actual_price) {
                result = (String) data.get("cashback");
                break;
            }
        }
        return result;
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, which is the same convention Calendar.MONTH uses, so it is
        // stored without adjustment.
        Calendar new_date = Calendar.getInstance();
        new_date.set(Calendar.YEAR, year);
        new_date.set(Calendar.DATE, dayOfMonth);
        new_date.set(Calendar.MONTH, monthOfYear);
        String date = DateTime.format(new_date.getTime(), "yyyyMMdd");
        scheduleMessage.setAdditional_dataValue(12, date);
        // The intent extras are copied into the booking form's bundle in adapterResult, so the new
        // date must be written there as well as into the message.
        getIntent().putExtra(String.valueOf(12), date);
        attachDate(new_date);

        refreshSchedules();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.train_control_date) {
            // The picker allows dates from today up to 90 days ahead and starts on the date
            // currently held in field 12.
            Calendar min = Calendar.getInstance();
            Calendar max = Calendar.getInstance();
            max.add(Calendar.DATE, 90);

            Calendar init = Calendar.getInstance();
            init.setTime(DateTime.parse(scheduleMessage.getValueFromAdditional_data(12), "yyyyMMdd"));

            calendar_dialog.setArguments(calendar_dialog.setupDefaultBundle(min.getTimeInMillis(), max.getTimeInMillis(), init.getTimeInMillis()));
            calendar_dialog.setOnDialogClosingListener(calendar_dialog_listener);
            calendar_dialog.show(getSupportFragmentManager(), "TAG");
        } else if (v.getId() == R.id.train_control_filter) {
            TrainScheduleFilterFragment filter = new TrainScheduleFilterFragment();
            // The filter dialog gets the current price bounds and the last filter, so its price
            // range follows the most recent load.
            filter.setArguments(filter.setupDefaultBundle("Filter Kereta", new double[] { minPrice, maxPrice }, last_filter_data));
            filter.setOnDialogClosingListener(KeretaScheduleActivity.this);
            filter.show(getSupportFragmentManager(), "filter_train");
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void adapterResult(BaseAdapter caller, final TrainScheduleEntity data, final int position) {
        // Only rows still marked available send the seat check; a row that failed a check earlier
        // is flagged unavailable and goes straight to the warning.
        if (data.is_available()) {
            // Copies the schedule request and adds the merchant PIN, a product code and the chosen
            // row's train, class, arrival and price fields. The order does not matter because each
            // field is set on its own key.
            KeretaMessage request_message = new KeretaMessage(scheduleMessage);
            request_message.setPin(appSession.retrieve("prop:app:merchantpin"));
            request_message.setProcessingProductCode("NKAIAVB");
            request_message.setAdditional_dataValue(15, data.getKode_gerbong());
            request_message.setAdditional_dataValue(87, data.getNama_gerbong());
            request_message.setAdditional_dataValue(16, data.getKelas());
            request_message.setAdditional_dataValue(17, data.getSubkelas());
            request_message.setAdditional_dataValue(13, data.getArrival_date());
            request_message.setAdditional_dataValue(91, data.getArrival_time());
            request_message.setAdditional_dataValue(89, data.getSubkelas());
            request_message.setAdditional_dataValue(93, String.valueOf(data.getPrice()));
            request_message.setAdditional_dataValue(94, data.getPrice_child());
            request_message.setAdditional_dataValue(95, data.getPrice_infant());

            MessageComposer composer = new MessageComposer(1, "");
            composer.setData_type(1);
            composer.setRequest_method("POST");
            composer.setIs_credential(true);
            composer.setIs_encrypted(true);
            // A progress indicator is shown during the seat check, unlike the schedule load, which
            // shows its loading state inside the list.
            composer.setIs_show_progress(true);
            composer.setMessageProcess(new MessageProcess() {
                @Override
                public void preProcess() {
                }

                @Override
                public void backgroundProcess(long written, long contentlength, boolean done) {

                }

                @Override
                public void afterProcess(BaseMessage response) {
                    KeretaMessage key_response = new KeretaMessage(response);
                    if (key_response.isOK()) {
                        // The next screen gets a copy of the current extras plus the chosen entity
                        // under key "14", so the route, date and passenger counts travel with it.
                        Bundle extras = new Bundle(getIntent().getExtras());
                        extras.putSerializable(String.valueOf(14), data);
                        Affinity.launch(KeretaScheduleActivity.this, KeretaFormActivity.class, extras);
                    } else {
                        Affinity.info(KeretaScheduleActivity.this, false, key_response.getMessageDescription());
                        // Marking the row unavailable and redrawing only that position keeps later
                        // taps on it from sending the same failing check again.
                        data.setIs_available(false);
                        trainScheduleAdapter.notifyItemChanged(position);
                    }
                }
            });

            MessageSender message = new MessageSender(this, composer);
            message.setRequestMessage(request_message);
            message.execute();

        } else {
            Affinity.info(this, false, getString(R.string.train_err_schedule_na));
        }
    }

    private void initUI() {
        Calendar date = Calendar.getInstance();
        // Field 12 must already be a yyyyMMdd string here, because it is parsed without a
        // fallback.
        date.setTime(DateTime.parse(scheduleMessage.getValueFromAdditional_data(12), "yyyyMMdd"));

        attachDate(date);

        // The title joins the display names of the departure and arrival codes from fields 10 and
        // 11; a code missing from the map shows as "-".
        setTitle(Var.toString(rute_map.get(scheduleMessage.getValueFromAdditional_data(10)), "-") + " - " + Var.toString(rute_map.get(scheduleMessage.getValueFromAdditional_data(11)), "-"));

        RecyclerView list_container = (RecyclerView) findViewById(R.id.train_schedule_container);
        list_container.setNestedScrollingEnabled(false);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        list_container.setLayoutManager(llm);

        trainScheduleAdapter = new TrainScheduleAdapter(this);
        trainScheduleAdapter.setViewAnimator(ViewAnimator.createAnimator(list_container));
        list_container.setAdapter(trainScheduleAdapter);

        swipe_refresh = (SwipeRefreshLayout) findViewById(R.id.train_schedule_swipe_refresh);
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is hidden at once because the adapter shows the loading state.
                // Swipe stays disabled until afterProcess re-enables it, so a second pull cannot
                // start an overlapping load.
                swipe_refresh.setRefreshing(false);
                swipe_refresh.setEnabled(false);
                refreshSchedules();
            }
        });
    }

    private void attachDate(Calendar cal) {
        // The passenger total is the sum of fields 18, 19 and 20, with a missing or non-numeric
        // field counted as 0.
        int people = Var.toInt(scheduleMessage.getValueFromAdditional_data(18), 0) + Var.toInt(scheduleMessage.getValueFromAdditional_data(19), 0) + Var.toInt(scheduleMessage.getValueFromAdditional_data(20), 0);
        getToolbar().setSubtitle(DateTime.format(cal.getTime(), "EEEE, dd MMMM yyyy") + ", " + people + " penumpang");
        // Writing field 12 here covers the calendar dialog path, which passes only a Calendar and
        // would otherwise leave the message on the old date.
        scheduleMessage.setAdditional_dataValue(12, DateTime.format(cal.getTime(), "yyyyMMdd"));
    }

    private void refreshSchedules() {
        // The request is sent from a copy, so the response callbacks cannot alter the template.
        KeretaMessage new_schedule = new KeretaMessage(scheduleMessage);

        MessageComposer composer = new MessageComposer(1, "");
        composer.setData_type(1);
        composer.setRequest_method("POST");
        composer.setIs_credential(true);
        composer.setIs_encrypted(true);
        composer.setIs_show_progress(false);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // Price bounds are reset before each load so that rows from an earlier date do not
                // widen the filter range.
                minPrice = Double.MAX_VALUE;
                maxPrice = 2;

                trainScheduleAdapter.setLoadingState(true);

                // Date and filter clicks are detached and the control bar is hidden while loading;
                // afterProcess attaches them again whether the load succeeded or not.
                findViewById(R.id.train_control_date).setOnClickListener(null);
                findViewById(R.id.train_control_filter).setOnClickListener(null);
                findViewById(R.id.train_control).setVisibility(View.GONE);
            }

            @Override
            public void backgroundProcess(long written, long contentlength, boolean done) {

            }

            @Override
            public void afterProcess(BaseMessage response) {
                swipe_refresh.setEnabled(true);
                // The master list is cleared even on failure, so a failed load leaves an empty
                // list and a read-only filter button rather than stale rows.
                train_schedule_master.clear();
                KeretaMessage key_response = new KeretaMessage(response);
                if (key_response.isOK()) {
                    String schedules = key_response.getValueFromAdditional_data(14);
                    String date = key_response.getValueFromAdditional_data(12);
                    ArrayList<Object> schedule_data;
                    try {
                        // Field 14 holds a JSON array of schedules; a parse failure is treated as
                        // no schedules.
                        schedule_data = Mapper.jsonToList(new JSONArray(schedules));
                    } catch (JSONException e) {
                        schedule_data = new ArrayList<>();
                    }

                    TrainScheduleEntity train_schedule;
                    for (Object data: schedule_data) {
                        if (!(data instanceof ArrayList)) {
                            continue;
                        }

                        ArrayList elementData = (ArrayList) data;
                        // Each schedule is a list whose first six items describe the train: code,
                        // name, departure date, arrival date, departure time and arrival time.
                        // Item 6 is a list of seat entries. Schedules without a list at index 6
                        // are skipped.
                        if (elementData.size() > 6 && (elementData.get(6) instanceof ArrayList)) {
                            List gerbong_data = elementData.subList(0, 6);

                            ArrayList<ArrayList> seat_data = (ArrayList<ArrayList>) elementData.get(6);

                            // One entity is created per seat entry. A seat entry holds subclass,
                            // seats left, class, price, child price and infant price at indexes 0
                            // to 5, so a train with three seat classes adds three rows.
                            for (ArrayList seats: seat_data) {
                                double price = Var.toDouble(seats.get(3), 0);
                                train_schedule = new TrainScheduleEntity();
                                train_schedule.setKode_gerbong(Var.toString(gerbong_data.get(0), "XXX"));
                                train_schedule.setNama_gerbong(Var.toString(gerbong_data.get(1), ""));
                                String departure_date = Var.toString(gerbong_data.get(2), "");
                                train_schedule.setDeparture_date(departure_date);
                                // A missing arrival date falls back to the departure date; missing
                                // times fall back to "0000".
                                train_schedule.setArrival_date(Var.toString(gerbong_data.get(3), departure_date));
                                train_schedule.setDeparture_time(Var.toString(gerbong_data.get(4), "0000"));
                                train_schedule.setArrival_time(Var.toString(gerbong_data.get(5), "0000"));
                                train_schedule.setSubkelas((String) seats.get(0));
                                train_schedule.setSisa_kursi(Var.toInt(seats.get(1), 0));
                                train_schedule.setKelas((String) seats.get(2));
                                // The price is read as a double and truncated to int, so a
                                // fractional price loses its decimals in the row, though the
                                // bounds below keep the double.
                                train_schedule.setPrice((int) price);
                                train_schedule.setPrice_child((String) seats.get(4));
                                train_schedule.setPrice_infant((String) seats.get(5));
                                train_schedule.setDeparture_station(key_response.getValueFromAdditional_data(10));
                                train_schedule.setArrival_station(key_response.getValueFromAdditional_data(11));
                                // The response date is split by position as yyyyMMdd: characters
                                // 0–3 give the year, 4–5 the month and the rest the day.
                                train_schedule.setYear(Var.toInt(date.substring(0, 4), 0));
                                train_schedule.setMonth(Var.toInt(date.substring(4, 6), 0));
                                train_schedule.setDay(Var.toInt(date.substring(6), 0));
                                train_schedule_master.add(train_schedule);

                                // Prices below 2 are kept in the list but ignored for the bounds.
                                // For example, prices 0, 150000 and 90000 give a minimum of 90000
                                // and a maximum of 150000.
                                if (minPrice > price && price >= 2) {
                                    minPrice = price;
                                }
                                if (maxPrice < price && price >= 2) {
                                    maxPrice = price;
                                }
                            }

                        }
                    }
                }
                // Sorting happens before the adapter gets the list, so the first display and any
                // later unfiltered reset share the same order.
                Collections.sort(train_schedule_master, comparator);
                trainScheduleAdapter.setMasterList(train_schedule_master);
                View filterView = findViewById(R.id.train_control_filter);
                if (!train_schedule_master.isEmpty()) {
                    WidgetHelper.setReadonly(filterView, false, true);
                    filterView.setOnClickListener(KeretaScheduleActivity.this);
                } else {
                    WidgetHelper.setReadonly(filterView, true, true);
                }
                findViewById(R.id.train_control_date).setOnClickListener(KeretaScheduleActivity.this);
                findViewById(R.id.train_control).setVisibility(View.VISIBLE);
                if (!is_railink) {
                    // The cashback lookup runs after the list is shown and updates the rows in
                    // place. It reads the adapter's items, which at this point come from the
                    // master list.
                    TicketingHelper.getCashback(KeretaScheduleActivity.this, "TKAI", new BBCallback<String>() {
                        @Override
                        public void do_callback(int status, String response) {
                            try {
                                // A response that is not a valid JSON array, or a failure while
                                // applying the values, leaves cashback as an empty list, so later
                                // calls to getCashback return "0".
                                cashback = Mapper.jsonToList(new JSONArray(response));
                                if (train_schedule_master.isEmpty()) {
                                    return;
                                }
                                TrainScheduleEntity tmp_element;
                                for (int i = 0; i < trainScheduleAdapter.getItemCount(); i++) {
                                    tmp_element = trainScheduleAdapter.getItem(i);
                                    // Each row's price is turned into a string and matched against
                                    // the cashback ranges; the result string is parsed back to an
                                    // int.
                                    tmp_element.setCashback(Integer.parseInt(getCashback(Var.toString(tmp_element.getPrice(), "0")))) ;
                                    trainScheduleAdapter.updateItem(i, tmp_element);
                                }
                            } catch (Exception e) {
                                cashback = new ArrayList<>();
                                return;
                            }
                        }
                    });
                }
            }
        });

        MessageSender message = new MessageSender(this, composer);
        message.setRequestMessage(new_schedule);
        message.execute();
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_kereta_schedule;
    }

    /**
     * Handles the custom calendar dialog, whose closing value is expected to be a Calendar;
     * attachDate updates field 12 before the extra is copied from it.
     */
    private BaseDialogFragment.OnDialogClosingListener calendar_dialog_listener = new BaseDialogFragment.OnDialogClosingListener() {
        @Override
        public void onDialogClosing(BaseDialogFragment parent, Object additional) {
            attachDate((Calendar) additional);
            // The booking form reads the date from the intent extras, as in onDateSet.
            getIntent().putExtra(String.valueOf(12), scheduleMessage.getValueFromAdditional_data(12));
            refreshSchedules();

        }

        @Override
        public void onDialogClosed(BaseDialogFragment parent) {

        }
    };

    /**
     * Orders rows with seats before rows without. When both have seats, the cheaper comes first.
     * Otherwise the row with more seats left comes first: lhs with 0 seats and rhs with 5 gives 5,
     * so lhs sorts after rhs. Two sold-out rows compare equal.
     */
    private Comparator<TrainScheduleEntity> comparator = new Comparator<TrainScheduleEntity>() {
        @Override
        public int compare(TrainScheduleEntity lhs, TrainScheduleEntity rhs) {
            int result = 0;
            int lhs_seat = lhs.getSisa_kursi();
            int rhs_seat = rhs.getSisa_kursi();
            int lhs_price = lhs.getPrice();
            int rhs_price = rhs.getPrice();
            if (lhs_seat > 0 && rhs_seat > 0) {
                if (lhs_seat > rhs_seat) {
                    result = lhs_price - rhs_price;
                } else {
                    result = lhs_price - rhs_price;
                }
            } else {
                result = rhs_seat - lhs_seat;
            }
            return result;
        }
    };

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    /**
     * Rebuilds the shown list from the master list each time the filter dialog closes, so filters
     * never stack on an already filtered list.
     */
    @Override
    public void onDialogClosing(BaseDialogFragment parent, Object additional) {
        if (parent instanceof TrainScheduleFilterFragment) {
            trainScheduleAdapter.clear();
            // Any value other than filter data clears the saved filter and shows every row again.
            if (additional instanceof TrainScheduleFilterFragment.FilterData) {
                last_filter_data = (TrainScheduleFilterFragment.FilterData) additional;
                ArrayList<TrainScheduleEntity> new_list = new ArrayList<>();
                for(TrainScheduleEntity entity : train_schedule_master){
                    Calendar mCalendar = Calendar.getInstance();

                    boolean is_eligible_jam_start = false;
                    boolean is_eligible_jam_end = false;
                    boolean is_eligible_price = false;

                    // A row passes a time check when either its time or the chosen hour range is
                    // null.
                    if (entity.getEstimated_time_start() == null || last_filter_data.getJam_berangkat() == null) {
                        is_eligible_jam_start = true;
                    }

                    if(!is_eligible_jam_start){
                        mCalendar.setTime(entity.getEstimated_time_start());
                        int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
                        int minute = mCalendar.get(Calendar.MINUTE);
                        // Times are compared in minutes against whole-hour bounds. For example,
                        // the range 6 to 12 becomes 360 to 720, so 12:00 passes but 12:30 (750)
                        // does not.
                        int time_in_minutes = hour * 60 + minute;
                        int range_min = last_filter_data.getJam_berangkat()[0] * 60;
                        int range_max = last_filter_data.getJam_berangkat()[1] * 60;
                        is_eligible_jam_start = ((time_in_minutes >= range_min) && (time_in_minutes <= range_max));
                    }

                    if (entity.getEstimated_time_end() == null || last_filter_data.getJam_tiba() == null) {
                        is_eligible_jam_end = true;
                    }

                    if(!is_eligible_jam_end){
                        mCalendar.setTime(entity.getEstimated_time_end());
                        int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
                        int minute = mCalendar.get(Calendar.MINUTE);
                        int time_in_minutes = hour * 60 + minute;
                        int range_min = last_filter_data.getJam_tiba()[0] * 60;
                        int range_max = last_filter_data.getJam_tiba()[1] * 60;
                        is_eligible_jam_end = (time_in_minutes >= range_min) && (time_in_minutes <= range_max);
                    }


                    // The price check is inclusive at both ends and always applies; every row must
                    // pass all three checks to be kept.
                    is_eligible_price = (entity.getPrice() >= last_filter_data.getFilter_harga()[0]) && (entity.getPrice() <= last_filter_data.getFilter_harga()[1]);

                    if (is_eligible_jam_start && is_eligible_jam_end && is_eligible_price) {
                        // masukkan ke list
                        new_list.add(entity);
                    }
                }

                // Filtered rows use the same comparator as the full list, so removing a filter
                // does not change the relative order.
                Collections.sort(new_list, comparator);
                trainScheduleAdapter.updateList(new_list);
            } else {
                last_filter_data = null;
                trainScheduleAdapter.updateList(train_schedule_master);
            }
        }
    }

    @Override
    public void onDialogClosed(BaseDialogFragment parent) {

    }

    /**
     * Gives the adapter this activity as the host that receives row taps through adapterResult.
     */
    @Override
    public Activity getInvokerActivity() {
        return this;
    }
}
