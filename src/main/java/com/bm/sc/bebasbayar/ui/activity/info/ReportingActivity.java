/*
 * Shows one of six server-side reports in a list, covering a date range of at most DAYS_LIMIT
 * days. onCreate picks the ReportingAdapter subclass from the mode extra and sets the default
 * range from the first of the current month to today. It then loads that range through
 * searchEvent. The date pickers write yyyy-MM-dd values into the two date views, and the search
 * button validates them before calling searchEvent again. Each response fills the shared
 * base_reporting_adapter. Tapping a transaction row calls adapterResult, which requests that
 * transaction's details and opens a booking screen or a receipt dialog.
 */
package com.bm.sc.bebasbayar.ui.activity.info;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.ReportingAdapter;
import com.bm.sc.bebasbayar.adapter.holder.TicketDataHolder;
import com.bm.sc.bebasbayar.adapter.holder.TrainBookDataHolder;
import com.bm.sc.bebasbayar.adapter.info.BalanceReportAdapter;
import com.bm.sc.bebasbayar.adapter.info.BonusReportAdapter;
import com.bm.sc.bebasbayar.adapter.info.CashbackReportAdapter;
import com.bm.sc.bebasbayar.adapter.info.TransactionReportAdapter;
import com.bm.sc.bebasbayar.adapter.info.TransferReportAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.mp.ReportingMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.activity.ticket.BookingDetailActivity;
import com.bm.sc.bebasbayar.ui.activity.ticket.KeretaBookingActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.StrukFragment;
import com.bm.sc.util.android.ViewAnimator;
import com.bm.sc.util.format.DateTime;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * Handles its own view clicks and date-picker results, and receives row taps from the adapter as
 * ArrayList<String> rows.
 */
public class ReportingActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, AdapterInvoker<ArrayList<String>> {

    /**
     * Report mode codes, passed as a byte extra under REPORT_MODE_TAG; onCreate maps each code to
     * one adapter.
     */
    public final static byte BALANCE_REPORT = 1;
    public final static byte TRX_REPORT = 2;
    public final static byte CASHBACK_REPORT = 3;
    public final static byte COMMISSION_REPORT = 4;
    public final static byte TRANSFER_RECEIVE_REPORT = 5;
    public final static byte TRANSFER_SEND_REPORT = 6;
    public static final String REPORT_MODE_TAG = "report:mode:tag";
    /**
     * Extra holding initial filter text, which is reapplied to the adapter after every completed
     * load.
     */
    public static final String REPORT_QUERY_TAG = "report:query:tag";
    /**
     * Largest allowed span in days between the start and end dates, checked only when the search
     * button is pressed.
     */
    private static final int DAYS_LIMIT = 31;

    /**
     * Chosen once in onCreate and used by every later method, so none of them may run before
     * onCreate has set it.
     */
    protected ReportingAdapter base_reporting_adapter;
    private DatePickerDialog date_start_dialog;
    private DatePickerDialog date_end_dialog;
    private TextView input_date_start;
    private TextView input_date_end;
    private View button;
    private SwipeRefreshLayout report_swipe_refresh;
    /**
     * Stays empty unless the intent supplies REPORT_QUERY_TAG; typing in the search view does not
     * change it.
     */
    private String query = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used when the activity is started with no extras at all.
        byte report_mode = BALANCE_REPORT;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing mode extra also falls back to the balance report.
            report_mode = extras.getByte(REPORT_MODE_TAG, BALANCE_REPORT);
            query = extras.getString(REPORT_QUERY_TAG, "");
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        RecyclerView baseRecyclerView = (RecyclerView) findViewById(R.id.report_recycler_container);
        baseRecyclerView.setNestedScrollingEnabled(false);
        baseRecyclerView.setLayoutManager(layoutManager);

        switch (report_mode) {
            case COMMISSION_REPORT:
                base_reporting_adapter = new BonusReportAdapter(this);
                break;
            case CASHBACK_REPORT:
                base_reporting_adapter = new CashbackReportAdapter(this);
                break;
            case TRX_REPORT:
                base_reporting_adapter = new TransactionReportAdapter(this);
                break;
            case TRANSFER_RECEIVE_REPORT:
                base_reporting_adapter = new TransferReportAdapter(this, true);
                break;
            case TRANSFER_SEND_REPORT:
                base_reporting_adapter = new TransferReportAdapter(this, false);
                break;
            default:
            // The default label sits on the balance case, so an unknown mode byte such as 9 also
            // gets the balance adapter.
            case BALANCE_REPORT:
                base_reporting_adapter = new BalanceReportAdapter(this);
                break;
        }
        // The adapter is given an animator bound to this RecyclerView before it is attached.
        base_reporting_adapter.setViewAnimator(ViewAnimator.createAnimator(baseRecyclerView));
        baseRecyclerView.setAdapter(base_reporting_adapter);

        ActionBar action = getSupportActionBar();
        if (action != null) {
            // The title comes from the chosen adapter, so each report mode shows its own heading.
            action.setTitle(base_reporting_adapter.getTitleRes());
        }

        final Calendar calendar_start = Calendar.getInstance();
        // Start of the default range: if today is the 17th, the range runs from the 1st to the
        // 17th of the same month.
        calendar_start.set(Calendar.DAY_OF_MONTH, 1);
        date_start_dialog = DatePickerDialog.newInstance(this, calendar_start.get(Calendar.YEAR), calendar_start.get(Calendar.MONTH), calendar_start.get(Calendar.DAY_OF_MONTH));
        final Calendar calendar_end = Calendar.getInstance();
        date_end_dialog = DatePickerDialog.newInstance(this, calendar_end.get(Calendar.YEAR), calendar_end.get(Calendar.MONTH), calendar_end.get(Calendar.DAY_OF_MONTH));

        input_date_start = (TextView) findViewById(R.id.input_date_start);
        input_date_start.setOnClickListener(this);
        // Stores the machine value that btn_search later reads back with getProductIdTag, together
        // with the label the user sees.
        WidgetHelper.setProductIdTag(input_date_start, DateTime.format(calendar_start.getTime(), "yyyy-MM-dd"), getString(R.string.label_date_start) + ":\n" + DateTime.format(calendar_start.getTime(), "dd-MMMM-yyyy"));
        input_date_end = (TextView) findViewById(R.id.input_date_end);
        input_date_end.setOnClickListener(this);
        WidgetHelper.setProductIdTag(input_date_end, DateTime.format(calendar_end.getTime(), "yyyy-MM-dd"), getString(R.string.label_date_end) + ":\n" + DateTime.format(calendar_end.getTime(), "dd-MMMM-yyyy"));

        button = findViewById(R.id.btn_search);
        button.setOnClickListener(this);

        report_swipe_refresh = (SwipeRefreshLayout) findViewById(R.id.report_swipe_refresh);
        // Pull-to-refresh stays off until the first response arrives, because searchEvent's
        // afterProcess is what enables it.
        report_swipe_refresh.setEnabled(false);
        // Pulling to refresh reloads the initial date range
        report_swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Hides the spinner at once and disables refresh again until the next response
                // re-enables it, which prevents overlapping pulls. The refresh uses the calendars
                // captured in onCreate, not the dates currently picked.
                report_swipe_refresh.setRefreshing(false);
                report_swipe_refresh.setEnabled(false);
                searchEvent(calendar_start.getTime(), calendar_end.getTime());
            }
        });

        // Loads the default range as soon as the screen is built, with no button press.
        searchEvent(calendar_start.getTime(), calendar_end.getTime());
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_reporting;
    }

    @Override
    protected boolean isSearchVisible() {
        return true;
    }

    @Override
    public void onClick(View v) {
        // Both pickers allow any date from five years ago up to today, with the limits recomputed
        // on every open. The tag passed to show is what onDateSet uses to tell the two pickers
        // apart.
        if (v.getId() == R.id.input_date_start) {
            Calendar prev_date = Calendar.getInstance();
            prev_date.add(Calendar.YEAR, -5);
            Calendar soon_date = Calendar.getInstance();
            date_start_dialog.setMinDate(prev_date);
            date_start_dialog.setMaxDate(soon_date);
            date_start_dialog.show(getFragmentManager(), "date_start_picker");
        } else if (v.getId() == R.id.input_date_end) {
            Calendar prev_date = Calendar.getInstance();
            prev_date.add(Calendar.YEAR, -5);
            Calendar soon_date = Calendar.getInstance();
            date_end_dialog.setMinDate(prev_date);
            date_end_dialog.setMaxDate(soon_date);
            date_end_dialog.show(getFragmentManager(), "date_end_picker");
        } else if (v.getId() == R.id.btn_search) {
            // Reads back the yyyy-MM-dd strings stored by onCreate or onDateSet, not the displayed
            // labels.
            Date date_start = DateTime.parse(WidgetHelper.getProductIdTag(input_date_start), "yyyy-MM-dd");
            Date date_end = DateTime.parse(WidgetHelper.getProductIdTag(input_date_end), "yyyy-MM-dd");

            // An end date earlier than the start date is rejected first. The same start and end
            // day is accepted.
            if (date_end.before(date_start)) {
                Affinity.info(this, false, getString(R.string.error_date_end));
            } else if (DateTime.diffDate(date_start, date_end) > DAYS_LIMIT) {
                Affinity.info(this, false, getString(R.string.error_date_range, DAYS_LIMIT));
            } else {
                searchEvent(date_start, date_end);
            }
        } else super.onClick(v);
    }

    @Override
    protected String getClassSimpleName() {
        return "reporting";
    }

    @Override
    protected String getWikiNameSpace() {
        // The help namespace depends on the report mode, because it is taken from the adapter
        // chosen in onCreate.
        return base_reporting_adapter.getWikiNamespace();
    }

    @Override
    public Activity getInvokerActivity() {
        return this;
    }

    @Override
    public void onDateSet(DatePickerDialog dateDialog, int year, int month, int day) {
        // Starts from the current moment and overwrites year, month and day. The time of day
        // stays, but only the date is formatted. The month is the picker's zero-based value, which
        // matches Calendar.MONTH.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.MONTH, month);
        String value = DateTime.format(calendar.getTime(), "yyyy-MM-dd");
        String label = DateTime.format(calendar.getTime(), "dd-MMMM-yyyy");

        // The fragment tag given to show in onClick decides which date view is updated. A picker
        // shown under any other tag changes nothing.
        if (dateDialog.getTag().equals("date_start_picker")) {
            WidgetHelper.setProductIdTag(input_date_start, value, getString(R.string.label_date_start) + ":\n" + label);
        } else if (dateDialog.getTag().equals("date_end_picker")) {
            WidgetHelper.setProductIdTag(input_date_end, value, getString(R.string.label_date_end) + ":\n" + label);
        }
    }

    @Override
    public void adapterResult(BaseAdapter adapter, ArrayList<String> data, int pos) {
        // Only rows of the transaction report react to taps; taps from the other adapters are
        // ignored. In the row list, index 1 holds the reference id and index 3 holds the product
        // name.
        if (adapter instanceof TransactionReportAdapter) {
            final String reff_id = data.get(1);
            final String product = data.get(3);
            // Detail lookup for one transaction, keyed by the tapped row's reference id and sent
            // with the stored merchant credentials.
            ReportingMessage request_message = new ReportingMessage(appSession.retrieve("prop:app:merchantid"), appSession.retrieve("prop:app:merchantpin"));
            request_message.setMsg_type("TRX");
            request_message.setProcessing_code("ADMTRASI");
            request_message.setIncludesValue("product_code", "CU");
            request_message.setIncludesValue("reff_id", reff_id);
            request_message.setAdditional_dataValue(0, "0");

            MessageComposer composer = new MessageComposer(1, "");
            composer.setData_type(1);
            composer.setRequest_method("POST");
            composer.setIs_credential(true);
            composer.setIs_encrypted(true);
            // This lookup shows a progress indicator. searchEvent turns it off and relies on the
            // adapter's loading state instead.
            composer.setIs_show_progress(true);
            composer.setMessageProcess(new MessageProcess() {
                @Override
                public void preProcess() {
                }

                @Override
                public void afterProcess(BaseMessage base_message) {
                    ReportingMessage response_message = new ReportingMessage(base_message);
                    if (response_message.isOK()) {
                        // A response product code starting with "tp" in any letter case opens the
                        // booking detail screen with request code 5932. This check comes before
                        // the product-name check, so it wins when both would match.
                        if (response_message.getValueFromIncludes("product_code").toLowerCase().startsWith("tp")) {
                            Bundle book_data = TicketDataHolder.composeBookingBundle(response_message.getValueFromIncludes("product_code"),
                                    response_message.getValueFromIncludes("customer_id_1"),
                                    response_message.getValueFromIncludes("reff_id"), true, false, true);
                            Affinity.listen(ReportingActivity.this, BookingDetailActivity.class, 5932, book_data);
                        } else if (product.toLowerCase().equals("kereta api")) {
                            TrainBookDataHolder dataHolder = new TrainBookDataHolder(response_message.getValueFromIncludes("reff_id"));
                            dataHolder.setPaid(true);
                            dataHolder.setAdditional_data(response_message.getAdditional_datas());
                            dataHolder.setAdmin(response_message.getValueFromIncludes("admin"));
                            dataHolder.setCashback("0");
                            dataHolder.setDescription("");
                            dataHolder.setEtiket(response_message.getE_tiket());
                            // The booking is handed over through dataSession rather than the
                            // intent, which carries no bundle here. The old entry is removed
                            // before the new JSON is stored.
                            dataSession.remove("prop:temp:train:book");
                            dataSession.store("prop:temp:train:book", TrainBookDataHolder.toJSON(dataHolder));
                            Affinity.listen(ReportingActivity.this, KeretaBookingActivity.class, 5933);
                        } else {
                            StrukFragment strukFragment = new StrukFragment();
                            // The receipt dialog gets a display copy of the struk text with each
                            // "*" turned into a line break, plus the raw text.
                            strukFragment.setArguments(strukFragment.setupDefaultBundle(product, reff_id, response_message.getStruks().replace("*", "\n"), response_message.getStruks()));
                            strukFragment.show(getSupportFragmentManager(), "CetakUlang");
                        }
                    } else {
                        // A failed lookup only shows the server's message description; no screen
                        // is opened.
                        Affinity.info(ReportingActivity.this, false, response_message.getMessageDescription());
                    }
                }

                @Override
                public void backgroundProcess(long progress, long total, boolean is_on_progress) {
                }
            });

            MessageSender sender = new MessageSender(this, composer);
            sender.setRequestMessage(request_message);
            sender.execute();
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters the loaded rows inside the adapter without a new server request.
        base_reporting_adapter.onSearch(newText);
        return false;
    }

    @Override
    public boolean onClose() {
        // Closing the search view clears the adapter's client-side filter.
        base_reporting_adapter.resetSearch();
        return false;
    }

    /**
     * Requests one page of report data for the given dates and feeds the response into the
     * adapter. Slot 0 of the additional data holds the adapter's table code, slots 1 and 2 hold
     * the dates, and slot 4 holds the adapter's option when it is not empty. Slot 3 is never set
     * here.
     */
    private void searchEvent(final Date date_start, final Date date_end) {
        ReportingMessage request_message = new ReportingMessage(
                appSession.retrieve("prop:app:merchantid"),
                appSession.retrieve("prop:app:merchantpin")
        );
        // fill with table code name:
        request_message.setAdditional_dataValue(0, base_reporting_adapter.getTableCode());

        // fill with filter queries:
        request_message.setAdditional_dataValue(1, DateTime.format(date_start, "yyyy-MM-dd"));
        request_message.setAdditional_dataValue(2, DateTime.format(date_end, "yyyy-MM-dd"));

        if (!base_reporting_adapter.getOption().isEmpty()) {
            request_message.setAdditional_dataValue(4, base_reporting_adapter.getOption());
        }

        // sorting on server side
        if (base_reporting_adapter.getSortCol() >= 0) {
            HashMap<String, Object> sort_map = new HashMap<>();
            sort_map.put("iSortingCols", 1);
            sort_map.put("iSortCol_0", base_reporting_adapter.getSortCol());
            sort_map.put("bSortable_" + base_reporting_adapter.getSortCol(), 1);
            sort_map.put("sSortDir_0", base_reporting_adapter.getSortOrder());

            ArrayList<HashMap<String, Object>> sort_datas = new ArrayList<>();
            sort_datas.add(sort_map);
            request_message.setUploads_detail(sort_datas);
        }

        MessageComposer composer = new MessageComposer(1, "");
        composer.setData_type(1);
        composer.setRequest_method("POST");
        composer.setIs_credential(true);
        composer.setIs_encrypted(true);
        composer.setIs_show_progress(false);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // Locks the search button and marks the adapter as loading before the request goes
                // out, so another search cannot start meanwhile. The adapter also receives the
                // range being requested.
                WidgetHelper.setReadonly(button, true, true);
                base_reporting_adapter.setLoadingState(true);
                base_reporting_adapter.beforeSearchEvent(date_start, date_end);
            }

            @Override
            public void afterProcess(BaseMessage base_message) {
                // Refresh is re-enabled after every response, including failed ones.
                report_swipe_refresh.setEnabled(true);
                ReportingMessage response_message = new ReportingMessage(base_message);
                if (response_message.isOK()) {
                    // For DataTables-style adapters, rows are read from the aaData entry of the
                    // first data_detail map. If aaData is missing, only the loading state is
                    // cleared and the current list is kept.
                    if (base_reporting_adapter.asDataTables()) {
                        HashMap data_map = response_message.getData_detail().get(0);
                        if (data_map.get("aaData") == null) {
                            base_reporting_adapter.setLoadingState(false);
                        } else {
                            ArrayList<ArrayList<String>> lists = (ArrayList<ArrayList<String>>) data_map.get("aaData");
                            // Reversal is done in place on the parsed list, just before it
                            // replaces the adapter's data.
                            if (base_reporting_adapter.isReverseOrder()) {
                                Collections.reverse(lists);
                            }
                            base_reporting_adapter.setListData(lists);
                        }
                    } else {
                        // start parsing data:
                        ArrayList<ArrayList<String>> tableData = base_reporting_adapter.processToDataTables(response_message.getData_detail());
                        if (base_reporting_adapter.isReverseOrder()) {
                            Collections.reverse(tableData);
                        }
                        base_reporting_adapter.setListData(tableData);
                    }

                    // Called only for successful responses, after the list has been set.
                    base_reporting_adapter.afterSearchEvent(response_message);
                } else {
                    // A failed response leaves the previous rows in place and only ends the
                    // loading state.
                    base_reporting_adapter.setLoadingState(false);
                }

                // The button is unlocked whether or not the request succeeded.
                WidgetHelper.setReadonly(button, false, true);
                // Reapplies the intent's filter to the freshly loaded rows, because setListData
                // would otherwise show them unfiltered. Text typed in the search view is not
                // reapplied.
                if (!query.isEmpty()) {
                    base_reporting_adapter.onSearch(query);
                }
            }

            @Override
            public void backgroundProcess(long progress, long total, boolean is_on_progress) {
            }
        });

        MessageSender sender = new MessageSender(this, composer);
        sender.setRequestMessage(request_message);
        sender.execute();
    }

    @Override
    public boolean isEligibleForFavorit() {
        // This screen can never be added as a favourite.
        return false;
    }

}
