/*
 * Lists, for one day, the visitor counts per referring URL and promotion URL, and can export the
 * same rows as a CSV file. onCreate reads the day from the DATE_TAG extra, shows it in a heading,
 * sets up the list and loads it through searchVisitor. The export button calls searchVisitor again
 * in export mode. Its callback either fills BonusPoinVisitorAdapter or writes the file and posts a
 * notification that opens it.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.BonusPoinVisitorEntity;
import com.bm.sc.bebasbayar.adapter.list.BonusPoinVisitorAdapter;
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
import com.bm.sc.util.android.Imagery;
import com.bm.sc.util.android.ViewAnimator;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class BonusPoinVisitorActivity extends BaseActivity implements AdapterInvoker<BonusPoinVisitorEntity> {

    /**
     * Extra key holding the day as yyyy-MM-dd; BonusPoinActivity sets it when a day row is tapped.
     */
    public static final String DATE_TAG = "date:tag";
    private ImageButton btn_export;
    /**
     * Day to query, in yyyy-MM-dd; set once in onCreate and sent unchanged with every request,
     * exports included.
     */
    private String date_search;
    private BonusPoinVisitorAdapter adapter;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_bonus_poin_visitor;
    }

    @Override
    protected String getWikiNameSpace() { return null; }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        //get intent data
        date_search = DateTime.format(new Date(), "yyyy-MM-dd");
        Bundle intent_data = getIntent().getExtras();
        if (intent_data != null) {
            date_search = Var.toString(intent_data.getString(DATE_TAG), date_search);
        }

        // set page date
        Calendar calendar = Calendar.getInstance();
        // The heading shows the day of month without padding, the short month name in the device
        // locale and the year, joined by hyphens.
        calendar.setTime(DateTime.parse(date_search, "yyyy-MM-dd"));
        String data_date = calendar.get(Calendar.DAY_OF_MONTH)
                + "-" + calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
                + "-" + calendar.get(Calendar.YEAR);
        TextView date_view = findViewById(R.id.poin_date);
        date_view.setText(getString(R.string.bonus_visitor_date, data_date));

        // prepare recyler component
        RecyclerView recycler_view = findViewById(R.id.poin_recycler_container);
        recycler_view.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new BonusPoinVisitorAdapter(this);
        adapter.setViewAnimator(ViewAnimator.createAnimator(recycler_view));
        recycler_view.setAdapter(adapter);

        // manage button
        btn_export = findViewById(R.id.btn_export);
        btn_export.setOnClickListener(this);

        // search default data
        searchVisitor(false);
    }

    @Override
    public void onClick(View view) {
        // Export sends the same request for the same day again rather than writing the rows
        // already shown.
        if (view.getId() == R.id.btn_export) {
            searchVisitor(true);
        } else {
            super.onClick(view);
        }
    }

    /**
     * Tapping a row does nothing on this screen.
     */
    @Override
    public void adapterResult(BaseAdapter adapter, BonusPoinVisitorEntity object, int mode) {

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
     * Fetches per-link visitor counts for date_search; is_export chooses between filling the list
     * and writing a CSV, and also whether the request shows its own progress.
     */
    private void searchVisitor(final boolean is_export) {
        APIMessageWrapper wrapper = new APIMessageWrapper();
        wrapper.setItem("upline_promo", appSession.retrieve("prop:app:merchantid"));
        wrapper.setItem("date", date_search);
        wrapper.setItem("offset", 0);
        // Offset 0 with limit Integer.MAX_VALUE asks for all rows for the day in one response.
        wrapper.setItem("limit", Integer.MAX_VALUE);

        MessageComposer composer = new MessageComposer(2, "promo/visitor/total_by_date");
        composer.setRequest_method("GET");
        composer.setData_type(2);
        composer.setIs_credential(true);
        composer.setIs_show_progress(is_export);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // A list load shows the adapter's loading state; an export only puts the export
                // button into its loading look.
                if (!is_export) {
                    adapter.setLoadingState(true);
                } else {
                    Buttonizer.loading(btn_export);
                }
            }

            @Override
            public void backgroundProcess(long current, long max, boolean is_online) { }

            @Override
            public void afterProcess(BaseMessage response) {
                APIMessageWrapper message = new APIMessageWrapper(response);
                // The reset runs on every response, before the success check.
                Buttonizer.reset(btn_export);
                if (message.isOK()) {
                    StringBuilder export_data = new StringBuilder("\"No\",\"URL Asal\",\"URL Promosi\",\"Jumlah Pengunjung\"");
                    ArrayList<BonusPoinVisitorEntity> list = new ArrayList<>();

                    int no = 1;
                    for (HashMap<String, Object> data : message.getData()) {
                        // A missing referer or request_uri becomes "-", and a missing count
                        // becomes 0.
                        String refer = Var.toString(data.get("referer"), "-");
                        String link = Var.toString(data.get("request_uri"), "-");
                        int visitor = Var.toInt(data.get("count_visitor"), 0);

                        if (!is_export) {
                            BonusPoinVisitorEntity point = new BonusPoinVisitorEntity();
                            point.setRequest_uri(link);
                            point.setReferer(refer);
                            point.setCount_visitor(visitor);
                            list.add(point);
                        } else {
                            export_data.append("\n\"");
                            export_data.append(no++);
                            export_data.append("\",\"");
                            // URLs may contain double quotes, so each one is doubled to keep the
                            // quoted cell intact: a"b is written as "a""b".
                            export_data.append(refer.replace("\"", "\"\""));
                            export_data.append("\",\"");
                            export_data.append(link.replace("\"", "\"\""));
                            export_data.append("\",\"");
                            export_data.append(visitor);
                            export_data.append("\"");
                        }

                    }
                    if (!is_export) {
                        adapter.updateList(list);
                    } else {
                        try {
                            // The bytes use the platform default charset; the file name carries
                            // the current time in milliseconds.
                            File export_file = Imagery.createFileFromByte(
                                    export_data.toString().getBytes(),
                                    "visitor-link-afiliasi-" + System.currentTimeMillis() + ".csv"
                            );
                            Uri fileUri = Uri.fromFile(export_file);
                            String extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(fileUri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
                            String info_msg = getString(R.string.info_export_finished, export_file.getName());

                            // The notification opens the written file in a viewer chosen by its
                            // MIME type; its id is the current time cut to an int.
                            PendingIntent pendingIntent = PendingIntent.getActivity(BonusPoinVisitorActivity.this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                            FirebaseProcessor.sendNotification(BonusPoinVisitorActivity.this, pendingIntent, (int) System.currentTimeMillis(), getString(R.string.title_export), info_msg, false);

                            Affinity.info(BonusPoinVisitorActivity.this, true, info_msg);

                        } catch (IOException e) {
                            // On a write failure only an error message is shown; no notification
                            // is posted.
                            Affinity.info(BonusPoinVisitorActivity.this, false, getString(R.string.error_write_file));
                        }

                    }
                } else {
                    // Clears the list's loading state only in list mode; the export button was
                    // already reset above.
                    if (!is_export) {
                        adapter.setLoadingState(false);
                    }
                    Affinity.info(BonusPoinVisitorActivity.this, false, message.getMessageDescription());
                }
            }

        });
        MessageSender sender = new MessageSender(this, composer);
        sender.setRequestMessage(wrapper);
        sender.execute();
    }

}
