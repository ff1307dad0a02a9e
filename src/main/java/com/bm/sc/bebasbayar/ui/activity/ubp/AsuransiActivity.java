/*
 * Runs an insurance payment screen on top of TransactionActivity: the user picks a product group
 * and a product, or gets a product fixed through the intent extra SELECTED_PRODUCT_TAG, fills the
 * fields shown for that group, runs an inquiry and then a payment. initProduct builds the
 * group-to-products map once in onCreate from session data. The picker Runnables show that map
 * through OptionListFragment, and each choice comes back in onOptionChoosen, routed by request id.
 * getTransactionMessage validates the form and builds an AsuransiMessage. A successful inquiry
 * stores reff_id, amount and admin in the inherited inq_ fields and locks the form; a payment is
 * refused until those are filled, and resetForm clears them and unlocks the form.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;
import com.bm.sc.bebasbayar.message.mp.AsuransiMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.activity.TransactionActivity;
import com.bm.sc.bebasbayar.ui.activity.ubp.bpjstk.BPJSTKActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.bebasbayar.ui.widget.SerialEditText;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Mapper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both date dialogs report to this activity through onDateSet, which tells them apart by the tag
 * they were shown with.
 */
public class AsuransiActivity extends TransactionActivity implements DatePickerDialog.OnDateSetListener {

	/**
	 * Request id of the period picker opened in onClick; onOptionChoosen matches it to tag
	 * input_bpjs_period.
	 */
	protected static final int PERIOD_OPTION_REQUEST_CODE = 16432;

	/**
	 * Created once in onCreate and reused; onClick sets fresh min and max bounds before every
	 * show.
	 */
	private DatePickerDialog date_dialog;
	private DatePickerDialog birth_date_dialog;

	private EditText input_id_pelanggan;

	private EditText input_product_group;
	private EditText input_product_code;
	private EditText input_bpjs_period;

	private EditText input_jln_nama;
	private EditText input_jln_dep_date;
	private EditText input_jln_birth_date;
	private SerialEditText input_bpjs_notelp;
	private SerialEditText input_jln_notelp;
	private SerialEditText input_jln_notelp_heir;

	private EditText input_btg_nama;
	private SerialEditText input_btg_notelp;

	public static final String SELECTED_PRODUCT_TAG = "selected:product:key";

	/**
	 * Keys are group entities (GRPKS, GRPJLN, GRPBTG and, with privilege 4046, GRPTK) and values
	 * are the products listed under each; only initProduct fills it.
	 */
	private HashMap<ProdukListEntity, ArrayList<ProdukListEntity>> produkListEntities;
	/**
	 * Maps a product code to its logo drawable. The instance initializer below runs before
	 * onCreate, so the map is full when initProduct reads it; codes not listed here get the
	 * generic logo from getMainProductLogoResId.
	 */
	private final HashMap<String, Integer> RESMAP = new HashMap<>();

	{
		RESMAP.put("ASRJWS", R.drawable.ic_logo_as_jiwasraya);
		RESMAP.put("ASRTOKIO", R.drawable.ic_logo_as_tokio);
		RESMAP.put("ASRTOKIOS", R.drawable.ic_logo_as_tokio);
		RESMAP.put("ASRBPJSKS", R.drawable.ic_logo_as_bpjs);
		RESMAP.put("ASRACA", R.drawable.ic_logo_as_aca);
		RESMAP.put("ASRAIA", R.drawable.ic_logo_as_aia);
		RESMAP.put("ASRAXA", R.drawable.ic_logo_as_axa);
		RESMAP.put("ASRCAR", R.drawable.ic_logo_as_car);
		RESMAP.put("ASRCMNW", R.drawable.ic_logo_as_commonwealth);
		RESMAP.put("ASRDPLK", R.drawable.ic_logo_as_dplk);
		RESMAP.put("ASRPSTM", R.drawable.ic_logo_as_indolife);
		RESMAP.put("ASRMANU", R.drawable.ic_logo_as_manulife);
		RESMAP.put("ASRPRU", R.drawable.ic_logo_as_prudential);
		RESMAP.put("ASRAJS", R.drawable.ic_logo_as_sequis_life);
		RESMAP.put("ASRTPENJLN", R.drawable.ic_logo_as_taspen_life);

		RESMAP.put("PRUDENT", R.drawable.ic_logo_as_prudential);
		RESMAP.put("ALLIANZ", R.drawable.ic_logo_as_allianz);
		RESMAP.put("ASAAB", R.drawable.ic_logo_as_astra_buana);
		RESMAP.put("ASAXAF", R.drawable.ic_logo_as_axa);
		RESMAP.put("ASAXAM", R.drawable.ic_logo_as_axa);
		RESMAP.put("ASBMASH", R.drawable.ic_logo_as_bumi_asih_jaya);
		RESMAP.put("ASCIGNA", R.drawable.ic_logo_as_cigna);
		RESMAP.put("ASREQJLN", R.drawable.ic_logo_as_equity);
		RESMAP.put("ASRBINT1", R.drawable.ic_logo_as_bintang);
		RESMAP.put("ASRBINT2", R.drawable.ic_logo_as_bintang);
		RESMAP.put("ASRBPJSTK", R.drawable.ic_logo_as_bpjstk);
	}

	@Override
	@SuppressWarnings("ConstantConditions")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The map must exist before initProduct adds groups to it.
		produkListEntities = new HashMap<>();
		initProduct();

		input_id_pelanggan = (EditText) findViewById(R.id.input_id_pelanggan);
		input_product_group = (EditText) findViewById(R.id.input_product_group);
		input_product_code = (EditText) findViewById(R.id.input_product_code);
		input_bpjs_period = (EditText) findViewById(R.id.input_bpjs_period);
		input_jln_nama = (EditText) findViewById(R.id.input_jln_nama);
		input_jln_dep_date = (EditText) findViewById(R.id.input_jln_dep_date);
		input_jln_birth_date = (EditText) findViewById(R.id.input_jln_birth_date);
		input_btg_nama = (EditText) findViewById(R.id.input_btg_nama);
		input_bpjs_notelp = (SerialEditText) findViewById(R.id.input_bpjs_notelp);
		input_jln_notelp = (SerialEditText) findViewById(R.id.input_jln_notelp);
		input_jln_notelp_heir = (SerialEditText) findViewById(R.id.input_jln_notelp_heir);
		input_btg_notelp = (SerialEditText) findViewById(R.id.input_btg_notelp);

		// With no product fixed by the caller, both pickers open on click. With a fixed code the
		// pickers are hidden and get no listener, and only ASRBPJSKS also gets its group tag
		// GRPKS, its title and the BPJS fields.
		if (getAssignedProductCode().isEmpty()) {
			input_product_group.setOnClickListener(this);
			input_product_code.setOnClickListener(this);
		} else {
			WidgetHelper.setProductIdTag(input_product_code, getAssignedProductCode(), getAssignedProductCode());
			findViewById(R.id.frame_product_code).setVisibility(View.GONE);
			findViewById(R.id.frame_product_group).setVisibility(View.GONE);

			if (getAssignedProductCode().equals("ASRBPJSKS")) {
				WidgetHelper.setProductIdTag(input_product_group, "GRPKS", "GRPKS");
				setTitle(R.string.app_bpjsks_short);
				findViewById(R.id.asuransi_bpjs_holder).setVisibility(View.VISIBLE);
				input_id_pelanggan.setInputType(InputType.TYPE_CLASS_NUMBER);
			} else {
				setTitle(R.string.app_asuransi);
			}
		}

		input_bpjs_period.setOnClickListener(this);
		input_jln_dep_date.setOnClickListener(this);
		input_jln_birth_date.setOnClickListener(this);

		// Both dialogs start on today's date; the allowed range is applied later, per click.
		Calendar now = Calendar.getInstance();
		date_dialog = DatePickerDialog.newInstance(this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		birth_date_dialog = DatePickerDialog.newInstance(this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onClick(View v) {
		// Offers twelve period options with codes "1" to "12" and labels such as "3 Bulan"; the
		// chosen code becomes the tag that getTransactionMessage sends at additional-data index
		// 11.
		if (v.getId() == R.id.input_bpjs_period) {
			ArrayList<ProdukListEntity> produkListEntities = new ArrayList<>();
			for (int i = 1; i <= 12; ++i)
				produkListEntities.add(new ProdukListEntity(String.valueOf(i), i + " Bulan"));
			OptionListFragment fragment = new OptionListFragment();
			fragment.setArguments(fragment.setupDefaultBundle(PERIOD_OPTION_REQUEST_CODE, "Pilih Periode!", produkListEntities));
			fragment.show(getSupportFragmentManager(), "period_option");
		} else if (v.getId() == R.id.input_jln_dep_date) {
			// Departure may be from today up to five years ahead; the bounds are rebuilt on each
			// click, so "today" is the day of the click.
			Calendar minDate = Calendar.getInstance();
			Calendar maxDate = Calendar.getInstance();
			maxDate.add(Calendar.YEAR, 5);
			date_dialog.setMinDate(minDate);
			date_dialog.setMaxDate(maxDate);
			date_dialog.show(getFragmentManager(), "dep_date_picker");
		} else if (v.getId() == R.id.input_jln_birth_date) {
			// Birth date may range from the same day and month in year 1900 up to today.
			Calendar minDate = Calendar.getInstance();
			minDate.set(Calendar.YEAR, 1900);
			Calendar maxDate = Calendar.getInstance();
			birth_date_dialog.setMinDate(minDate);
			birth_date_dialog.setMaxDate(maxDate);
			birth_date_dialog.show(getFragmentManager(), "birth_date_picker");
		} else if (v.getId() == R.id.input_product_group) {
			(new showGroupProductList()).run();
		} else if (v.getId() == R.id.input_product_code) {
			// The product list needs a chosen group. The map is keyed by entity, so the keys are
			// searched by code; a code with no matching key opens nothing.
			String group = getSelectedProductGroup();
			if (group.isEmpty()) {
				Affinity.info(this, false, getString(R.string.error_required_field, "Group Produk Asuransi"));
			} else {
				for (ProdukListEntity ln : produkListEntities.keySet()) {
					if (ln.getCode().equals(group)) {
						(new showProductList(ln)).run();
						break;
					}
				}
			}
		} else {
			super.onClick(v);
		}
	}

	@Override
	protected BaseMessage getTransactionMessage(boolean is_payment) {
		// Returns null, with one message for the first failed check, when anything is missing. The
		// checks run in order: group, product, customer id, then the fields of the chosen product
		// or group, then, for a payment, the inquiry result.
		BaseMessage msg = null;
		final String asurance_type = getSelectedProductCode();
		final String asurance_group = getSelectedProductGroup();
		final String idpel = input_id_pelanggan.getText().toString();
		boolean okay = true;

		if (asurance_group.isEmpty()) {
			okay = false;
			Affinity.info(this, false, getString(R.string.error_required_field, "Grup Produk Asuransi"));
		} else if (asurance_type.isEmpty()) {
			okay = false;
			Affinity.info(this, false, getString(R.string.error_required_field, "Produk Asuransi"));
		} else if (idpel.isEmpty()) {
			okay = false;
			Affinity.info(this, false, getString(R.string.error_required_field, input_id_pelanggan.getHint()));
		} else if (asurance_type.equals("ASRBPJSKS") && WidgetHelper.getProductIdTag(input_bpjs_period).isEmpty()) {
			okay = false;
			Affinity.info(this, false, getString(R.string.error_required_field, input_bpjs_period.getHint()));
		} else if (asurance_type.equals("ASRBPJSKS") && input_bpjs_notelp.getValue().isEmpty()) {
			okay = false;
			Affinity.info(this, false, getString(R.string.error_required_field, input_bpjs_notelp.getHint()));
		} else if (asurance_group.equals("GRPBTG") && input_btg_notelp.getValue().isEmpty()) {
			okay = false;
			Affinity.info(this, false, getString(R.string.error_required_field, input_btg_notelp.getHint()));
		} else if (asurance_group.equals("GRPBTG") && input_btg_nama.getText().length() == 0) {
			okay = false;
			Affinity.info(this, false, getString(R.string.error_required_field, input_btg_nama.getHint()));
		} else if (asurance_group.equals("GRPJLN") && input_jln_nama.getText().length() == 0) {
			okay = false;
			Affinity.info(this, false, getString(R.string.error_required_field, input_jln_nama.getHint()));
		} else if (asurance_group.equals("GRPJLN") && input_jln_notelp.getText().length() == 0) {
			okay = false;
			Affinity.info(this, false, getString(R.string.error_required_field, input_jln_notelp.getHint()));
		} else if (asurance_group.equals("GRPJLN") && input_jln_birth_date.getText().length() == 0) {
			okay = false;
			Affinity.info(this, false, getString(R.string.error_required_field, input_jln_birth_date.getHint()));
		} else if (asurance_group.equals("GRPJLN") && input_jln_dep_date.getText().length() == 0) {
			okay = false;
			Affinity.info(this, false, getString(R.string.error_required_field, input_jln_dep_date.getHint()));
		} else if (is_payment && (inq_reff_id.isEmpty() || inq_nominal.isEmpty())) {
			okay = false;
			Affinity.info(this, false, getString(R.string.error_invalid_payment_info));
		}

		if (okay) {
			// Merchant id and PIN come from the inherited appSession.
			AsuransiMessage am = new AsuransiMessage(appSession.retrieve("prop:app:merchantid"), appSession.retrieve("prop:app:merchantpin"), asurance_type, false);

			// Message fields depend on the group: GRPKS and GRPBTG have their own branches, and
			// every other group code falls to the last branch, which reads the travel fields.
			if (asurance_group.equals("GRPKS")) {
				am.setAdditional_dataValue(0, idpel);
				am.setIncludesValue("customer_id_1", idpel);
				if (asurance_type.equals("ASRBPJSKS")) {
					// The fallback "1" applies only to an untagged period, but validation above
					// already rejects an untagged period for ASRBPJSKS.
					am.setAdditional_dataValue(11, WidgetHelper.getProductIdTag(input_bpjs_period, "1"));
					am.setAdditional_dataValue(30, input_bpjs_notelp.getValue());
				}
			} else if (asurance_group.equals("GRPBTG")) {
				final String hp = input_btg_notelp.getValue();
				final String name = input_btg_nama.getText().toString();

				am.setAdditional_dataValue(0, idpel);
				am.setAdditional_dataValue(10, idpel);
				am.setAdditional_dataValue(14, name);
				am.setAdditional_dataValue(30, hp);

				am.setIncludesValue("customer_id_1", idpel);
				am.setIncludesValue("customer_phone_number", hp);
			} else {
				// The dates come from the yyyy-MM-dd tags that onDateSet stores. The departure
				// date gets " 00:00" appended, giving the form yyyy-MM-dd 00:00, while the birth
				// date stays a plain date.
				final String dep_date = DateTime.parse(WidgetHelper.getProductIdTag(input_jln_dep_date), "yyyy-MM-dd", "yyyy-MM-dd") + " 00:00";
				final String birth_date = DateTime.parse(WidgetHelper.getProductIdTag(input_jln_birth_date), "yyyy-MM-dd", "yyyy-MM-dd");
				final String phone = input_jln_notelp.getValue();
				final String phone_heir = input_jln_notelp_heir.getValue();

				am.setAdditional_dataValue(0, idpel);
				am.setAdditional_dataValue(10, idpel);
				am.setAdditional_dataValue(14, input_jln_nama.getText().toString());
				am.setAdditional_dataValue(30, phone);
				am.setAdditional_dataValue(35, phone_heir);
				am.setAdditional_dataValue(28, dep_date);
				am.setAdditional_dataValue(24, birth_date);

				am.setIncludesValue("customer_id_1", idpel);
				am.setIncludesValue("customer_phone_number", phone);
			}

			// A payment repeats the inquiry's reff_id, amount and admin; jenis_struk is sent only
			// when getKode_voucher is not null.
			if (is_payment) {
				am.setIsPayment(true);
				am.setIncludesValue("reff_id", inq_reff_id);
				am.setIncludesValue("amount", inq_nominal);
				am.setIncludesValue("admin", inq_nominal_admin);
				if (getKode_voucher() != null) am.setIncludesValue("jenis_struk", getKode_voucher());
			}
			msg = am;
		}
		return msg;
	}

	@Override
	protected boolean isMainSubscriberId() {
		return true;
	}

	@Override
	protected void onTransactionPrepare(boolean is_payment) {
		// Reset stays hidden while a request is pending and comes back in onTransactionDone; for a
		// payment the inquiry button is hidden too, and only resetForm shows it again.
		findViewById(R.id.btn_reset).setVisibility(View.GONE);
		if (is_payment)
			findViewById(R.id.btn_inquiry).setVisibility(View.GONE);
	}

	@Override
	protected MPMessage onTransactionDone(boolean is_payment, BaseMessage msg) {
		findViewById(R.id.btn_reset).setVisibility(View.VISIBLE);

		// A reply that is not OK leaves the form and the stored inquiry data unchanged.
		AsuransiMessage amsg = new AsuransiMessage(msg);
		if (amsg.isOK()) {
			// After a successful payment the form is cleared for the next customer; after a
			// successful inquiry its result is kept for the payment.
			if (is_payment) resetForm(false);
			else {
				inq_reff_id = Var.toString(amsg.getIncludes().get("reff_id"), "");
				inq_nominal = Var.toString(amsg.getIncludes().get("amount"), "");
				inq_nominal_admin = Var.toString(amsg.getIncludes().get("admin"), "");

				// Locks every input, so the data on screen stays the data the stored reff_id was
				// issued for, until resetForm unlocks them.
				WidgetHelper.setReadonly(input_id_pelanggan, true, true);

				WidgetHelper.setReadonly(input_product_group, true, false);
				WidgetHelper.setReadonly(input_product_code, true, false);
				WidgetHelper.setReadonly(input_bpjs_period, true, false);
				WidgetHelper.setReadonly(input_jln_nama, true, true);
				WidgetHelper.setReadonly(input_jln_dep_date, true, false);
				WidgetHelper.setReadonly(input_jln_birth_date, true, false);
				WidgetHelper.setReadonly(input_btg_nama, true, true);
				WidgetHelper.setReadonly(input_bpjs_notelp, true, true);
				WidgetHelper.setReadonly(input_jln_notelp, true, true);
				WidgetHelper.setReadonly(input_jln_notelp_heir, true, true);
				WidgetHelper.setReadonly(input_btg_notelp, true, true);

				findViewById(R.id.transaction_import_idpel).setVisibility(View.GONE);
			}

			// For every group except GRPKS, each '#' in the receipt text becomes '*'.
			if (!getSelectedProductGroup().equals("GRPKS"))
				amsg.setStruks(amsg.getStruks().replace("#", "*"));
		}

		return amsg;
	}

	@Override
	protected void resetForm(boolean all) {
		// Clearing these blocks any payment until a new inquiry succeeds.
		inq_reff_id = "";
		inq_nominal = "";
		inq_nominal_admin = "";

		input_id_pelanggan.setText("");
		input_jln_nama.setText("");
		input_btg_nama.setText("");
		input_bpjs_notelp.clearText();
		input_jln_notelp.clearText();
		input_jln_notelp_heir.clearText();
		input_btg_notelp.clearText();

		// The group and product pickers unlock only when the caller did not fix the product; their
		// tags are not removed, so the chosen group and product survive a reset.
		if (getAssignedProductCode().isEmpty()) {
			WidgetHelper.setReadonly(input_product_group, false, false);
			WidgetHelper.setReadonly(input_product_code, false, false);
		}

		// The period and date fields lose their tags and must be picked again.
		WidgetHelper.removeProductIdTag(input_bpjs_period);
		WidgetHelper.removeProductIdTag(input_jln_dep_date);
		WidgetHelper.removeProductIdTag(input_jln_birth_date);

		WidgetHelper.setReadonly(input_id_pelanggan, false, true);
		WidgetHelper.setReadonly(input_bpjs_period, false, false);
		WidgetHelper.setReadonly(input_jln_nama, false, true);
		WidgetHelper.setReadonly(input_jln_dep_date, false, false);
		WidgetHelper.setReadonly(input_jln_birth_date, false, false);
		WidgetHelper.setReadonly(input_btg_nama, false, true);
		WidgetHelper.setReadonly(input_bpjs_notelp, false, true);
		WidgetHelper.setReadonly(input_jln_notelp, false, true);
		WidgetHelper.setReadonly(input_jln_notelp_heir, false, true);
		WidgetHelper.setReadonly(input_btg_notelp, false, true);

		// Shows the inquiry button that onTransactionPrepare hid for a payment.
		findViewById(R.id.btn_inquiry).setVisibility(View.VISIBLE);
		findViewById(R.id.transaction_import_idpel).setVisibility(View.VISIBLE);
	}

	@Override
	protected boolean isEnabledVoucher() {
		return false;
	}

	@Override
	protected boolean overridePaymentActivity() {
		return true;
	}

	@Override
	protected int getMainProductLogoResId() {
		return R.drawable.ic_bb_ubp_asuransi_24dp;
	}

	@Override
	protected boolean isNeedToDisplayShowcase() {
		return true;
	}

	@Override
	protected void onShowcaseFinished() {
		;
	}

	@Override
	protected String getClassSimpleName() {
		return "asuransi";
	}

	/**
	 * The selected product is the tag on input_product_code, set by onOptionChoosen or, for a
	 * fixed product, in onCreate.
	 */
	@Override
	@AsuransiMessage.ProductCode
	public String getSelectedProductCode() {
		return WidgetHelper.getProductIdTag(input_product_code);
	}

	protected String getSelectedProductGroup() {
		return WidgetHelper.getProductIdTag(input_product_group);
	}

	@Override
	protected String getProductName() {
		return input_product_code.getText().toString();
	}

	@Override
	protected int getViewResource() {
		return R.layout.activity_asuransi;
	}

	@Override
	protected String getWikiNameSpace() {
		return "panduan_transaksi:ubp:asuransi";
	}

	/**
	 * Group picker request ids: a choice under OPTION goes straight on to the product list, while
	 * a choice under ASSIGN only sets the group; this class shows the group picker only under
	 * OPTION.
	 */
	protected static final int PRODUCT_GROUP_OPTION_REQUEST_CODE = 0x00006449;
	protected static final int PRODUCT_GROUP_ASSIGN_REQUEST_CODE = 0x0000644E;

	/**
	 * Product code fixed by the launching intent; empty when there are no extras or no such key,
	 * which leaves the choice to the user.
	 */
	protected String getAssignedProductCode() {
		Bundle b = getIntent().getExtras();
		return b != null ? b.getString(SELECTED_PRODUCT_TAG, "") : "";
	}


	@Override
	@SuppressWarnings("unchecked")
	public void onOptionChoosen(OptionListFragment frag, int id, ProdukListEntity selected) {
		String selected_code = selected.getCode();

		// A chosen group tags the group field, shows its logo, shows the travel or fire fields by
		// code and sets the customer id hint; GRPKS and GRPTK hide both field sets.
		if (id == PRODUCT_GROUP_OPTION_REQUEST_CODE || id == PRODUCT_GROUP_ASSIGN_REQUEST_CODE) {

			WidgetHelper.setProductIdTag(input_product_group, selected_code, selected.getName());
			WidgetHelper.setProductIdDrawable(((ImageView) findViewById(R.id.ffl_product_group)), selected);

			findViewById(R.id.asuransi_jln_holder).setVisibility(selected_code.equals("GRPJLN") ? View.VISIBLE : View.GONE);
			findViewById(R.id.asuransi_btg_holder).setVisibility(selected_code.equals("GRPBTG") ? View.VISIBLE : View.GONE);

			if (selected_code.equals("GRPJLN"))
				input_id_pelanggan.setHint(R.string.asuransi_no_id);
			else
				input_id_pelanggan.setHint(R.string.asuransi_label_id_pelanggan);


			// Only a choice from the group picker opens the product list; selected is used as the
			// map key, so the lookup relies on ProdukListEntity equality with the stored keys.
			if (id == PRODUCT_GROUP_OPTION_REQUEST_CODE) {
				(new showProductList(selected)).run();
			}
		} else if (id == PERIOD_OPTION_REQUEST_CODE) {
			WidgetHelper.setProductIdTag(input_bpjs_period, selected_code, selected.getName());
		} else if (id == 39791 || id == 57345) {
			WidgetHelper.setProductIdTag(input_id_pelanggan, selected_code, selected_code);
		} else if (id == 0x0000642E) {
			if (selected_code.equals("ASRBPJSTK")) {
				Affinity.purge(this, BPJSTKActivity.class);
			} else {
				WidgetHelper.setProductIdTag(input_product_code, selected_code, selected.getName());
				WidgetHelper.setProductIdDrawable(((ImageView) findViewById(R.id.ffl_product_code)), selected);

				findViewById(R.id.asuransi_bpjs_holder).setVisibility(
						selected_code.equals("ASRBPJSKS") ? View.VISIBLE : View.GONE
				);
				// Only ASRJWS accepts text customer ids; every other product gets a numeric
				// keyboard.
				if (selected_code.equals("ASRJWS")) {
					input_id_pelanggan.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					input_id_pelanggan.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
			}
		}
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int i, int i1, int i2) {
		// Builds the date from the picker's year, zero-based month (as Calendar.MONTH expects) and
		// day; the time of day stays the current time, but only the date is formatted below.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, i);
		c.set(Calendar.DATE, i2);
		c.set(Calendar.MONTH, i1);

		// These tags are the ones onClick passes to show.
		if (datePickerDialog.getTag().equals("dep_date_picker")) {
			// The yyyy-MM-dd tag is what getTransactionMessage parses; the dd-MMMM-yyyy form is
			// the text the user sees.
			WidgetHelper.setProductIdTag(input_jln_dep_date, DateTime.format(c.getTime(), "yyyy-MM-dd"), DateTime.format(c.getTime(), "dd-MMMM-yyyy"));
		} else if (datePickerDialog.getTag().equals("birth_date_picker")) {
			WidgetHelper.setProductIdTag(input_jln_birth_date, DateTime.format(c.getTime(), "yyyy-MM-dd"), DateTime.format(c.getTime(), "dd-MMMM-yyyy"));
		}
	}

	/**
	 * Fills produkListEntities. GRPKS holds the products from the server's ASURANSI section, plus
	 * ASRJWS when absent; GRPJLN holds ASREQJLN; GRPBTG holds ASRBINT1 and ASRBINT2; GRPTK holds
	 * ASRBPJSTK with privilege 4046 only. Each product gets a logo and, when its commission has a
	 * positive digit value, a cashback subname.
	 */
	private void initProduct() {
		HashMap<String, String> commProds;
		try {
			// Commission values keyed by product code; malformed JSON gives an empty map, which
			// means no cashback labels at all.
			commProds = Mapper.jsonToMap(new JSONObject(dataSession.retrieve("prop:temp:comm:product:map")));
		} catch (JSONException ignore) {
			commProds = new HashMap<>();
		}

		// Privileges are one colon-separated string; the entry 4046 gates ASRBPJSKS in GRPKS and
		// the whole GRPTK group.
		final String privileges = Var.toString(new AppSession(this).retrieve("prop:app:privilege"), "");
		final List<String> lprivileges = Arrays.asList(privileges.split(":"));

		final HashMap<String, HashMap<String, String>> sprods = MessageParser.parseProduk(dataSession.retrieve("prop:temp:payment"));

		ArrayList<ProdukListEntity> list;
		ProdukListEntity entity;
		String cashback;

		list = new ArrayList<>();
		HashMap<String, String> temp = Var.toHashMap(sprods.get("ASURANSI"));
		boolean jiwasraya = false;

		for (Map.Entry<String, String> ls : temp.entrySet()) {

			// Without privilege 4046, ASRBPJSKS is left out of the list.
			if (!lprivileges.contains("4046")
					&& ls.getKey().equals("ASRBPJSKS")) continue;

			if (ls.getKey().equals("ASRJWS")) jiwasraya = true;

			entity = new ProdukListEntity(ls.getKey(), ls.getValue());

			// Non-digits are stripped before the value test: a commission of "1.500" becomes 1500,
			// which is above 0, so the subname is "Cashback 1.500". "0" or an absent entry adds
			// nothing.
			cashback = Var.toString(commProds.get(ls.getKey()), "");
			if (!cashback.isEmpty() &&
					Var.toInt(cashback.replaceAll("\\D", ""), 0) > 0) {
				entity.setSubname("Cashback " + cashback);
			}

			entity.setDrawable_res(Var.toInt(RESMAP.get(ls.getKey()),
					getMainProductLogoResId()));

			list.add(entity);
		}

		// ASRJWS is added with a fixed name even when the server does not list it; a missing
		// commission defaults to the text "null", which the check treats like the loop's empty
		// default.
		if (!jiwasraya) {
			entity = new ProdukListEntity("ASRJWS", "Asuransi Jiwasraya");
			cashback = Var.toString(commProds.get("ASRJWS"), "null");
			if (!cashback.equalsIgnoreCase("null") &&
					Var.toInt(cashback.replaceAll("\\D",""), 0) > 0) {
				entity.setSubname("Cashback " + cashback);
			}
			entity.setDrawable_res(R.drawable.ic_logo_as_jiwasraya);
			list.add(entity);
		}

		//JIWA
		entity = new ProdukListEntity("GRPKS", "ASURANSI JIWA/KESEHATAN");
		entity.setDrawable_res(getMainProductLogoResId());
		// The group entity is the map key; HashMap does not keep insertion order, so the picker's
		// group order is not this build order.
		produkListEntities.put(entity, list);

		//EQUITY
		list = new ArrayList<>();
		entity = new ProdukListEntity("ASREQJLN", "ASURANSI EQUITY");
		cashback = Var.toString(commProds.get("ASREQJLN"), "null");
		if (!cashback.equalsIgnoreCase("null") &&
				Var.toInt(cashback.replaceAll("\\D",""), 0) > 0) {
			entity.setSubname("Cashback " + cashback);
		}
		entity.setDrawable_res(Var.toInt(RESMAP.get("ASREQJLN"),
				getMainProductLogoResId()));
		list.add(entity);

		// The travel group contains only ASREQJLN.
		entity = new ProdukListEntity("GRPJLN", "ASURANSI PERJALANAN");
		entity.setDrawable_res(getMainProductLogoResId());
		produkListEntities.put(entity, list);

		//KEBAKARAN
		entity = new ProdukListEntity("ASRBINT1", "ASURANSI KEBAKARAN Premi 2500");
		cashback = Var.toString(commProds.get("ASRBINT1"), "null");
		if (!cashback.equalsIgnoreCase("null") &&
				Var.toInt(cashback.replaceAll("\\D",""), 0) > 0) {
			entity.setSubname("Cashback " + cashback);
		}
		entity.setDrawable_res(Var.toInt(RESMAP.get("ASRBINT1"),
				getMainProductLogoResId()));

		ProdukListEntity entity1 = new ProdukListEntity("ASRBINT2", "ASURANSI KEBAKARAN Premi 5000");
		cashback = Var.toString(commProds.get("ASRBINT2"), "null");
		if (!cashback.equalsIgnoreCase("null") &&
				Var.toInt(cashback.replaceAll("\\D",""), 0) > 0) {
			entity1.setSubname("Cashback " + cashback);
		}
		entity1.setDrawable_res(Var.toInt(RESMAP.get("ASRBINT2"),
				getMainProductLogoResId()));

		// The fire group holds two products that differ in premium.
		ProdukListEntity group = new ProdukListEntity("GRPBTG", "ASURANSI KEBAKARAN");
		group.setDrawable_res(getMainProductLogoResId());
		list = new ArrayList<>(); list.add(entity); list.add(entity1);
		produkListEntities.put(group, list);

		//KETENAGAKERJAAN
		if (lprivileges.contains("4046")) {
			entity = new ProdukListEntity("ASRBPJSTK", "BPJS KETENAGAKERJAAN");
			cashback = Var.toString(commProds.get("ASRBPJSTK"), "null");
			if (!cashback.equalsIgnoreCase("null") &&
					Var.toInt(cashback.replaceAll("\\D",""), 0) > 0) {
				entity.setSubname("Cashback " + cashback);
			}
			entity.setDrawable_res(Var.toInt(RESMAP.get("ASRBPJSTK"),
					getMainProductLogoResId()));
			list = new ArrayList<>();
			list.add(entity);
			entity = new ProdukListEntity("GRPTK", "ASURANSI KETENAGAKERJAAN");
			entity.setDrawable_res(getMainProductLogoResId());
			produkListEntities.put(entity, list);
		}
	}

	/**
	 * Lists every group key; the choice returns to onOptionChoosen under
	 * PRODUCT_GROUP_OPTION_REQUEST_CODE, which then opens showProductList.
	 */
	class showGroupProductList implements Runnable {

		@Override
		public void run() {
			OptionListFragment frag = new OptionListFragment();
			frag.setArguments(frag.setupDefaultBundle(
					PRODUCT_GROUP_OPTION_REQUEST_CODE,
					"Pilih Grup Produk Asuransi!",
					new ArrayList<ProdukListEntity>(produkListEntities.keySet()),
					true
			));
			frag.show(getSupportFragmentManager(), "asug_option");
		}
	}

	/**
	 * Lists the products stored under group_product; the choice returns to onOptionChoosen under
	 * 0x0000642E.
	 */
	class showProductList implements Runnable {

		final ProdukListEntity group_product;

		public showProductList(ProdukListEntity group_product) {
			this.group_product = group_product;
		}

		@Override
		public void run() {
			OptionListFragment frag = new OptionListFragment();
			frag.setArguments(frag.setupDefaultBundle(
					0x0000642E,
					"Pilih Produk " + group_product.getName() + " !",
					produkListEntities.get(group_product),
					true
			));
			frag.show(getSupportFragmentManager(), "asu_option");
		}
	}

}
