/*
 * A dialog form for one adult train passenger: name, identity number and phone. Starting values
 * come from saved state when the fragment is restored, otherwise from the arguments built by
 * setupDefaultBundle. injectBundle writes the same keys back, both when state is saved and for the
 * result, so the two stay in step. Submit validates the fields in a fixed order, shows the first
 * error through Affinity.info, and only on success hands the bundle to onDialogClosingListener and
 * dismisses. The history button opens a picker whose choice arrives in onOptionChoosen and
 * overwrites the three fields.
 */
package com.bm.sc.bebasbayar.ui.fragment.kereta;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.TicketingHelper;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.bebasbayar.ui.widget.SerialEditText;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdultPassengerTab extends BaseDialogFragment implements OptionListFragment.OnOptionChoosenListener, View.OnClickListener
{
	/**
	 * Matches any character outside letters, apostrophe, space, hyphen, dot and comma. A name is
	 * valid only if removing these matches changes nothing, so "Ann-Marie O'Hara" passes and
	 * "Ann2" fails on the 2.
	 */
	private static final String REGEX_NAME = "[^a-zA-Z' \\-\\.\\,]";
	private static final int HISTORY_REQUEST_CODE = 11275;

	public static final String TAB_POSITION = "tab:position";
	public static final String VAL_NAME = "val:name";
	public static final String VAL_PHONE = "val:phone";
	public static final String VAL_NOID = "val:noid";
	public static final String VAL_SAVED = "val:saved";

	private EditText input_name;
	private EditText input_no_identitas;
	private SerialEditText input_handphone;

	/**
	 * Holds other passengers' bundles keyed by VAL_NOID and VAL_PHONE and is used only to reject
	 * duplicates; it stays null when none were passed.
	 */
	private ArrayList<Map<String, String>> saved;

	private int tab_position = -1;
	/**
	 * These hold the values the form opened with, so a passenger being edited is not reported as a
	 * duplicate of its own stored entry.
	 */
	private String defPhone = "", defId = "";

	@Override
	protected int getLayoutResource()
	{
		return R.layout.fragment_adult_train_passenger;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		String name = "", id = "", phone = "";
		// Restored state wins over arguments, so edits made before a rotation survive instead of
		// being reset to the caller's values.
		if (savedInstanceState != null) {
			tab_position = savedInstanceState.getInt(TAB_POSITION, -1);
			name = savedInstanceState.getString(VAL_NAME, "");
			id = savedInstanceState.getString(VAL_NOID, "");
			phone = savedInstanceState.getString(VAL_PHONE, "");

			if (savedInstanceState.getSerializable(VAL_SAVED) != null && savedInstanceState.getSerializable(VAL_SAVED) instanceof ArrayList) {
				saved = (ArrayList<Map<String, String>>) savedInstanceState.getSerializable(VAL_SAVED);
			}
		} else {
			Bundle arg = getArguments();
			if (arg != null) {
				tab_position = arg.getInt(TAB_POSITION, -1);
				name = arg.getString(VAL_NAME, "");
				id = arg.getString(VAL_NOID, "");
				phone = arg.getString(VAL_PHONE, "");

				if (arg.getSerializable(VAL_SAVED) != null && arg.getSerializable(VAL_SAVED) instanceof ArrayList) {
					saved = (ArrayList<Map<String, String>>) arg.getSerializable(VAL_SAVED);
				}
			}
		}
		defPhone = phone;
		defId = id;

		input_name = view.findViewById(R.id.input_name);
		// Line breaks become spaces because the name check on submit rejects them.
		input_name.setText(name.replace("\n", " ").replace("\r", " "));
		input_no_identitas = view.findViewById(R.id.input_no_identitas);
		input_no_identitas.setText(id);
		input_handphone = view.findViewById(R.id.input_handphone);
		input_handphone.setText(phone);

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
		if (v.getId() == R.id.passenger_history) {
			// HISTORY_REQUEST_CODE comes back in onOptionChoosen, which ignores any other code.
			TicketingHelper.getPassengerHistory(getActivity(), getChildFragmentManager(), HISTORY_REQUEST_CODE, R.integer.train_group_id, R.string.passenger_adult);
		} else if (v.getId() == R.id.btn_submit && onDialogClosingListener != null) {
			String phone = getValPhone();
			Pattern pattern = Pattern.compile(getString(R.string.pattern_phone));
			Matcher matcher = pattern.matcher(phone);

			String name_ = getValName();
			// Checks run in this order and stop at the first failure: name characters and
			// non-empty, identity present, phone matching pattern_phone, then identity and phone
			// duplicates.
			if (!name_.replaceAll(REGEX_NAME, "").equals(name_) || name_.isEmpty()) {
				Affinity.info(getActivity(), false, getString(R.string.error_invalid_name, "Nama Lengkap"));
			} else if (getValNoid().isEmpty()) {
				Affinity.info(getActivity(), false, getString(R.string.error_required_field, "Nomor Identitas"));
			} else if (!matcher.matches()) {
				Affinity.info(getActivity(), false, getString(R.string.error_invalid_field, "Nomor Handphone"));
			} else if (!getValNoid().equals(defId) && isHasInserted(VAL_NOID, getValNoid())) {
				Affinity.info(getActivity(), false, getString(R.string.error_dupicate_field, "Nomor Identitas", getValNoid()));
			} else if (isHasInserted(VAL_PHONE, getValPhone()) && !getValPhone().equals(defPhone)) {
				Affinity.info(getActivity(), false, getString(R.string.error_dupicate_field, "Nomor Handphone", getValPhone()));
			} else {
				Bundle save = new Bundle();
				injectBundle(save);
				// The listener gets a fresh bundle with the same keys used for saved state, so the
				// caller can pass it back as args[1] to reopen the form.
				onDialogClosingListener.onDialogClosing(this, save);
				dismiss();
			}
		} else
			super.onClick(v);
	}

	/**
	 * args[0] is the tab position. args[1], when it is a Bundle, is copied whole and the remaining
	 * args are skipped; otherwise args[2], args[3] and args[4] are name, phone and identity
	 * number, each used only if it is a String. For example, (2, null, "Ann", "0812", "123") fills
	 * all three fields for tab 2.
	 */
	@Override
	public Bundle setupDefaultBundle(Object... args)
	{
		Bundle extra = new Bundle();
		extra.putString("title:tag", "Data Penumpang Dewasa");

		if (args.length > 0 && args[0] instanceof Integer)
			extra.putInt(TAB_POSITION, ((Integer) args[0]));

		if (args.length > 1 && args[1] instanceof Bundle)
			extra.putAll(((Bundle) args[1]));
		else {
			if (args.length > 2 && args[2] instanceof String)
				extra.putString(VAL_NAME, args[2].toString());
			if (args.length > 3 && args[3] instanceof String)
				extra.putString(VAL_PHONE, args[3].toString());
			if (args.length > 4 && args[4] instanceof String)
				extra.putString(VAL_NOID, args[4].toString());
		}

		return extra;
	}

	@Override
	public void onOptionChoosen(OptionListFragment fragment, int requestCode, ProdukListEntity option)
	{
		if (requestCode == HISTORY_REQUEST_CODE) {
			// The name is first name, a space, then last name, with a missing part read as empty,
			// so a first name alone ends in a trailing space, which the name check accepts.
			final HashMap<String, String> aria_data = (HashMap<String, String>) option.getAria_data();
			String name = Var.toString(aria_data.get(TicketingHelper.K_NAMA_DEPAN), "") + " "
					+ Var.toString(aria_data.get(TicketingHelper.K_NAMA_BELAKANG), "");
			input_name.setText(name.replace("\n", " ").replace("\r", " "));
			input_no_identitas.setText(Var.toString(aria_data.get(TicketingHelper.K_NO_ID), ""));
			input_handphone.setText(Var.toString(aria_data.get(TicketingHelper.K_NO_HP), ""));
		}
	}

	private boolean isHasInserted(String key, String match)
	{
		// Stored values are trimmed and compared case-insensitively, while the typed value is used
		// as it stands.
		if (saved != null) {
			for (Map<String, String> item : saved) {
				if (item.get(key).trim().equalsIgnoreCase(match))
					return true;
			}
		}
		return false;
	}

	public String getValName()
	{
		return input_name != null ? input_name.getText().toString() : "";
	}

	public String getValNoid()
	{
		return input_no_identitas != null ? input_no_identitas.getText().toString() : "";
	}

	public String getValPhone()
	{
		return input_handphone != null ? input_handphone.getValue() : "";
	}

	/**
	 * Writes every field, including the saved list, under the keys onViewCreated reads back.
	 */
	private void injectBundle(Bundle save)
	{
		save.putInt(TAB_POSITION, tab_position);
		save.putString(VAL_NAME, getValName());
		save.putString(VAL_NOID, getValNoid());
		save.putString(VAL_PHONE, getValPhone());
		save.putSerializable(VAL_SAVED, saved);
	}
}
