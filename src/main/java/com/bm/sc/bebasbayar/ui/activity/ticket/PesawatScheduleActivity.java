/*
 * Shows flight schedules for one route and date by sending a separate request for each airline
 * code, turning each reply into schedule rows with cashback attached, and listing them in a sorted
 * RecyclerView. Every refresh clears the shared lists, raises scheduleGeneration and counts
 * finished airlines in currentMaskapaiProgress. Callbacks carrying an older generation are
 * dropped. The date and filter controls are enabled only after every airline has reported. A
 * tapped row does one of three things depending on the adapter mode: it opens the booking form,
 * re-checks the row's price, or opens the info screen and writes the returned price back into that
 * row.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.PlaneScheduleEntity;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.list.PlaneScheduleAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.TicketingHelper;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.iface.ShowcaseInterface;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.mp.PesawatMessage;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.bebasbayar.setting.MenuConfig;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.account.CalendarFragment3;
import com.bm.sc.bebasbayar.ui.fragment.pesawat.PesawatScheduleFilterFragment;
import com.bm.sc.util.android.ViewAnimator;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Mapper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class PesawatScheduleActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, AdapterInvoker,
    BaseDialogFragment.OnDialogClosingListener, ShowcaseInterface {

  /**
   * Request code for PesawatInfoActivity. onActivityResult matches it so the price sent back can
   * be written into the row that was opened.
   */
  private static final int PLANE_INFO_REQUEST_CODE = 59702;

  private SwipeRefreshLayout swipe_refresh;

  private PesawatMessage scheduleMessage;
  /**
   * Airline products keyed either by the bare code or by code plus "_" plus a two-character flight
   * prefix. handleSchedule tries the longer key first.
   */
  private HashMap<String, ProdukListEntity> icon_map;
  private HashMap<String, String> rute_map;
  private PlaneScheduleAdapter planeScheduleAdapter;
  /**
   * Distinct product codes taken from icon_map, with one request sent per entry. Its size is the
   * count that currentMaskapaiProgress must reach before the results count as complete.
   */
  private ArrayList<String> available_plane_list;
  /**
   * Products that produced at least one row in the current batch. It feeds the filter dialog, and
   * when it is empty the filter button stays read-only.
   */
  private ArrayList<ProdukListEntity> selected_maskapai_list = new ArrayList<>();
  /**
   * Unfiltered rows of the current batch. The filter always works from this list, so the adapter's
   * visible list can be narrowed and restored without new requests.
   */
  private ArrayList<PlaneScheduleEntity> plane_schedule_master = new ArrayList<>();
  /**
   * Handed back to the filter dialog so it reopens with the previous choices. It is cleared when
   * the dialog closes without returning FilterData.
   */
  private PesawatScheduleFilterFragment.FilterData last_filter_data;
  /**
   * Senders of the current batch, kept so cancelAllRequest can stop them. It is emptied only after
   * they have been cancelled.
   */
  private ArrayList<MessageSender> messageSenders = new ArrayList<>();

  /**
   * Cashback tiers per airline code, each tier a map with min_price, max_price and cashback. An
   * airline that has no entry gets "0" from getCashback.
   */
  private HashMap<String, Object> cashback;

  /**
   * Number of airlines whose reply has been fully handled in the current generation, compared
   * against available_plane_list.size().
   */
  protected AtomicInteger currentMaskapaiProgress = new AtomicInteger();
  /**
   * Raised on every refresh. Callbacks that carry an older value belong to a replaced batch.
   */
  private int scheduleGeneration;
  /**
   * Price range passed to the filter. Only prices of at least 2 update it, so when a batch has no
   * such price the range stays at Double.MAX_VALUE to 2.
   */
  private double minPrice = Double.MAX_VALUE, maxPrice = 2;

  private CalendarFragment3 calendar_dialog = new CalendarFragment3();
  /**
   * Applies the date picked in the calendar dialog to the toolbar and request message, then
   * reloads every airline for that date.
   */
  private BaseDialogFragment.OnDialogClosingListener calendar_dialog_listener = new BaseDialogFragment.OnDialogClosingListener() {

    @Override
    public void onDialogClosing(BaseDialogFragment dialog, Object paramObject) {
      attachDate((Calendar) paramObject);
      refreshAllSchedules();
    }

    @Override
    public void onDialogClosed(BaseDialogFragment dialog) {

    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Copies the route and date from the extras into scheduleMessage. Without extras the screen
    // shows a warning and finishes once the dialog is acknowledged.
    super.onCreate(savedInstanceState);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      scheduleMessage = TicketingHelper.getPesawatMessageFromBundle(this, extras);

      icon_map = TicketingHelper.getMaskapaiMap();
      rute_map = MessageParser.parsePesawatRoute(dataSession.retrieve("prop:temp:route"));
      available_plane_list = new ArrayList<>();
      for (String key : icon_map.keySet()) {
        ProdukListEntity item = icon_map.get(key);
        if (!available_plane_list.contains(item.getCode())) {
          available_plane_list.add(item.getCode());
        }
      }
      cashback = new HashMap<>();

      // initUI must run before refreshAllSchedules, because the refresh uses planeScheduleAdapter
      // and swipe_refresh, which initUI creates.
      initUI();
      refreshAllSchedules();
    } else {
      Affinity.info(this, 2, getString(R.string.title_warning), getString(R.string.plane_err_empty_data), new BBCallback<Boolean>() {

        @Override
        public void do_callback(int action_type, Boolean result) {
          PesawatScheduleActivity.this.finish();
        }
      });
    }
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.activity_pesawat_schedule;
  }

  @Override
  protected String getClassSimpleName() {
    return "pesawatschedule";
  }

  @Override
  protected String getWikiNameSpace() {
    return null;
  }

  @Override
  public boolean isEligibleForFavorit() {
    return false;
  }

  @Override
  public Activity getInvokerActivity() {
    return this;
  }

  @Override
  public void onBackPressed() {
    // Stops the pending airline requests so their callbacks do not touch this screen after it
    // closes.
    cancelAllRequest();
    super.onBackPressed();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case PLANE_INFO_REQUEST_CODE:
        // The info screen returns "price" and the row "position" it was given as "position:tag".
        // The row is updated only for a valid position and a non-empty price.
        if (resultCode == RESULT_OK && data != null) {
          String price = data.getStringExtra("price");
          int position = data.getIntExtra("position", -1);

          if (position >= 0 && !price.isEmpty()) {
            planeScheduleAdapter.getItem(position).setPrice(price);
            planeScheduleAdapter.notifyItemChanged(position);
          }
        }
        break;
    }
  }

  @Override
  public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
    // The instance starts at the current moment, so only year, month and day are replaced while
    // the time of day stays.
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    calendar.set(Calendar.MONTH, monthOfYear);

    String date = DateTime.format(calendar.getTime(), "yyyy-MM-dd");
    // Both date slots get the same date. The intent extras are updated too, because adapterResult
    // copies the intent extras into the bundles for the next screens.
    scheduleMessage.setAdditional_dataValue(15, date);
    scheduleMessage.setAdditional_dataValue(14, date);

    getIntent().putExtra(String.valueOf(15), date);
    getIntent().putExtra(String.valueOf(14), date);

    attachDate(calendar);
    refreshAllSchedules();
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.plane_control_date) {
      // The calendar allows dates from today through one year ahead and preselects the date
      // currently held in slot 14.
      Calendar calendar_from = Calendar.getInstance();
      Calendar calendar_to = Calendar.getInstance();
      calendar_to.add(Calendar.YEAR, 1);

      Calendar calendar_selected = Calendar.getInstance();
      calendar_selected.setTime(DateTime.parse(scheduleMessage.getValueFromAdditional_data(14), "yyyy-MM-dd"));

      calendar_dialog.setArguments(calendar_dialog.setupDefaultBundle(calendar_from.getTimeInMillis(), calendar_to.getTimeInMillis(), calendar_selected.getTimeInMillis()));
      calendar_dialog.setOnDialogClosingListener(calendar_dialog_listener);
      calendar_dialog.show(getSupportFragmentManager(), "TAG");
    } else if (v.getId() == R.id.plane_control_filter) {
      // The dialog receives the airlines seen, the current min and max price and the last filter.
      // Its result comes back through onDialogClosing.
      PesawatScheduleFilterFragment dialog = new PesawatScheduleFilterFragment();
      dialog.setArguments(dialog.setupDefaultBundle("Filter Pesawat", selected_maskapai_list, new double[]{minPrice, maxPrice}, last_filter_data));
      dialog.setOnDialogClosingListener(this);
      dialog.show(getSupportFragmentManager(), "filter_plane");
    } else {
      super.onClick(v);
    }
  }

  @Override
  public void adapterResult(BaseAdapter adapter, Object data, int position) {
    if (adapter instanceof PlaneScheduleAdapter) {
      if (data instanceof PlaneScheduleEntity) {
        final PlaneScheduleEntity selected = (PlaneScheduleEntity) data;
        // Mode 1 stops any loading and opens the booking form. It passes the original extras plus
        // the current date and the chosen flight's routes, product and flight number.
        if (planeScheduleAdapter.getCurrent_mode() == 1) {
          cancelAllRequest();

          //continue to PesawatFormActivity
          Bundle previous = getIntent().getExtras();
          Bundle arg = new Bundle(previous);
          arg.putString(String.valueOf(14), scheduleMessage.getValueFromAdditional_data(14));
          arg.putString(String.valueOf(15), scheduleMessage.getValueFromAdditional_data(15));

          arg.putStringArray("routes:tag", selected.getRoutes());
          arg.putSerializable("product:tag", selected.getMaskapai());
          arg.putString("flight:tag", selected.getNo_penerbangan());

          Affinity.launch(this, PesawatFormActivity.class, arg);
        } else if (planeScheduleAdapter.getCurrent_mode() == 2) {
          // Price checks wait for the full batch. For example, with 3 airlines and only 2 handled,
          // 2 < 3 shows the wait message instead.
          if (currentMaskapaiProgress.get() < available_plane_list.size()) {
            Affinity.info(this, false, "Untuk cek harga mohon tunggu sampai proses pencarian jadwal selesai!");
            return;
          }

          //check current_price
          TicketingHelper.pesawatCheckPrice(this, scheduleMessage, selected, new BBCallback<PesawatMessage>() {

            @Override
            public void do_callback(int action_type, PesawatMessage result) {
              // On success the server's price from slot 67 replaces the row's price. The row at
              // the captured position is redrawn.
              if (result.isOK()) {
                String price = result.getValueFromAdditional_data(67);
                planeScheduleAdapter.getItem(position).setPrice(price);
                planeScheduleAdapter.notifyItemChanged(position);
              }
            }
          });
        } else if (planeScheduleAdapter.getCurrent_mode() == 3) {
          // Mode 3 waits for the same full batch and then opens the info screen for a result. It
          // passes the row position, which comes back in onActivityResult.
          if (currentMaskapaiProgress.get() < available_plane_list.size()) {
            Affinity.info(this, false, "Untuk cek detail jadwal mohon tunggu sampai proses pencarian jadwal selesai!");
            return;
          }

          //continue to PesawatInfoActivity
          Bundle previous = getIntent().getExtras();
          Bundle arg = new Bundle(previous);
          arg.putString(String.valueOf(14), scheduleMessage.getValueFromAdditional_data(14));
          arg.putString(String.valueOf(15), scheduleMessage.getValueFromAdditional_data(15));
          //add extra argument
          arg.putStringArray("routes:tag", selected.getRoutes());
          arg.putString("price:tag", selected.getPrice());
          arg.putParcelable("product:tag", selected.getMaskapai());
          arg.putInt("position:tag", position);
          arg.putString("flight:tag", selected.getNo_penerbangan());

          Affinity.listen(this, PesawatInfoActivity.class, PLANE_INFO_REQUEST_CODE, arg);
        }
      }
    }
  }

  @Override
  public void onDialogClosing(BaseDialogFragment dialog, Object paramObject) {
    // The adapter is cleared first. It is then refilled either with the rows that pass every check
    // or, when no FilterData arrives, with the whole unfiltered list.
    if (dialog instanceof PesawatScheduleFilterFragment) {
      planeScheduleAdapter.clear();
      if (paramObject instanceof PesawatScheduleFilterFragment.FilterData) {
        last_filter_data = (PesawatScheduleFilterFragment.FilterData) paramObject;
        ArrayList<PlaneScheduleEntity> filtered_result = new ArrayList<>();
        for (PlaneScheduleEntity entity : plane_schedule_master) {
          boolean
              filter_maskapai = last_filter_data.isContainMaskapai(entity.getMaskapai().getAria_data()),
              filter_jam_berangkat = false,
              filter_jam_tiba = false,
              filter_harga = false,
              filter_transit = false;

          //check jam berangkat
          Calendar calendar = Calendar.getInstance();
          // Times are compared as minutes since midnight against an hour range, with both ends
          // included. For a range [6, 12], a 12:00 departure (720) passes and 12:30 (750) fails. A
          // missing time or missing range passes.
          if (entity.getEstimated_time_start() != null && last_filter_data.getJam_berangkat() != null) {
            calendar.setTime(entity.getEstimated_time_start());
            int
                minute_now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE),
                minute_start = last_filter_data.getJam_berangkat()[0] * 60,
                minute_end = last_filter_data.getJam_berangkat()[1] * 60;

            filter_jam_berangkat = (minute_now >= minute_start && minute_now <= minute_end);
          } else {
            filter_jam_berangkat = true;
          }

          //check jam tiba
          if (entity.getEstimated_time_end() != null && last_filter_data.getJam_tiba() != null) {
            calendar.setTime(entity.getEstimated_time_end());
            int
                minute_now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE),
                minute_start = last_filter_data.getJam_tiba()[0] * 60,
                minute_end = last_filter_data.getJam_tiba()[1] * 60;

            filter_jam_tiba = (minute_now >= minute_start && minute_now <= minute_end);
          } else {
            filter_jam_tiba = true;
          }

          //check harga
          if (Var.toDouble(entity.getPrice(), 0) >= last_filter_data.getFilter_harga()[0] && Var.toDouble(entity.getPrice(), 0) <= last_filter_data.getFilter_harga()[1]) {
            filter_harga = true;
          }

          //check transit
          if (
              (entity.getTransitCount() == 0 && last_filter_data.getFilter_transit()[0]) ||
                  (entity.getTransitCount() == 1 && last_filter_data.getFilter_transit()[1]) ||
                  (entity.getTransitCount() == 2 && last_filter_data.getFilter_transit()[2]) ||
                  (entity.getTransitCount() == 3 && last_filter_data.getFilter_transit()[3])) {
            filter_transit = true;
          }

          if (ApiConfig.isLoggable())
            Log.e("Filter Pesawat Result", Arrays.toString(new boolean[]{filter_maskapai, filter_jam_berangkat, filter_jam_tiba, filter_harga, filter_transit}));
          // A row is kept only when all five checks pass at once.
          if (filter_maskapai && filter_jam_berangkat && filter_jam_tiba && filter_harga && filter_transit) {
            filtered_result.add(entity);
          }
        }

        // Filtered rows are sorted by the entity's own natural ordering before they are shown.
        Collections.sort(filtered_result);
        planeScheduleAdapter.updateList(filtered_result);
      } else {
        last_filter_data = null;
        planeScheduleAdapter.updateList(plane_schedule_master);
      }
    }
  }

  @Override
  public void onDialogClosed(BaseDialogFragment dialog) {

  }

  @Override
  public View getViewForShowCase(String tag, @StringRes int title_res) {
    // Every showcase tag points at the date control.
    return findViewById(R.id.plane_control_date);
  }

  @Override
  public void onShowcaseDismiss(String tag, MaterialShowcaseView showcase, int showcase_id) {

  }

  @Override
  public Activity getShowcaseInvoker() {
    return this;
  }

  private void initUI() {
    // Slots 12 and 13 hold the origin and destination codes. Their names come from the stored
    // route map, with "-" used when a code is not found.
    String first_code = scheduleMessage.getValueFromAdditional_data(12);
    String last_code = scheduleMessage.getValueFromAdditional_data(13);
    String first_name = Var.toString(rute_map.get(first_code), "-");
    String last_name = Var.toString(rute_map.get(last_code), "-");

    setTitle(first_name + " - " + last_name);

    //setup selected date
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(DateTime.parse(scheduleMessage.getValueFromAdditional_data(14), "yyyy-MM-dd"));
    attachDate(calendar);

    //setup list plane_schedule
    RecyclerView schedule_container = (RecyclerView) findViewById(R.id.plane_schedule_container);
    schedule_container.setLayoutManager(new LinearLayoutManager(this));
    schedule_container.setNestedScrollingEnabled(false);
    planeScheduleAdapter = new PlaneScheduleAdapter(this, first_code, last_code);
    planeScheduleAdapter.setViewAnimator(ViewAnimator.createAnimator(schedule_container));
    // The adapter receives the value that TicketingHelper.getSelisihWaktu computes from the
    // provinces found for both city names.
    planeScheduleAdapter.set_selisih_waktu(TicketingHelper.getSelisihWaktu(dataSession,
                                                                           MessageParser.getProvinceByCity(dataSession.retrieve("prop:temp:city"), first_name),
                                                                           MessageParser.getProvinceByCity(dataSession.retrieve("prop:temp:city"), last_name)));
    if (planeScheduleAdapter.getCollection().size() > 0) {
      planeScheduleAdapter.notifyDataSetChanged();
    }
    schedule_container.setAdapter(planeScheduleAdapter);

    //setup swipe refresh
    swipe_refresh = (SwipeRefreshLayout) findViewById(R.id.plane_scroll);
    swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

      @Override
      public void onRefresh() {
        // The pull spinner is dismissed at once and swiping is turned off. The afterProcess
        // callback turns it back on when the reply for the last airline in the list arrives.
        swipe_refresh.setRefreshing(false);
        swipe_refresh.setEnabled(false);
        refreshAllSchedules();
      }
    });
  }

  private void refreshAllSchedules() {
    // Old requests are cancelled before messageSenders is cleared; the other order would lose the
    // references needed to cancel them.
    cancelAllRequest();
    selected_maskapai_list.clear();
    planeScheduleAdapter.clear();
    planeScheduleAdapter.setLoadingState(false);
    planeScheduleAdapter.setHiddenState(true);
    swipe_refresh.setEnabled(false);

    // The controls are hidden and their listeners removed, so the date and filter cannot be
    // changed while a batch is loading. showAllSchedules attaches them again.
    findViewById(R.id.plane_control).setVisibility(View.GONE);
    findViewById(R.id.plane_control_date).setOnClickListener(null);
    findViewById(R.id.plane_control_filter).setOnClickListener(null);

    findViewById(R.id.plane_queue_indicator).setVisibility(View.VISIBLE);
    currentMaskapaiProgress.set(0);
    // Raising the generation makes every callback still pending from the previous batch return
    // early instead of mixing old rows into the new lists.
    scheduleGeneration++;

    minPrice = Double.MAX_VALUE;
    maxPrice = 2;

    plane_schedule_master.clear();
    messageSenders.clear();

    if (ApiConfig.isLoggable()) Log.e("PesawatSchedule", "START ALL:" + System.currentTimeMillis());

    // Starts every airline's request at once. Replies arrive in any order and each one is counted
    // in handleSchedule.
    for (String maskapai : available_plane_list) {
      refreshSchedule(maskapai);
    }
  }

  private void refreshSchedule(final String maskapai) {
    // Each request is a copy of the shared message with this airline's code and step 3, so
    // concurrent requests do not overwrite each other's product code.
    PesawatMessage requestMessage = new PesawatMessage(scheduleMessage);
    requestMessage.setProductCode(maskapai);
    requestMessage.setStep(3);
    final int generation = scheduleGeneration;

    MessageComposer composer = new MessageComposer(1, "");
    // The tag is distinct per airline: the favorit key, a colon, and the airline code.
    composer.setConnection_tag(getConnectionTag(maskapai));
    composer.setData_type(1);
    composer.setRequest_method("POST");
    composer.setIs_credential(true);
    composer.setIs_encrypted(true);
    composer.setIs_show_progress(false);
    composer.setMessageProcess(new MessageProcess() {

      @Override
      public void preProcess() {
        if (ApiConfig.isLoggable())
          Log.e("PesawatSchedule", "START " + maskapai + ":" + System.currentTimeMillis());
      }

      @Override
      public void backgroundProcess(long progress, long total, boolean is_uploading) {

      }

      @Override
      public void afterProcess(BaseMessage result) {
        if (generation != scheduleGeneration) return;
        // Swiping returns only when the reply for the last airline in the list arrives, whatever
        // order the other replies come in.
        if (available_plane_list.get(available_plane_list.size() - 1).equals(maskapai)) {
          swipe_refresh.setEnabled(true);
        }
        final PesawatMessage responseMessage = new PesawatMessage(result);
        if (responseMessage.isOK()) {
          // Slot 47 separates flights with "#", legs with "::" and fields with "|". The first
          // field of the first leg is the flight number; it becomes the map key and is blanked
          // inside the leg data.
          String[] schedules = responseMessage.getValueFromAdditional_data(47).split("#");
          final HashMap<String, String[][]> flight_schedule_maps = new HashMap<>();

          for (String flight : schedules) {
            String[] routes = Var.arrayFilter(flight.split("::"));
            String[][] route_info = new String[routes.length][];
            String no_penerbangan = "";
            for (int i = 0; i < routes.length; i++) {
              String[] info = Var.arrayFilter(routes[i].split("\\|"));
              if (i == 0) {
                no_penerbangan = info[0];
                info[0] = "";
              }

              route_info[i] = Var.arrayFilter(info);
            }

            // Keyed by flight number, so a repeated flight number keeps only its last set of legs.
            flight_schedule_maps.put(no_penerbangan, route_info);
          }

          //get cashback
          TicketingHelper.getCashback(PesawatScheduleActivity.this, maskapai, new BBCallback<String>() {
            @Override
            public void do_callback(int action_type, String result) {
              // Cashback is fetched after the schedules. A reply that is not a JSON array stores
              // an empty tier list, so every row of this airline gets cashback "0".
              if (generation != scheduleGeneration) return;
              try {
                JSONArray cashback_data = new JSONArray(result);
                cashback.put(maskapai, Mapper.jsonToList(cashback_data));
              } catch (JSONException e) {
                cashback.put(maskapai, new ArrayList<HashMap<String, Object>>());
              }

              handleSchedule(maskapai, flight_schedule_maps);
            }
          });
        } else if (responseMessage.isCancelled()) {
          handleSchedule(maskapai, null);
        } else {
          handleSchedule(maskapai, null);
        }
      }
    });

    MessageSender schedule_transact = new MessageSender(PesawatScheduleActivity.this, composer);
    schedule_transact.setRequestMessage(requestMessage);
    schedule_transact.execute();

    messageSenders.add(schedule_transact);
  }

  private void handleSchedule(final String maskapai, final HashMap<String, String[][]> flight_schedule_maps) {
    if (ApiConfig.isLoggable())
      Log.e("PesawatSchedule", "END " + maskapai + ":" + System.currentTimeMillis());
    // Captured on the main thread, so the background task can tell in onPostExecute whether a
    // refresh happened while it ran.
    final int generation = scheduleGeneration;

    // A null or empty schedule map skips the task and only counts the airline as finished.
    if (flight_schedule_maps != null && !flight_schedule_maps.isEmpty()) {
      // Entities are built off the main thread. Adding them to the lists, sorting and visibility
      // changes happen in onPostExecute.
      new AsyncTask<String, Void, String>() {
        // built_produk and built_entities grow together, so index i in one matches index i in the
        // other.
        private final ArrayList<ProdukListEntity> built_produk = new ArrayList<>();
        private final ArrayList<PlaneScheduleEntity> built_entities = new ArrayList<>();

        @Override
        protected String doInBackground(String... flight_ids) {
          for (String flight_id : flight_ids) {
            String[][] info = flight_schedule_maps.get(flight_id);
            if (info.length != 0) {
              String[] schedule_item = new String[info.length];
              String no_penerbangan = "";
              try {
                for (int index = 0; index < info.length; index++) {
                  // Each leg's first field is a ";"-separated string. Item 10 of the first leg
                  // gives the flight number used for the product lookup. An index error stops the
                  // loop and leaves the remaining legs null.
                  String[] temp = info[index][0].split(";");
                  if (no_penerbangan.isEmpty()) {
                    no_penerbangan = temp[10];
                  }
                  schedule_item[index] = info[index][0];
                }
              } catch (IndexOutOfBoundsException e) {

              }

              //jika informasi tersedia berarti available
              if (!Var.getIgnoreBound(schedule_item, 0, "").startsWith("0;")) {
                //check if maskapai available on flight_produk
                String code = maskapai + "_" + (no_penerbangan.length() > 2 ? no_penerbangan.substring(0, 2) : "");
                ProdukListEntity flight_produk = null;
                if (icon_map.containsKey(code)) {
                  flight_produk = icon_map.get(code);
                } else if (icon_map.containsKey(maskapai)) {
                  flight_produk = icon_map.get(maskapai);
                }
                if (flight_produk != null) {
                  built_produk.add(flight_produk);
                  built_entities.add(new PlaneScheduleEntity(flight_produk, flight_id, schedule_item));
                }
              }
            }
          }

          return "OK";
        }

        @Override
        protected void onPostExecute(String s) {
          // A result from an older batch is thrown away without touching the lists or the progress
          // counter, because the refresh has already reset both.
          if (generation != scheduleGeneration) return;
          for (int i = 0; i < built_entities.size(); i++) {
            ProdukListEntity flight_produk = built_produk.get(i);
            if (!selected_maskapai_list.contains(flight_produk)) {
              selected_maskapai_list.add(flight_produk);
            }
            PlaneScheduleEntity entity = built_entities.get(i);
            entity.setCashback(getCashback(maskapai, String.valueOf(entity.getPrice())));

            //select min-max
            double price = Var.toDouble(entity.getPrice(), 0);
            if (minPrice > price && price >= 2) minPrice = price;
            if (maxPrice < price && price >= 2) maxPrice = price;

            // Rows are appended without redrawing each one. The list is then sorted once and
            // either revealed or redrawn in a single pass.
            planeScheduleAdapter.appendData(entity, false);
            plane_schedule_master.add(entity);
          }
          if (planeScheduleAdapter.getOrganicItemCount() > 0) {
            planeScheduleAdapter.sort();
            if (planeScheduleAdapter.isHidden()) {
              planeScheduleAdapter.setHiddenState(false);
            } else {
              planeScheduleAdapter.notifyDataSetChanged();
            }
          }

          // The last airline to finish, in any order, is the one that opens the controls through
          // showAllSchedules.
          if (currentMaskapaiProgress.incrementAndGet() >= available_plane_list.size()) {
            showAllSchedules();
          }
        }
      }.execute(flight_schedule_maps.keySet().toArray(new String[flight_schedule_maps.size()]));
    } else {
      if (currentMaskapaiProgress.incrementAndGet() >= available_plane_list.size()) {
        showAllSchedules();
      }
    }
  }

  private String getCashback(String maksapai, String total) {
    String cashback = "0";
    // The price is parsed as an int, with unparseable values treated as 0. Tiers are inclusive at
    // both ends and a later matching tier replaces an earlier one. With tiers 0–500000 → 10000 and
    // 400000–1000000 → 20000, a price of 450000 gets "20000".
    int price = Var.toInt(total, 0);
    ArrayList<HashMap<String, Object>> cb_list = this.cashback.containsKey(maksapai) ? (ArrayList<HashMap<String, Object>>) this.cashback.get(maksapai) : new ArrayList<HashMap<String, Object>>();
    for (HashMap<String, Object> cb_item : cb_list) {
      if (Var.toInt(cb_item.get("min_price"), 0) <= price && Var.toInt(cb_item.get("max_price"), 0) >= price) {
        cashback = Var.toString(cb_item.get("cashback"), "0");
      }
    }

    return cashback;
  }

  private void showAllSchedules() {
    if (ApiConfig.isLoggable()) Log.e("PesawatSchedule", "END ALL:" + System.currentTimeMillis());
    //sort schedule result
    Collections.sort(plane_schedule_master);

    if (planeScheduleAdapter.isHidden()) planeScheduleAdapter.setHiddenState(false);
    findViewById(R.id.plane_control_date).setOnClickListener(PesawatScheduleActivity.this);
    View plane_btn_filter = findViewById(R.id.plane_control_filter);
    // The filter is enabled only when at least one airline produced rows; otherwise it is shown
    // read-only with no listener.
    if (!selected_maskapai_list.isEmpty()) {
      WidgetHelper.setReadonly(plane_btn_filter, false, true);
      plane_btn_filter.setOnClickListener(PesawatScheduleActivity.this);
    } else {
      WidgetHelper.setReadonly(plane_btn_filter, true, true);
    }

    findViewById(R.id.plane_control).setVisibility(View.VISIBLE);
    findViewById(R.id.plane_queue_indicator).setVisibility(View.GONE);
  }

  private void attachDate(Calendar ticket_date) {
    // Adds the numbers in slots 16, 17 and 18, with unparseable values counted as 0. For example,
    // 2, 1 and 0 give "3 penumpang" in the subtitle.
    int total_passengger = Var.toInt(scheduleMessage.getValueFromAdditional_data(16), 0)
        + Var.toInt(scheduleMessage.getValueFromAdditional_data(17), 0)
        + Var.toInt(scheduleMessage.getValueFromAdditional_data(18), 0);
    getToolbar().setSubtitle(DateTime.format(ticket_date.getTime(), "EEEE, dd MMMM yyyy") + ", " + total_passengger + " penumpang");
    // Both date slots receive the same yyyy-MM-dd date, and the next refresh sends it.
    scheduleMessage.setAdditional_dataValue(14, DateTime.format(ticket_date.getTime(), "yyyy-MM-dd"));
    scheduleMessage.setAdditional_dataValue(15, DateTime.format(ticket_date.getTime(), "yyyy-MM-dd"));
  }

  private String getConnectionTag(String maskapai_code) {
    return MenuConfig.getFavoritKey(this) + ":" + maskapai_code;
  }

  private void cancelAllRequest() {
    // Only cancels the senders. The list is emptied by refreshAllSchedules, so calling this twice
    // cancels the same senders again.
    for (MessageSender transact : messageSenders) {
      transact.cancel();
    }
  }

}
