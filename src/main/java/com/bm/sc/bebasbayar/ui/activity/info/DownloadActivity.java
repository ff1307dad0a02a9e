/*
 * Lists the downloadable promotional files of one type (ebook, guide or brochure) for the current
 * merchant, and hands a chosen file to the system DownloadManager. The type comes from the intent
 * extras, then from saved state, then defaults to ebook, and it picks both the screen title and
 * the tint that the inner adapter applies to each row. get_list_tool sends the list request, and
 * its callback turns each returned item into a ProdukListEntity (URL as code, file name,
 * description, byte size in the price field) before filling the adapter. When an item comes back
 * through adapterResult, its URL is first probed with an OkHttp GET, and the system download is
 * queued only if that probe succeeds. One specific error response opens a testimony dialog
 * instead, and closing that dialog requests the list again.
 */
package com.bm.sc.bebasbayar.ui.activity.info;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.list.ProdukListAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.TestimonyFragment;
import com.bm.sc.util.android.ViewAnimator;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadActivity extends BaseActivity implements AdapterInvoker<ProdukListEntity>
        , BaseDialogFragment.OnDialogClosingListener
{
    /**
     * The same key is read from the intent extras and from saved state, and onSaveInstanceState
     * writes it, so the type survives recreation.
     */
    public static final String TOOL_TYPE_TAG = "tool:type:tag";

    /**
     * Holds the integer resource value of the chosen type, which is also sent to the server as
     * "tipe".
     */
    private int type;
    private DownloadAdapter adapter;
    private SwipeRefreshLayout download_swipe_refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type_ebook      = getResources().getInteger(R.integer.download_type_ebook);
        int type_panduan    = getResources().getInteger(R.integer.download_type_panduan);
        int type_brosur     = getResources().getInteger(R.integer.download_type_brosur);

        Bundle extras   = getIntent().getExtras();
        // If extras exist at all, they win even when they lack this key: the type then falls back
        // to ebook, and any saved value is ignored.
        if(extras != null) type = extras.getInt(TOOL_TYPE_TAG, type_ebook);
        else if(savedInstanceState != null) type = savedInstanceState.getInt(TOOL_TYPE_TAG, type_ebook);
        else type = type_ebook;

        int title_res;
        int color_heading;
        // Any value matching neither panduan nor brosur, including an unknown one, gets the ebook
        // title and color.
        if(type == type_panduan) {
            title_res       = R.string.app_promosi_panduan;
            color_heading   = ResourcesCompat.getColor(getResources(), R.color.colorButtonDanger, null);
        } else if(type == type_brosur) {
            title_res       = R.string.app_promosi_brosur;
            color_heading   = ResourcesCompat.getColor(getResources(), R.color.colorButtonPrimary, null);
        } else {
            title_res       = R.string.app_promosi_ebook;
            color_heading   = ResourcesCompat.getColor(getResources(), R.color.colorButtonSuccess, null);
        }

        RecyclerView download_recycler  = (RecyclerView) findViewById(R.id.download_recycler);
        download_recycler.setNestedScrollingEnabled(false);
        download_recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // The heading color is fixed at construction, so the adapter tints every row with the
        // color of this screen's type.
        adapter = new DownloadAdapter(this, color_heading);
        adapter.setViewAnimator(ViewAnimator.createAnimator(download_recycler));
        download_recycler.setAdapter(adapter);

        download_swipe_refresh  = (SwipeRefreshLayout) findViewById(R.id.download_swipe_refresh);
        // Pull-to-refresh stays disabled until afterProcess re-enables it, so the user can pull
        // only after a request has finished.
        download_swipe_refresh.setEnabled(false);
        download_swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Disabling here again blocks a second pull until the new response arrives and
                // afterProcess re-enables it.
                download_swipe_refresh.setRefreshing(false);
                download_swipe_refresh.setEnabled(false);
                get_list_tool();
            }
        });

        // This click is routed to onClick below; other clicks go to the base class.
        findViewById(R.id.download_refresh).setOnClickListener(this);

        ((TextView) findViewById(R.id.download_title)).setText(title_res);

        get_list_tool();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        bundle.putInt(TOOL_TYPE_TAG, type);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.download_refresh) get_list_tool();
        else super.onClick(v);
    }

    @Override
    public Activity getInvokerActivity() {
        return this;
    }

    @Override
    public void adapterResult(BaseAdapter invoker, final ProdukListEntity obj, int position) {
        // The entity's code carries the server's file_path, so it is used directly as the download
        // URL; name and subname become the title and description.
        final String url         = obj.getCode();
        final String title       = obj.getName();
        final String description = obj.getSubname();

        // A GET with a null body, used only to check that the URL answers before the real download
        // is queued.
        Request request    = new Request.Builder().url(url).method("GET", null).build();
        // A new client is built on each selection, with long timeouts so slow servers are not
        // reported as failures.
        OkHttpClient okHttpClient   = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)            // write timeout
                .build();
        Call call       = okHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Both network errors and non-successful responses end here, so the user sees the
                // same message with the file title either way.
                Affinity.info(DownloadActivity.this, false, getString(R.string.error_download_file, title));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only the status code matters here, so the body is closed unread; DownloadManager
                // fetches the file again from the same URL.
                response.body().close();
                if(response.isSuccessful()) {
                    final DownloadManager.Request request  = new DownloadManager.Request(Uri.parse(url));

                    request.setDescription(description);
                    request.setTitle(title);
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // The file is saved in the public Downloads directory under its title as the
                    // file name.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title);

                    DownloadManager manager     = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    manager.enqueue(request);
                } else {
                    // A null exception is passed because onFailure does not read it.
                    onFailure(call, null);
                }
            }
        });
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    @Override
    public void onDialogClosing(BaseDialogFragment base_dialog, Object data) {
        // Closing the testimony dialog reloads the list, so the server's answer is asked for again
        // afterwards.
        get_list_tool();
    }

    @Override
    public void onDialogClosed(BaseDialogFragment base_dialog) {

    }

    private void get_list_tool()
    {
        APIMessageWrapper payload   = new APIMessageWrapper();
        // The merchant id comes from the session, so the list is specific to the logged-in
        // merchant.
        payload.setItem("id", appSession.retrieve("prop:app:merchantid"));
        payload.setItem("tipe", String.valueOf(type));

        MessageComposer composer    = new MessageComposer(2, "merchants/toolpromosi");
        composer.setRequest_method("GET");
        composer.setData_type(2);
        composer.setIs_credential(true);
        composer.setIs_show_progress(false);
        composer.setIs_cancelable(false);
        composer.setIs_encrypted(false);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // Hiding the refresh button while loading keeps it from starting a second request.
                adapter.setLoadingState(true);
                findViewById(R.id.download_refresh).setVisibility(View.INVISIBLE);
            }

            @Override
            public void backgroundProcess(long l, long l1, boolean b) {

            }

            @Override
            public void afterProcess(BaseMessage baseMessage) {
                // Runs for success and error alike, so refresh is always possible again once a
                // response arrives.
                download_swipe_refresh.setEnabled(true);
                findViewById(R.id.download_refresh).setVisibility(View.VISIBLE);

                APIMessageWrapper wrapper   = new APIMessageWrapper(baseMessage);
                boolean need_show_message   = true;

                if(wrapper.isOK()) {
                    ArrayList<ProdukListEntity> files  = new ArrayList<>();
                    ArrayList<HashMap<String,Object>> list_result;
                    // The list sits at data.result[0].list_tools; if any level is missing, empty
                    // or of another type, the exception is caught and an empty list is used
                    // instead.
                    try {
                        HashMap<String,Object> data     = (HashMap<String, Object>) wrapper.getItem("data");
                        ArrayList<HashMap<String,Object>> result   = (ArrayList<HashMap<String, Object>>) data.get("result");
                        list_result = (ArrayList<HashMap<String, Object>>) result.get(0).get("list_tools");
                    } catch (Exception e) {
                        list_result = new ArrayList<>();
                    }

                    for (HashMap<String, Object> item : list_result) {
                        // file_desc packs the description and the byte size into one string.
                        String file     = (String) item.get("file_desc");
                        // description and size are separated by "{{break}}"
                        String[] pieces = file.split("\\{\\{break\\}\\}");

                        // For example, "Guide{{break}}2048" splits into "Guide" and "2048", giving
                        // size 2048; text without the separator has only one piece, so index 1
                        // yields "" and the size becomes 0.
                        String desc     = Var.getIgnoreBound(pieces, 0, "");
                        double price    = Var.toDouble(Var.getIgnoreBound(pieces, 1, ""), 0);

                        ProdukListEntity entity = new ProdukListEntity((String) item.get("file_path"), (String) item.get("file_name"));
                        entity.setSubname(desc);
                        // The price field holds a byte size here; bindLayoutInflated formats it as
                        // a readable byte count.
                        entity.setPrice(price);
                        entity.setDrawable_res(R.drawable.ic_file_download_white_36dp);
                        files.add(entity);
                    }

                    // On success the list is handed over without a separate setLoadingState(false)
                    // call, unlike the error branch.
                    adapter.updateList(files);
                } else {
                    // On error the loading state is cleared here, because no list update follows.
                    adapter.setLoadingState(false);

                    String response_code    = Var.toString(wrapper.getResponse_code(), "");
                    String id_fitur         = Var.toString(wrapper.getItem("idfitur"), "");
                    // Only this exact pair of response code and feature id takes the testimony
                    // path; any other error just shows the server's message.
                    if(response_code.equals("02") && id_fitur.equals("1017")) {
                        // Cleared so that the generic message below is not shown on top of the
                        // warning dialog.
                        need_show_message       = false;
                        Affinity.info(DownloadActivity.this, 2, getString(R.string.title_warning), wrapper.getMessageDescription(), new BBCallback<Boolean>() {
                            @Override
                            public void do_callback(int identifier, Boolean data) {
                                // This activity listens for the dialog closing, which reloads the
                                // list through onDialogClosing.
                                TestimonyFragment testimony_dialog  = new TestimonyFragment();
                                testimony_dialog.setOnDialogClosingListener(DownloadActivity.this);
                                testimony_dialog.show(getSupportFragmentManager(), "need_testimoni");
                            }
                        });
                    }
                    if(need_show_message) Affinity.info(DownloadActivity.this, false, wrapper.getMessageDescription());
                }
            }
        });

        // The request goes out with the payload built above; results come back through the
        // MessageProcess callbacks.
        MessageSender sender    = new MessageSender(DownloadActivity.this, composer);
        sender.setRequestMessage(payload);
        sender.execute();
    }

    @Override
    protected String getClassSimpleName() {
        return "download";
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_download;
    }

    /**
     * Reuses the product list row, showing a tinted file icon and a size in place of the product
     * drawable and price.
     */
    private class DownloadAdapter extends ProdukListAdapter
    {
        /**
         * Tint color for the row icon, taken from the screen's type.
         */
        final int colorHeading;

        DownloadAdapter(AdapterInvoker<ProdukListEntity> invoker, int color_heading) {
            super(invoker);
            colorHeading    = color_heading;
        }

        @Override
        protected int getLayoutEmpty() {
            return R.layout.component_download_list_empty;
        }

        @Override
        protected void bindLayoutInflated(ViewHolder holder, int position) {
            super.bindLayoutInflated(holder, position);
            // The standard drawable is hidden, and the cursor image shows the entity's icon
            // instead.
            holder.clp_drawable.setVisibility(View.GONE);

            holder.clp_cursor.setVisibility(View.VISIBLE);
            // SRC_ATOP keeps the icon's shape but paints it in the heading color.
            holder.clp_cursor.setColorFilter(colorHeading, PorterDuff.Mode.SRC_ATOP);
            holder.clp_cursor.setImageResource(collection.get(position).getDrawable_res());

            holder.clp_price.setVisibility(View.VISIBLE);
            // The stored size is a double and intValue drops any fraction before formatting, so
            // 2048.7 is shown as 2048 bytes.
            holder.clp_price.setText(Locales.humanReadableByteCount(collection.get(position).getPrice().intValue(), true));
        }
    }
}
