/*
 * Shows the contribution summary and description of a finished payment and lets the user download
 * its receipt. onCreate reads the extras built by composeBundle, reuses
 * BPJSTKPayActivity.showIuran for the amounts and keeps the additional data for the print button.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp.bpjstk;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.message.mp.BPJSMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;

import java.util.ArrayList;

public class BPJSTKInvoiceActivity extends BaseActivity {
	
	//context tag
	private static final String IURAN_DATA_TAG    = "iuran:data:tag";
	private static final String ADD_DATA_TAG      = "add:data:tag";
	private static final String PAYMENT_DESC_TAG  = "payment:desc:tag";
	
	/**
	 * Parameter value is the additional data, value1 the contribution data and value2 the
	 * description text.
	 */
	public static Bundle composeBundle(ArrayList<String> value,ArrayList<String> value1,String value2) {
		Bundle value3 = new Bundle();
		value3.putStringArrayList(ADD_DATA_TAG, value);
		value3.putStringArrayList(IURAN_DATA_TAG, value1);
		value3.putString(PAYMENT_DESC_TAG,value2);
		return value3;
	}

	private ArrayList<String> add_data;
	private String description;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extras are read with no null check, so this screen must be started with
		// composeBundle's bundle, as both callers here do.
		Bundle param = getIntent().getExtras();
		add_data    = param.getStringArrayList(ADD_DATA_TAG);
		description = param.getString(PAYMENT_DESC_TAG, "");
		// The contribution list is only displayed and never stored; the receipt needs only
		// add_data.
		BPJSTKPayActivity.showIuran(this, add_data, param.getStringArrayList(IURAN_DATA_TAG));
		((TextView) this.findViewById(R.id.bpjs_invoice_desc)).setText(description);

		this.findViewById(R.id.btn_print).setOnClickListener(this);
	}

	@Override
	public void onClick(View clicker) {
		if (clicker.getId() == R.id.btn_print) {
			// The receipt id travels in FTRXID [13].
			Affinity.download_struk(this, BPJSTKPayActivity.get(add_data, BPJSMessage.ADD_FTRXID), description);
		} else {
			super.onClick(clicker);
		}
	}
	
	@Override
	protected int getLayoutResource() {
		return R.layout.activity_bpjstk_invoice;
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
