/*
 * Shows the details of one flight offer passed in the launching intent's extras: the route
 * endpoints, a formatted date, the price per person and a list of flight segments parsed from a
 * '>'-separated string. onCreate loads the schedule message, the airline icon map and the
 * route-name map, and then initUI fills the views. initUI also picks which buttons show, based on
 * whether a price came in and on the RO flag. When no price is present, the second button asks the
 * server for one through TicketingHelper, shows it, and sets an OK result carrying the price and
 * the list position for the caller.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.AirplaneRoute2Entity;
import com.bm.sc.bebasbayar.adapter.entity.AirplaneRouteEntity;
import com.bm.sc.bebasbayar.adapter.entity.PlaneScheduleEntity;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.list.AirplaneRoute2Adapter;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.TicketingHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.message.mp.PesawatMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Locales;

import java.util.ArrayList;
import java.util.HashMap;

public class PesawatInfoActivity extends BaseActivity implements AdapterInvoker<AirplaneRoute2Entity> {

    /**
     * Extra keys used by the launching screen; the route endpoints and the date are read instead
     * under the plain keys "12", "13" and "14".
     */
    public final static String POSITION_TAG = "position:tag";
    public final static String RO_TAG = "ro:tag";
    public final static String FLIGHT_TAG = "flight:tag";
    public final static String PRODUCT_TAG = "product:tag";
    public final static String ROUTES_TAG = "routes:tag";
    public final static String PRICE_TAG = "price:tag";

    /**
     * Airline entries keyed by product code; initUI also looks up keys of the form code plus "_"
     * plus a two-character flight prefix to switch the logo for each segment.
     */
    private HashMap<String,ProdukListEntity> icon_map;
    /**
     * Maps route codes to display names; unknown codes fall back to "n/a" in the header, or to the
     * raw code for each segment's airport.
     */
    private HashMap<String,String> rute_map;
    private PesawatMessage scheduleMessage;
    /**
     * Kept as a field so the price-check callback can update it after initUI has run.
     */
    private TextView plane_info_price;
    /**
     * Row index in the caller's list, echoed back in the result intent; stays -1 when the extra is
     * absent.
     */
    private int position = -1;

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    @Override
    protected String getClassSimpleName() {
        return "pesawatinfo";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_pesawat_info;
    }

    @Override
    public Activity getInvokerActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Without extras nothing can be shown, so a warning dialog is raised and the activity
        // finishes when the dialog is dismissed.
        if(extras != null) {
            scheduleMessage = TicketingHelper.getPesawatMessageFromBundle(this,extras);
            icon_map = TicketingHelper.getMaskapaiMap();
            // Route names come from a value stored in the data session, not from the intent.
            rute_map = MessageParser.parsePesawatRoute(dataSession.retrieve("prop:temp:route"));
            position = extras.getInt(POSITION_TAG,position);
            initUI(extras);
        } else {
            Affinity.info(this, 2, getString(R.string.title_warning), getString(R.string.plane_err_empty_data), new BBCallback<Boolean>() {
                @Override public void do_callback(int result, Boolean data) {finish();}
            });
        }
    }

    @Override public void adapterResult(BaseAdapter adapter, AirplaneRoute2Entity data, int result) { }
    @Override public void onClick(View v) {
        Bundle extras = getIntent().getExtras();
        if(v.getId() == R.id.plane_info_action) {
            // Proceeds to the booking form and forwards every extra unchanged.
            Affinity.launch(this, PesawatFormActivity.class, getIntent().getExtras());

        } else if(v.getId() == R.id.plane_info_action_2) {
            if(extras == null) return;
            ProdukListEntity plane = (ProdukListEntity) extras.getSerializable(PesawatInfoActivity.PRODUCT_TAG);
            // The product and the route array from ROUTES_TAG form the price request, so without a
            // product the click does nothing.
            if(plane == null) return;
            String[] flightRoute = extras.getStringArray(PesawatInfoActivity.ROUTES_TAG);
            PlaneScheduleEntity entity = new PlaneScheduleEntity(plane, "", flightRoute);
            TicketingHelper.pesawatCheckPrice(this,scheduleMessage,entity,new BBCallback<PesawatMessage>() {
                @Override
                public void do_callback(int result, PesawatMessage data) {
                    String adt1 = data.getValueFromAdditional_data(67);
                    // An empty value or "0" in additional field 67 leaves the screen unchanged,
                    // with the check button still visible for another try.
                    if(adt1.isEmpty() || adt1.equals("0")) return;
                    plane_info_price.setText(Locales.money(adt1)+"/org");
                    // Once a price is known, the booking button replaces the check button,
                    // matching how initUI picks buttons when a price is passed in.
                    findViewById(R.id.plane_info_action).setVisibility(View.VISIBLE);
                    findViewById(R.id.plane_info_action_2).setVisibility(View.GONE);
                    Intent ires = new Intent();
                    ires.putExtra("price",adt1);
                    ires.putExtra("position",position);
                    // The result is only set here; the caller receives the price and position once
                    // this activity finishes, for example through the third button.
                    setResult(Activity.RESULT_OK,ires);

                }
            });


        } else if(v.getId() == R.id.plane_info_action_3) {
            finish();
        } else super.onClick(v);
    }

    /*------------------------------------
        Private UI Functions
    --------------------------------------*/
    private void initUI(Bundle extras) {

        ProdukListEntity plane = extras.getParcelable(PRODUCT_TAG);
        if(plane == null) {
            Affinity.info(this, 2, getString(R.string.title_warning), getString(R.string.plane_err_empty_data), new BBCallback<Boolean>() {
                @Override public void do_callback(int result, Boolean data) {finish();}
            });
            return;
        }
        String price = extras.getString(PesawatInfoActivity.PRICE_TAG,"");
        boolean isRO = extras.getBoolean(PesawatInfoActivity.RO_TAG, false);

        //route
        StringBuilder place = new StringBuilder();
        // The header route reads "origin - destination", each looked up in rute_map, and a missing
        // name shows "n/a".
        place.append(Var.toString(rute_map.get(extras.getString(String.valueOf(12))),"n/a"));
        place.append(" - ");
        place.append(Var.toString(rute_map.get(extras.getString(String.valueOf(13))),"n/a"));
        ((TextView)findViewById(R.id.plane_info_route)).setText(place);
        //date
        String date = DateTime.parse(extras.getString(String.valueOf(14)), "yyyy-MM-dd", "EEEE, dd MMMM yyyy");
        ((TextView)findViewById(R.id.plane_info_date)).setText(date);
        //price
        plane_info_price = findViewById(R.id.plane_info_price);
        if(price.isEmpty()) plane_info_price.setText("-");
        else plane_info_price.setText(Locales.money(price)+"/org");
        //airplane
        if(plane.getDrawable_res() == null) {
            // Entities without a drawable take the logo from the airline map entry that has the
            // same code.
            plane.setDrawable_res(icon_map.get(plane.getCode()).getDrawable_res());
        }
        int image = plane.getDrawable_res();
        String title = plane.getName();
        ArrayList<AirplaneRoute2Entity> data = new ArrayList<>();
        // Each '>'-separated part is one segment of space-separated tokens. With more than four
        // tokens, "XX 123 AAA BBB 06:00-08:50" gives flight XX123, airports AAA and BBB, and times
        // 06:00 and 08:50. Otherwise the first token alone is the flight number, as in "XX123 AAA
        // BBB 06:00-08:50".
        String[] flights = extras.getString(FLIGHT_TAG,"").split("\\>");
        String pflight = "";
        for(int a=0;a<flights.length;a++) {
            String route = flights[a].trim();
            String[] row = route.split(" ");
            String f; String[] aTime; String airport1, airport2, time1, time2;
            if(row.length > 4) {
                f = Var.getIgnoreBound(row,0,"");
                f += Var.getIgnoreBound(row,1,"");
                aTime = Var.getIgnoreBound(row,4,"-").split("\\-");
                airport1 = Var.getIgnoreBound(row,2,"-");
                airport2 = Var.getIgnoreBound(row,3,"-");
            } else {
                f = Var.getIgnoreBound(row,0,"");
                aTime = Var.getIgnoreBound(row,3,"-").split("\\-");
                airport1 = Var.getIgnoreBound(row,1,"-");
                airport2 = Var.getIgnoreBound(row,2,"-");
            }
            time1 = Var.getIgnoreBound(aTime,0,"-");
            time2 = Var.getIgnoreBound(aTime,1,"-");
            // When the flight number differs from the previous segment's, the key becomes the
            // product code plus "_" plus its first two characters, e.g. "CODE_XY". This happens
            // only if the flight number is longer than two characters; otherwise the key is
            // "CODE_". A hit switches logo and name for this segment and every later one, since
            // image and title carry over between iterations.
            if(a > 0 && !pflight.equals(f)) {
                String pre1 = f.length() > 2 ? f.substring(0,2) : "";
                pre1 = plane.getCode()+"_"+pre1;
                if(icon_map.containsKey(pre1)) {
                    ProdukListEntity p2 = icon_map.get(pre1);
                    image = p2.getDrawable_res();
                    title = p2.getName();
                }
            }
            AirplaneRouteEntity route1 = new AirplaneRouteEntity(1);
            route1.setTime(time1); route1.setFlight_number(f);
            route1.setAirport(Var.toString(rute_map.get(airport1),airport1));
            if(a > 0) {
                // data gains exactly one entry per iteration, so index a-1 is the previous
                // segment, and its arrival time is handed to this departure row.
                AirplaneRoute2Entity last = data.get(a-1);
                route1.setPrevious_route_last_time(last.getArrival().getTime());
            }
            AirplaneRouteEntity route2 = new AirplaneRouteEntity(2);
            route2.setTime(time2); route2.setFlight_number(f);
            route2.setAirport(Var.toString(rute_map.get(airport2),airport2));
            AirplaneRoute2Entity flight = new AirplaneRoute2Entity(f,title);
            flight.setAirline_logo(image); flight.setDeparture(route1); flight.setArrival(route2);
            data.add(flight);
            pflight = f;
        }
        AirplaneRoute2Adapter airplaneRouteAdapter = new AirplaneRoute2Adapter(this);
        airplaneRouteAdapter.updateList(data);
        RecyclerView rv = findViewById(R.id.plane_flight_route);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setNestedScrollingEnabled(false);
        rv.setAdapter(airplaneRouteAdapter);
        // The booking button shows only with a known price and no RO flag, and the check-price
        // button only with no price and no RO flag; with RO both are hidden.
        findViewById(R.id.plane_info_action).setVisibility( (price.isEmpty()||isRO) ? View.GONE : View.VISIBLE );
        findViewById(R.id.plane_info_action).setOnClickListener(this);
        findViewById(R.id.plane_info_action_2).setVisibility( (!price.isEmpty()||isRO) ? View.GONE : View.VISIBLE );
        findViewById(R.id.plane_info_action_2).setOnClickListener(this);
        findViewById(R.id.plane_info_action_3).setOnClickListener(this);

    }

    private String parseRoute(String route) {
        return parseRoute(route,false);
    }
    /**
     * Builds an HTML-style summary from a ';'-separated record that must have at least 13 fields,
     * reading fields 8 to 12. With next set, the arrival time comes from field 4, or from field 9
     * as usual when field 4 is blank.
     */
    private String parseRoute(String route, boolean next) {
        String[] row = route.split(";");
        String arrival = row[9];
        if(next) {
            arrival = row[4];
            if(arrival.trim().isEmpty()) arrival = row[9];
        }
        StringBuilder b = new StringBuilder();
        b.append("Nomor Penerbangan: ").append(row[10]).append("<br/>");
        b.append("Keberangkatan: ").append(Var.toString(rute_map.get(row[11]),row[11]));
        b.append(" ").append(row[8]).append("<br/>");
        b.append("Tiba: ").append(Var.toString(rute_map.get(row[12]),row[12]));
        b.append(" ").append(arrival);
        return b.toString();
    }

}
