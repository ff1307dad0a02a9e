/*
 * Lists the payment codes returned for a NIK and routes the chosen code to payment, receipt or
 * re-registration. onCreate parses "code.title" entries into a RecyclerView. Tapping a row, or the
 * inquiry button, sends doBpjsInquiryPC. Its callback stamps the code into additional data slot 12
 * and passes the result to getDataPeserta. The listing callback reads the mode from the nested
 * inquiry message and launches BPJSTKPayActivity, BPJSTKInvoiceActivity or
 * BPJSTKReregisterActivity. The field kode_bayar carries the chosen code from the tap to both
 * callbacks.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp.bpjstk;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.BPJSInquiryEntity;
import com.bm.sc.bebasbayar.adapter.list.BPJSInquiryAdapter;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.BPJSHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.message.mp.BPJSMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;

public class BPJSTKInquiryActivity extends BaseActivity implements AdapterInvoker<BPJSInquiryEntity>, BBCallback<BPJSMessage> {
	
	/**
	 * These keys are shared by composeBundle, onCreate and onSaveInstanceState, so all three must
	 * use the same strings.
	 */
	private static final String ADD_DATA_TAG = "add:data:tag";
	private static final String NIK_TAG = "nik:tag";

	/**
	 * Mode values compared with additional data slot 55. Anything other than 1 or 2 is sent to
	 * re-registration.
	 */
	private static final byte PAY   = 1;
	private static final byte PRINT = 2;
	private static final byte REG   = 3;

	private ArrayList<String> additional_data;
	private String kode_bayar = "";
	private String nik;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Saved state comes first, then the intent extras, then empty defaults. Whichever bundle
		// is read must contain the list, because the loop below walks it.
		if (savedInstanceState != null) {
			nik = savedInstanceState.getString(NIK_TAG,"");
			additional_data = savedInstanceState.getStringArrayList(ADD_DATA_TAG);
		} else {
			Bundle param = getIntent().getExtras();
			if (param != null) {
				nik = param.getString(NIK_TAG,"");
				additional_data = param.getStringArrayList(ADD_DATA_TAG);
			} else {
				nik = "";
				additional_data = new ArrayList<>();
			}
		}

		ArrayList<BPJSInquiryEntity> entities = new ArrayList<>();
		// Splits on a literal dot, so "123.A" gives code "123" and title "A". Missing parts fall
		// back to "0" and "T". After the loop, kode_bayar holds the last entry's code until a row
		// is tapped; the callbacks then use the tapped row's code.
		for (String kode_bb: additional_data) {
			String kode_bb_desc [] = kode_bb.split("\\.");
			String title = Var.getIgnoreBound(kode_bb_desc, 1, "T");
			kode_bayar = Var.getIgnoreBound(kode_bb_desc, 0, "0");
			entities.add(new BPJSInquiryEntity(kode_bayar, title));
		}
		// The activity is passed in as the AdapterInvoker, so row taps arrive in adapterResult.
		BPJSInquiryAdapter adapter = new BPJSInquiryAdapter(this);
		adapter.updateList(entities);

		RecyclerView recyclerview    = (RecyclerView) this.findViewById(R.id.bpjs_recycler_container);
		LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerview.setLayoutManager(llm);
		recyclerview.setAdapter(adapter);
	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {
		// Both values are kept so that a recreated activity rebuilds the list without the intent.
		icicle.putString(NIK_TAG, nik);
		icicle.putStringArrayList(ADD_DATA_TAG,additional_data);
		super.onSaveInstanceState(icicle);
	}

	@CallSuper
	@Override
	public void onClick(View clicker) {
		if (clicker.getId() == R.id.bpjs_inq_button) {
			// Uses the current kode_bayar, which is the last parsed code or the last tapped one,
			// always in REG mode.
			BPJSHelper.doBpjsInquiryPC(this, kode_bayar, REG, this);
		} else {
			super.onClick(clicker);
		}
	}
	
	@Override
	protected int getLayoutResource() {
		return R.layout.activity_bpjstk_inquiry;
	}
	
	@Override
	protected String getWikiNameSpace() {
		return "panduan_transaksi:ubp:bpjs";
	}
	
	@Override
	public boolean isEligibleForFavorit() {
		return false;
	}
	
	/**
	 * Builds the extras that onCreate reads, keyed by the same tags.
	 */
	public static Bundle composeBundle(String nik,ArrayList<String> ids) {
		Bundle param = new Bundle();
		param.putStringArrayList(ADD_DATA_TAG,ids);
		param.putString(NIK_TAG, nik);

		return param;
	}

	@Override
	public void adapterResult(BaseAdapter adapterInstance, BPJSInquiryEntity output, int viewType) {
		// Stored before the request is sent, because the callbacks stamp this code into the
		// result.
		kode_bayar = output.getKode_bayar();
		BPJSHelper.doBpjsInquiryPC(this, output.getKode_bayar(), output.getMode(), this);
	}

	@Override
	public void do_callback(int id, BPJSMessage result) {
		// On success the code goes into slot 12 and the result, together with the NIK, is passed
		// on for participant data.
		if (id == R.id.bpjstk_inquiry_pc_callback) {
			//prerequisite & mode
			if (result.isOK()) {
				//set no KB
				result.setAdditional_dataValue(12, kode_bayar);
				BPJSHelper.getDataPeserta(this, result, nik, this);
			} else {
				Affinity.info(this, false, result.getMessageDescription());
			}
		} else if(id == R.id.bpjstk_listing_callback) {
			if (result.isOK()) {
				Log.e("TRACE_BPJSTK","1: "+(result.getItem("msg_inquiry") instanceof BPJSMessage));
				// Without a nested inquiry message, info_peserta is empty and the mode stays REG.
				boolean hasInquiry = result.getItem("msg_inquiry") instanceof BPJSMessage;
				int mode = REG;
				ArrayList<String> info_peserta;
				if (hasInquiry) {
					BPJSMessage inquiry = (BPJSMessage) result.getItem("msg_inquiry");
					info_peserta = inquiry.getAdditional_datas();
					// Slot 55 of the nested inquiry picks the route, for example "1" is PAY and
					// "2" is PRINT. A value that cannot be read as a number falls back to REG.
					mode = Var.toInt(inquiry.getValueFromAdditional_data(55), REG);
				} else {
					info_peserta = new ArrayList<>();
				}

				// Keeps only the first pipe-separated part of success value 26, so "X|Y" becomes
				// "X", and a missing value becomes "".
				result.setAdditional_dataValue(26, Var.getIgnoreBound(Var.toString(result.getSuccessValue(26),"").split("\\|"),0,""));
				// Slot 10 is the name slot that showIuran displays.
				result.setAdditional_dataValue(10, result.getSuccessValue(15));
				// Only the pay route writes the code into slot 12 again, because the pay button
				// sends the value from that slot.
				if (mode == PAY) {
					result.setAdditional_dataValue(12, kode_bayar);
				}

				Log.e("TRACE_BPJSTK","2: "+mode);
				if (mode == PAY) {
					Affinity.launch(this, BPJSTKPayActivity.class, BPJSTKPayActivity.composeBundle(result.getAdditional_datas(),info_peserta));
					// Only the pay route closes this list. The receipt and re-registration screens
					// leave it on the back stack.
					finish();
				} else if (mode == PRINT) {
					Affinity.launch(this, BPJSTKInvoiceActivity.class, BPJSTKInvoiceActivity.composeBundle(result.getAdditional_datas(),info_peserta,result.getMessageDescription()));
                } else {
                    Affinity.launch(this, BPJSTKReregisterActivity.class, BPJSTKReregisterActivity.composeBundle(result.getAdditional_datas()));
                }

			} else {
				Affinity.info(this, false, result.getMessageDescription());
			}
		}
	}

	@Override
	public Activity getInvokerActivity() {
		return this;
	}
}
