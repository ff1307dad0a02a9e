/*
 * A dialog form for one child or infant train passenger: name and birth date. onViewCreated takes
 * the age type, tab position, name and date from restored state, or else from setupDefaultBundle's
 * arguments. It then calls onDateSet itself so the date field holds a value before the user opens
 * the picker. Tapping the date field opens the picker limited to the age range of the current
 * type, and the history button fills the form through onOptionChoosen. Submit checks the name and
 * date and, on success, hands a bundle built by injectBundle to onDialogClosingListener and
 * dismisses.
 */
package com.bm.sc.bebasbayar.ui.fragment.kereta;

import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.TicketingHelper;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Digunakan untuk layout input passisata anak dan bayi.
 * Untuk menggunakan fragment ini perlu menggunakan ChildBabyPassengerTab#setupDefaultBundle.
 * Dengan parameter int age, dan tanggal yang cocok dgn isi param tersebut.
 */
public class ChildBabyPassengerTab extends BaseDialogFragment implements View.OnClickListener, OptionListFragment.OnOptionChoosenListener, DatePickerDialog.OnDateSetListener
{
	private static final String REGEX_NAME = "[^a-zA-Z' \\-\\.\\,]";
	private static final int HISTORY_REQUEST_CODE = 11275;

	public static final String VAL_NAME = "val:name";
	public static final String VAL_DATE = "val:date";
	public static final String AGE_TYPE = "pass:age";
	public static final String TAB_POSITION = "tab:position";

	public static final int IS_CHILD = 1;
	public static final int IS_INFANT = 2;

	/**
	 * A source-only marker that limits age to IS_CHILD or IS_INFANT for lint. Nothing checks it at
	 * run time, and the code treats every value other than IS_INFANT as a child.
	 */
	@IntDef({IS_CHILD, IS_INFANT})
	@Retention(RetentionPolicy.SOURCE)
	public @interface AGE {
	}

	private EditText input_name;
	private EditText input_tgl_lahir;
	/**
	 * Created once per view and reused; its min and max dates are reset before each showing.
	 */
	private DatePickerDialog date_dialog;

	/**
	 * Defaults to infant when neither state nor arguments give a type.
	 */
	private @AGE
	int age = IS_INFANT;

	private int tab_position = -1;

	@Override
	protected int getLayoutResource()
	{
		return R.layout.fragment_child_baby_train_passenger;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		input_name = view.findViewById(R.id.input_name);
		input_tgl_lahir = view.findViewById(R.id.input_tgl_lahir);

		String name = "";
		// Starts as the current moment and is overwritten by the stored yyyy-MM-dd date; only its
		// year, month and day are read afterwards.
		Calendar date = Calendar.getInstance();
		if (savedInstanceState != null) {
			tab_position = savedInstanceState.getInt(TAB_POSITION, -1);
			//noinspection WrongConstant
			age = savedInstanceState.getInt(AGE_TYPE, IS_INFANT);
			name = savedInstanceState.getString(VAL_NAME, "");

			date.setTime(DateTime.parse(savedInstanceState.getString(VAL_DATE, ""), "yyyy-MM-dd"));
		} else {
			Bundle arg = getArguments();
			if (arg != null) {
				tab_position = arg.getInt(TAB_POSITION, -1);
				//noinspection WrongConstant
				age = arg.getInt(AGE_TYPE, IS_INFANT);
				name = arg.getString(VAL_NAME, "");

				date.setTime(DateTime.parse(arg.getString(VAL_DATE, ""), "yyyy-MM-dd"));
			}
		}

		input_name.setText(name.replace("\n", " ").replace("\r", " "));
		input_tgl_lahir.setOnClickListener(this);
		date_dialog = DatePickerDialog.newInstance(
				this,
				date.get(Calendar.YEAR),
				date.get(Calendar.MONTH),
				date.get(Calendar.DAY_OF_MONTH)
		);
		// Calling the listener directly writes the start date into the field, so getValDate has a
		// value even if the user never opens the picker.
		onDateSet(date_dialog, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

		view.findViewById(R.id.passenger_history).setOnClickListener(this);
		view.findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		injectBundle(outState);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.input_tgl_lahir) {
			// Limits are relative to today: an infant's birth date lies within the last 3 years up
			// to today, and a child's between 12 and 3 years ago. For example, if the current year
			// is Y, a child's birth year lies from Y-12 to Y-3.
			Calendar max = Calendar.getInstance();
			Calendar min = Calendar.getInstance();

			if (age == IS_INFANT) {
				min.add(Calendar.YEAR, -3);
			} else {//child
				max.add(Calendar.YEAR, -3);
				min.add(Calendar.YEAR, -12);
			}

			date_dialog.setMinDate(min);
			date_dialog.setMaxDate(max);
			// The picker is shown on the activity's fragment manager, while the history list uses
			// the child fragment manager.
			date_dialog.show(getActivity().getFragmentManager(), "date_picker");
		} else if (v.getId() == R.id.passenger_history) {
			// The passenger-type string passed depends on the age type: passenger_infant for
			// infants, passenger_child otherwise.
			TicketingHelper.getPassengerHistory(getActivity(), getChildFragmentManager(), HISTORY_REQUEST_CODE, R.integer.train_group_id, (age == IS_INFANT ? R.string.passenger_infant : R.string.passenger_child));
		} else if (v.getId() == R.id.btn_submit && onDialogClosingListener != null) {
			String name_ = getValName();
			// Uses the same name rule as the adult form; there are no identity or duplicate checks
			// here.
			if (!name_.replaceAll(REGEX_NAME, "").equals(name_) || name_.isEmpty()) {
				Affinity.info(getActivity(), false, getString(R.string.error_invalid_name, "Nama Depan"));
			} else if (getValDate().isEmpty()) {
				Affinity.info(getActivity(), false, getString(R.string.error_required_field, "Tanggal Lahir"));
			} else {
				Bundle save = new Bundle();
				injectBundle(save);
				onDialogClosingListener.onDialogClosing(this, save);
				dismiss();
			}
		} else
			super.onClick(v);
	}

	/**
	 * args[0] is the age type and picks the title: "Bayi" for IS_INFANT, "Anak" otherwise, or
	 * plain "Data Penumpang" when absent. args[1] is the tab position. args[2], when it is a
	 * Bundle, is copied whole; otherwise args[3] is the name and args[4] the birth date as
	 * yyyy-MM-dd.
	 */
	@Override
	public Bundle setupDefaultBundle(Object... args)
	{
		Bundle extra = new Bundle();

		if (args.length > 0 && args[0] instanceof Integer) {
			extra.putInt(AGE_TYPE, ((Integer) args[0]));
			extra.putString("title:tag", "Data Penumpang " + (((Integer) args[0]) == IS_INFANT ? "Bayi" : "Anak"));
		} else {
			extra.putString("title:tag", "Data Penumpang");
		}

		if (args.length > 1 && args[1] instanceof Integer)
			extra.putInt(TAB_POSITION, ((Integer) args[1]));

		// A bundle from an earlier submit already holds AGE_TYPE and TAB_POSITION, so copying it
		// after them overrides args[0] and args[1], while the title still follows args[0].
		if (args.length > 2 && args[2] instanceof Bundle)
			extra.putAll(((Bundle) args[2]));
		else {
			if (args.length > 3 && args[3] instanceof String)
				extra.putString(VAL_NAME, args[3].toString());
			if (args.length > 4 && args[4] instanceof String)
				extra.putString(VAL_DATE, args[4].toString());
		}

		return extra;
	}

	@Override
	public void onOptionChoosen(OptionListFragment fragment, int requestCode, ProdukListEntity option)
	{
		if (requestCode == HISTORY_REQUEST_CODE) {
			final HashMap<String, String> aria_data = (HashMap<String, String>) option.getAria_data();
			String name = Var.toString(aria_data.get(TicketingHelper.K_NAMA_DEPAN), "") + " "
					+ Var.toString(aria_data.get(TicketingHelper.K_NAMA_BELAKANG), "");
			input_name.setText(name.replace("\n", " ").replace("\r", " "));

			// The stored date is read as yyyy-MM-dd and applied through onDateSet, which updates
			// the field but not the picker's preselected date.
			final String date_string = Var.toString(aria_data.get(TicketingHelper.K_TGL_LAHIR), "");
			Calendar date = Calendar.getInstance();
			date.setTime(DateTime.parse(date_string, "yyyy-MM-dd"));

			onDateSet(date_dialog, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		}
	}

	@Override
	public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth)
	{
		// Starts from now and overwrites year, month and day; monthOfYear is zero-based as in
		// Calendar, so 0 means January.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		cal.set(Calendar.MONTH, monthOfYear);

		// The yyyy-MM-dd form is what getValDate reads back and what the result bundle carries;
		// the dd-MM-yyyy form is passed to setProductIdTag alongside it.
		WidgetHelper.setProductIdTag(input_tgl_lahir,
				DateTime.format(cal.getTime(), "yyyy-MM-dd"),
				DateTime.format(cal.getTime(), "dd-MM-yyyy"));
	}

	public String getValName()
	{
		return input_name != null ? input_name.getText().toString() : "";
	}

	public String getValDate()
	{
		return input_tgl_lahir != null ? WidgetHelper.getProductIdTag(input_tgl_lahir) : "";
	}

	/**
	 * Writes the four keys onViewCreated reads, so a submitted bundle can be passed back as
	 * args[2] to reopen the form with its values.
	 */
	private void injectBundle(Bundle save)
	{
		save.putInt(AGE_TYPE, age);
		save.putInt(TAB_POSITION, tab_position);
		save.putString(VAL_NAME, getValName());
		save.putString(VAL_DATE, getValDate());
	}
}
