/*
 * Runs a bill payment screen for two products, a phone line and an internet subscription; the
 * MENU_TAG extra of the starting intent picks which one. The base TransactionActivity calls
 * getTransactionMessage twice, first for an inquiry and then for payment. After the inquiry,
 * onTransactionDone keeps its reference, amount and admin fee in inherited fields and locks the
 * subscriber field. A payment request is built only while the reference and amount are non-empty.
 * A successful payment, or resetForm, clears them, so a new inquiry is needed.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;
import com.bm.sc.bebasbayar.message.mp.TelkomMessage;
import com.bm.sc.bebasbayar.ui.activity.TransactionActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Mapper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TelkomActivity extends TransactionActivity {

	/**
	 * Intent extra key that selects the product. The value "SPEEDY" selects the internet product;
	 * any other value, or no value, selects the phone line.
	 */
	public static final String MENU_TAG = "menu:tag";
	private EditText input_idpel;



	@Override
	protected String getProductName() {
		return getString(isSpeedy() ? R.string.app_speedy : R.string.app_telkom) ;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(isSpeedy() ? R.string.app_speedy : R.string.app_telkom);
		}

		String[] aliases;
		try {
			// The session's product map links each product code to its cashback. For example,
			// {"TELEPON":500} makes the phone label end in "Cashback 500", and a missing key shows
			// "0".
			HashMap<String, Object> prodmap = Mapper.jsonToMap(new JSONObject(dataSession.retrieve("prop:temp:comm:product:map")));
			aliases = new String[]{
					"<b>" + getString(R.string.telkom_alias_telepon) + "</b><br/><i>Cashback <b>" + Var.toString(prodmap.get("TELEPON"), "0") + "</b></i>",
					"<b>" + getString(R.string.telkom_alias_speedy) + "</b><br/><i>Cashback <b>" + Var.toString(prodmap.get("SPEEDY"), "0") + "</b></i>"
			};
		} catch (JSONException e) {
			// If the stored text is not valid JSON, the labels are shown without any cashback.
			aliases = new String[] {
					getString(R.string.telkom_alias_telepon),
					getString(R.string.telkom_alias_speedy)
			};
		}


		((TextView)this.findViewById(R.id.input_product_code)).setText(Compat.Html_fromHtml(aliases[isSpeedy() ? 1 : 0]));
		((ImageView)this.findViewById(R.id.ffl_product_code)).setImageResource(getMainProductLogoResId());
		input_idpel = (EditText) this.findViewById(R.id.input_idpel);
		// The internet product asks for a customer id; the phone product asks for a phone number.
		input_idpel.setHint(isSpeedy() ? R.string.telkom_label_id_pelanggan : R.string.telkom_label_no_telp);


	}

	@Override
	protected BaseMessage getTransactionMessage(boolean payment) {

		String customer_id =  input_idpel.getText().toString();
		boolean isChecked = true;
		// The checks stop at the first failure, which shows a message and leaves the method
		// returning null. A payment also needs the reference and amount kept from a successful
		// inquiry.
		if(customer_id.isEmpty()) {                                        Affinity.info(this, false, getString(R.string.error_required_field, getString(R.string.telkom_label_no_telp) + "/" + getString(R.string.telkom_label_id_pelanggan)));isChecked = false;}
		else if(payment && ( inq_reff_id.isEmpty() || inq_nominal.isEmpty() )) { Affinity.info(this, false, getString(R.string.error_invalid_payment_info));      isChecked = false;}

		TelkomMessage message = null;
		if(isChecked) {

			// The product code is "SPEEDY" or "TELEPON". The customer id goes into additional data
			// slot 0 and into the includes, and the internet product also puts it in slot 9.
			message = new TelkomMessage(appSession.retrieve("prop:app:merchantid"), appSession.retrieve("prop:app:merchantpin"), getSelectedProductCode(), false);
			message.setAdditional_dataValue(0, customer_id);
			message.setIncludesValue("customer_id_1", customer_id);

            if(isSpeedy())
                message.setAdditional_dataValue(9, customer_id);

			if(payment) {
				message.setIsPayment(true);

				message.setIncludesValue("reff_id", inq_reff_id);
				message.setIncludesValue("amount", inq_nominal);
				message.setIncludesValue("admin", inq_nominal_admin);
				// The voucher code is sent as the receipt type only when one is chosen.
				if(getKode_voucher() != null)
					message.setIncludesValue("jenis_struk", getKode_voucher());
			}
		}

		return message;
	}

	@Override
	protected MPMessage onTransactionDone(boolean payment, BaseMessage message) {
		findViewById(R.id.btn_reset).setVisibility(View.VISIBLE);
		TelkomMessage mlmessage = new TelkomMessage(message);
		// Only successful replies change state. A payment resets the form. An inquiry stores its
		// reference, amount and fee, using an empty string when one is absent, and locks the
		// subscriber field so the payment uses the same id.
		if(mlmessage.isOK()) {
			if(payment) {

				resetForm(false);

			} else {
				inq_reff_id = Var.toString(mlmessage.getIncludes().get("reff_id"), "");
				inq_nominal = Var.toString(mlmessage.getIncludes().get("amount"), "");
                inq_nominal_admin = Var.toString(mlmessage.getIncludes().get("admin"), "");
				WidgetHelper.setReadonly(input_idpel, true, true);
				findViewById(R.id.transaction_import_idpel).setVisibility(View.GONE);
			}
		}
		return mlmessage;
	}

	@Override
	protected void onTransactionPrepare(boolean isPayment) {
		findViewById(R.id.btn_reset).setVisibility(View.GONE);
		// The inquiry button is hidden during payment; resetForm shows it again.
		if(isPayment) findViewById(R.id.btn_inquiry).setVisibility(View.GONE);
	}

	@Override
	protected void resetForm(boolean quick) {
		// Emptying the inquiry fields makes getTransactionMessage refuse payment until a new
		// inquiry succeeds.
		inq_reff_id = "";
		inq_nominal = "";
        inq_nominal_admin = "";
		WidgetHelper.removeProductIdTag(input_idpel);
		WidgetHelper.setReadonly(input_idpel, false, true);
		findViewById(R.id.btn_inquiry).setVisibility(View.VISIBLE);
		findViewById(R.id.transaction_import_idpel).setVisibility(View.VISIBLE);
	}

	@SuppressWarnings("WrongConstant")
	@Override @TelkomMessage.ProductCode
	public String getSelectedProductCode() {
		// These codes match the MENU_TAG values and the keys of the cashback map read in onCreate.
		return isSpeedy() ? "SPEEDY" : "TELEPON";
	}

	@Override
	protected int getMainProductLogoResId() {
		return isSpeedy() ? R.drawable.ic_bb_ubp_speedy_24dp : R.drawable.ic_bb_ubp_telkom_24dp;
	}

    @Override
    public void onOptionChoosen(OptionListFragment fragment, int id, ProdukListEntity option) {
        String code = option.getCode();
        // option ids of the telephone and speedy subscriber lists
        if(id == 39791 || id == 57345) {
            WidgetHelper.setProductIdTag(this.input_idpel, code, code);
        }

    }

	@Override
	protected String getWikiNameSpace() {
		return isSpeedy() ? "panduan_transaksi:ubp:speedy" : "panduan_transaksi:ubp:telepon";
	}

	private boolean isSpeedy() {

		Intent intent = getIntent();
		if(intent != null) {
			Bundle bundle = intent.getExtras();
			if(bundle != null) {
				// A missing extra defaults to "TELEPON". A missing intent or extras bundle also
				// means the phone product.
				return bundle.getString(MENU_TAG, "TELEPON").equals("SPEEDY");
			}
		}

		return false;
	}

	@Override
	protected String getClassSimpleName() {
		return "telkom";
	}

	@Override
	protected boolean overridePaymentActivity() {
		return true;
	}

	@Override
	protected boolean isNeedToDisplayShowcase() {
		return true;
	}

	@Override
	protected void onShowcaseFinished() {

	}

	@Override
	protected boolean isEnabledVoucher() {
		return true;
	}

	@Override
	protected boolean isMainSubscriberId() {
		return true;
	}

	@Override
	protected int getViewResource() {
		return R.layout.activity_telkom;
	}
}
