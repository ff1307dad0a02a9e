/*
 * Lets the user browse auto-debit products in a three-level drill-down (segment, group, product)
 * and list scheduled auto-debit runs within a date range. The product tree is a nested map cached
 * as JSON in the data session. onCreate parses it, builds a reverse index from group id to
 * segment, and sets up one RecyclerView that switches between two adapters. The tag on the
 * floating button records which mode is showing: toggleFab flips it and then loads either the
 * segment list or the event list. Row clicks come back through adapterResult, which moves down a
 * level, opens the add or edit form, runs an action on an event or shows a detail dialog.
 * onActivityResult refreshes the screen when the form returns.
 */
package com.bm.sc.bebasbayar.ui.activity.cash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.AutoDebitEvent;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.list.AutoDebitAdapter;
import com.bm.sc.bebasbayar.adapter.list.ProdukListAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.AutoDebitFormFactory;
import com.bm.sc.bebasbayar.helper.AutoDebitHelper;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.AutoDebitMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.AutoDebitDetailFragment;
import com.bm.sc.bebasbayar.ui.widget.DCStepper;
import com.bm.sc.util.android.ViewAnimator;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Mapper;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoDebitActivity extends BaseActivity implements AdapterInvoker, DatePickerDialog.OnDateSetListener {

    /**
     * Marker placed on getLevel to tag its int result as one of the LEVEL_ constants below; it
     * declares no members.
     */
    private @interface Leveling {}
    /**
     * The level is never stored: ADProductListAdapter.getLevel derives it from its key and subkey,
     * giving segment when key is empty, group when only key is set and product when both are set.
     */
    private static final int LEVEL_SEGMENT = 1;
    private static final int LEVEL_GROUP = 2;
    private static final int LEVEL_PRODUCT = 3;
    /**
     * Request codes for the form activity; onActivityResult accepts either one with RESULT_OK and
     * handles both the same way.
     */
    private static final int AUTO_DEBIT_ADD_REQUEST_CODE = 27769;
    private static final int AUTO_DEBIT_EDIT_REQUEST_CODE = 28869;

    /**
     * Values written as the fab's tag; isCreatingEvent compares the tag with M_EVENT_CREATE to
     * tell which mode is on screen.
     */
    private final String M_EVENT_LIST = "list";
    private final String M_EVENT_CREATE = "create";
    private FloatingActionButton fab;
    private DCStepper auto_stepper;
    private RecyclerView auto_list_view;
    private ImageButton btn_search;
    /**
     * Nested tree read by createFactory and initEventProduct: segment name, then group id, then a
     * map holding "kategori", "idkategori" and "list_produk", which maps product ids to maps
     * holding "idproduk", "namaproduk" and "type".
     */
    private HashMap<String, Object> product_map;
    /**
     * Reverse index from numeric group id to segment key. An event carries only its group id, so
     * the edit path needs this index to find the segment for createFactory.
     */
    private SparseArray<String> group_to_segment_map;
    private ADProductListAdapter produkListAdapter;
    private AutoDebitAdapter autoDebitAdapter;
    private TextView input_date_start;
    private DatePickerDialog date_start_dialog;
    private TextView input_date_end;
    private DatePickerDialog date_end_dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no cached product map, the user is asked for a PIN, the products are fetched and
        // cached, and the activity is reloaded with the same extras so that onCreate runs again
        // with the cache in place. The rest of this method still runs in this pass; a cached value
        // that is not valid JSON leaves product_map as an empty LinkedHashMap, so the lists built
        // from it come out empty.
        if (dataSession.retrieve("prop:temp:ad:pm").isEmpty()) {
            Affinity.promptPIN(this, new BBCallback<String>() {
                @Override
                public void do_callback(final int result, final String account) {
                    // The PIN result and account are not used here. A reload follows only when the
                    // fetch succeeds, because getAutoDebitData calls back only on an OK response.
                    getAutoDebitData(new BBCallback() {
                        @Override public void do_callback(int result, Object data) {
                            Affinity.reload(AutoDebitActivity.this, getIntent().getExtras());
                        }
                    });
                }
            }, "");
        }

        group_to_segment_map = new SparseArray<>();
        try {
            JSONObject json = new JSONObject(dataSession.retrieve("prop:temp:ad:pm"));
            product_map = Mapper.jsonToMap(json);
        } catch (JSONException e) {
            product_map = new LinkedHashMap<>();
        }

        // map each group id (idkategori) to its segment
        Iterator<String> i1 = product_map.keySet().iterator();
        // Only second-level values that are maps are indexed, and keys that do not parse to a
        // positive int are skipped (Var.toInt falls back to 0). For example, {"A": {"12": {...},
        // "x": {...}}} maps 12 to "A" and skips "x". If the same group id appears under two
        // segments, put overwrites, so the segment iterated last wins.
        while (i1.hasNext()){
            String key1 = i1.next();
            Object o1 = product_map.get(key1);
            if (o1 instanceof LinkedHashMap){
                Iterator<String> i2 = ((Set<String>) ((LinkedHashMap) o1).keySet()).iterator();
                while (i2.hasNext()){
                    String key2 = i2.next();
                    int id = Var.toInt(key2, 0);
                    if (id > 0) group_to_segment_map.put(id, key1);
                }
            }
        }

        fab = (FloatingActionButton) findViewById(R.id.btn_fab);
        // The activity is the listener for the fab, date fields and search button; onClick tells
        // them apart by view id.
        fab.setOnClickListener(this);

        auto_stepper = (DCStepper) findViewById(R.id.auto_stepper);
        // Step -1 holds the top heading until initEventProduct relabels all three steps for the
        // current level.
        auto_stepper.setStepperText(-1, getString(R.string.app_autodebit));
        auto_list_view = (RecyclerView) findViewById(R.id.auto_list_view);
        auto_list_view.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // Both adapters share the one RecyclerView and each gets its own animator. initEventList
        // and initEventProduct attach theirs only when the other adapter is currently set.
        produkListAdapter = new ADProductListAdapter(this);
        produkListAdapter.setViewAnimator(ViewAnimator.createAnimator(auto_list_view));
        autoDebitAdapter = new AutoDebitAdapter(this);
        autoDebitAdapter.setViewAnimator(ViewAnimator.createAnimator(auto_list_view));

        // The default range is the current month, from day 1 through getActualMaximum: a 30-day
        // month gives days 1 to 30, and February of a leap year gives 1 to 29.
        Calendar tgl1 = Calendar.getInstance();
        tgl1.set(Calendar.DAY_OF_MONTH, 1);
        date_start_dialog = DatePickerDialog.newInstance(this, tgl1.get(Calendar.YEAR), tgl1.get(Calendar.MONTH), tgl1.get(Calendar.DAY_OF_MONTH));

        Calendar tgl2 = Calendar.getInstance();
        tgl2.set(Calendar.DAY_OF_MONTH, tgl2.getActualMaximum(Calendar.DAY_OF_MONTH));
        date_end_dialog = DatePickerDialog.newInstance(this, tgl2.get(Calendar.YEAR), tgl2.get(Calendar.MONTH), tgl2.get(Calendar.DAY_OF_MONTH));

        input_date_start = (TextView) findViewById(R.id.input_date_start);
        input_date_start.setOnClickListener(this);
        // The range is kept only as text in "dd-MMMM-yyyy". initEventList parses this text back
        // into "yyyy-MM-dd" for the request, so the display format here and the parse pattern
        // there have to match.
        input_date_start.setText(DateTime.format(tgl1.getTime(), "dd-MMMM-yyyy"));

        input_date_end = (TextView) findViewById(R.id.input_date_end);
        input_date_end.setOnClickListener(this);
        input_date_end.setText(DateTime.format(tgl2.getTime(), "dd-MMMM-yyyy"));

        btn_search = (ImageButton) findViewById(R.id.btn_search);
        btn_search.setOnClickListener(this);

        // The first call runs with whatever tag the fab starts with. Unless that tag equals
        // M_EVENT_CREATE, the product mode is shown and the fab is tagged for create.
        toggleFab();
    }

    /*
     * Fetches the auto debit product map and caches it in the data session.
     */
    private void getAutoDebitData(final BBCallback callback) {
        AutoDebitMessage msg = new AutoDebitMessage(appSession.retrieve("prop:app:merchantid"),appSession.retrieve("prop:app:merchantpin"), "autodebit/products");
        MessageComposer messageComposer = new MessageComposer(2, msg.getPath());
        messageComposer.setRequest_method("GET");
        messageComposer.setData_type(2);
        messageComposer.setIs_credential(true);
        messageComposer.setIs_show_progress(true);
        messageComposer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // The cache is cleared before the request, so a failed response leaves no cache
                // and the next onCreate asks for the PIN again.
                dataSession.remove("prop:temp:ad:pm");
            }

            @Override
            public void afterProcess(BaseMessage response) {
                AutoDebitMessage input = new AutoDebitMessage(response);
                if (input.isOK()){
                    // Only the first data entry is read. AutoDebitHelper.parseMap turns it into
                    // the nested segment map, which is stored as JSON for onCreate to parse back
                    // into product_map.
                    HashMap raw = (HashMap) input.getData().get(0);
                    LinkedHashMap<String, Object> p_map = AutoDebitHelper.parseMap(raw);

                    dataSession.store("prop:temp:ad:pm", Mapper.mapToJSON(p_map).toString());

                    // Called only inside the OK branch, so a non-OK response never triggers the
                    // reload set up in onCreate.
                    if (callback != null) callback.do_callback(0, null);
                }
            }

            @Override
            public void backgroundProcess(long progress, long max, boolean stop_flag) {

            }
        });
        MessageSender requestProcess = new MessageSender(this, messageComposer);
        requestProcess.setRequestMessage(msg);
        requestProcess.execute();
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other id fall through to BaseActivity.onClick.
        if (v.getId() ==  R.id.btn_fab) {
            toggleFab();
        }else if (v.getId() ==  R.id.btn_search) {
            initEventList();
        }else if (v.getId() ==  R.id.input_date_start) {
            Calendar tgl1 = Calendar.getInstance();
            // The allowed range is reset on each open to five years on either side of the current
            // moment, so it moves forward when the screen stays open across days.
            tgl1.add(Calendar.YEAR, -5);
            Calendar tgl2 = Calendar.getInstance();
            tgl2.add(Calendar.YEAR, 5);

            date_start_dialog.setMinDate(tgl1);
            date_start_dialog.setMaxDate(tgl2);

            // The tag passed to show is what onDateSet checks to decide which text field to
            // update.
            date_start_dialog.show(getFragmentManager(), "date_start_picker");
        }else if (v.getId() ==  R.id.input_date_end) {
            Calendar tgl1 = Calendar.getInstance();
            tgl1.add(Calendar.YEAR, -5);
            Calendar tgl2 = Calendar.getInstance();
            tgl2.add(Calendar.YEAR, 5);

            date_end_dialog.setMinDate(tgl1);
            date_end_dialog.setMaxDate(tgl2);

            date_end_dialog.show(getFragmentManager(), "date_end_picker");
        }else {
            super.onClick(v); // by Parent
        }
    }

    @Override
    protected String getWikiNameSpace(){
        return "panduan_transaksi:calendar:bayar_otomatis";
    }

    @Override
    public Activity getInvokerActivity(){
        return this;
    }

    @Override
    public boolean isEligibleForFavorit(){
        return true;
    }

    @Override
    protected String getClassSimpleName(){
        return "autodebit";
    }

    @Override
    protected int getLayoutResource(){
        return R.layout.activity_auto_debit;
    }

    @Override
    public void onBackPressed() {
        // In product mode, back moves up one level: from product to group, keeping the segment key
        // and clearing the group, and from group to segment. At segment level, or when the event
        // list is showing, the activity handles back normally.
        if (auto_list_view.getAdapter() instanceof ADProductListAdapter) {
            ADProductListAdapter level_adapter = (ADProductListAdapter) auto_list_view.getAdapter();
            if ( level_adapter.getLevel() == LEVEL_PRODUCT){
                initEventProduct(level_adapter.getKey(), "");
            }else if ( level_adapter.getLevel() == LEVEL_GROUP){
                initEventProduct("", "");
            }else {
                super.onBackPressed();
            }
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The date is built on the current instant, so the time of day is kept; only day, month
        // name and year reach the text. monthOfYear is zero-based, which matches Calendar.MONTH.
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, year);
        date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        date.set(Calendar.MONTH, monthOfYear);

        // The tag is the fragment tag given in onClick, which is how the two pickers sharing this
        // listener are told apart.
        if (view.getTag().equals("date_start_picker")){
            input_date_start.setText(DateTime.format(date.getTime(), "dd-MMMM-yyyy"));
        }else if (view.getTag().equals("date_end_picker")){
            input_date_end.setText(DateTime.format(date.getTime(), "dd-MMMM-yyyy"));
        }
    }

    @Override
    public void adapterResult(BaseAdapter adapter, Object data, int index) {
        // Each click on a product row sets one more key. For example, code "A" at segment level
        // calls initEventProduct("A", ""), which gives group level; group code "12" then calls
        // ("A", "12"), which gives product level, where a further click opens the form with all
        // three codes.
        if (adapter instanceof ADProductListAdapter && data instanceof ProdukListEntity) {
            ProdukListEntity produk = (ProdukListEntity) data;
            if (produkListAdapter.getLevel() == LEVEL_SEGMENT) {
                initEventProduct(produk.getCode(), "");
            } else if (produkListAdapter.getLevel() == LEVEL_GROUP) {
                initEventProduct(produkListAdapter.getKey(), produk.getCode());
            } else {
                Affinity.listen(this, AutoDebitAddActivity.class, AUTO_DEBIT_ADD_REQUEST_CODE, createFactory(produkListAdapter.getKey(), produkListAdapter.getSubkey(), produk.getCode()).toBundle());
            }
        }else if (adapter instanceof AutoDebitAdapter && data instanceof AutoDebitEvent) {
            AutoDebitEvent event = (AutoDebitEvent) data;
            // The event's cta value selects the action: 2 deletes, 4 disables, 3 enables, 5
            // retries using the order id as well, 1 opens the edit form, and any other value shows
            // the detail dialog.
            if (event.getCta() == 2){
                AutoDebitHelper.deleteEvent(this, event.getId_scheduler());
            }else if (event.getCta() == 4){
                AutoDebitHelper.disableEvent(this, event.getId_scheduler());
            }else if (event.getCta() == 3){
                AutoDebitHelper.enableEvent(this, event.getId_scheduler());
            }else if (event.getCta() == 5){
                AutoDebitHelper.retryEvent(this, event.getId_scheduler(), event.getIdorder());
            }else if (event.getCta() == 1){
                int sid = event.getId_scheduler();
                int idkategori = event.getIdkategori();
                String idproduk = event.getId_produk();

                // The segment comes from the reverse index and defaults to "" when the group id
                // was never indexed. In that case createFactory finds no segment entry and sets no
                // names.
                AutoDebitFormFactory factory = createFactory(group_to_segment_map.get(idkategori, ""), String.valueOf(idkategori), idproduk);
                // Only this edit path adds the scheduler id to the factory; the add path in the
                // product branch sends none.
                factory.setScheduler_id(String.valueOf(sid));
                Affinity.listen(this, AutoDebitAddActivity.class, AUTO_DEBIT_EDIT_REQUEST_CODE, factory.toBundle());
            }else {
                // show dialog
                AutoDebitDetailFragment detail = new AutoDebitDetailFragment();
                detail.setArguments(detail.setupDefaultBundle("Detail Jadwal Pembayaran Otomatis", event.getId_scheduler()));
                detail.show(getSupportFragmentManager(), getClass().getName());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success the form returns the scheduled time in "yyyy-MM-dd HH:mm:ss". Both range
        // fields are set to that one day so the list shows only that day. In product mode,
        // toggleFab switches to the list, which also loads it; otherwise the list is reloaded
        // directly.
        if (resultCode == RESULT_OK && (requestCode == AUTO_DEBIT_ADD_REQUEST_CODE || requestCode == AUTO_DEBIT_EDIT_REQUEST_CODE)) {
            String scheduled_time = data.getStringExtra("AUTODEBIT");
            input_date_start.setText(DateTime.parse(scheduled_time, "yyyy-MM-dd HH:mm:ss", "dd-MMMM-yyyy"));
            input_date_end.setText(DateTime.parse(scheduled_time, "yyyy-MM-dd HH:mm:ss", "dd-MMMM-yyyy"));
            if (isCreatingEvent()) toggleFab();
            else initEventList();
        }
    }

    /**
     * Decides from the current tag, writes the opposite tag and then loads the new mode's content,
     * so the next call switches back again.
     */
    private void toggleFab(){

        if (isCreatingEvent()){
            fab.setIcon(R.drawable.ic_playlist_add_white_48dp);
            findViewById(R.id.auto_datepicker).setVisibility(View.VISIBLE);
            auto_stepper.setVisibility(View.GONE);
            WidgetHelper.setProductIdTag(fab, M_EVENT_LIST, "");

            initEventList();
        }else {
            fab.setIcon(R.drawable.ic_view_list_white_48dp);
            findViewById(R.id.auto_datepicker).setVisibility(View.GONE);
            auto_stepper.setVisibility(View.VISIBLE);
            WidgetHelper.setProductIdTag(fab, M_EVENT_CREATE, "");

            initEventProduct("", "");
        }

    }

    /**
     * Walks the tree from segment to group to "list_produk" to product. The walk stops at the
     * first level that is missing or is not a LinkedHashMap, leaving later fields unset. Names
     * that are present in the tree but null fall back to "-na-". The comma-separated "type"
     * becomes an array, so "a,b" gives {"a", "b"}.
     */
    private AutoDebitFormFactory createFactory(String segment, String subsegment, String idproduk){
        AutoDebitFormFactory factory = new AutoDebitFormFactory(segment, subsegment, idproduk);
        Object o1 = product_map.get(segment);
        if (o1 instanceof LinkedHashMap){
            Object o2 = ((LinkedHashMap) o1).get(subsegment);
            if (o2 instanceof LinkedHashMap){
                factory.setGroup_name(Var.toString(((LinkedHashMap) o2).get("kategori"), "-na-"));
                Object o3 = ((LinkedHashMap) o2).get("list_produk");
                if (o3 instanceof LinkedHashMap){
                    Object o4 = ((LinkedHashMap) o3).get(idproduk);
                    if (o4 instanceof LinkedHashMap){
                        LinkedHashMap produk = (LinkedHashMap) o4;
                        factory.setProduct_name(Var.toString(produk.get("namaproduk"), "-na-"));
                        factory.setSchedule_type(Var.toString(produk.get("type"), "").split(","));
                    }
                }
            }
        }

        return factory;
    }

    private boolean isCreatingEvent(){
        // Relies on WidgetHelper.getProductIdTag returning the string that toggleFab stored with
        // setProductIdTag.
        return WidgetHelper.getProductIdTag(fab).equals(M_EVENT_CREATE);
    }

    public void initEventList(){
        // The adapter is set only when it is not already attached, so repeated searches keep the
        // current adapter instance and only refresh its data.
        if (!(auto_list_view.getAdapter() instanceof AutoDebitAdapter)){
            auto_list_view.setAdapter(autoDebitAdapter);
        }

        AutoDebitMessage msg = new AutoDebitMessage(appSession.retrieve("prop:app:merchantid"),appSession.retrieve("prop:app:merchantpin"), "autodebit/list");
        // The shown dates are converted from "dd-MMMM-yyyy" to "yyyy-MM-dd" for the request range.
        msg.setDateRange(DateTime.parse(input_date_start.getText().toString(), "dd-MMMM-yyyy", "yyyy-MM-dd"), DateTime.parse(input_date_end.getText().toString(), "dd-MMMM-yyyy", "yyyy-MM-dd"));
        MessageComposer messageComposer = new MessageComposer(2, msg.getPath());
        messageComposer.setRequest_method("GET");
        messageComposer.setData_type(2);
        messageComposer.setIs_credential(true);
        // Instead of a global progress indicator, the adapter shows its own loading state and the
        // search button is made read-only while the request runs.
        messageComposer.setIs_show_progress(false);
        messageComposer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                autoDebitAdapter.setLoadingState(true);
                WidgetHelper.setReadonly(btn_search, true, false);
            }

            @Override
            public void afterProcess(BaseMessage response) {
                AutoDebitMessage input = new AutoDebitMessage(response);
                // The search button is enabled again before the OK check, so it comes back on
                // whatever the response.
                WidgetHelper.setReadonly(btn_search, false, false);
                ArrayList<AutoDebitEvent> event_list = new ArrayList<>();
                if (input.isOK()){
                    // Each schedule may carry a "data_order" list, and each order becomes one
                    // event combining schedule fields (ids, product, group, enable flag, subject)
                    // with order fields. Schedules without such a list add nothing, so two
                    // schedules with 3 orders and no list give 3 events.
                    for (HashMap<String, Object> sched : input.getData()){
                        Object o1 = sched.get("data_order");
                        if (o1 == null || !(o1 instanceof ArrayList)) continue;
                        for (HashMap order : (ArrayList<HashMap>)o1){
                            AutoDebitEvent event = new AutoDebitEvent(
                                    Var.toInt(order.get("idorder"), 0),
                                    Var.toInt(sched.get("id_scheduler"), 0),
                                    Var.toString(sched.get("id_produk"), "")
                            );
                            event.setDelivery_status(Var.toString(order.get("delivery_status"), ""));
                            event.setDelivery_time(DateTime.parse(Var.toString(order.get("delivery_time"), ""), "yyyy-MM-dd HH:mm:ss"));
                            // A schedule counts as enabled only when its "enable" value converts
                            // to the string "1".
                            event.setEnable(Var.toString(sched.get("enable"), "").equals("1"));
                            event.setId_transaksi(Var.toString(order.get("id_transaksi"), ""));
                            event.setIdkategori(Var.toInt(sched.get("idkategori"), 0));
                            event.setKeterangan(Var.toString(order.get("keterangan"), ""));
                            event.setNominal(Var.toDouble(order.get("nominal"), 0.0));
                            event.setResponse_code(Var.toString(order.get("response_code"), "IDK"));
                            event.setScheduled_time(DateTime.parse(Var.toString(order.get("scheduled_time"), ""), "yyyy-MM-dd HH:mm:ss"));
                            event.setSubject(Var.toString(sched.get("subject"), ""));

                            event_list.add(event);
                        }
                    }

                    // The order depends on AutoDebitEvent's own compareTo.
                    Collections.sort(event_list);

                }

                // Runs even when the response is not OK, so a failed search replaces the list with
                // an empty one.
                autoDebitAdapter.updateList(event_list);
            }

            @Override
            public void backgroundProcess(long progress, long max, boolean stop_flag) {

            }
        });
        MessageSender requestProcess = new MessageSender(this, messageComposer);
        requestProcess.setRequestMessage(msg);
        requestProcess.execute();
    }

    private void initEventProduct(String segment, String subsegment){
        if (!(auto_list_view.getAdapter() instanceof ADProductListAdapter)){
            auto_list_view.setAdapter(produkListAdapter);
        }

        // Key and subkey have to be set before the level checks below, because getLevel derives
        // the level from them.
        produkListAdapter.setKey(segment);
        produkListAdapter.setSubkey(subsegment);
        ArrayList<ProdukListEntity> list = new ArrayList<>();
        if ( produkListAdapter.getLevel() == LEVEL_SEGMENT){
            // The current position follows the level: -1 at segment, 0 at group, 1 at product.
            // Labels for steps not yet chosen read as prompts.
            auto_stepper.setCurrent_position(-1);
            auto_stepper.setStepperText(-1, "Pilih Segmen");
            auto_stepper.setStepperText(0, "Pilih Grup");
            auto_stepper.setStepperText(1, "Pilih Produk");
            Iterator<String> i1 = product_map.keySet().iterator();
            while (i1.hasNext()){
                String key1 = i1.next();

                // Segment rows use the segment name as both code and label; the clicked code
                // becomes the adapter key.
                list.add(new ProdukListEntity(key1, key1));
            }
        }else if (produkListAdapter.getLevel() == LEVEL_GROUP) {
            auto_stepper.setCurrent_position(0);
            auto_stepper.setStepperText(-1, segment);
            auto_stepper.setStepperText(0, "Pilih Grup");
            auto_stepper.setStepperText(1, "Pilih Produk");
            Object o1 = product_map.get(segment);
            if (o1 instanceof LinkedHashMap){
                Iterator<String> i2 = ((Set<String>) ((LinkedHashMap) o1).keySet()).iterator();
                while (i2.hasNext()){
                    String key2 = i2.next();
                    Object o2 = ((LinkedHashMap) o1).get(key2);
                    if (o2 instanceof LinkedHashMap){
                        // The row code is read from the group's "idkategori" field, but the
                        // product level looks the group up by its map key. The two must be equal
                        // for the next level to find anything.
                        list.add(new ProdukListEntity(Var.toString(((LinkedHashMap) o2).get("idkategori"), "-na-"),
                                Var.toString(((LinkedHashMap) o2).get("kategori"), "-na-")));
                    }
                }
            }
        }else if (produkListAdapter.getLevel() == LEVEL_PRODUCT) {
            auto_stepper.setCurrent_position(1);
            auto_stepper.setStepperText(-1, segment);
            auto_stepper.setStepperText(1, "Pilih Produk");
            Object o1 = product_map.get(segment);
            if (o1 instanceof LinkedHashMap){
                Object o2 = ((LinkedHashMap) o1).get(subsegment);
                if (o2 instanceof LinkedHashMap){
                    Object o3 = ((LinkedHashMap) o2).get("list_produk");
                    // The group label is shown on step 0 only when the group entry exists;
                    // otherwise the step keeps its previous text.
                    auto_stepper.setStepperText(0, Var.toString(((LinkedHashMap) o2).get("kategori"), "-"));
                    if (o3 instanceof HashMap) {
                        Iterator<String> i3 = ((Set<String>) ((HashMap) o3).keySet()).iterator();
                        while (i3.hasNext()) {
                            String key3 = i3.next();
                            Object o4 = ((HashMap) o3).get(key3);
                            if (o4 instanceof LinkedHashMap) {
                                HashMap produk = (HashMap) o4;
                                String idproduk = Var.toString(produk.get("idproduk"), "-na-");
                                // The product id serves as the row code, which createFactory uses
                                // to find the product, and it is also shown as the subtitle.
                                ProdukListEntity disperse = new ProdukListEntity(idproduk, Var.toString(produk.get("namaproduk"), "-na-"));
                                disperse.setSubname(idproduk);
                                list.add(disperse);
                            }
                        }
                    }
                }
            }
        }

        // The rows always replace the whole list, even when a lookup fails and the list is empty.
        produkListAdapter.updateList(list);
    }

    private class ADProductListAdapter extends ProdukListAdapter {
        /**
         * Empty strings mean that nothing has been chosen at that level; these two fields are the
         * only state that getLevel reads.
         */
        private String key = "";
        private String subkey = "";

        /**
         * A subkey set while the key is empty still counts as segment level, because the key is
         * checked first.
         */
        @Leveling
        int getLevel(){
            if (!key.isEmpty() && !subkey.isEmpty()){
                return LEVEL_PRODUCT;
            }else if (!key.isEmpty() && subkey.isEmpty()){
                return LEVEL_GROUP;
            }else {
                return LEVEL_SEGMENT;
            }
        }

        String getKey() {
            return key;
        }

        void setKey(String key) {
            this.key = key;
        }

        String getSubkey() {
            return subkey;
        }

        void setSubkey(String subkey) {
            this.subkey = subkey;
        }

        /**
         * The invoker receives row clicks, which come back to this activity through adapterResult.
         */
        ADProductListAdapter(AdapterInvoker<ProdukListEntity> invoker) {
            super(invoker);
        }
    }

}
