/*
 * Looks up a participant by e-KTP number and, if the number is unknown, collects registration
 * data. The inquiry button checks the NIK and sends a request whose answer arrives in do_callback.
 * On success it opens BPJSTKInquiryActivity with the returned codes. On response code "01" it
 * shows the registration form and locks the NIK field. Submitting the form sends a second request,
 * and its success opens BPJSTKRegisterActivity with the form values and response fields. The form
 * fields and the register, reset and date listeners are bound only in the "01" branch, so those
 * clicks can only arrive after it has run.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp.bpjstk;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.BPJSHelper;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.message.mp.BPJSMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.widget.SerialEditText;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Serves as the click listener, the date picker listener and the BBCallback for its own requests,
 * so every result comes back through do_callback keyed by request id.
 */
public class BPJSTKActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, BBCallback<BPJSMessage> {

	//widget
	private EditText             fno_ktp;
	/**
	 * Stays null until an inquiry returns "01", because only that branch looks these views up.
	 */
	private SerialEditText fno_hp;
	private EditText fnama;
	private EditText ftgl_lahir;
	/**
	 * Built once in onCreate; the allowed date range is set again each time the picker is opened.
	 */
	private DatePickerDialog datePickerDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//set widget
		fno_ktp         = (EditText) this.findViewById(R.id.bpjs_field_noktp);
		
		// The picker starts on the date twelve years before today.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -12);
		datePickerDialog = DatePickerDialog
				.newInstance(this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		
		//listener
		this.findViewById(R.id.bpjs_inq_button).setOnClickListener(this);
	}

	@CallSuper
	@Override
	public void onClick(View clicker) {
		// The NIK must match pattern_no_ktp before any request is sent; a mismatch only shows a
		// message.
		if (clicker.getId() == R.id.bpjs_inq_button) {
			String nik = fno_ktp.getText().toString();
			if (!nik.matches(this.getString(R.string.pattern_no_ktp))) {
				Affinity.info(this, false, "Format nomor KTP Elektronik tidak sesuai");
			} else {
				BPJSHelper.doBpjsInquiryNik(this, nik, this);
			}
		} else if (clicker.getId() == R.id.bpjs_field_tgl_lahir) {
            // Limits the birth date to the last 56 years up to today, so the preselected date
            // twelve years back lies inside the range.
            Calendar minDate = Calendar.getInstance();
            minDate.add(Calendar.YEAR,-56);
            Calendar maxDate = Calendar.getInstance();
            datePickerDialog.setMinDate(minDate);
            datePickerDialog.setMaxDate(maxDate);
            datePickerDialog.show(getFragmentManager(), "datepicker");
        } else if (clicker.getId() == R.id.bpjs_reg_button) {
			// Checks run in this order: NIK, name, birth date, phone. Only the first failure is
			// reported, and nothing is sent unless all of them pass.
			String nik = fno_ktp.getText().toString();
			String no_hp = fno_hp.getValue();
			String tgl_lahir = ftgl_lahir.getText().toString();
			String nama = fnama.getText().toString();

			if (!nik.matches(this.getString(R.string.pattern_no_ktp))) {
				Affinity.info(this, false, "Format nomor KTP Elektronik tidak sesuai");
            } else if (TextUtils.isEmpty(nama)) {
                Affinity.info(this, false, "Mohon isi nama Anda");
            } else if (TextUtils.isEmpty(tgl_lahir)) {
                Affinity.info(this, false, "Mohon isi tanggal lahir Anda");
            } else if (!no_hp.matches(this.getString(R.string.pattern_phone))) {
                Affinity.info(this, false, "Format nomor Handphone tidak sesuai");
            } else {
			    // Converts the "dd MMMM yyyy" text written by onDateSet into the numeric
			    // dd-MM-yyyy form before it is sent.
			    tgl_lahir = DateTime.parse(tgl_lahir, "dd MMMM yyyy", "dd-MM-yyyy");
                BPJSHelper.doBpjsVer(this, nik, no_hp, nama, tgl_lahir, this);
            }
        } else if (clicker.getId() == R.id.bpjs_reset_button) {
		    // Returns the screen to its pre-inquiry state: inquiry button shown, form hidden, NIK
		    // editable again and every field emptied.
		    this.findViewById(R.id.bpjs_inq_button).setVisibility(View.VISIBLE);
		    this.findViewById(R.id.bpjs_reg_form).setVisibility(View.GONE);
            WidgetHelper.setReadonly(fno_ktp,false,true);
            fno_ktp.setText("");
            fno_hp.clearText();
            fnama.setText("");
            ftgl_lahir.setText("");
        } else {
			// Any other view id is handled by BaseActivity.
			super.onClick(clicker);
		}
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_bpjstk;
	}
	
	@Override
	protected String getWikiNameSpace() {
		return "panduan_transaksi:ubp:bpjs";
	}
	
	@Override
	protected String getClassSimpleName() {
		return "bpjstk";
	}
	
	@Override
	public boolean isEligibleForFavorit() {
		return true;
	}

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // Starts from the current time and overwrites only year, day and month, using the 0-based
        // month the picker supplies.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR,year);
        c.set(Calendar.DAY_OF_MONTH,day);
        c.set(Calendar.MONTH,month);
        ftgl_lahir.setText(DateTime.format(c.getTime(), "dd MMMM yyyy"));
    }

    @Override
    public void do_callback(int request_id, BPJSMessage result) {
        // Inquiry result: success moves on to the payment code list, and code "01" switches to
        // registration.
        if (request_id == R.id.bpjstk_inquiry_callback) {
            if (result.isOK()) {
                updateBalance(String.valueOf(result.getBalance()));
                updateNewMailCount(result.getInbox());
                Class<BPJSTKInquiryActivity> linker = BPJSTKInquiryActivity.class;

                // Success value 14 is a pipe-separated list, so "A|B" becomes ["A","B"] after
                // Var.arrayFilter. BPJSTKInquiryActivity then splits each entry on a dot.
                String codeList = result.getSuccessValue(14);
                ArrayList<String> kode_bayar_list = new ArrayList<>(Arrays.asList(Var.arrayFilter(codeList.split("\\|"))));
                Bundle param = BPJSTKInquiryActivity.composeBundle(fno_ktp.getText().toString(),kode_bayar_list);
                Affinity.launch(this, linker, param);
            } else {
                // "01" marks a NIK that is not yet registered. The other failures only show the
                // server's description.
                if (result.getResponse_code().equals("01")) {
                    this.findViewById(R.id.bpjs_inq_button).setVisibility(View.GONE);
                    this.findViewById(R.id.bpjs_reg_form).setVisibility(View.VISIBLE);

                    // Locks the NIK so the later registration uses the same number that was looked
                    // up.
                    WidgetHelper.setReadonly(fno_ktp, true, true);
                    fno_hp          = (SerialEditText)  this.findViewById(R.id.bpjs_field_nohp);
                    fnama           = (EditText)  this.findViewById(R.id.bpjs_field_name);
                    ftgl_lahir      = (EditText)  this.findViewById(R.id.bpjs_field_tgl_lahir);
                    ftgl_lahir.setOnClickListener(this);

                    this.findViewById(R.id.bpjs_reg_button).setOnClickListener(this);
                    this.findViewById(R.id.bpjs_reset_button).setOnClickListener(this);

                    Affinity.info(this, false,"No KTP Belum terdaftar");
                } else {
                    Affinity.info(this, false, result.getMessageDescription());
                }
            }
        } else if (request_id == R.id.bpjstk_version_callback) {
            // Reads the form again at callback time, so the values passed on are the ones in the
            // fields when the response arrives.
            if (result.isOK()) {
                String nik = fno_ktp.getText().toString();
                String no_hp = fno_hp.getValue();
                String tgl_lahir = ftgl_lahir.getText().toString();
                String nama = fnama.getText().toString();

                tgl_lahir = DateTime.parse(tgl_lahir, "dd MMMM yyyy", "dd-MM-yyyy");
                // Each "tag-add-N" key carries one value: the four form values, plus success
                // values 14 to 17 and 28 to 30 of the response.
                Bundle paramId = new Bundle();
                paramId.putString("tag-add-9", nik);
                paramId.putString("tag-add-31", no_hp);
                paramId.putString("tag-add-10", nama);
                paramId.putString("tag-add-11", tgl_lahir);
                paramId.putString("tag-add-14", result.getSuccessValue(14));
                paramId.putString("tag-add-15", result.getSuccessValue(15));
                paramId.putString("tag-add-16", result.getSuccessValue(16));
                paramId.putString("tag-add-17", result.getSuccessValue(17));
                paramId.putString("tag-add-28", result.getSuccessValue(28));
                paramId.putString("tag-add-29", result.getSuccessValue(29));
                paramId.putString("tag-add-30", result.getSuccessValue(30));
                Class<BPJSTKRegisterActivity> linker = BPJSTKRegisterActivity.class;
                Affinity.launch(this, linker, paramId);
            } else {
                Affinity.info(this, false, result.getMessageDescription());
            }
        }
    }
}
