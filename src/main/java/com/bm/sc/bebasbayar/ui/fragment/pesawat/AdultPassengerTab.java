/*
 * A dialog form that collects one adult plane passenger's title, names, birth date, identity type
 * and number, nationality, address and postal code, and hands them back as a Bundle. Starting
 * values come from the argument Bundle built by setupDefaultBundle or from saved state.
 * onViewCreated spreads them into the input widgets, and injectBundle gathers them again under the
 * same VAL_* keys both for state saving and for the submit result. Choice fields open pickers
 * whose answers come back through onOptionChoosen or onDateSet, which write the chosen code into
 * the widget. The boolean array config_item decides, by index, which fields are shown, validated
 * and filled from history.
 */
package com.bm.sc.bebasbayar.ui.fragment.pesawat;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.TicketingHelper;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.bebasbayar.ui.widget.SerialEditText;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Handles its own clicks, the answers from child OptionListFragment pickers and the date picker,
 * so every input flows back into this same instance.
 */
public class AdultPassengerTab
	extends BaseDialogFragment
	implements DatePickerDialog.OnDateSetListener,
			   OptionListFragment.OnOptionChoosenListener,
			   View.OnClickListener {
	/**
	 * Field initializers run before this body, so both lists already exist and each instance fills
	 * its own copies. The first value of each entry is the code that restoring, history matching
	 * and injectBundle compare against; the second is the label.
	 */
	public AdultPassengerTab() {
		list_titles_adult.add(new ProdukListEntity("Tn", "Tuan"));
		list_titles_adult.add(new ProdukListEntity("Ny", "Nyonya"));
		list_titles_adult.add(new ProdukListEntity("Nn", "Nona"));
		list_tipeid_adult.add(new ProdukListEntity("KTP", "Kartu Tanda Penduduk"));
		list_tipeid_adult.add(new ProdukListEntity("PASSPORT", "Passport"));
		list_tipeid_adult.add(new ProdukListEntity("KK", "Kartu Keluarga"));
	}
	
	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_adult_plane_passenger;
	}
	
	@Override
	public Bundle setupDefaultBundle(Object... param) {
		Bundle args = new Bundle();
		args.putString("title:tag", "Data Penumpang Dewasa");
		if(param.length > 0) {
			if(param[0] instanceof Integer) { args.putInt(TAB_POSITION, (Integer) param[0]); }
		}
		if (param.length > 1 && param[1] instanceof Bundle) {
			args.putAll((Bundle) param[1]);
		} else {
			if (param.length > 1 && param[1] instanceof boolean[]) { args.putBooleanArray(CONFIG_TYPE, (boolean[]) param[1]); }
			if (param.length > 2 && param[2] instanceof String)    { args.putString(VAL_TITLE, param[2].toString()); }
			if (param.length > 3 && param[3] instanceof String)    { args.putString(VAL_FNAME, param[3].toString()); }
			if (param.length > 4 && param[4] instanceof String)    { args.putString(VAL_LNAME, param[4].toString()); }
			if (param.length > 5 && param[5] instanceof String)    { args.putString(VAL_DATE, param[5].toString()); }
			if (param.length > 6 && param[6] instanceof String)    { args.putString(VAL_TYPEID, param[6].toString()); }
			if (param.length > 7 && param[7] instanceof String)    { args.putString(VAL_NOID, param[7].toString()); }
			if (param.length > 8 && param[8] instanceof String)    { args.putString(VAL_NAT, param[8].toString()); }
			if (param.length > 9 && param[9] instanceof String)    { args.putString(VAL_ADDRESS, param[9].toString()); }
			if (param.length > 10 && param[10] instanceof String)  { args.putString(VAL_POS, param[10].toString());}
		}
		
		return args;
	}
	
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		input_title          = (EditText) view.findViewById(R.id.input_title);
		input_first_name     = (EditText) view.findViewById(R.id.input_first_name);
		input_last_name      = (EditText) view.findViewById(R.id.input_last_name);
		input_tgl_lahir      = (EditText) view.findViewById(R.id.input_tgl_lahir);
		input_tipe_identitas = (EditText) view.findViewById(R.id.input_tipe_identitas);
		input_no_identitas   = (SerialEditText) view.findViewById(R.id.input_no_identitas);
		input_nationality    = (EditText) view.findViewById(R.id.input_nationality);
		input_address        = (EditText) view.findViewById(R.id.input_address);
		input_kode_pos       = (EditText) view.findViewById(R.id.input_kode_pos);
		
		// Empty defaults leave a field blank when its key is missing. The calendar starts at the
		// current date, so with no bundle at all the birth date field is filled with today.
		Calendar calendar    = Calendar.getInstance();
		String val_title     = "";
		String val_fname     = "";
		String val_lname     = "";
		String val_typeid    = "";
		String val_noid      = "";
		String val_nat       = "";
		String val_address   = "";
		String val_pos       = "";
		
		// Saved state takes priority over the arguments, so edits made before the fragment is
		// recreated survive instead of being reset to the initial values.
		if(savedInstanceState != null) {
			tab_position = savedInstanceState.getInt(TAB_POSITION, -1);
			config_item  = savedInstanceState.getBooleanArray(CONFIG_TYPE);
			val_title    = savedInstanceState.getString(VAL_TITLE, val_title);
			val_fname    = savedInstanceState.getString(VAL_FNAME, val_fname);
			val_lname    = savedInstanceState.getString(VAL_LNAME, val_lname);
			// VAL_DATE is read as yyyy-MM-dd, the same format onDateSet stores as the tag, so a
			// saved date parses back unchanged.
			calendar.setTime(DateTime.parse(savedInstanceState.getString(VAL_DATE, ""), "yyyy-MM-dd"));
			val_typeid   = savedInstanceState.getString(VAL_TYPEID, val_typeid);
			val_noid     = savedInstanceState.getString(VAL_NOID, val_noid);
			val_nat      = savedInstanceState.getString(VAL_NAT, val_nat);
			val_address  = savedInstanceState.getString(VAL_ADDRESS, val_address);
			val_pos      = savedInstanceState.getString(VAL_POS, val_pos);
		} else {
			Bundle args = getArguments();
			if(args != null) {
				tab_position = args.getInt(TAB_POSITION, -1);
				config_item  = args.getBooleanArray(CONFIG_TYPE);
				val_title    = args.getString(VAL_TITLE, val_title);
				val_fname    = args.getString(VAL_FNAME, val_fname);
				val_lname    = args.getString(VAL_LNAME, val_lname);
				calendar.setTime(DateTime.parse(args.getString(VAL_DATE, ""), "yyyy-MM-dd"));
				val_typeid   = args.getString(VAL_TYPEID, val_typeid);
				val_noid     = args.getString(VAL_NOID, val_noid);
				val_nat      = args.getString(VAL_NAT, val_nat);
				val_address   = args.getString(VAL_ADDRESS, val_address);
				val_pos      = args.getString(VAL_POS, val_pos);
			}
		}
		// Title and identity type are restored only when the stored code matches a list entry; an
		// unknown code leaves the field as laid out.
		for(ProdukListEntity item : list_titles_adult) {
			if(item.getCode().equals(val_title)) { onOptionChoosen(null, TITLE_REQUEST_CODE, item); break; }
		}
		for(ProdukListEntity item : list_tipeid_adult) {
			if(item.getCode().equals(val_typeid)) { onOptionChoosen(null, TYPEID_REQUEST_CODE, item); break; }
		}
		// Nationality has no fixed list here, so the stored value is used as both code and name
		// without any matching.
		onOptionChoosen(null, NATIONAL_REQUEST_CODE, new ProdukListEntity(val_nat, val_nat));
		// The picker is created with the restored date so it opens on that day. onDateSet is then
		// called directly to fill the field the same way a user's choice would.
		date_dialog          = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR),
															  calendar.get(Calendar.MONTH),
															  calendar.get(Calendar.DAY_OF_MONTH));
		onDateSet(date_dialog, calendar.get(Calendar.YEAR),
							   calendar.get(Calendar.MONTH),
							   calendar.get(Calendar.DAY_OF_MONTH));
		input_first_name.setText(val_fname);
		input_last_name.setText(val_lname);
		input_no_identitas.setText(val_noid);
		input_address.setText(val_address);
		input_kode_pos.setText(val_pos);
		
		input_title.setOnClickListener(this);
		input_tgl_lahir.setOnClickListener(this);
		input_tipe_identitas.setOnClickListener(this);
		input_nationality.setOnClickListener(this);
		((TextView) view.findViewById(R.id.passenger_title)).setText(getString(R.string.plane_ticket_adult) + " " + (tab_position + 1));
		view.findViewById(R.id.passenger_history).setOnClickListener(this);
		
		// Index map for config_item: 4 title, 2 first name, 3 last name, 7 birth date, 8 identity
		// type and number together, 9 nationality, 10 address, 12 postal code. Each call passes
		// true as the default argument to Var.getIgnoreBound. The same indices gate validation in
		// onClick and history filling in onOptionChoosen.
		view.findViewById(R.id.frame_title).setVisibility(Var.getIgnoreBound(config_item, 4, true) ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.frame_first_name).setVisibility(Var.getIgnoreBound(config_item, 2, true) ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.frame_last_name).setVisibility(Var.getIgnoreBound(config_item, 3, true) ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.frame_tgl_lahir).setVisibility(Var.getIgnoreBound(config_item, 7, true) ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.frame_tipe_identitas).setVisibility(Var.getIgnoreBound(config_item, 8, true) ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.frame_no_identitas).setVisibility(Var.getIgnoreBound(config_item, 8, true) ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.frame_nationality).setVisibility(Var.getIgnoreBound(config_item, 9, true) ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.frame_address).setVisibility(Var.getIgnoreBound(config_item, 10, true) ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.frame_kode_pos).setVisibility(Var.getIgnoreBound(config_item, 12, true) ? View.VISIBLE : View.GONE);
		
		view.findViewById(R.id.btn_submit).setOnClickListener(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Current widget values are written before the super call so that onViewCreated can read
		// them back from savedInstanceState after recreation.
		injectBundle(outState);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onClick(View v) {
		// Each picker carries its own request code so that onOptionChoosen can tell which field
		// the answer belongs to.
		if(v.getId() == R.id.input_title) {
			OptionListFragment oIGF = new OptionListFragment();
			oIGF.setArguments(
				oIGF.setupDefaultBundle(TITLE_REQUEST_CODE, "Pilih Titel!", list_titles_adult)
			);
			oIGF.show(getChildFragmentManager(), "title_option");
			
		} else if (v.getId() == R.id.input_tipe_identitas) {
			OptionListFragment oIGF = new OptionListFragment();
			oIGF.setArguments(
				oIGF.setupDefaultBundle(TYPEID_REQUEST_CODE, "Pilih Jenis Identitas!", list_tipeid_adult)
			);
			oIGF.show(getChildFragmentManager(), "type_id_option");
			
		} else if (v.getId() == R.id.input_nationality) {
			// The country list is read from the list_country.txt asset as UTF-8, one entry per
			// line, with blank lines skipped and each line used as both code and name. An
			// IOException is swallowed, so the picker still opens with whatever lines were read,
			// possibly none.
			ArrayList<ProdukListEntity> list = new ArrayList<>();
			BufferedReader br = null;
			try {
				String line;
				br = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("list_country.txt"), "UTF-8"));
				while((line = br.readLine()) != null) { if(!line.isEmpty()) { list.add(new ProdukListEntity(line, line)); } }
			} catch (IOException ignored) {
			} finally {
				// Closing in finally releases the asset stream whether reading ended normally or
				// with an error.
				if(br != null)
					try { br.close(); } catch (IOException ignored) { }
			}
			OptionListFragment oIGF = new OptionListFragment();
			oIGF.setArguments(
				oIGF.setupDefaultBundle(NATIONAL_REQUEST_CODE, "Pilih Negara!", list)
			);
			oIGF.show(getChildFragmentManager(), "nationality_option");
			
		} else if (v.getId() == R.id.input_tgl_lahir) {
			// Birth dates are limited to between 200 and 12 years before today, so the latest
			// selectable day is exactly twelve years back from the current date. The title and
			// both bounds are set again on each click.
			Calendar max = Calendar.getInstance(); Calendar min = Calendar.getInstance();
			min.add(Calendar.YEAR, -200); max.add(Calendar.YEAR, -12);
			date_dialog.setTitle("Atur Tanggal Lahir");
			date_dialog.setMinDate(min); date_dialog.setMaxDate(max);
			// The dialog is shown through the activity's fragment manager, not the child one. The
			// answer still arrives in onDateSet because this fragment was given as the listener
			// when date_dialog was created.
			date_dialog.show(getActivity().getFragmentManager(), "date_picker");
			
		} else if (v.getId() == R.id.passenger_history) {
			// HISTORY_REQUEST_CODE is the code under which onOptionChoosen fills fields from a
			// history entry's map.
			TicketingHelper.getPassengerHistory(getActivity(),
												   getChildFragmentManager(),
												   HISTORY_REQUEST_CODE,
												   R.integer.plane_group_id,
												   R.string.passenger_adult);
			
		} else if (v.getId() == R.id.btn_submit && onDialogClosingListener != null) {
			// Submitting needs a listener; without one the click falls through to super.onClick.
			// Checks run in a fixed order, and the first failure shows a message and returns
			// without closing. A check is skipped when its config_item flag is false.
			if(getValTitle().isEmpty() && Var.getIgnoreBound(config_item, 4, true)) {
				Affinity.info(getActivity(), false, getString(R.string.error_required_field, "Titel")); return;
			}
			String fname = getValFname();
			// Removing every character that REGEX_NAME matches leaves the name unchanged only if
			// it uses letters, apostrophe, space, hyphen, dot and comma alone. "Budi2" becomes
			// "Budi", differs, and is rejected; "O'Neil" stays equal and passes. An empty name is
			// rejected too.
			if((!fname.replaceAll(REGEX_NAME, "").equals(fname) || fname.isEmpty()) && Var.getIgnoreBound(config_item, 2, true)) {
				Affinity.info(getActivity(), false, getString(R.string.error_invalid_name, "Nama Depan")); return;
			}
			String lname = getValLname();
			if((!lname.replaceAll(REGEX_NAME, "").equals(lname) || lname.isEmpty()) && Var.getIgnoreBound(config_item, 3, true)) {
				Affinity.info(getActivity(), false, getString(R.string.error_invalid_name, "Nama Belakang")); return;
			}
			if(getValDate().isEmpty() && Var.getIgnoreBound(config_item, 7, true)) {
				Affinity.info(getActivity(), false, getString(R.string.error_required_field, "Tanggal Lahir")); return;
			}
			if(getValNoid().isEmpty() && Var.getIgnoreBound(config_item, 8, true)) {
				Affinity.info(getActivity(), false, getString(R.string.error_required_field, "Nomor Identitas")); return;
			}
			if(getValAddress().isEmpty() && Var.getIgnoreBound(config_item, 10, true)) {
				Affinity.info(getActivity(), false, getString(R.string.error_required_field, "Alamat")); return;
			}
			if(getValPos().isEmpty() && Var.getIgnoreBound(config_item, 12, true)) {
				Affinity.info(getActivity(), false, getString(R.string.error_required_field, "Kode Pos")); return;
			}
			// Identity type is checked after postal code, although it shares index 8 with the
			// identity number checked earlier.
			if(getValTypeid().isEmpty() && Var.getIgnoreBound(config_item, 8, true)) {
				Affinity.info(getActivity(), false, getString(R.string.error_required_field, "Jenis Identitas")); return;
			}
			if(getValNationality().isEmpty() && Var.getIgnoreBound(config_item, 9, true)) {
				Affinity.info(getActivity(), false, getString(R.string.error_required_field, "Kewarganegaraan")); return;
			}
			// The result uses the same keys as the arguments, so it can be passed back as param[1]
			// of setupDefaultBundle to reopen the form with these values.
			Bundle bundle = new Bundle();
			injectBundle(bundle);
			onDialogClosingListener.onDialogClosing(this, bundle);
			dismiss();
		} else {
			super.onClick(v);
		}
	}
	
	@Override
	public void onOptionChoosen(OptionListFragment who, int requestCode, ProdukListEntity result) {
		// Both the code and the display name go to WidgetHelper.setProductIdTag; the getters read
		// the code back through getProductIdTag. This method is also called internally with a null
		// who, so that parameter cannot be relied on.
		if(requestCode == TITLE_REQUEST_CODE)         {
			WidgetHelper.setProductIdTag(input_title, result.getCode(), result.getName());
		} else if (requestCode == TYPEID_REQUEST_CODE) {
			WidgetHelper.setProductIdTag(input_tipe_identitas, result.getCode(), result.getName());
		} else if (requestCode == NATIONAL_REQUEST_CODE) {
			WidgetHelper.setProductIdTag(input_nationality, result.getCode(), result.getName());
		} else if (requestCode == HISTORY_REQUEST_CODE) {
			// The history entry's data is cast to a HashMap keyed by TicketingHelper's K_*
			// constants, and a missing key becomes "" through Var.toString. Only fields enabled in
			// config_item are overwritten; identity type, identity number and nationality are not
			// taken from history.
			HashMap history = (HashMap) result.getAria_data();
			String val_tgl, val_code;
			if(Var.getIgnoreBound(config_item, 4, true)) {
				// The title is applied only when the history code matches one of
				// list_titles_adult's codes.
				val_code = Var.toString(history.get(TicketingHelper.K_GELAR), "");
				for(ProdukListEntity item : list_titles_adult) {
					if(item.getCode().equals(val_code)) { onOptionChoosen(null, TITLE_REQUEST_CODE, item); break; }
				}
			}
			if(Var.getIgnoreBound(config_item, 2, true)) {
				input_first_name.setText(Var.toString(history.get(TicketingHelper.K_NAMA_DEPAN), ""));
			}
			if(Var.getIgnoreBound(config_item, 3, true)) {
				input_last_name.setText(Var.toString(history.get(TicketingHelper.K_NAMA_BELAKANG), ""));
			}
			if(Var.getIgnoreBound(config_item, 12, true)) {
				input_kode_pos.setText(Var.toString(history.get(TicketingHelper.K_KODE_POS), ""));
			}
			if(Var.getIgnoreBound(config_item, 10, true)) {
				input_address.setText(Var.toString(history.get(TicketingHelper.K_ALAMAT), ""));
			}
			if(Var.getIgnoreBound(config_item, 7, true)) {
				val_tgl = Var.toString(history.get(TicketingHelper.K_TGL_LAHIR), "");
				// The history date is parsed as yyyy-MM-dd and pushed through onDateSet, so it is
				// shown and tagged like a picked date. date_dialog itself keeps its earlier
				// starting date.
				Calendar clr = Calendar.getInstance(); clr.setTime(DateTime.parse(val_tgl, "yyyy-MM-dd"));
				onDateSet(date_dialog, clr.get(Calendar.YEAR),
									   clr.get(Calendar.MONTH),
									   clr.get(Calendar.DAY_OF_MONTH));
			}
		}
	}
	
	@Override
	public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
		// The calendar starts from the current moment, and only year, month and day are replaced.
		// The month is zero-based as in Calendar: 1990, 4, 17 gives the tag "1990-05-17" and the
		// shown text "17-05-1990".
		Calendar input = Calendar.getInstance();
		input.set(Calendar.YEAR, year);
		input.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		input.set(Calendar.MONTH, monthOfYear);
		
		WidgetHelper.setProductIdTag(input_tgl_lahir,
										DateTime.format(input.getTime(), "yyyy-MM-dd"),
										DateTime.format(input.getTime(), "dd-MM-yyyy"));
	}
	
	/**
	 * Each getter returns "" while its view is unbound, for example before onViewCreated, so
	 * callers get an empty string instead of failing on a null view.
	 */
	public String getValTitle()       { return input_title       != null ? WidgetHelper.getProductIdTag(input_title)       : ""; }
	public String getValFname()       { return input_first_name  != null ? input_first_name.getText().toString()           : ""; }
	public String getValLname()       { return input_last_name   != null ? input_last_name.getText().toString()            : ""; }
	public String getValDate()        { return input_tgl_lahir         != null ? WidgetHelper.getProductIdTag(input_tgl_lahir)         : ""; }
	public String getValTypeid()      { return input_tipe_identitas     != null ? WidgetHelper.getProductIdTag(input_tipe_identitas)     : ""; }
	/**
	 * The identity number is read through SerialEditText.getValue rather than from the raw text.
	 */
	public String getValNoid()        { return input_no_identitas     != null ? input_no_identitas.getValue()     : ""; }
	public String getValNationality() { return input_nationality      != null ? WidgetHelper.getProductIdTag(input_nationality) : ""; }
	public String getValAddress()       { return input_address        != null ? input_address.getText().toString()         : ""; }
	public String getValPos()       { return input_kode_pos        != null ? input_kode_pos.getText().toString()         : ""; }
	
	private void injectBundle(Bundle bundle) {
		// Every VAL_* key is written on each call, even when empty, so a reader always gets the
		// current value of each field.
		bundle.putInt(TAB_POSITION, tab_position);
		bundle.putBooleanArray(CONFIG_TYPE, config_item);
		bundle.putString(VAL_TITLE,    getValTitle());
		// VAL_TITLE_NAME is written only when the title code matches a list entry, and it holds
		// that entry's code; otherwise the key is left out.
		for(ProdukListEntity item : list_titles_adult) { if(item.getCode().equals(getValTitle())) { bundle.putString(VAL_TITLE_NAME,    item.getCode()); break; } }
		bundle.putString(VAL_FNAME,    getValFname());
		bundle.putString(VAL_LNAME,    getValLname());
		bundle.putString(VAL_DATE,     getValDate());
		bundle.putString(VAL_TYPEID,   getValTypeid());
		bundle.putString(VAL_NOID,     getValNoid());
		bundle.putString(VAL_NAT,      getValNationality());
		bundle.putString(VAL_ADDRESS,    getValAddress());
		bundle.putString(VAL_POS,    getValPos());
	}
	
	/**
	 * Created in onViewCreated and reused on each click, so the picker keeps the starting date it
	 * was built with.
	 */
	private DatePickerDialog date_dialog;
	/**
	 * These Bundle keys are shared by setupDefaultBundle, onViewCreated, injectBundle and the
	 * submit result.
	 */
	public  static final String TAB_POSITION = "tab:position";
	public  static final String CONFIG_TYPE  = "pass:conf";
	public  static final String VAL_TITLE    = "val:title";               // String
	public  static final String VAL_TITLE_NAME = "val:title:name";        // String
	public  static final String VAL_FNAME    = "val:fname";               // String
	public  static final String VAL_LNAME    = "val:lname";               // String
	public  static final String VAL_DATE     = "val:date";                // String
	public  static final String VAL_TYPEID   = "val:typeid";              // String
	public  static final String VAL_NOID     = "val:noid";                // String
	public  static final String VAL_NAT      = "val:nat";                 // String
	public  static final String VAL_ADDRESS  = "val:address";               // String
	public  static final String VAL_POS  = "val:pos";               // String
	/**
	 * Request codes mark which picker answered; they must stay distinct because onOptionChoosen
	 * branches on them.
	 */
	private static final int TITLE_REQUEST_CODE             = 5711;
	private static final int TYPEID_REQUEST_CODE            = 4455;
	private static final int NATIONAL_REQUEST_CODE          = 6565;
	private static final int HISTORY_REQUEST_CODE           = 11275;
	/**
	 * A character class that matches any single character other than letters, apostrophe, space,
	 * hyphen, dot and comma.
	 */
	private static final String REGEX_NAME = "[^a-zA-Z' \\-\\.\\,]";
	
	private EditText      input_title,
						  input_first_name,
						  input_last_name,
						  input_tgl_lahir,
						  input_tipe_identitas,
						  input_nationality,
						  input_address,
						  input_kode_pos;
	private SerialEditText input_no_identitas;
	
	/**
	 * -1 means no position was supplied by the arguments or the saved state.
	 */
	private int tab_position = -1;
	/**
	 * Index-based flags for visibility, validation and history filling; this stays null when no
	 * bundle supplied it.
	 */
	private boolean[] config_item;
	
	/**
	 * Filled by the constructor and searched by code when restoring, when applying history and in
	 * injectBundle.
	 */
	private ArrayList<ProdukListEntity> list_titles_adult = new ArrayList<>();
	private ArrayList<ProdukListEntity> list_tipeid_adult = new ArrayList<>();
}
