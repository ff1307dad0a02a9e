/*
 * Runs the postpaid phone bill screen in two steps: an inquiry, then a payment. On create it
 * builds the product picker list from the session's "TELEPON PASCA BAYAR" group, adding a cashback
 * subname from a JSON map and a logo from RESMAP. getTransactionMessage checks the form and builds
 * an HPPascaMessage. onTransactionDone keeps the inquiry's reff_id, amount and admin in inherited
 * fields and locks the inputs. Payment is refused until a successful inquiry has filled those
 * fields, and resetForm clears them again.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp;

import android.os.Bundle;
import android.os.Handler;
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
import com.bm.sc.bebasbayar.message.mp.HPPascaMessage;
import com.bm.sc.bebasbayar.ui.activity.TransactionActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Mapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HPPascaActivity extends TransactionActivity {
	private ArrayList<ProdukListEntity> produkListEntities;
	/**
	 * Maps product codes to logo drawables. It is filled in the constructor so it is ready before
	 * onCreate builds the list; codes with no entry get getMainProductLogoResId() as the default.
	 */
	private final HashMap<String, Integer> RESMAP = new HashMap<>();
	private EditText input_product_code, input_nopel;

	public HPPascaActivity() {
		RESMAP.put("HPESIA", R.drawable.ic_logo_hp_esia);
		RESMAP.put("HPFREN", R.drawable.ic_logo_hp_fren);
		RESMAP.put("HPMTRIX", R.drawable.ic_logo_hp_matrix);
		RESMAP.put("HPSMART", R.drawable.ic_logo_hp_smartfren);
		RESMAP.put("HPTSEL", R.drawable.ic_logo_hp_halo);
		RESMAP.put("HPTHREE", R.drawable.ic_logo_hp_three);
		RESMAP.put("HPXL", R.drawable.ic_logo_hp_xplor);
	}

	@Override
	protected String getProductName() {
		return input_product_code.getText().toString();
	}

	@Override
	protected int getViewResource() {
		return R.layout.activity_hppasca;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		produkListEntities = new ArrayList<>();
		// Raw map from product code to cashback text. If the stored JSON fails to parse it stays
		// empty, so no product gets a cashback subname.
		HashMap binMap;

		try {
			JSONObject getJson = new JSONObject(dataSession.retrieve("prop:temp:comm:product:map"));
			binMap = Mapper.jsonToMap(getJson);
		} catch (JSONException e) {
			binMap = new HashMap<>();
		}

		// Each entry's key is also the lookup key into binMap and RESMAP.
		for (Map.Entry entry : Var.toHashMap(MessageParser.parseProduk(dataSession.retrieve("prop:temp:payment"))
				.get("TELEPON PASCA BAYAR")).entrySet()) {
			ProdukListEntity produkListEntity = new ProdukListEntity((String) entry.getKey(), (String) entry.getValue());
			// The subname is added only for non-empty cashback text; for example binMap {"HPXL":
			// "5%"} gives the subname "Cashback 5%".
			if (!Var.toString(binMap.get(entry.getKey()), "").isEmpty())
				produkListEntity.setSubname("Cashback " + Var.toString(binMap.get(entry.getKey()), "n/a"));
			produkListEntity.setDrawable_res(Var.toInt(RESMAP.get(entry.getKey()), getMainProductLogoResId()));
			produkListEntities.add(produkListEntity);
		}

		input_product_code = (EditText) findViewById(R.id.input_product_code);
		// The product field opens the picker through onClick instead of taking typed text.
		input_product_code.setOnClickListener(this);
		input_nopel = (EditText) findViewById(R.id.input_idpel);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.input_product_code)
			new showProductList().run();
		else
			super.onClick(v);
	}

	@Override
	protected BaseMessage getTransactionMessage(boolean is_payment) {
		HPPascaMessage pascaMessage = null;
		// The product code comes from the tag that onOptionChoosen sets on the field, not from its
		// visible text.
		String prod_code = getSelectedProductCode(), id_pel = input_nopel.getText().toString();

		// The checks run in order, so only the first missing value is reported.
		boolean is_filled = true;
		if (prod_code.isEmpty()) {
			Affinity.info(this, false, getString(R.string.error_required_field, getString(R.string.hppasca_label_kode_produk)));
			is_filled = false;
		} else if (id_pel.isEmpty()) {
			Affinity.info(this, false, getString(R.string.error_required_field, getString(R.string.hppasca_label_id_pelanggan)));
			is_filled = false;
		} else if (is_payment && (inq_reff_id.isEmpty() || inq_nominal.isEmpty())) {
			Affinity.info(this, false, getString(R.string.error_invalid_payment_info));
			is_filled = false;
		}

		// When any check fails, null is returned and no message is built.
		if (is_filled) {
			pascaMessage = new HPPascaMessage(
					appSession.retrieve("prop:app:merchantid"),
					appSession.retrieve("prop:app:merchantpin"),
					getSelectedProductCode(), false);

			// The customer id is sent twice: in additional data slot 0 and as the "customer_id_1"
			// include.
			pascaMessage.setAdditional_dataValue(0, id_pel);
			pascaMessage.setIncludesValue("customer_id_1", id_pel);

			if (is_payment) {
				pascaMessage.setIsPayment(true);
				pascaMessage.setIncludesValue("reff_id", inq_reff_id);
				pascaMessage.setIncludesValue("amount", inq_nominal);
				pascaMessage.setIncludesValue("admin", inq_nominal_admin);
				String voucher = getKode_voucher();
				// The voucher code is sent only when getKode_voucher returns non-null.
				if (voucher != null) {
					pascaMessage.setIncludesValue("jenis_struk", getKode_voucher());
				}
			}
		}

		return pascaMessage;
	}

	@Override
	protected MPMessage onTransactionDone(boolean is_payment, BaseMessage mpMessage) {
		// The reset button is shown again after every response, successful or not.
		findViewById(R.id.btn_reset).setVisibility(View.VISIBLE);

		HPPascaMessage message = new HPPascaMessage(mpMessage);
		if (message.isOK()) {
			if (is_payment) {
				// A successful payment clears the inquiry state, so the next payment needs a fresh
				// inquiry.
				resetForm(false);
			} else {
				// Keys missing from the response become "", which the payment check in
				// getTransactionMessage then rejects.
				inq_reff_id = Var.toString(message.getIncludes().get("reff_id"), "");
				inq_nominal = Var.toString(message.getIncludes().get("amount"), "");
				inq_nominal_admin = Var.toString(message.getIncludes().get("admin"), "");
				// Locks the subscriber and product fields so the payment uses the same values as
				// the inquiry; resetForm unlocks them.
				WidgetHelper.setReadonly(input_nopel, true, true);
				WidgetHelper.setReadonly(input_product_code, true, false);
				findViewById(R.id.transaction_import_idpel).setVisibility(View.GONE);
			}
		}

		return message;
	}

	@Override
	protected void onTransactionPrepare(boolean is_payment) {
		// Hidden while a request runs; a payment also hides the inquiry button, which resetForm
		// restores.
		findViewById(R.id.btn_reset).setVisibility(View.GONE);
		if (is_payment) {
			findViewById(R.id.btn_inquiry).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onShowcaseFinished() {
		// Posts the picker to the current thread's looper, so it opens after the current callback
		// returns instead of inside it.
		Handler messageHandler = new Handler();
		final showProductList callback = new showProductList();
		messageHandler.post(callback);
	}

	@Override
	protected void resetForm(boolean isBackhome) {
		inq_reff_id = "";
		inq_nominal = "";
		inq_nominal_admin = "";

		// Drops any saved-id tag from the subscriber field before unlocking it.
		WidgetHelper.removeProductIdTag(input_nopel);
		WidgetHelper.setReadonly(input_nopel, false, true);
		WidgetHelper.setReadonly(input_product_code, false, false);
		findViewById(R.id.btn_inquiry).setVisibility(View.VISIBLE);
		findViewById(R.id.transaction_import_idpel).setVisibility(View.VISIBLE);
	}

	@Override
	public String getSelectedProductCode() {
		return WidgetHelper.getProductIdTag(input_product_code);
	}

	@Override
	public void onOptionChoosen(OptionListFragment dialog, int requestCode, ProdukListEntity option) {
		String value = option.getCode();
		// 25646: product list; 39791 / 57345: subscriber id picked from saved entries
		if (requestCode == 25646) {
			WidgetHelper.setProductIdTag(input_product_code, value, option.getName());
			WidgetHelper.setProductIdDrawable((ImageView) findViewById(R.id.ffl_product_code), option);

		} else if (requestCode == 39791 || requestCode == 57345) {
			WidgetHelper.setProductIdTag(input_nopel, value, value);
		}
	}

	@Override
	protected String getClassSimpleName() {
		return "hppasca";
	}

	@Override
	protected String getWikiNameSpace() {
		return "panduan_transaksi:ubp:telepon_pascabayar";
	}

	@Override
	protected int getMainProductLogoResId() {
		return R.drawable.ic_bb_ubp_pasca_24dp;
	}

	@Override
	protected boolean isEnabledVoucher() {
		return true;
	}

	@Override
	protected boolean isNeedToDisplayShowcase() {
		return true;
	}

	@Override
	protected boolean overridePaymentActivity() {
		return true;
	}

	@Override
	protected boolean isMainSubscriberId() {
		return true;
	}

	/**
	 * A Runnable, so it can run directly from onClick or be posted from onShowcaseFinished;
	 * request code 25646 sends the choice back to onOptionChoosen.
	 */
	class showProductList implements Runnable {
		@Override
		public void run() {
			OptionListFragment dialog = new OptionListFragment();
			dialog.setArguments(dialog.setupDefaultBundle(25646, "Pilih produk Pascabayar!", produkListEntities, true));
			dialog.show(getSupportFragmentManager(), getClassSimpleName() + "_option");
		}
	}
}
