/*
 * Runs the flight-search form: it makes sure the airline, route and airport data are cached in the
 * data session, then builds the form from that cache. On first use it may ask for a PIN, then
 * sends two requests, and builds the form only after both have answered. Picking an airport opens
 * a list of popular airports followed by domestic regions. Picking a date opens a calendar. The
 * search button checks the inputs and passes them as a bundle to the schedule screen. Origin,
 * destination and date are each stored as a tag on their widget, and that tag is what the search
 * button reads.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.PesawatMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.account.CalendarFragment3;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.bebasbayar.ui.fragment.pesawat.AirportFragment;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Mapper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PesawatActivity extends BaseActivity 
			implements AdapterInvoker<ProdukListEntity>, 
				OptionListFragment.OnOptionChoosenListener, DatePickerDialog.OnDateSetListener{
	
	/**
	 * Request codes that tell onOptionChoosen which field an airport list was opened for. They are
	 * passed to AirportFragment and come back with the chosen entity.
	 */
	private static final int ORIGINATION_REQUEST_CODE 	= 54345;
	private static final int DESTINATION_REQUEST_CODE 	= 43234;
	
	/**
	 * Maps route codes to display names, built from the cached route string in initUI. It is used
	 * to label the favourite origin and destination that are filled in ahead of time.
	 */
	private HashMap<String, String> rute_map;
	
	private EditText input_origin;
	private EditText input_destination;
	
	private Spinner input_passenger_adult;
	private Spinner input_passenger_child;
	private Spinner input_passenger_baby;
	
	private View plane_date_holder;

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_pesawat;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// An empty cached route string means the flight data has not been loaded yet in this data
		// session, so initUI is delayed until getFlightData calls back. Otherwise the form is
		// built at once from the cache.
		if (this.dataSession.retrieve("prop:temp:route").isEmpty()){
			BBCallback callback = new BBCallback() {
				
				@Override
				public void do_callback(int resultcode, Object temp) {
					initUI();
				}
			};
			
			// A valid session that did not come from a social-media login already has a merchant
			// PIN. Any other case asks for the PIN first, stores it and drops the social-media
			// flag, so that the request in getFlightData is sent with those credentials.
			if (appSession.isSessionValid() && !appSession.loggedFromSocmed()){
				getFlightData(callback);
			}else{
				Affinity.promptPIN(this, new BBCallback<String>() {
					@Override
					public void do_callback(int resultcode, String userpin) {
						appSession.store("prop:app:merchantpin", userpin);
						appSession.remove("prop:app:logged:sosmed");
						getFlightData(callback);
					}
				}, "");
			}
		}else{
			initUI();
		}
	}
	
	private void initUI(){
		rute_map = MessageParser.parsePesawatRoute(this.dataSession.retrieve("prop:temp:route"));
		// The "pesawat" preference holds the favourite origin and destination joined by "::". For
		// example "A::B" gives origin "A" and destination "B". A missing part falls back to "",
		// and then the field is left blank.
		String[] preferenceItems = this.configSession.retrieveMap("prop:conf:preference", "pesawat").split("::");
		String favorit_origin = Var.getIgnoreBound(preferenceItems, 0, "");
		String favorit_destination = Var.getIgnoreBound(preferenceItems, 1, "");
		
		input_origin = (EditText) findViewById(R.id.input_origin);
		input_origin.setOnClickListener(this);
		if (!favorit_origin.isEmpty()){
			WidgetHelper.setProductIdTag(input_origin, favorit_origin, rute_map.get(favorit_origin));
		}
		
		input_destination = (EditText) findViewById(R.id.input_destination);
		input_destination.setOnClickListener(this);
		if (!favorit_destination.isEmpty()){
			WidgetHelper.setProductIdTag(input_destination, favorit_destination, rute_map.get(favorit_destination));
		}
		
		input_passenger_adult = (Spinner) findViewById(R.id.input_passenger_adult);
		input_passenger_child = (Spinner) findViewById(R.id.input_passenger_child);
		input_passenger_baby = (Spinner) findViewById(R.id.input_passenger_baby);
		
		plane_date_holder = findViewById(R.id.plane_date_holder);
		plane_date_holder.setOnClickListener(this);
		
		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.plane_route_swap).setOnClickListener(this);
		
		// Sets today as the default departure date, which also writes the date tag that the search
		// button and the calendar read.
		attachDate(Calendar.getInstance());
		
		((TextView)findViewById(R.id.plane_adult_label)).setText(Compat.Html_fromHtml(getString(R.string.plane_label_dewasa)));
		((TextView)findViewById(R.id.plane_child_label)).setText(Compat.Html_fromHtml(getString(R.string.plane_label_anak)));
		((TextView)findViewById(R.id.plane_infant_label)).setText(Compat.Html_fromHtml(getString(R.string.plane_label_bayi)));
	}
	
	/**
	 * Sends two requests. The first refreshes the airline, route and airline-config keys. The
	 * second refreshes the popular and domestic airport lists. The callback, and so initUI, runs
	 * when both have succeeded, from whichever answers last.
	 */
	private void getFlightData(final BBCallback callback){
    	PesawatMessage message = new PesawatMessage(appSession.retrieve("prop:app:merchantid"), this.appSession.retrieve("prop:app:merchantpin"));
    	message.setProductCode("AIRPORT");
    	
    	MessageComposer mc = new MessageComposer(1, "");
		mc.setRequest_method("POST");
		mc.setData_type(1);
		mc.setIs_show_progress(false);
		mc.setIs_credential(true);
		mc.setIs_encrypted(true);
		mc.setMessageProcess(new MessageProcess() {
			@Override
			public void preProcess() {
				// All three keys are cleared before sending, so that the second request's check on
				// "prop:temp:route" only passes once this request has stored fresh values.
				dataSession.remove("prop:temp:maskapai");
				dataSession.remove("prop:temp:route");
				dataSession.remove("prop:temp:maskapai:config");
			}
    		@Override
			public void backgroundProcess(long totalBytes, long byteSent, boolean is_uploading) {}			
			@Override
			public void afterProcess(BaseMessage message) {
				PesawatMessage m = new PesawatMessage(message);
				if (m.isOK()){
					dataSession.store("prop:temp:maskapai", m.getValueFromAdditional_data(22));
					dataSession.store("prop:temp:route", m.getValueFromAdditional_data(47));
					dataSession.store("prop:temp:maskapai:config", m.getValueFromAdditional_data(25));
					// Only fires the callback if the other request has already stored the popular
					// list. If this request answers last, it is the one that builds the UI.
					if (!dataSession.retrieve("prop:temp:route:favorit").isEmpty()) callback.do_callback(1, null);
				}
			}
		});
		
		MessageSender sender = new MessageSender(this, mc);
		sender.setRequestMessage(message);
		sender.execute();
		
		
		MessageComposer composer = new MessageComposer(2, "ticketing/get_rute_airplane");
		composer.setIs_cacheable(true);
		composer.setIs_show_progress(false);
		composer.setIs_encrypted(false);
		composer.setMessageProcess(new MessageProcess() {
			@Override
			public void preProcess() {
				// Clearing the popular list here keeps the first request from treating a value
				// left over from an earlier run as a finished reply.
				dataSession.remove("prop:temp:route:favorit");
			}
    		@Override
			public void backgroundProcess(long totalBytes, long byteSent, boolean is_uploading) {}			
			@Override
			public void afterProcess(BaseMessage message) {
				APIMessageWrapper wrapper = new APIMessageWrapper(message);
				if (wrapper.isOK()){
					// Expects the first data entry to hold a "list_rute" map. In that map,
					// "Indonesia" maps region names to airport lists, and "Destinasi Populer" is a
					// list of popular airports. Both are stored as JSON strings for onClick to
					// read back.
					HashMap data = (HashMap) wrapper.getData().get(0);
					HashMap list_rute = (HashMap) data.get("list_rute");
					
					HashMap dom_rute = (HashMap) list_rute.get("Indonesia");
					ArrayList rute_favorit = (ArrayList) list_rute.get("Destinasi Populer");
					
					dataSession.store("prop:temp:route:favorit", Mapper.collectionToJSON(rute_favorit).toString());
					dataSession.store("prop:temp:route:domestik", Mapper.mapToJSON(dom_rute).toString());
					
					// Mirror of the check in the first request: the callback runs here only if the
					// route data has already arrived.
					if (!dataSession.retrieve("prop:temp:route").isEmpty()) callback.do_callback(1, null);
				}
			}
		});
		
		MessageSender sender2 = new MessageSender(this, composer);
		sender2.setRequestMessage(new APIMessageWrapper());
		sender2.execute();
    }

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.input_origin || v.getId() == R.id.input_destination){
			boolean isOriginClicked = v.getId() == R.id.input_origin;
			
			// The list mixes header objects and airport entities in display order. Each header is
			// followed by the airports under it.
			ArrayList<Object> airports = new ArrayList<Object>();
			
			
			airports.add(new AirportFragment.AirportHeader("Destinasi Populer"));
			
			// Collects the IDs of popular airports so that they are not listed a second time under
			// their region.
			Set<String> used_airport = new HashSet<String>();
			
			ArrayList<HashMap> populars = (ArrayList<HashMap>) (ArrayList) Mapper.jsonToList(this.dataSession.retrieve("prop:temp:route:favorit"));
			for (HashMap airport : populars) {
				String aptId = Var.toString(airport.get("airport_id"), "");
				String cityName = Var.toString(airport.get("nama_kota"), "");
				String aptName = Var.toString(airport.get("nama_bandara"), "");
				
				// The same entity type serves both pickers. Only the icon differs: takeoff for
				// origin, landing for destination.
				AirportFragment.AirportEntity item = new AirportFragment.AirportEntity(aptId, aptName, cityName, "Destinasi Populer", isOriginClicked ? R.drawable.ic_flight_takeoff_black_24dp : R.drawable.ic_flight_land_black_24dp);
				
				airports.add(item);
				used_airport.add(aptId);
			}
			
			Map<String, Object> domestiks = Mapper.jsonToMap(this.dataSession.retrieve("prop:temp:route:domestik"));
			
			for (Map.Entry<String, Object> region : domestiks.entrySet()) {
				// Skips a region named like the popular section, compared without regard to case,
				// so that the popular header does not appear twice.
				if (region.getKey().equalsIgnoreCase("Destinasi Populer")) continue;
				
				// The header is added before its airports are filtered. A region whose airports
				// are all popular still shows its header with nothing under it.
				airports.add(new AirportFragment.AirportHeader(region.getKey()));

				ArrayList<HashMap> city_airports = (ArrayList<HashMap>) region.getValue();
				for (HashMap airport : city_airports) {
					String aptId = Var.toString(airport.get("airport_id"), "");
					String cityName = Var.toString(airport.get("nama_kota"), "");
					String aptName = Var.toString(airport.get("nama_bandara"), "");
					
					if (used_airport.contains(aptId)) continue;
					
					AirportFragment.AirportEntity item = new AirportFragment.AirportEntity(aptId, aptName, cityName, region.getKey(), isOriginClicked ? R.drawable.ic_flight_takeoff_black_24dp : R.drawable.ic_flight_land_black_24dp);
					
					airports.add(item);
				}
			}
			
			AirportFragment fragment = new AirportFragment();
			// The request code sent here comes back in onOptionChoosen and decides which field
			// gets the chosen airport.
			Bundle args = fragment.setupDefaultBundle(isOriginClicked ? "Pilih kota/bandara keberangkatan" : "Pilih kota/bandara tujuan", airports, isOriginClicked ? ORIGINATION_REQUEST_CODE : DESTINATION_REQUEST_CODE);
			fragment.setArguments(args);
			fragment.show(getSupportFragmentManager(), "route_option");
		}else if (v.getId() == R.id.plane_date_holder){
			// The calendar allows dates from today up to five years ahead, and opens on the date
			// currently held in the date tag.
			Calendar from = Calendar.getInstance();
			Calendar to = Calendar.getInstance();
			to.add(Calendar.YEAR, 5);
			
			Calendar selected = Calendar.getInstance();
			// Reads back the "yyyy-MM-dd" tag written by attachDate.
			selected.setTime(DateTime.parse(WidgetHelper.getProductIdTag(plane_date_holder), "yyyy-MM-dd"));
			
			CalendarFragment3 calendar = new CalendarFragment3();
			Bundle args = calendar.setupDefaultBundle((from.getTimeInMillis()), to.getTimeInMillis(), selected.getTimeInMillis());
			calendar.setArguments(args);
			calendar.setOnDialogClosingListener(new BaseDialogFragment.OnDialogClosingListener() {
				@Override
				public void onDialogClosing(BaseDialogFragment fragment, Object result) {
					// The calendar dialog returns its choice as a Calendar, which is shown and
					// stored through attachDate.
					Calendar cal = (Calendar) result;
					attachDate(cal);
				}
				@Override
				public void onDialogClosed(BaseDialogFragment fragment) {}
			});
			calendar.show(getSupportFragmentManager(), "TAG");
		}else if (v.getId() == R.id.plane_route_swap){
			// Swaps both the code tag and the shown text of origin and destination. The origin's
			// values are saved first because setting the origin overwrites them.
			String tempcode = WidgetHelper.getProductIdTag(input_origin);
			Editable tempname = input_origin.getText();
			WidgetHelper.setProductIdTag(input_origin, WidgetHelper.getProductIdTag(input_destination), (input_destination).getText());
			WidgetHelper.setProductIdTag(input_destination, tempcode, tempname);
		}else if (v.getId() == R.id.btn_search){
			String origin_id = WidgetHelper.getProductIdTag(input_origin);
			String dest_id = WidgetHelper.getProductIdTag(input_destination);
			String date = WidgetHelper.getProductIdTag(plane_date_holder);
			
			// Spinner items are turned into numbers, and 0 is used when an item cannot be read.
			int adult = Var.toInt(input_passenger_adult.getSelectedItem(), 0);
			int child = Var.toInt(input_passenger_child.getSelectedItem(), 0);
			int baby = Var.toInt(input_passenger_baby.getSelectedItem(), 0);
			
			
			// Checks run in order and only the first failure is shown. A route must have both ends
			// and a date, and the two ends must differ.
			if (origin_id.isEmpty()){
				Affinity.info(this, false, getString(R.string.plane_err_empty_departure));
			}else if (dest_id.isEmpty()){
				Affinity.info(this, false, getString(R.string.plane_err_empty_arrival));
			}else if (date.isEmpty()){
				Affinity.info(this, false, getString(R.string.plane_err_empty_date));
			}else if (origin_id.equals(dest_id)){
				Affinity.info(this, false, getString(R.string.plane_err_same_airport));
			}else if (adult + child > 6){
				Affinity.info(this, false, getString(R.string.plane_err_pax_limit));
			}else if (adult < child || adult < baby){
				Affinity.info(this, false, getString(R.string.plane_err_pax_less_adult));
			}else{
				Bundle args = new Bundle();
				// The schedule screen reads its inputs under numeric string keys. The same date is
				// stored under both "15" and "14".
				args.putString(String.valueOf(12), origin_id);
				args.putString(String.valueOf(13), dest_id);
				args.putString(String.valueOf(15), date);
				args.putString(String.valueOf(14), date);
				args.putInt(String.valueOf(16), adult);
				args.putInt(String.valueOf(17), child);
				args.putInt(String.valueOf(18), baby);
				
				Affinity.launch(this, PesawatScheduleActivity.class, args);
			}
		}else super.onClick(v);
	}

	@Override
	public Activity getInvokerActivity() {
		return this;
	}

	@Override
	public void adapterResult(BaseAdapter adp, ProdukListEntity entity,
			int resultcode) {
		
	}

	@Override
	public void onOptionChoosen(OptionListFragment fragment,
			int request_code, ProdukListEntity entity) {
		if (request_code == ORIGINATION_REQUEST_CODE || request_code == DESTINATION_REQUEST_CODE){
			boolean isOriginClicked = request_code == ORIGINATION_REQUEST_CODE;
			// Stores the chosen airport's code as the tag and its name as the text, then sets the
			// matching icon beside the field.
			WidgetHelper.setProductIdTag(isOriginClicked ? input_origin : input_destination, entity.getCode(), entity.getName());
			WidgetHelper.setProductIdDrawable((ImageView) findViewById(isOriginClicked ? R.id.ffl_origin : R.id.ffl_destination), entity);
		}
	}
	
	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
		// Starts from now, so the time of day stays as it is. attachDate uses only the date
		// fields.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		cal.set(Calendar.MONTH, monthOfYear);

		attachDate(cal);
	}
	
	private void attachDate(Calendar cal){
		((TextView)findViewById(R.id.plane_date)).setText("" + cal.get(Calendar.DATE));
		((TextView)findViewById(R.id.plane_month_year)).setText(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + cal.get(Calendar.YEAR));
		((TextView)findViewById(R.id.plane_day)).setText(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
		
		// The tag written here is the single source of the travel date for the search button and
		// the calendar, so any other way of setting the date must go through this method.
		WidgetHelper.setProductIdTag(plane_date_holder, DateTime.format(cal.getTime(), "yyyy-MM-dd"), "");
	}

	@Override
	protected String getWikiNameSpace() {
		// Help-page namespace that the base activity uses for this screen.
		return "panduan_transaksi:tiket:pesawat";
	}

	@Override
	protected String getClassSimpleName() {
		return "pesawat";
	}
	
	private int cbcount = 0;

	@Override
	public boolean isEligibleForFavorit() {
		// Always true, so the base activity treats this screen as one that can be saved as a
		// favourite.
		return true;
	}
}
