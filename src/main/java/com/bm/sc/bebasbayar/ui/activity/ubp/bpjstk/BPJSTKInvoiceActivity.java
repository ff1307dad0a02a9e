package com.bm.sc.bebasbayar.ui.activity.ubp.bpjstk;

import android.os.Bundle;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.BaseActivity;

import java.util.ArrayList;

/**
 * Receives the listing data, the participant info and the server message description.
 */
public class BPJSTKInvoiceActivity extends BaseActivity {
	
	//context tag
	private static final String IURAN_DATA_TAG    = "iuran:data:tag";
	private static final String ADD_DATA_TAG      = "add:data:tag";
	private static final String PAYMENT_DESC_TAG  = "payment:desc:tag";
	
	/**
	 * value goes under the add-data key, value1 under the iuran key, value2 under the description
	 * key.
	 */
	public static Bundle composeBundle(ArrayList<String> value,ArrayList<String> value1,String value2) {
		Bundle value3 = new Bundle();
		value3.putStringArrayList(ADD_DATA_TAG, value);
		value3.putStringArrayList(IURAN_DATA_TAG, value1);
		value3.putString(PAYMENT_DESC_TAG,value2);
		return value3;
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
