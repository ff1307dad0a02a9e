/*
 * Runs the water utility bill screen with the same inquiry-then-payment flow as the other
 * transaction screens, but with two subscriber id fields, either of which may be filled. On create
 * it builds the picker list from the session's "PDAM" group, adding a cashback subname from a JSON
 * map and giving every entry the main logo. is_idpel_1 records which import button was last
 * pressed; onOptionChoosen uses it to decide which field gets a saved id, and isMainSubscriberId
 * reports it. A successful inquiry stores reff_id, amount and admin and locks all three inputs; a
 * payment is refused until those are set, and resetForm clears them.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp;

import android.os.Bundle;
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
import com.bm.sc.bebasbayar.message.mp.PDAMMessage;
import com.bm.sc.bebasbayar.ui.activity.TransactionActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Mapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PDAMActivity extends TransactionActivity {
	private ArrayList<ProdukListEntity> produkListEntities;
	private EditText input_product_code, input_idpel, input_idpel2;
	/**
	 * Starts true, so a saved id goes to the first field until the second import button is
	 * pressed.
	 */
	private boolean is_idpel_1 = true;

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

		// Every entry gets the same main logo; no per-product logo map is used.
		for (Map.Entry entry : Var.toHashMap(MessageParser.parseProduk(dataSession.retrieve("prop:temp:payment"))
				.get("PDAM")).entrySet()) {
			ProdukListEntity produkListEntity = new ProdukListEntity((String) entry.getKey(), (String) entry.getValue());
			if (!Var.toString(binMap.get(entry.getKey()), "").isEmpty())
				produkListEntity.setSubname("Cashback " + Var.toString(binMap.get(entry.getKey()), ""));
			produkListEntity.setDrawable_res(getMainProductLogoResId());
			produkListEntities.add(produkListEntity);
		}

		input_product_code = (EditText) findViewById(R.id.input_product_code);
		input_product_code.setOnClickListener(this);
		input_idpel = (EditText) findViewById(R.id.input_idpel);
		input_idpel2 = (EditText) findViewById(R.id.input_idpel2);
		// Registers the second import button so onClick can tell which field an import is for.
		findViewById(R.id.transaction_import_idpel2).setOnClickListener(this);
	}

	@Override
	protected String getProductName() {
		return input_product_code.getText().toString();
	}

	@Override
	protected int getViewResource() {
		return R.layout.activity_pdam;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.input_product_code)
			new showProductList().run();
		else if (v.getId() == R.id.transaction_import_idpel || v.getId() == R.id.transaction_import_idpel2) {
			// Both import buttons forward the first button's view to the base class, so is_idpel_1
			// alone decides which field receives the picked id.
			is_idpel_1 = (v.getId() == R.id.transaction_import_idpel);
			super.onClick(findViewById(R.id.transaction_import_idpel));
		} else
			super.onClick(v);
	}

	@Override
	protected BaseMessage getTransactionMessage(boolean is_payment) {
		PDAMMessage pdamMessage = null;

		String prod_code = getSelectedProductCode(), id_pel = input_idpel.getText().toString(),
				id_pel2 = input_idpel2.getText().toString();
		boolean is_filled = true;
		if (prod_code.isEmpty()) {
			Affinity.info(this, false, getString(R.string.error_required_field, getString(R.string.pdam_label_kode_produk)));
			is_filled = false;
		} else if (id_pel.isEmpty() && id_pel2.isEmpty()) {
			Affinity.info(this, false, getString(R.string.error_required_field, getString(R.string.pdam_label_id_pelanggan)));
			is_filled = false;
		} else if (is_payment && (inq_reff_id.isEmpty() || inq_nominal.isEmpty())) {
			Affinity.info(this, false, getString(R.string.error_invalid_payment_info));
			is_filled = false;
		}

		if (is_filled) {
			pdamMessage = new PDAMMessage(
					appSession.retrieve("prop:app:merchantid"),
					appSession.retrieve("prop:app:merchantpin"),
					getSelectedProductCode());

			// Both ids are always sent, in slots 0 and 1 and as customer_id_1 and customer_id_2,
			// even if one is "".
			pdamMessage.setAdditional_dataValue(0, id_pel);
			pdamMessage.setIncludesValue("customer_id_1", id_pel);
			pdamMessage.setAdditional_dataValue(1, id_pel2);
			pdamMessage.setIncludesValue("customer_id_2", id_pel2);

			if (is_payment) {
				pdamMessage.setIsPayment(true);
				pdamMessage.setIncludesValue("reff_id", inq_reff_id);
				pdamMessage.setIncludesValue("amount", inq_nominal);
				pdamMessage.setIncludesValue("admin", inq_nominal_admin);
				String voucher = getKode_voucher();
				// The voucher code is sent only when getKode_voucher returns non-null.
				if (voucher != null) {
					pdamMessage.setIncludesValue("jenis_struk", getKode_voucher());
				}
			}
		}

		return pdamMessage;
	}

	@Override
	protected MPMessage onTransactionDone(boolean is_payment, BaseMessage mpMessage) {
		// The reset button is shown again after every response, successful or not.
		findViewById(R.id.btn_reset).setVisibility(View.VISIBLE);

		PDAMMessage message = new PDAMMessage(mpMessage);
		if (message.isOK()) {
			if (is_payment) {
				// A successful payment clears the inquiry state, so the next payment needs a fresh
				// inquiry.
				resetForm(false);
			} else {
				// Keys missing from the response become "", which the payment check then rejects.
				inq_reff_id = Var.toString(message.getIncludes().get("reff_id"), "");
				inq_nominal = Var.toString(message.getIncludes().get("amount"), "");
				inq_nominal_admin = Var.toString(message.getIncludes().get("admin"), "");
				// Locks both id fields and the product field, and hides both import buttons, so
				// the payment matches the inquiry.
				WidgetHelper.setReadonly(input_idpel, true, true);
				WidgetHelper.setReadonly(input_idpel2, true, true);
				WidgetHelper.setReadonly(input_product_code, true, false);
				findViewById(R.id.transaction_import_idpel).setVisibility(View.GONE);
				findViewById(R.id.transaction_import_idpel2).setVisibility(View.GONE);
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
	}

	@Override
	protected void resetForm(boolean isBackhome) {
		inq_reff_id = "";
		inq_nominal = "";
		inq_nominal_admin = "";

		// Drops any saved-id tags from both id fields before unlocking them.
		WidgetHelper.removeProductIdTag(input_idpel);
		WidgetHelper.removeProductIdTag(input_idpel2);
		WidgetHelper.setReadonly(input_idpel, false, true);
		WidgetHelper.setReadonly(input_idpel2, false, true);
		WidgetHelper.setReadonly(input_product_code, false, false);
		findViewById(R.id.btn_inquiry).setVisibility(View.VISIBLE);
		findViewById(R.id.transaction_import_idpel).setVisibility(View.VISIBLE);
		findViewById(R.id.transaction_import_idpel2).setVisibility(View.VISIBLE);
	}

	@Override
	public String getSelectedProductCode() {
		return WidgetHelper.getProductIdTag(input_product_code);
	}

	@Override
	protected boolean isMainSubscriberId() {
		// Reports whichever field the last import button targeted.
		return is_idpel_1;
	}

	@Override
	public void onOptionChoosen(OptionListFragment dialog, int requestCode, ProdukListEntity option) {
		String value = option.getCode();
		// 25646: product list; 39791 / 57345: subscriber id picked from saved entries
		if (requestCode == 25646) {
			WidgetHelper.setProductIdTag(input_product_code, value, option.getName());
			WidgetHelper.setProductIdDrawable((ImageView) findViewById(R.id.ffl_product_code), option);

		} else if (requestCode == 39791 || requestCode == 57345) {
			// Sends the picked id to the field chosen by the last import button.
			if (is_idpel_1)
				WidgetHelper.setProductIdTag(input_idpel, value, value);
			else
				WidgetHelper.setProductIdTag(input_idpel2, value, value);
		}
	}

	@Override
	protected String getClassSimpleName() {
		return "pdam";
	}

	@Override
	protected String getWikiNameSpace() {
		return "panduan_transaksi:ubp:pdam";
	}

	@Override
	protected int getMainProductLogoResId() {
		return R.drawable.ic_bb_ubp_pdam_24dp;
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

	/**
	 * Request code 25646 sends the chosen product back to onOptionChoosen.
	 */
	class showProductList implements Runnable {
		@Override
		public void run() {
			OptionListFragment dialog = new OptionListFragment();
			dialog.setArguments(dialog.setupDefaultBundle(25646, "Pilih produk PDAM!", produkListEntities, true));
			dialog.show(getSupportFragmentManager(), getClassSimpleName() + "_option");
		}
	}
}
