/*
 * Shows a train (or Railink) ticket search form and hands the filled-in search to
 * KeretaScheduleActivity. onCreate makes sure the station list is cached under
 * "prop:temp:station", fetching it first if needed, and only then runs initUI to bind views,
 * preset the route and set today's date. onClick drives the station picker, the date picker, the
 * route swap and the search checks. The chosen station codes and the date are kept as tags on
 * their views through WidgetHelper, and the search step reads them back from there.
 * onOptionChoosen and attachDate write those tags.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.account.CalendarFragment3;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.bebasbayar.ui.fragment.pesawat.AirportFragment;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Mapper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class KeretaActivity extends BaseActivity implements
        DatePickerDialog.OnDateSetListener,
        OptionListFragment.OnOptionChoosenListener {
    /**
     * Extra and saved-state key that switches the screen into Railink mode; it is also passed on
     * to the schedule screen.
     */
    public static final String IS_RAILINK = "is:railink";
    /**
     * The two request codes differ so that onOptionChoosen can tell whether a picked station
     * belongs to the origin or the destination field.
     */
    private static final int DESTINATION_REQUEST_CODE = 43234;
    private static final int ORIGINATION_REQUEST_CODE = 54345;
    private ActionBar actionBar;
    /**
     * Parsed from the cached station JSON in initUI; it gives the text shown for a preset station
     * code.
     */
    private HashMap<String, String> rute_map;
    private String pageTitle;
    private View train_date_holder;
    private DatePickerDialog date_dialog;
    private Spinner input_passenger_adult, input_passenger_baby;
    private boolean is_railink;
    private EditText input_origin, input_destination;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are bound only in initUI, so until the fetch's callback runs, input_origin and the
        // other fields stay null.
        if (dataSession.retrieve("prop:temp:station").isEmpty())
            getStationData(new BBCallback() {
                @Override
                public void do_callback(int Id, Object data) {
                    initUI(savedInstanceState);
                }
            });
        else
            initUI(savedInstanceState);
    }

    private void initUI(Bundle savedInstanceState) {
        rute_map = MessageParser.parseKeretaRoute(dataSession.retrieve("prop:temp:station"));
        input_origin = (EditText) findViewById(R.id.input_origin);
        input_destination = (EditText) findViewById(R.id.input_destination);

        // A restored state wins over the launch intent, so a recreated activity keeps its mode
        // even if the extras differ. A missing bundle means normal train mode.
        if (savedInstanceState != null)
            is_railink = savedInstanceState.getBoolean(IS_RAILINK, false);
        else {
            Bundle bdl = getIntent().getExtras();
            is_railink = bdl != null && bdl.getBoolean(IS_RAILINK, false);
        }

        actionBar = getSupportActionBar();
        String origin = "";
        String destination = "";
        TextView train_header = (TextView) findViewById(R.id.train_header);
        // In normal mode the station fields open the picker on tap and the route comes from the
        // saved favourite.
        if (!is_railink) {
            input_origin.setOnClickListener(this);
            input_destination.setOnClickListener(this);
            train_header.setText(R.string.train_bonjour);

            if (actionBar != null) {
                actionBar.setTitle(R.string.app_kereta);
                pageTitle = getString(R.string.app_kereta);
            }

            String favorite = configSession.retrieveMap("prop:conf:preference", "kereta");
            // The favourite is stored as "origin::destination". A missing part becomes "", so the
            // matching field is left unset.
            String[] favorites = favorite.split("::");
            origin = Var.getIgnoreBound(favorites, 0, "");
            destination = Var.getIgnoreBound(favorites, 1, "");
        } else {
            train_header.setText(R.string.train_railink_bonjour);
            input_origin.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            input_destination.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            if (actionBar != null) {
                actionBar.setTitle(R.string.app_railink);
                pageTitle = getString(R.string.app_railink);
            }

            origin = "MDN";
            destination = "KNM";
        }

        // A code is tagged onto the field together with its display name from rute_map. An empty
        // code leaves the field untouched.
        if (!origin.isEmpty())
            WidgetHelper.setProductIdTag(input_origin, origin, rute_map.get(origin));

        if (!destination.isEmpty())
            WidgetHelper.setProductIdTag(input_destination, destination, rute_map.get(destination));

        input_passenger_adult = (Spinner) findViewById(R.id.input_passenger_adult);
        input_passenger_baby = (Spinner) findViewById(R.id.input_passenger_baby);
        AdapterView.OnItemSelectedListener baby_check = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Babies above adults show a warning. This is checked when either the adult or the
                // baby selection changes.
                int adlt = Var.toInt(input_passenger_adult.getSelectedItem(), 0);
                int baby = Var.toInt(input_passenger_baby.getSelectedItem(), 0);
                findViewById(R.id.passenger_baby_warning).setVisibility(baby > adlt ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        // One listener serves both spinners so that the warning always compares the current values
        // of the pair.
        input_passenger_baby.setOnItemSelectedListener(baby_check);
        input_passenger_adult.setOnItemSelectedListener(baby_check);

        train_date_holder = findViewById(R.id.train_date_holder);
        train_date_holder.setOnClickListener(this);

        ((TextView) findViewById(R.id.btn_search)).setText(
                !is_railink ? "Cari Tiket Kereta" : "Cari Tiket Railink"
        );
        findViewById(R.id.btn_search).setOnClickListener(this);
        findViewById(R.id.train_route_swap).setOnClickListener(this);
        View train_retrieve_data = findViewById(R.id.train_retrieve_data);
        // The shortcut to a stored booking only appears when the "prop:temp:train:book" key holds
        // something.
        if (!dataSession.retrieve("prop:temp:train:book").isEmpty()) {
            train_retrieve_data.setVisibility(View.VISIBLE);
            train_retrieve_data.setOnClickListener(this);
        }

        Calendar calendar = Calendar.getInstance();
        date_dialog = DatePickerDialog.newInstance(
                this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE)
        );

        // The form starts on today's date, which also fills the date tag that the search check
        // reads.
        attachDate(calendar);
    }

    /**
     * Asks for the station list with a cacheable, unencrypted request that shows progress. The
     * callback fires after every reply, success or not.
     */
    private void getStationData(final BBCallback callback) {
        MessageComposer composer = new MessageComposer(7, "stations");
        composer.setIs_encrypted(false);
        composer.setIs_show_progress(true);
        composer.setIs_cacheable(true);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // Clearing the key before the request means a failed reply leaves it empty rather
                // than stale.
                dataSession.remove("prop:temp:station");
            }

            @Override
            public void afterProcess(BaseMessage baseMessage) {
                // Stored as a JSON string because both parseKeretaRoute and the picker in onClick
                // read it back from this key. An error reply is not stored, so the next visit
                // fetches the list again.
                if (baseMessage.getResponse_code().equals(BaseMessage.RESULT_UNSPECIFIED))
                    dataSession.store("prop:temp:station", Mapper.mapToJSON(baseMessage.getMap()).toString());
                // initUI runs here even after an error reply. rute_map is then built from an empty
                // value.
                if (callback != null) callback.do_callback(0, null);
            }

            @Override
            public void backgroundProcess(long prog, long size, boolean is_progress) {

            }
        });

        new MessageSender(this, composer).execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // input_origin is null while the station fetch is still pending, so the mode is read back
        // from the intent extras instead of the field.
        Bundle bdl = getIntent().getExtras();
        outState.putBoolean(IS_RAILINK, input_origin != null ? isRailink()
                : bdl != null && bdl.getBoolean(IS_RAILINK, false));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.input_origin || v.getId() == R.id.input_destination) {
            ArrayList<Object> stations = new ArrayList<>();
            boolean is_origination = v.getId() == R.id.input_origin;

            // The cached JSON is read again on each tap, so a refreshed station list is picked up
            // without rebuilding rute_map.
            Map<String, Object> names = Mapper.jsonToMap(dataSession.retrieve("prop:temp:station"));

            for (Map.Entry<String, Object> entry : names.entrySet()) {
                // Only list values are station groups. A plain string entry in the map is skipped,
                // and every other value is cast to a list of station maps.
                if (entry.getValue() instanceof String) continue;

                // Each group key becomes a header, followed by its stations. The station name gets
                // a "STASIUN " prefix, and the bare city name is used as the description.
                stations.add(new AirportFragment.AirportHeader(entry.getKey()));

                for (HashMap<String, Object> station : (ArrayList<HashMap<String, Object>>) entry.getValue()) {
                    String id = Var.toString(station.get("city_code"), "");
                    String name = "STASIUN " + Var.toString(station.get("city_name"), "");
                    String desc = Var.toString(station.get("city_name"), "");

                    stations.add(new AirportFragment.AirportEntity(id, name, desc, entry.getKey(),
                            is_origination ? R.drawable.ic_train_black_24dp : R.drawable.ic_subway_black_24dp
                    ));
                }
            }

            AirportFragment dialog = new AirportFragment();
            // The request code set here comes back in onOptionChoosen to decide which field gets
            // the choice.
            dialog.setArguments(dialog.setupDefaultBundle(
                    is_origination ? "Pilih kota/stasiun keberangkatan" : "Pilih kota/stasiun tujuan",
                    stations, is_origination ? ORIGINATION_REQUEST_CODE : DESTINATION_REQUEST_CODE)
            );
            dialog.show(getSupportFragmentManager(), "route_option");
        } else if (v.getId() == R.id.train_retrieve_data) {
            Affinity.purge(this, KeretaBookingActivity.class);
        } else if (v.getId() == R.id.train_date_holder) {
            // The allowed range runs from now to 90 days ahead. The preselected day is parsed from
            // the yyyyMMdd tag that attachDate last wrote.
            Calendar min_date = Calendar.getInstance();
            Calendar max_date = Calendar.getInstance();
            max_date.add(Calendar.DATE, 90);

            Calendar selected_date = Calendar.getInstance();
            selected_date.setTime(DateTime.parse(WidgetHelper.getProductIdTag(train_date_holder), "yyyyMMdd"));

            CalendarFragment3 cal = new CalendarFragment3();
            cal.setArguments(cal.setupDefaultBundle(min_date.getTimeInMillis(), max_date.getTimeInMillis(), selected_date.getTimeInMillis()));
            cal.setOnDialogClosingListener(new BaseDialogFragment.OnDialogClosingListener() {
                @Override
                public void onDialogClosing(BaseDialogFragment baseDialogFragment, Object o) {
                    // The closing listener gets the chosen day as a Calendar, and attachDate
                    // updates both the labels and the tag.
                    attachDate((Calendar) o);
                }

                @Override
                public void onDialogClosed(BaseDialogFragment baseDialogFragment) {

                }
            });
            cal.show(getSupportFragmentManager(), "TAG");
        } else if (v.getId() == R.id.train_route_swap) {
            // The origin tag and text are saved first, because the next call overwrites them with
            // the destination values.
            String origin_tag = WidgetHelper.getProductIdTag(input_origin);
            Editable origin_text = input_origin.getText();

            WidgetHelper.setProductIdTag(input_origin,
                    WidgetHelper.getProductIdTag(input_destination),
                    input_destination.getText());

            WidgetHelper.setProductIdTag(input_destination,
                    origin_tag,
                    origin_text);
        } else if (v.getId() == R.id.btn_search) {
            String origin = WidgetHelper.getProductIdTag(input_origin);
            String destination = WidgetHelper.getProductIdTag(input_destination);
            String slo_date = WidgetHelper.getProductIdTag(train_date_holder);
            int adl = Var.toInt(input_passenger_adult.getSelectedItem(), 0);
            int chd = Var.toInt(input_passenger_baby.getSelectedItem(), 0);
            // This works out to the larger of the adult and baby counts. For 2 adults and 3 babies
            // it is 3; for 3 adults and 1 baby it is also 3. The total seat count is kept
            // separately.
            int thd = chd > adl ? (chd - adl) + adl : adl;
            int total = adl + chd;

            // Only the first failing check shows a message, and nothing is launched until all of
            // them pass.
            if (origin.isEmpty())
                Affinity.info(this, false, getString(R.string.train_err_empty_departure));
            else if (destination.isEmpty())
                Affinity.info(this, false, getString(R.string.train_err_empty_arrival));
            else if (slo_date.isEmpty())
                Affinity.info(this, false, getString(R.string.train_err_empty_date));
            else if (origin.equals(destination))
                Affinity.info(this, false, getString(R.string.train_err_same_station));
            else if (thd > 4)
                Affinity.info(this, false, getString(R.string.train_err_passenger_limit_exceed, 4));
            else {
                // The bundle keys are the numbers turned into strings. The value stored under 19
                // is always 0, and the one under 85 is adults plus babies.
                Bundle bundle = new Bundle();
                bundle.putInt(String.valueOf(18), adl);
                bundle.putInt(String.valueOf(19), 0);
                bundle.putInt(String.valueOf(20), chd);
                bundle.putInt(String.valueOf(85), total);

                bundle.putString(String.valueOf(10), origin);
                bundle.putString(String.valueOf(11), destination);
                bundle.putString(String.valueOf(12), slo_date);
                bundle.putBoolean(IS_RAILINK, is_railink);

                Affinity.launch(this, KeretaScheduleActivity.class, bundle);
            }
        } else super.onClick(v);
    }

    @Override
    public void onOptionChoosen(OptionListFragment fragment, int code, ProdukListEntity entity) {
        // Results with any other request code are ignored. The picked entity's code becomes the
        // tag, its name becomes the field text, and the matching icon is refreshed.
        if (code == ORIGINATION_REQUEST_CODE || code == DESTINATION_REQUEST_CODE) {
            boolean is_origination = code == ORIGINATION_REQUEST_CODE;
            WidgetHelper.setProductIdTag(is_origination ? input_origin : input_destination, entity.getCode(), entity.getName());
            WidgetHelper.setProductIdDrawable((ImageView) findViewById(is_origination ? R.id.ffl_origin : R.id.ffl_destination), entity);
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int i, int i1, int i2) {
        // Starts from the current time and replaces only year, day and month. The month from the
        // picker is passed in unchanged as Calendar's zero-based value.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, i);
        cal.set(Calendar.DATE, i2);
        cal.set(Calendar.MONTH, i1);
        attachDate(cal);
    }

    /**
     * onSaveInstanceState reads the mode through this method once the views exist.
     */
    public boolean isRailink() {
        return is_railink;
    }

    /**
     * Fills the day number, the short month with the year, and the full weekday name in the device
     * locale. It then stores the date as a yyyyMMdd tag, which the date picker and the search step
     * parse back.
     */
    private void attachDate(Calendar calendar) {
        ((TextView) findViewById(R.id.train_date)).setText(String.valueOf(calendar.get(Calendar.DATE)));
        ((TextView) findViewById(R.id.train_month_year)).setText(calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + calendar.get(Calendar.YEAR));
        ((TextView) findViewById(R.id.train_day)).setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
        // The tag holds the date as four year digits, then two month digits and two day digits,
        // each zero-padded. The display text is left empty because the labels above show the date.
        WidgetHelper.setProductIdTag(train_date_holder, DateTime.format(calendar.getTime(), "yyyyMMdd"), "");
    }

    @Override
    public boolean isEligibleForFavorit() {
        return true;
    }

    @Override
    protected String getWikiNameSpace() {
        // Namespace BaseActivity uses to find this screen's help page.
        return "panduan_transaksi:tiket:kereta";
    }

    @Override
    protected String getClassSimpleName() {
        // Short name that BaseActivity uses for this screen.
        return "kereta";
    }

    @Override
    protected int getLayoutResource() {
        // Layout that supplies every view id looked up in initUI and onClick.
        return R.layout.activity_kereta;
    }
}
