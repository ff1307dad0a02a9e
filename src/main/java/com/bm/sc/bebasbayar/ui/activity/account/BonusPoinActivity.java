/*
 * Shows an affiliate's bonus points per day between two picked dates, and can export the same rows
 * as a CSV file. onCreate builds the two date pickers and the list, then starts a search through
 * the search button's own click handler and sends a separate request for the all-time totals.
 * onClick checks the chosen range before handing it to searchPoint, whose response callback either
 * fills BonusPoinAdapter or writes the CSV and posts a notification that opens it. onDateSet
 * writes a picked date back into the field its dialog belongs to, and tapping a row opens
 * BonusPoinVisitorActivity for that row's date.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.BonusPoinEntity;
import com.bm.sc.bebasbayar.adapter.list.BonusPoinAdapter;
import com.bm.sc.bebasbayar.handler.FirebaseProcessor;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.Buttonizer;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.widget.FlexLayoutManager;
import com.bm.sc.util.android.Imagery;
import com.bm.sc.util.android.ViewAnimator;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class BonusPoinActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, AdapterInvoker<BonusPoinEntity> {

    /**
     * Picker for the range start, created once in onCreate and reused; its bounds are set again
     * each time it opens.
     */
    private DatePickerDialog date_start_dialog;
    private DatePickerDialog date_end_dialog;
    private EditText input_date_start;
    private EditText input_date_end;
    private ImageButton btn_search;
    private ImageButton btn_export;
    private BonusPoinAdapter adapter;
    /**
     * Widest range that onClick accepts, compared against DateTime.diffDate of the two dates; it
     * is also formatted into the error message.
     */
    private static final int DAYS_LIMIT = 31;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_bonus_poin;
    }

    @Override
    protected String getWikiNameSpace() { return null; }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // generate date picker dialog
        Calendar now_start = Calendar.getInstance();
        // The start field defaults to the same day one month back, so the first search covers
        // about the last month up to today.
        now_start.add(Calendar.MONTH, -1);
        date_start_dialog = DatePickerDialog.newInstance(this,
                now_start.get(Calendar.YEAR),
                now_start.get(Calendar.MONTH),
                now_start.get(Calendar.DAY_OF_MONTH));

        Calendar now_end = Calendar.getInstance();
        date_end_dialog = DatePickerDialog.newInstance(this,
                now_end.get(Calendar.YEAR),
                now_end.get(Calendar.MONTH),
                now_end.get(Calendar.DAY_OF_MONTH));

        // initiate date input
        input_date_start = findViewById(R.id.input_date_start);
        input_date_start.setOnClickListener(this);
        // The field text in dd-MM-yyyy is the only place the chosen date is kept; onClick parses
        // it back with the same pattern.
        input_date_start.setText(DateTime.format(now_start.getTime(), "dd-MM-yyyy"));
        input_date_end = findViewById(R.id.input_date_end);
        input_date_end.setOnClickListener(this);
        input_date_end.setText(DateTime.format(now_end.getTime(), "dd-MM-yyyy"));
        // manage button
        btn_search = findViewById(R.id.btn_search);
        btn_search.setOnClickListener(this);
        btn_export = findViewById(R.id.btn_export);
        btn_export.setOnClickListener(this);

        // prepare recyler component
        RecyclerView recycler_view = findViewById(R.id.poin_recycler_container);
        recycler_view.setLayoutManager(new FlexLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new BonusPoinAdapter(this);
        adapter.setViewAnimator(ViewAnimator.createAnimator(recycler_view));
        recycler_view.setAdapter(adapter);
        recycler_view.setNestedScrollingEnabled(false);

        // search default data
        btn_search.performClick();
        // The performClick call before this line goes through onClick's range check and starts
        // searchPoint; the totals request here does not depend on the picked dates.
        searchTotal();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.input_date_start) {
            // Both pickers allow any day from five years ago up to now, and the bounds are rebuilt
            // on every click.
            Calendar max_date = Calendar.getInstance();
            Calendar min_date = Calendar.getInstance();
            min_date.add(Calendar.YEAR, -5);

            date_start_dialog.setMinDate(min_date);
            date_start_dialog.setMaxDate(max_date);
            // The tag passed to show() here is what onDateSet compares to decide which field to
            // update.
            date_start_dialog.show(getFragmentManager(), "date_start_picker");
        } else if (view.getId() == R.id.input_date_end) {
            Calendar max_date = Calendar.getInstance();
            Calendar min_date = Calendar.getInstance();
            min_date.add(Calendar.YEAR, -5);

            date_end_dialog.setMinDate(min_date);
            date_end_dialog.setMaxDate(max_date);
            date_end_dialog.show(getFragmentManager(), "date_end_picker");
        } else if (view.getId() == R.id.btn_search || view.getId() == R.id.btn_export) {
            // Search and export share this validation; only the flag passed to searchPoint
            // differs.
            String start_date_str = input_date_start.getText().toString();
            String end_date_str = input_date_end.getText().toString();

            Date start_date = DateTime.parse(start_date_str, "dd-MM-yyyy");
            Date end_date = DateTime.parse(end_date_str, "dd-MM-yyyy");

            // An end before the start is rejected first; equal dates pass and search a single day.
            if (end_date.before(start_date)) {
                Affinity.info(BonusPoinActivity.this, false, getString(R.string.error_date_end));
            } else if (DateTime.diffDate(start_date, end_date) > DAYS_LIMIT) {
                Affinity.info(BonusPoinActivity.this, false, getString(R.string.error_date_range, DAYS_LIMIT));
            } else {
                searchPoint(view.getId() == R.id.btn_export, start_date, end_date);
            }
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Starts from the current moment, so the time of day is kept; only year, month and day
        // come from the picker.
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, year);
        date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        date.set(Calendar.MONTH, monthOfYear);

        // The tag is the one given to show() in onClick; a dialog with any other tag changes
        // neither field.
        if (view.getTag().equals("date_start_picker")) {
            input_date_start.setText(DateTime.format(date.getTime(), "dd-MM-yyyy"));
        } else if (view.getTag().equals("date_end_picker")) {
            input_date_end.setText(DateTime.format(date.getTime(), "dd-MM-yyyy"));
        }
    }

    @Override
    public void adapterResult(BaseAdapter adapter, BonusPoinEntity object, int mode) {
        Bundle arg = new Bundle();
        // The day goes across as yyyy-MM-dd, the same pattern BonusPoinVisitorActivity parses it
        // with.
        arg.putString(BonusPoinVisitorActivity.DATE_TAG, DateTime.format(object.getTanggal(), "yyyy-MM-dd"));
        Affinity.launch(BonusPoinActivity.this, BonusPoinVisitorActivity.class, arg);
    }

    @Override
    public Activity getInvokerActivity() {
        return this;
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    /**
     * Requests per-day visitor and point totals for the range; is_export chooses between filling
     * the list and writing a CSV, and also whether the request shows its own progress.
     */
    private void searchPoint(final boolean is_export, Date from, Date to) {
        // The request takes yyyy-MM-dd, unlike the dd-MM-yyyy shown in the fields.
        String date_from = DateTime.format(from, "yyyy-MM-dd");
        String date_to = DateTime.format(to, "yyyy-MM-dd");

        APIMessageWrapper wrapper = new APIMessageWrapper();
        wrapper.setItem("upline_promo", appSession.retrieve("prop:app:merchantid"));
        wrapper.setItem("start_date", date_from);
        wrapper.setItem("end_date", date_to);
        // Offset 0 with limit Integer.MAX_VALUE asks for every row in the range in one response.
        wrapper.setItem("offset", 0);
        wrapper.setItem("limit", Integer.MAX_VALUE);

        MessageComposer composer = new MessageComposer(2, "promo/visitor/total");
        composer.setRequest_method("GET");
        composer.setData_type(2);
        composer.setIs_credential(true);
        composer.setIs_show_progress(is_export);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // A plain search shows the list's loading state; an export marks both buttons as
                // loading instead, so the list keeps its current rows.
                if (!is_export) {
                    adapter.setLoadingState(true);
                } else {
                    Buttonizer.loading(btn_export);
                    Buttonizer.loading(btn_search);
                }
            }

            @Override
            public void backgroundProcess(long current, long max, boolean is_online) { }

            @Override
            public void afterProcess(BaseMessage response) {
                APIMessageWrapper message = new APIMessageWrapper(response);
                // The buttons are reset before the success check, so they leave the loading look
                // on both success and failure.
                Buttonizer.reset(btn_export);
                Buttonizer.reset(btn_search);
                if (message.isOK()) {
                    // Header row of the export; each data row is appended with a leading newline,
                    // so the file ends without a line break.
                    StringBuilder export_data = new StringBuilder("\"No\",\"Tanggal\",\"Jumlah Pengunjung\",\"Jumlah Poin\"");
                    ArrayList<BonusPoinEntity> list = new ArrayList<>();

                    // Counter for the CSV's No column, starting at 1; only export mode uses it.
                    int no = 1;
                    for (HashMap<String, Object> data : message.getData()) {
                        // Missing fields fall back to defaults, so a row with missing counts still
                        // yields an entry with zeros.
                        String tanggal = Var.toString(data.get("tanggal"), "0000-01-00");
                        int visitor = Var.toInt(data.get("count_visitor"), 0);
                        int point = Var.toInt(data.get("point"), 0);

                        if (!is_export) {
                            BonusPoinEntity obj = new BonusPoinEntity();
                            obj.setTanggal(DateTime.parse(tanggal, "yyyy-MM-dd"));
                            obj.setPoint(point);
                            obj.setVisitor(visitor);
                            list.add(obj);
                        } else {
                            export_data.append("\n\"");
                            export_data.append(no++);
                            export_data.append("\",\"");
                            export_data.append(tanggal);
                            export_data.append("\",\"");
                            export_data.append(visitor);
                            export_data.append("\",\"");
                            export_data.append(point);
                            export_data.append("\"");
                        }
                    }
                    if (!is_export) {
                        adapter.updateList(list);
                    } else {
                        try {
                            // getBytes() encodes with the platform default charset; the current
                            // time in milliseconds in the name sets each export's file name apart.
                            File export_file = Imagery.createFileFromByte(
                                    export_data.toString().getBytes(),
                                    "bonus-poin-afiliasi-" + System.currentTimeMillis() + ".csv"
                            );
                            Uri fileUri = Uri.fromFile(export_file);
                            // The MIME type is looked up from the file's extension, so the view
                            // intent goes to apps that handle that type.
                            String extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(fileUri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
                            String info_msg = getString(R.string.info_export_finished, export_file.getName());

                            // FLAG_ONE_SHOT lets the notification's intent be used once; the
                            // notification id is the current time cut to an int, so separate
                            // exports get separate ids.
                            PendingIntent pendingIntent = PendingIntent.getActivity(BonusPoinActivity.this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                            FirebaseProcessor.sendNotification(BonusPoinActivity.this, pendingIntent, (int) System.currentTimeMillis(), getString(R.string.title_export), info_msg, false);

                            Affinity.info(BonusPoinActivity.this, true, info_msg);
                        } catch (IOException e) {
                            // A write failure only shows error_write_file; no notification is
                            // posted.
                            Affinity.info(BonusPoinActivity.this, false, getString(R.string.error_write_file));
                        }
                    }
                } else {
                    // Only list mode needs its loading state cleared; in export mode the buttons
                    // were already reset above.
                    if (!is_export) {
                        adapter.setLoadingState(false);
                    }
                    Affinity.info(BonusPoinActivity.this, false, message.getMessageDescription());
                }
            }

        });
        MessageSender sender = new MessageSender(this, composer);
        sender.setRequestMessage(wrapper);
        sender.execute();
    }

    /**
     * Loads this merchant's all-time visitor and point totals into the two summary text views,
     * whatever range is picked.
     */
    private void searchTotal() {
        // initiate request message
        MessageComposer composer = new MessageComposer(2, "promo/visitor/total_all");
        composer.setRequest_method("GET");
        composer.setData_type(2);
        composer.setIs_credential(true);
        composer.setIs_show_progress(false);
        // The merchant id is added on the composer itself, because this sender is given no request
        // wrapper.
        composer.addMessage("upline_promo", appSession.retrieve("prop:app:merchantid"));

        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                adapter.setLoadingState(true);
            }

            @Override
            public void backgroundProcess(long current, long max, boolean is_online) { }

            @Override
            public void afterProcess(BaseMessage ps_message) {
                APIMessageWrapper message = new APIMessageWrapper(ps_message);
                // Both views show "-" when the request fails or a field is missing.
                String visitor = "-";
                String point = "-";

                if (message.isOK()) {
                    // Only the first returned row is read for the totals.
                    HashMap<String, Object> data = message.getData().get(0);
                    visitor = Var.toString(data.get("count_visitor"), "-");
                    point = Var.toString(data.get("point"), "-");
                }

                TextView visitor_all = findViewById(R.id.poin_visitor_all);
                visitor_all.setText(visitor);

                TextView point_all = findViewById(R.id.poin_point_all);
                point_all.setText(point);
            }
        });

        MessageSender sender = new MessageSender(BonusPoinActivity.this, composer);
        sender.execute();
    }

}
