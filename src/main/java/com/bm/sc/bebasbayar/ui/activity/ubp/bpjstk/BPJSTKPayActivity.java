/*
 * Shows the contribution to be paid and sends the payment command. onCreate displays the amounts
 * through showIuran. The pay button sends CMD_BPJS_PAY with the code from slot 12. A successful
 * answer refreshes the balance and inbox count, opens BPJSTKInvoiceActivity with the payment's
 * additional data and the same contribution data, then closes this screen. showIuran and get are
 * also used by the invoice screen.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp.bpjstk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.BPJSHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.message.mp.BPJSMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;

import java.util.ArrayList;

public class BPJSTKPayActivity extends BaseActivity implements BBCallback<BPJSMessage> {
	
	//context tag
	private static final String IURAN_DATA_TAG = "iuran:data:tag";
	private static final String ADD_DATA_TAG   = "add:data:tag";
	
	/**
	 * Builds the extras read in onCreate. The inquiry list calls it on the PAY route.
	 */
	public static Bundle composeBundle(ArrayList<String> add_data,ArrayList<String> iuran_data) {
		Bundle param = new Bundle();
		param.putStringArrayList(ADD_DATA_TAG, add_data);
		param.putStringArrayList(IURAN_DATA_TAG, iuran_data);
		return param;
	}

	/**
	 * Kept as fields so that the pay button and the callback can reuse them after onCreate.
	 */
	private ArrayList<String> add_data, iuran_data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle param = getIntent().getExtras();
		add_data   = param.getStringArrayList(ADD_DATA_TAG);
		iuran_data = param.getStringArrayList(IURAN_DATA_TAG);
		showIuran(this, add_data, iuran_data);

		this.findViewById(R.id.btn_payment).setOnClickListener(this);
	}

	/**
	 * Shows the code [12] and name [10] of add_data, and the contribution of iuran_data: JHT [33],
	 * JKK [35], JKM [37] and the fee [19] + [41], as the register screen adds them up.
	 */
	static void showIuran(Activity activity, ArrayList<String> add_data, ArrayList<String> iuran_data) {
		// A missing or non-numeric entry counts as 0. For example, JHT 20000, JKK 5000, JKM 3000,
		// admin 2500 and registration 0 give a fee of 2500 and a total of 30500.
		int _jht = Var.toInt(get(iuran_data, BPJSMessage.ADD_JHT), 0);
		int _jkk = Var.toInt(get(iuran_data, BPJSMessage.ADD_JKK), 0);
		int _jkm = Var.toInt(get(iuran_data, BPJSMessage.ADD_JKM), 0);
		int _fee = Var.toInt(get(iuran_data, BPJSMessage.ADD_ADMIN), 0) + Var.toInt(get(iuran_data, BPJSMessage.ADD_BIAYA_REGISTRASI), 0);

		((TextView) activity.findViewById(R.id.bpjs_inq_kode_iuran)).setText(get(add_data, BPJSMessage.ADD_KODE_BAYAR));
		((TextView) activity.findViewById(R.id.bpjs_field_name)).setText(get(add_data, BPJSMessage.ADD_CUSTOMER_NAME));
		((TextView) activity.findViewById(R.id.bpjs_price_jht)).setText(Locales.money(_jht));
		((TextView) activity.findViewById(R.id.bpjs_price_jkk)).setText(Locales.money(_jkk));
		((TextView) activity.findViewById(R.id.bpjs_price_jkm)).setText(Locales.money(_jkm));
		((TextView) activity.findViewById(R.id.bpjs_price_trx)).setText(Locales.money(_fee));
		((TextView) activity.findViewById(R.id.bpjs_price_total)).setText(Locales.money(_jht + _jkk + _jkm + _fee));
	}

	/**
	 * Returns "" for a null list, an index past the end or a null element, so the screens never
	 * show null.
	 */
	static String get(ArrayList<String> data, int index) {
		return data != null && index < data.size() ? Var.toString(data.get(index), "") : "";
	}

	@Override
	public void onClick(View clicker) {
		if (clicker.getId() == R.id.btn_payment) {
			// Sends the code together with its slot index.
			BPJSHelper.doBpjsCmd(this, BPJSMessage.CMD_BPJS_PAY, get(add_data, BPJSMessage.ADD_KODE_BAYAR), BPJSMessage.ADD_KODE_BAYAR, this);
		} else {
			super.onClick(clicker);
		}
	}

	@Override
	public void do_callback(int request_id, BPJSMessage result) {
		// The request id is ignored, so any callback result is handled as the payment answer.
		if (result.isOK()) {
			updateBalance(String.valueOf(result.getBalance()));
			updateNewMailCount(result.getInbox());
			// The receipt id comes from the payment response's own additional data, while the
			// amounts shown come from this screen's contribution data.
			Affinity.launch(this, BPJSTKInvoiceActivity.class, BPJSTKInvoiceActivity.composeBundle(result.getAdditional_datas(), iuran_data, result.getMessageDescription()));
			// Closes the payment screen so that going back cannot lead to a second payment from
			// it.
			finish();
		} else {
			Affinity.info(this, false, result.getMessageDescription());
		}
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_bpjstk_payment;
	}
	
	@Override
	protected String getWikiNameSpace() {
		return "panduan_transaksi:ubp:bpjs";
	}
	
	@Override
	public boolean isEligibleForFavorit() {
		return false;
	}
}
