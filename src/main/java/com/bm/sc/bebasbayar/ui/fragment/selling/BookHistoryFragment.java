/*
 * Shows the user's purchase history for one status and date range as a refreshable list, fetched
 * with an escrow request, and routes row actions to dialogs. get() stores the filters as
 * arguments, onCreate reads them, and onViewCreated builds the list and runs searchData, which
 * fills the adapter. Pull-to-refresh, and any dialog that reports a change when it closes, call
 * searchData again with the same stored filters. Other row taps run two GET requests in a chain:
 * getDiscussionType builds an id-to-type map, then getDiscussion either shows the existing
 * discussion as HTML or opens a form to start one. fragmentActivity, set in onAttach, supplies the
 * fragment manager for every dialog.
 */
package com.bm.sc.bebasbayar.ui.fragment.selling;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.BookHistoryEntity;
import com.bm.sc.bebasbayar.adapter.list.BookHistoryAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.EscrowMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.DiscussionApprovalFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.DiscussionDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.DiscussionFormFragment;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BookHistoryFragment extends Fragment implements AdapterInvoker<BookHistoryEntity> {

    /**
     * Argument keys shared by get() and onCreate, so renaming one side alone loses the filter.
     */
    public static final String KEY_STATUS = "key:status";
    public static final String KEY_DATE_START = "key:d1";
    public static final String KEY_DATE_END = "key:d2";

    /**
     * Filters for every request; after onCreate both dates are yyyy-MM-dd strings and status may
     * be empty.
     */
    private String status, date_start, date_end;

    /**
     * Created in onViewCreated, so searchData must not run before the view exists or the callbacks
     * hit a null adapter.
     */
    private BookHistoryAdapter adapter;

    /**
     * Disabled while a search is running and re-enabled in afterProcess, so one pull cannot start
     * overlapping requests.
     */
    private SwipeRefreshLayout swipe_refresh;

    private AppSession appSession;
    private ConfigSession configSession;

    /**
     * Set in onAttach and used for the fragment manager of every dialog, so dialogs can only be
     * shown while attached.
     */
    private FragmentActivity fragmentActivity;

    /**
     * Dates are expected as dd-MM-yyyy, because onCreate converts them from that pattern.
     */
    public static BookHistoryFragment get(String status, String startDate, String endDate) {
        BookHistoryFragment bookHistoryFragment = new BookHistoryFragment();

        Bundle bundle = new Bundle();
        bundle.putString(KEY_STATUS, status);
        bundle.putString(KEY_DATE_START, startDate);
        bundle.putString(KEY_DATE_END, endDate);

        bookHistoryFragment.setArguments(bundle);

        return bookHistoryFragment;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With arguments, a missing status becomes empty and each date goes through DateTime.parse
        // with the dd-MM-yyyy and yyyy-MM-dd patterns, matching the yyyy-MM-dd strings that the
        // default branch builds.
        if ( getArguments() != null ) {
            status = getArguments().getString(KEY_STATUS, "");
            date_start = DateTime.parse(getArguments().getString(KEY_DATE_START),
                    "dd-MM-yyyy", "yyyy-MM-dd");

            date_end = DateTime.parse(getArguments().getString(KEY_DATE_END),
                    "dd-MM-yyyy", "yyyy-MM-dd");
        } else {
            // Without arguments the filter is every status over a 365-day window that ends today.
            status = "";
            Calendar calendar = Calendar.getInstance();
            date_end = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());

            // The end date is formatted first because add() changes the same calendar; reversing
            // the two steps would make both dates a year back.
            calendar.add(Calendar.DATE, -365);
            date_start = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
        }

        // searchData reads the phone number and merchant PIN from appSession and the image base
        // URLs from configSession.
        appSession = new AppSession(getActivity());
        configSession = new ConfigSession(getActivity());
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must contain the swipe_refresh and component_recycler_view ids looked up in
        // onViewCreated.
        return inflater.inflate(R.layout.component_recycler_view, container, false);
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipe_refresh = view.findViewById(R.id.swipe_refresh);
        // The spinner is hidden at once and swiping is turned off until the response arrives, so
        // the adapter's own loading state is the only progress shown.
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                swipe_refresh.setRefreshing(false);
                swipe_refresh.setEnabled(false);

                searchData(date_start, date_end, status);
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.component_recycler_view);
        recyclerView.setNestedScrollingEnabled(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);

        // The fragment is passed as AdapterInvoker, so row actions come back through
        // adapterResult.
        adapter = new BookHistoryAdapter(this);
        recyclerView.setAdapter(adapter);

        // Blocks the calling thread for 300 ms before the first load; an interruption is ignored
        // and the load still runs.
        try {
            Thread.sleep(300);
        } catch (InterruptedException ignored) { }

        // First load, using the filters prepared in onCreate.
        searchData(date_start, date_end, status);
    }

    /**
     * i is the action code sent by the adapter. On step 4, -1 opens shipment tracking and -2 opens
     * the confirmation dialog, while -3 opens the detail dialog on any step. Every other pairing
     * falls to the discussion lookup; for example step 3 with -1 loads the discussion, not
     * tracking.
     */
    @Override public void adapterResult(BaseAdapter baseAdapter, BookHistoryEntity entity, int i) {
        if ( entity.getStep() == 4 && i == -1 ) {
            ExpeditionHistoryFragment expeditionHistoryFragment = new ExpeditionHistoryFragment();
            // Tracking needs the courier code, courier type and receipt number of this row.
            expeditionHistoryFragment.setArguments(expeditionHistoryFragment.setupDefaultBundle(
                    getString(R.string.exp_history),
                    entity.getExpedition_code(), entity.getExpedition_type(),
                    entity.getExpedition_noresi()
            ));
            expeditionHistoryFragment.show(fragmentActivity.getSupportFragmentManager(),
                    "ExpeditionHistoryFragment");
        } else if ( entity.getStep() == 4 && i == -2 ) {
            DiscussionApprovalFragment formFragment = new DiscussionApprovalFragment();
            formFragment.setArguments(formFragment.setupDefaultBundle(
                    getString(R.string.exp_confirm),
                    entity.getProcess_id(), entity.getId_reff_transaction()
            ));
            // The list reloads only when the dialog closes with Boolean true; false or any other
            // type leaves it unchanged.
            formFragment.setOnDialogClosingListener(new BaseDialogFragment.OnDialogClosingListener() {
                @Override public void onDialogClosed(BaseDialogFragment baseDialogFragment) { }

                @Override public void onDialogClosing(BaseDialogFragment baseDialogFragment, Object o) {
                    if ( o instanceof Boolean ) {
                        boolean isRefresh = (boolean) o;
                        if ( isRefresh )
                            searchData(date_start, date_end, status);
                    }
                }
            });
            formFragment.show(fragmentActivity.getSupportFragmentManager(),
                    "DiscussionApprovalFragment");
        } else if ( i == -3 ) {
            BookDetail detail = new BookDetail();
            detail.setEntity(entity);
            // Here any non-null result reloads the list, unlike the approval dialog, which needs
            // Boolean true.
            detail.setOnDialogClosingListener(new BaseDialogFragment.OnDialogClosingListener() {
                @Override public void onDialogClosed(BaseDialogFragment baseDialogFragment) { }

                @Override public void onDialogClosing(BaseDialogFragment baseDialogFragment, Object o) {
                    if ( o != null )
                        searchData(date_start, date_end, status);
                }
            });
            detail.show(fragmentActivity.getSupportFragmentManager(), "Detail Pembelian");
        } else {
            // Starts the two-request chain: discussion types first, then the discussion itself.
            getDiscussionType(entity);
        }
    }

    @Override public Activity getInvokerActivity() {
        return getActivity();
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a FragmentActivity, or this cast throws ClassCastException.
        fragmentActivity = (FragmentActivity) context;
    }

    /**
     * The parameters shadow the fields of the same name; every caller passes those fields.
     */
    private void searchData(String date_start, String date_end, String status) {
        // Both dates travel in one slot, joined as start##end.
        String mRange = date_start + "##" + date_end;

        // Authenticated with the phone number and merchant PIN stored in the app session.
        EscrowMessage escrowMessage = new EscrowMessage(
                appSession.retrieve("prop:app:handphone"),
                appSession.retrieve("prop:app:merchantpin")
        );

        // The additional-data values are positional, so the index of each value must stay as it is
        // for the request to be read correctly.
        escrowMessage.setAdditional_dataValue(0, "");
        escrowMessage.setAdditional_dataValue(1, status); //status order
        escrowMessage.setAdditional_dataValue(2, "");
        escrowMessage.setAdditional_dataValue(3, mRange);
        escrowMessage.setAdditional_dataValue(4, "");
        escrowMessage.setAdditional_dataValue(5, String.valueOf(Integer.MAX_VALUE));
        escrowMessage.setAdditional_dataValue(6, "0");
        escrowMessage.setAdditional_dataValue(7, "beli");

        // Encrypted POST with credentials and no progress dialog; preProcess switches the adapter
        // to its loading state instead.
        MessageComposer messageComposer = new MessageComposer(1, "");
        messageComposer.setRequest_method("POST");
        messageComposer.setData_type(1);
        messageComposer.setIs_credential(true);
        messageComposer.setIs_encrypted(true);
        messageComposer.setIs_show_progress(false);
        messageComposer.setMessageProcess(new MessageProcess() {
            @Override public void preProcess() {
                adapter.setLoadingState(true);
            }

            @Override public void afterProcess(BaseMessage baseMessage) {
                // Re-enabled on every outcome so the user can pull again after a failure.
                swipe_refresh.setEnabled(true);

                EscrowMessage escrowMessage = new EscrowMessage(baseMessage);
                if ( escrowMessage.isOK() ) {
                    ArrayList<BookHistoryEntity> entityList = new ArrayList<>();

                    // PURL is the base for cover files; DURL supplies the placeholder image when a
                    // row has no file.
                    String PURL = configSession.retrieveMap("prop:conf:url", "ssn") + "TB/";
                    String DURL = configSession.retrieveMap("prop:conf:url", "dashboard");

                    // Unchecked cast: each element of data_detail is expected to be a map with one
                    // purchase.
                    ArrayList<Object> mObject = (ArrayList<Object>) escrowMessage.getItem("data_detail");
                    for ( Object obj : mObject ) {
                        HashMap<String, Object> hashMap = (HashMap<String, Object>) obj;

                        // step is a 1-based index into the detail list and defaults to 1. For
                        // example, step 3 needs at least three detail entries and reads the one at
                        // index 2; rows with fewer entries are skipped.
                        int stepIndex = Var.toInt(hashMap.get("step"), 1);
                        ArrayList<Object> arrayList = Var.toArrayList(hashMap.get("detail"));
                        if ( arrayList.size() < stepIndex )
                            continue;

                        // The entity id comes from the entry for the current step, not from the
                        // purchase itself.
                        Map<String, Object> map = (Map<String, Object>) arrayList.get(stepIndex - 1);
                        // The nested item list must not be empty, because its first entry gives
                        // the cover file; rows without items are dropped from the list.
                        ArrayList<Object> listDetail = Var.toArrayList(hashMap.get("data_detail"));
                        if ( listDetail.isEmpty() )
                            continue;

                        Map<String, Object> mapData = (Map<String, Object>) listDetail.get(0);
                        String itemcover = Var.toString(mapData.get("file"), "none");

                        BookHistoryEntity pembelianEntity = new BookHistoryEntity(Var.toInt(map.get("id"), 0));
                        pembelianEntity.setId_reff_transaction(Var.toString(hashMap.get("id_reff_transaction"), ""));
                        pembelianEntity.setStep(stepIndex);
                        pembelianEntity.setStatus_escrow(Var.toInt(hashMap.get("status_escrow"), 0));
                        // The transaction time is parsed with the server pattern yyyy-MM-dd
                        // HH:mm:ss.
                        pembelianEntity.setWaktu_transaksi(DateTime.parse(
                                Var.toString(hashMap.get("waktu_transaksi"), ""),
                                "yyyy-MM-dd HH:mm:ss"
                        ));
                        pembelianEntity.setTotal_pembelian(Var.toDouble(
                                hashMap.get("total_pembelian"), 0.00
                        ));
                        pembelianEntity.setNominal_admin(Var.toDouble(
                                hashMap.get("nominal_admin"), 0.00
                        ));
                        // The whole step list is kept, so later dialogs can read any step and not
                        // only the current one.
                        pembelianEntity.setDetail_step((ArrayList<Object>) hashMap.get("detail"));
                        pembelianEntity.setKode_voucher(Var.toString(hashMap.get("voucher_code"), ""));
                        pembelianEntity.setNominal_voucher(Var.toDouble(
                                hashMap.get("voucher_nominal"), 0.00
                        ));
                        pembelianEntity.setItem_id(Var.toInt(hashMap.get("itemid"), 0));
                        pembelianEntity.setItem_weight(Var.toInt(hashMap.get("item_weight"), 0));
                        pembelianEntity.setItemname(Var.toString(hashMap.get("itemname"), ""));
                        // A missing file gives the sentinel none and selects the placeholder; a
                        // file such as a.jpg becomes the ssn base URL followed by TB/a.jpg.
                        pembelianEntity.setItemcover(
                                itemcover.equals("none") ?
                                        DURL + "assets/img/no_cover.jpg" :
                                        PURL + itemcover
                        );
                        pembelianEntity.setItem_note(Var.toString(hashMap.get("ket_expedisi"), ""));
                        pembelianEntity.setItem_price(Var.toDouble(hashMap.get("item_price"), 0.00));
                        pembelianEntity.setItem_qty(Var.toInt(hashMap.get("item_quantity"), 0));
                        pembelianEntity.setExpedition_type(Var.toString(hashMap.get("expedition_type"), ""));
                        pembelianEntity.setExpedition_name(Var.toString(hashMap.get("expedition_name"), ""));
                        pembelianEntity.setExpedition_code(Var.toString(hashMap.get("expedition_code"), ""));
                        pembelianEntity.setExpedition_noresi(Var.toString(hashMap.get("noresi"), ""));
                        pembelianEntity.setExpedition_price(Var.toDouble(hashMap.get("expedition_price"), 0.00));
                        pembelianEntity.setNama_merchant(Var.toString(hashMap.get("nama_merchant"), ""));
                        pembelianEntity.setSeller_shop(Var.toString(hashMap.get("seller_name"), ""));
                        pembelianEntity.setSeller_id(Var.toString(hashMap.get("penjual"), ""));
                        pembelianEntity.setBuyer_name(Var.toString(hashMap.get("pelanggan"), ""));
                        pembelianEntity.setBuyer_address(Var.toString(hashMap.get("delivery_addr"), ""));
                        pembelianEntity.setBuyer_phone(Var.toString(hashMap.get("buyer_telepon"), ""));

                        entityList.add(pembelianEntity);
                    }

                    // A full replacement of the list; skipped rows simply do not appear.
                    adapter.updateList(entityList);
                } else {
                    // On failure only the loading state is cleared, and the rows already shown
                    // stay in place.
                    adapter.setLoadingState(false);
                }
            }

            @Override public void backgroundProcess(long l, long l1, boolean b) { }
        });

        MessageSender messageSender = new MessageSender(getActivity(), messageComposer);
        messageSender.setRequestMessage(escrowMessage);
        messageSender.execute();
    }

    private void getDiscussionType(BookHistoryEntity entity) {
        // Unencrypted GET with credentials, a progress dialog and a cacheable response, so
        // repeated taps can reuse the result.
        MessageComposer messageComposer = new MessageComposer(2, "discuss/type");
        messageComposer.setRequest_method("GET");
        messageComposer.setData_type(2);
        messageComposer.setIs_credential(true);
        messageComposer.setIs_encrypted(false);
        messageComposer.setIs_show_progress(true);
        messageComposer.setIs_cacheable(true);
        messageComposer.setMessageProcess(new MessageProcess() {
            @Override public void preProcess() { }

            @Override public void afterProcess(BaseMessage data) {
                APIMessageWrapper apiMessageWrapper = new APIMessageWrapper(data);
                if ( apiMessageWrapper.isOK() ) {
                    // Maps each type id to its type name; a repeated id keeps the last value seen.
                    Map<String, String> typeMap = new HashMap<>();
                    ArrayList<HashMap<String, Object>> arrayList = apiMessageWrapper.getData();
                    for ( Map<String, Object> map : arrayList ) {
                        typeMap.put(Var.toString(map.get("id"), ""), Var.toString(map.get("type"), ""));
                    }

                    // The discussion request is made only after the types load, because the form
                    // opened later needs this map.
                    getDiscussion(entity, typeMap);
                } else {
                    // On failure the chain stops here and the server's description is shown.
                    Affinity.info(getInvokerActivity(), false, apiMessageWrapper.getMessageDescription());
                }
            }

            @Override public void backgroundProcess(long l, long l1, boolean b) { }
        });

        MessageSender messageSender = new MessageSender(getInvokerActivity(), messageComposer);
        messageSender.execute();
    }

    /**
     * The discussion is looked up by seller id, buyer phone and transaction reference, all taken
     * from the tapped row.
     */
    private void getDiscussion(BookHistoryEntity entity, Map<String, String> type) {
        APIMessageWrapper messageWrapper = new APIMessageWrapper();
        messageWrapper.setItem("seller_id", entity.getSeller_id());
        messageWrapper.setItem("buyer_phone", entity.getBuyer_phone());
        messageWrapper.setItem("reff_id", entity.getId_reff_transaction());

        MessageComposer messageComposer = new MessageComposer(2, "discuss/list");
        messageComposer.setRequest_method("GET");
        messageComposer.setData_type(2);
        messageComposer.setIs_credential(true);
        messageComposer.setIs_encrypted(false);
        messageComposer.setIs_show_progress(true);
        messageComposer.setMessageProcess(new MessageProcess() {
            @Override public void preProcess() { }

            @Override public void afterProcess(BaseMessage message) {
                APIMessageWrapper apiMessageWrapper = new APIMessageWrapper(message);
                // With data, each entry may add a message block, a forum-link block or both;
                // entries that qualify for neither are skipped.
                if ( apiMessageWrapper.isOK() && !apiMessageWrapper.getData().isEmpty() ) { //show get diskusi
                    StringBuilder builder = new StringBuilder();
                    ArrayList<HashMap<String, Object>> arrayList = apiMessageWrapper.getData();
                    for ( Map<String, Object> map : arrayList ) {
                        // A message entry needs a subject, a time and a type name; message_content
                        // is optional and shows as empty when absent.
                        boolean isMessage = true;
                        isMessage = isMessage && map.containsKey("message_subject");
                        isMessage = isMessage && map.containsKey("transaction_time");
                        isMessage = isMessage && map.containsKey("type_name");

                        boolean isDiscus = true;
                        // A forum entry needs a non-empty discussion_forum value.
                        isDiscus = isDiscus && !Var.toString(map.get("discussion_forum"), "").isEmpty();

                        if ( !isMessage && !isDiscus )
                            continue;

                        if ( isMessage ) {
                            // Server text is HTML-escaped before it is added, so it cannot inject
                            // markup into the dialog.
                            builder.append("<h2><u>")
                                    .append(TextUtils.htmlEncode(Var.toString(map.get("message_subject"), "")))
                                    .append("</u></h2>");
                            // The time is reformatted into a long form with the day and month
                            // names.
                            builder.append("<sub>").append(DateTime.parse(
                                    Var.toString(map.get("transaction_time"), ""),
                                    "yyyy-MM-dd HH:mm:ss",
                                    "EEEE, dd MMMM yyyy HH:mm"
                            )).append("</sub><br/>");
                            builder.append("<blockquote>")
                                    .append(TextUtils.htmlEncode(Var.toString(map.get("message_content"), "")))
                                    .append("<br/>Permintaan solusi: ")
                                    .append(TextUtils.htmlEncode(Var.toString(map.get("type_name"), "")))
                                    .append("</blockquote>");
                        }

                        if ( isDiscus ) {
                            String forum = Var.toString(map.get("discussion_forum"), "");
                            String credential = Var.toString(map.get("buyer_forum_id"), "");

                            // credential is "user:pass"
                            String[] cred = credential.split(":");

                            builder.append("Dear Pembeli,<br>Kami telah menyediakan Halaman diskusi untuk Anda, silahkan menuju tautan berikut:<br/>");
                            // Both values are URI-encoded for the query, and the finished link is
                            // HTML-escaped again inside the href attribute.
                            String link = forum
                                    + "?user=" + Uri.encode(cred[0])
                                    + "&pass=" + Uri.encode(cred.length > 1 ? cred[1] : "");
                            builder.append("<a href='")
                                    .append(TextUtils.htmlEncode(link))
                                    .append("' target='_blank'>")
                                    .append(TextUtils.htmlEncode(forum))
                                    .append("</a><br/>");
                        }
                    }

                    // Text is produced only when some entry qualified; otherwise a failure notice
                    // is shown instead of an empty dialog.
                    if ( builder.length() > 0 ) {
                        DiscussionDialogFragment discussionDialogFragment = new DiscussionDialogFragment();
                        discussionDialogFragment.setArguments(discussionDialogFragment.setupDefaultBundle("Diskusi", builder.toString()));
                        discussionDialogFragment.show(fragmentActivity.getSupportFragmentManager(), "DiscussionDialogFragment");
                    } else {
                        Affinity.info(getInvokerActivity(), false, "Gagal mengambil diskusi");
                    }
                } else if ( apiMessageWrapper.isOK() && apiMessageWrapper.getData().isEmpty() ||
                        apiMessageWrapper.getResponse_code().equals("01") ) {
                    // Reached when the request succeeds with no entries, or when the response code
                    // is 01 whatever isOK reports; it opens a form to start a discussion and
                    // passes the type map along.
                    DiscussionFormFragment discussionFormFragment = new DiscussionFormFragment();
                    discussionFormFragment.setArguments(discussionFormFragment.setupDefaultBundle(getString(R.string.book_discussion_title),
                            entity.getSeller_id(), entity.getBuyer_phone(), entity.getId_reff_transaction(), type
                    ));
                    discussionFormFragment.show(fragmentActivity.getSupportFragmentManager(), "DiscussionFormFragment");
                } else {
                    // Any other failure shows the server's message description.
                    Affinity.info(getInvokerActivity(), false, apiMessageWrapper.getMessageDescription());
                }
            }

            @Override public void backgroundProcess(long l, long l1, boolean b) { }
        });


        MessageSender messageSender = new MessageSender(getInvokerActivity(), messageComposer);
        // The seller, buyer and reference items built above are sent as the request.
        messageSender.setRequestMessage(messageWrapper);
        messageSender.execute();
    }
}
