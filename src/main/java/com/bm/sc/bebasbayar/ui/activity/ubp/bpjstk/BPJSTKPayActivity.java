package com.bm.sc.bebasbayar.ui.activity.ubp.bpjstk;

import android.os.Bundle;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.BaseActivity;

import java.util.ArrayList;

/**
 * Receives the listing data and participant info from BPJSTKInquiryActivity when the server mode
 * is PAY.
 */
public class BPJSTKPayActivity extends BaseActivity {
	
	//context tag
	private static final String IURAN_DATA_TAG = "iuran:data:tag";
	private static final String ADD_DATA_TAG   = "add:data:tag";
	
	/**
	 * The participant info is stored under the iuran key.
	 */
	public static Bundle composeBundle(ArrayList<String> add_data,ArrayList<String> iuran_data) {
		Bundle param = new Bundle();
		param.putStringArrayList(ADD_DATA_TAG, add_data);
		param.putStringArrayList(IURAN_DATA_TAG, iuran_data);
		return param;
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
