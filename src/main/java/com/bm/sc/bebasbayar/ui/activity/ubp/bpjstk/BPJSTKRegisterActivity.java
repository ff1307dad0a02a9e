/*
 * Runs the registration form for a new participant: it pre-fills identity and address fields from
 * the launching intent, lets the user pick work hours, a 1-12 month period and province, city,
 * work location and branch, then asks the server for contribution amounts and submits the
 * registration. Region lists come from a per-key session cache or, when that is empty, from
 * BPJSHelper, and the chosen code is kept as a tag on each field through WidgetHelper. Every
 * server reply returns to do_callback, which picks the case by id. A successful contribution reply
 * is kept in last_data_iuran; registration is refused until it is set, and the payment screen
 * later receives its additional data.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp.bpjstk;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.BPJSHelper;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.message.mp.BPJSMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.bebasbayar.ui.widget.NominalEditText;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Locales;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as the listener for both the option dialogs (onOptionChoosen) and the BPJSHelper requests
 * (do_callback), so all results come back to this one instance.
 */
public class BPJSTKRegisterActivity extends BaseActivity implements OptionListFragment.OnOptionChoosenListener, BBCallback<BPJSMessage>{

    /**
     * The picker-backed fields (fperiod, fprovince, fcity, flokasi, fkanca) hold the chosen code
     * in a tag set by WidgetHelper, and validation reads that tag rather than the visible text.
     */
    private EditText fktp, fname, fnohp, ftgl, fawal_jam_kerja, fakhir_jam_kerja, fjob, falamat, fkec, fkelurahan, fpos, femail, fsms, o_tpt, o_domisili, fperiod, fprovince, fcity, flokasi, fkanca;
    private TextView tjht, tjkk, tjkm, tpc_trx, tpc_ttl;
    private NominalEditText fsalary;
    private CheckBox cjht, cjkk, cjkm;

    /**
     * These values are only compared against each other in onOptionChoosen, so they must stay
     * distinct.
     */
    private static final int PROVINCE_OPTION_REQUEST_CODE   = 43434;
    private static final int CITY_OPTION_REQUEST_CODE       = 56565;
    private static final int PERIOD_REQUEST_CODE            = 59054;
    private static final int LOCATION_OPTION_REQUEST_CODE   = 21212;
    private static final int BRANCH_OPTION_REQUEST_CODE     = 32323;

    /**
     * Both dialogs are built once in initUI; onClick only configures and shows them.
     */
    private TimePickerDialog tpd_awal_jam_kerja, tpd_akhir_jam_kerja;

    /**
     * Null until a contribution calculation succeeds, and reset to null when one fails;
     * bayarTagihan sends its success field 16 and the payment screen receives its additional data.
     */
    private BPJSMessage last_data_iuran;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fktp            = (EditText) findViewById(R.id.bpjs_field_noktp);
        ftgl            = (EditText) findViewById(R.id.bpjs_field_tgl_lahir);
        fname           = (EditText) findViewById(R.id.bpjs_field_name);
        fnohp           = (EditText) findViewById(R.id.bpjs_field_nohp);
        fawal_jam_kerja = (EditText) findViewById(R.id.bpjs_field_awal_kerja);
        fakhir_jam_kerja= (EditText) findViewById(R.id.bpjs_field_akhir_kerja);
        fsalary         = (NominalEditText) findViewById(R.id.bpjs_field_salary);
        fjob            = (EditText) findViewById(R.id.bpjs_field_pekerjaan);
        falamat         = (EditText) findViewById(R.id.bpjs_field_alamat);
        fkec            = (EditText) findViewById(R.id.bpjs_field_kecamatan);
        fkelurahan      = (EditText) findViewById(R.id.bpjs_field_kelurahan);
        fpos            = (EditText) findViewById(R.id.bpjs_field_kode_pos);
        femail          = (EditText) findViewById(R.id.bpjs_field_email);
        fsms            = (EditText) findViewById(R.id.bpjs_field_kode_sms);
        o_tpt           = (EditText) findViewById(R.id.bpjs_field_tempat_lahir);
        o_domisili      = (EditText) findViewById(R.id.bpjs_field_domisili);

        fperiod         = (EditText) findViewById(R.id.bpjs_field_periode);
        fprovince       = (EditText) findViewById(R.id.bpjs_field_propinsi);
        fcity           = (EditText) findViewById(R.id.bpjs_field_kota);
        flokasi         = (EditText) findViewById(R.id.bpjs_field_lokasi_kerja);
        fkanca          = (EditText) findViewById(R.id.bpjs_field_kanca);

        cjht            = (CheckBox) findViewById(R.id.bpjs_program_jht);
        cjkk            = (CheckBox) findViewById(R.id.bpjs_program_jkk);
        cjkm            = (CheckBox) findViewById(R.id.bpjs_program_jkm);

        tjht            = (TextView) findViewById(R.id.bpjs_price_jht);
        tjkk            = (TextView) findViewById(R.id.bpjs_price_jkk);
        tjkm            = (TextView) findViewById(R.id.bpjs_price_jkm);
        tpc_trx         = (TextView) findViewById(R.id.bpjs_price_trx);
        tpc_ttl         = (TextView) findViewById(R.id.bpjs_price_total);

        // initUI fills and wires the views, so every lookup above must run first.
        initUI();
    }

    /**
     * Dispatches on the clicked view's id; any id not handled here goes to BaseActivity.onClick.
     */
    @Override
    @CallSuper
    public void onClick(View view) {
        if(view.getId() == R.id.bpjs_field_awal_kerja){
            tpd_awal_jam_kerja.enableSeconds(false);
            // Limits the picker to hour steps of 1 and minute steps of 5, without seconds.
            tpd_awal_jam_kerja.setTimeInterval(1, 5);
            tpd_awal_jam_kerja.show(getFragmentManager(), "timepicker_start");
        }else if(view.getId() == R.id.bpjs_field_akhir_kerja){
            tpd_akhir_jam_kerja.enableSeconds(false);
            tpd_akhir_jam_kerja.setTimeInterval(1, 5);
            tpd_akhir_jam_kerja.show(getFragmentManager(), "timepicker_end");
        }else if(view.getId() == R.id.bpjs_field_periode){
            // Builds periods 1 to 12; for i = 3 the code is "3" and the label "3 Bulan", and the
            // code is what hitungIuran later reads from fperiod's tag.
            ArrayList<ProdukListEntity> options = new ArrayList<>();
            String number;
            for(int i = 1; i <= 12; i++){
                number = String.valueOf(i);
                ProdukListEntity e = new ProdukListEntity(number, i + " Bulan");
                    e.setDrawable_res(R.drawable.ic_access_time_black_24dp);
                options.add(e);
            }
            OptionListFragment dialog = new OptionListFragment();
            dialog.setArguments(dialog.setupDefaultBundle(PERIOD_REQUEST_CODE, getString(R.string.bpjs_choose_periode), options));
            dialog.show(getSupportFragmentManager(), "bpjs_field_periode");
        }else if(view.getId() == R.id.bpjs_field_propinsi || view.getId() == R.id.bpjs_field_kota || view.getId() == R.id.bpjs_field_lokasi_kerja || view.getId() == R.id.bpjs_field_kanca){
            int _string, req_code, option_type;
            String command, session_variable, parent;

            if(view.getId() == R.id.bpjs_field_lokasi_kerja){
                command             = "bpjs_kabupaten";

                _string             = R.string.bpjs_choose_lokasi_kerja;
                option_type         = 45;
                req_code            = LOCATION_OPTION_REQUEST_CODE;

                // The work-location list uses the fixed parent "0" and the cache key suffix "all",
                // so it does not depend on the chosen province.
                parent              = "0";
                session_variable    = "prop:temp:bpjs:city:all";

                if(parent.isEmpty()){
                    Affinity.info(this, false, getString(R.string.bpjs_choose_propinsi_0));
                    return;
                }
            }else if(view.getId() == R.id.bpjs_field_kanca){
                command             = "bpjs_kantor_cabang";

                _string             = R.string.bpjs_choose_kanca;
                option_type         = 44;
                req_code            = BRANCH_OPTION_REQUEST_CODE;

                // The branch list is keyed by the chosen city code, so each city gets its own
                // cache entry; an empty tag means no city has been chosen yet.
                parent              = WidgetHelper.getProductIdTag(fcity);
                session_variable    = "prop:temp:bpjs:branch:" + parent;

                if(parent.isEmpty()){
                    Affinity.info(this, false, getString(R.string.bpjs_choose_kota_0));
                    return;
                }
            }else if(view.getId() == R.id.bpjs_field_kota){
                command             = "bpjs_kabupaten";

                _string             = R.string.bpjs_choose_kota;
                option_type         = 45;
                req_code            = CITY_OPTION_REQUEST_CODE;

                // The city list is keyed by the chosen province code; without one the user is
                // asked to choose a province first.
                parent              = WidgetHelper.getProductIdTag(fprovince);
                session_variable    = "prop:temp:bpjs:city:" + parent;

                if(parent.isEmpty()){
                    Affinity.info(this, false, getString(R.string.bpjs_choose_propinsi_0));
                    return;
                }
            }else{
                command             = "bpjs_provinsi";

                _string             = R.string.bpjs_choose_propinsi;
                option_type         = -1;
                req_code            = PROVINCE_OPTION_REQUEST_CODE;

                // Provinces are the top level: there is no parent, the option type is -1, and a
                // single cache key is used.
                parent              = "";
                session_variable    = "prop:temp:bpjs:province";
            }

            // Use the cached list when available, otherwise fetch it from the server
            String data_session = dataSession.retrieve(session_variable);
            // An empty cached value triggers a fetch, and showListFromServer stores the result
            // under the same key, so later clicks on the same list skip the request.
            if(data_session.isEmpty()){
                showListFromServer(req_code, command, getString(_string), session_variable, parent, option_type);
            }else{
                showListFromSession(req_code, command, getString(_string), data_session);
            }
        }else if(view.getId() == R.id.bpjs_iuran_button){
            hitungIuran();
        }else if(view.getId() == R.id.bpjs_cancel_button){
            // finish() runs only when the user confirms; a false response leaves the form as it
            // is.
            Affinity.confirm(this, "Konfirmasi Pembatalan", "Apakah Anda yakin akan kembali ke halaman sebelumnya?", new BBCallback<Boolean>() {
                @Override
                public void do_callback(int requestCode, Boolean response) {
                    if(response)
                        finish();
                }
            });
        }else if(view.getId() == R.id.bpjs_reg_button){
            // bayarTagihan repeats this check, but returning here avoids collecting and validating
            // every field first.
            if(last_data_iuran == null){
                Affinity.info(this, false, "Silahkan hitung iuran terlebih dahulu");
                return;
            }

            bayarTagihan();
        }else{
            super.onClick(view);
        }
    }

    /**
     * Copies the chosen code and name onto the field that opened the dialog, matched by request
     * code.
     */
    @Override
    public void onOptionChoosen(OptionListFragment dialog, int request_code, ProdukListEntity data) {
        if (request_code == CITY_OPTION_REQUEST_CODE) {
            // The branch list depends on the city, so a different city clears the chosen branch.
            if (!data.getCode().equals(WidgetHelper.getProductIdTag(fcity)))
                WidgetHelper.removeProductIdTag(fkanca);
            WidgetHelper.setProductIdTag(fcity, data.getCode(), data.getName());
        } else if (request_code == PROVINCE_OPTION_REQUEST_CODE){
            // Choosing a province always clears the city and branch, even when the same province
            // is picked again, because both lists depend on the province.
            WidgetHelper.setProductIdTag(fprovince, data.getCode(), data.getName());
            WidgetHelper.removeProductIdTag(fcity);
            WidgetHelper.removeProductIdTag(fkanca);
        } else if (request_code == PERIOD_REQUEST_CODE){
            WidgetHelper.setProductIdTag(fperiod, data.getCode(), data.getName());
        } else if (request_code == LOCATION_OPTION_REQUEST_CODE){
            WidgetHelper.setProductIdTag(flokasi, data.getCode(), data.getName());
        } else if (request_code == BRANCH_OPTION_REQUEST_CODE){
            WidgetHelper.setProductIdTag(fkanca, data.getCode(), data.getName());
        }
    }

    /**
     * Reads the launching extras without a null check, so the activity must be started with a
     * bundle; the birth date is converted from dd-MM-yyyy to dd MMMM yyyy for display, and
     * bayarTagihan converts it back.
     */
    private void initUI(){
        Bundle _extra = getIntent().getExtras();
        fktp.setText(_extra.getString("tag-add-9"));
        ftgl.setText(DateTime.parse(_extra.getString("tag-add-11"), "dd-MM-yyyy", "dd MMMM yyyy"));
        fname.setText(_extra.getString("tag-add-10"));
        fnohp.setText(_extra.getString("tag-add-31"));

        // The birthplace extra may hold several '|'-separated parts; only the first is shown.
        String[] tempat_lahir = Var.toString(_extra.getString("tag-add-15"), "").split("\\|");
        String _tmp_tpt       = Var.getIgnoreBound(tempat_lahir, 0, "");
        // Optional extras are applied only when non-empty, so an absent value leaves the field
        // with its layout content.
        if(!_tmp_tpt.isEmpty()){
            o_tpt.setText(_tmp_tpt);
        }

        String _domisili = Var.toString(_extra.getString("tag-add-17"), "");
        if(!_domisili.isEmpty()){
                o_domisili.setText(_domisili);
        }

        String _alamat = Var.toString(_extra.getString("tag-add-16"), "");
        if(!_alamat.isEmpty()){
            falamat.setText(_alamat);
        }

        String kec = Var.toString(_extra.getString("tag-add-28"), "");
        if(!kec.isEmpty()) {
            fkec.setText(kec);
        }

        String kel = Var.toString(_extra.getString("tag-add-29"), "");
        if(!kel.isEmpty()) {
            fkelurahan.setText(kel);
        }

        String pos = Var.toString(_extra.getString("tag-add-30"), "");
        if(!pos.isEmpty()) {
            fpos.setText(pos);
        }


        // Both pickers open at the current hour and minute in 24-hour mode.
        Calendar C = Calendar.getInstance();
        tpd_awal_jam_kerja      = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                // Zero-pads hour and minute and ignores seconds, so 7 and 5 give "07:05", and 14
                // and 30 give "14:30".
                fawal_jam_kerja.setText(new StringBuilder(hourOfDay < 10 ? "0" : "").append(hourOfDay).append(":").append(minute < 10 ? "0" : "").append(minute));
            }
        }, C.get(Calendar.HOUR_OF_DAY), C.get(Calendar.MINUTE), true);
        tpd_akhir_jam_kerja     = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                fakhir_jam_kerja.setText(new StringBuilder(hourOfDay < 10 ? "0" : "").append(hourOfDay).append(":").append(minute < 10 ? "0" : "").append(minute));
            }
        }, C.get(Calendar.HOUR_OF_DAY), C.get(Calendar.MINUTE), true);

        // Routes every picker-backed field to onClick, which opens the matching dialog.
        fawal_jam_kerja.setOnClickListener(this);
        fakhir_jam_kerja.setOnClickListener(this);
        fperiod .setOnClickListener(this);
        fprovince.setOnClickListener(this);
        fcity.setOnClickListener(this);
        flokasi.setOnClickListener(this);
        fkanca.setOnClickListener(this);

        findViewById(R.id.bpjs_iuran_button).setOnClickListener(this);
        findViewById(R.id.bpjs_cancel_button).setOnClickListener(this);
        findViewById(R.id.bpjs_reg_button).setOnClickListener(this);
    }

    /**
     * Turns a cached list string into dialog options and shows them, using the command as the
     * fragment tag.
     */
    private void showListFromSession(int request_code, String command, String title, String res_data) {
        // Entries are "code,name" pairs separated by '|'
        String[] data = res_data.split("\\|");
        String[] tmpe;
        ArrayList<ProdukListEntity> options = new ArrayList<>();
        for (String e : data) {
            // The split limit of 2 keeps any later commas inside the name: "12,Kota A, Barat"
            // gives code "12" and name "Kota A, Barat"; entries with an empty code, such as a
            // trailing empty piece, are skipped, and a missing name becomes "".
            tmpe = e.split(",", 2);
            if (!Var.getIgnoreBound(tmpe, 0, "").isEmpty())
                options.add(new ProdukListEntity(Var.getIgnoreBound(tmpe, 0, ""), Var.getIgnoreBound(tmpe, 1, "")));
        }

        OptionListFragment dialog = new OptionListFragment();
        dialog.setArguments(dialog.setupDefaultBundle(request_code, title, options));
        dialog.show(getSupportFragmentManager(), command);
    }

    /**
     * Requests a region list; on success it caches the raw text of success field 14 under the
     * given key and then shows it exactly as a cache hit would.
     */
    private void showListFromServer(final int request_code, final String command, final String title, final String data_session_variable, final String parent, final int option_type) {
        BPJSHelper.doBpjsCmd(this, command, parent, option_type, new BBCallback<BPJSMessage>() {
            @Override
            public void do_callback(int requestCode, BPJSMessage date) {
                if (date.isOK()) {
                    String res_data = date.getSuccessValue(14);
                    dataSession.store(data_session_variable, res_data);
                    showListFromSession(request_code, command, title, res_data);
                } else {
                    // A failed reply caches nothing, so the next click on the field sends the
                    // request again.
                    Affinity.info(BPJSTKRegisterActivity.this, false, date.getMessageDescription());
                }
            }
        });
    }

    /**
     * Validates the calculation inputs in order and stops at the first failure with a message;
     * only when all checks pass is the request sent, and its reply arrives in do_callback.
     */
    private void hitungIuran() {
        String _salary      = fsalary.getValue();
        String _jobs        = fjob.getText().toString();
        String _lokasi      = WidgetHelper.getProductIdTag(flokasi);
        // Program flags are ordered JKK, JKM, JHT, so only JHT checked gives "001", and "000"
        // (none checked) is rejected below.
        String _cekProgram  = (cjkk.isChecked()?"1":"0") + (cjkm.isChecked()?"1":"0") + (cjht.isChecked()?"1":"0") ;
        String _periode     = WidgetHelper.getProductIdTag(fperiod);
        // The job text is split on commas and filtered, and 1 to 3 entries are accepted: "a,b"
        // passes with 2, while "a,b,c,d" is rejected with 4.
        int    jt           = Var.arrayFilter(_jobs.split(",")).length;
        if(_salary.isEmpty()){
            Affinity.info(this, false, "Mohon isi "+getString(R.string.label_salary)+" Anda");
        }else if(jt == 0 || jt > 3){
            Affinity.info(this, false, "Mohon isi "+getString(R.string.label_jenis_pekerjaan)+" Anda "+getString(R.string.label_jenis_pekerjaan));
        }else if(_lokasi.isEmpty()){
            Affinity.info(this, false, "Mohon "+getString(R.string.bpjs_choose_lokasi_kerja));
        }else if(_cekProgram.equals("000")){
            Affinity.info(this, false, "Mohon pilih minimal 1 jenis program");
        }else if(_periode.isEmpty()){
            Affinity.info(this, false, "Mohon "+getString(R.string.bpjs_choose_periode));
        }else{
            BPJSHelper.doGetDataIuran(this, _jobs, _salary, _lokasi, _periode, _cekProgram, this);
        }
    }

    /**
     * Gathers the form, converts the birth date back to dd-MM-yyyy, checks the required fields in
     * order, and submits together with success field 16 of the last contribution calculation.
     */
    private void bayarTagihan(){
        String _jenis_pekerjaan = fjob.getText().toString();

        String _noktp   = fktp.getText().toString();
        String _nama    = fname.getText().toString();
        String _nohp    = fnohp.getText().toString();
        String _tgl_lhr = DateTime.parse(ftgl.getText().toString(), "dd MMMM yyyy", "dd-MM-yyyy");

        String _awal_kerja      = fawal_jam_kerja.getText().toString();
        String _akhir_kerja     = fakhir_jam_kerja.getText().toString();

        String _alamat      = falamat.getText().toString();
        String _email       = femail.getText().toString();
        String _kode_sms    = fsms.getText().toString();

        // City, work location and branch are sent as the codes stored in their tags, not as the
        // visible names.
        String _kota        = WidgetHelper.getProductIdTag(fcity);
        String _lokasi      = WidgetHelper.getProductIdTag(flokasi);

        String _kanca       = WidgetHelper.getProductIdTag(fkanca);

        String _kecamatan   = fkec.getText().toString();
        String _kelurahan   = fkelurahan.getText().toString();
        String _kodepos     = fpos.getText().toString();

        if(last_data_iuran == null){
            Affinity.info(this, false, "Silahkan hitung iuran terlebih dahulu!");
        }else if(_awal_kerja.isEmpty() || _akhir_kerja.isEmpty()){
            Affinity.info(this, false, "Silahkan isi jam awal dan akhir kerja!");
        }else if(_alamat.isEmpty() || _jenis_pekerjaan.isEmpty() || _lokasi.isEmpty()){
            Affinity.info(this, false, "Silahkan isi alamat, pekerjaan, dan lokasi kerja Anda!");
        }else if(_email.isEmpty()){
            Affinity.info(this, false, "Silahkan isi alamat email Anda!");
        }else if(_kanca.isEmpty() || _kota.isEmpty()){
            Affinity.info(this, false, "Silahkan pilih kantor cabang dan kota lokasi BPJS Anda!");
        }else if(_kode_sms.isEmpty()) {
            Affinity.info(this, false, "Silahkan isi kode SMS yang dikirimkan BPJS ke nomor HP Anda!");
        }else{
            BPJSHelper.doBpjsDaftar(this, _noktp, _nama, _tgl_lhr, _jenis_pekerjaan, _awal_kerja, _akhir_kerja, _alamat, _email, _kecamatan, _kelurahan, _kodepos, _nohp, _kode_sms, _kanca, _kota, _lokasi, Var.toString(last_data_iuran.getSuccessValue(16), ""), this);
        }
    }

    /**
     * Handles three kinds of reply, chosen by callback id: contribution calculation, registration,
     * and payment code.
     */
    @Override
    public void do_callback(int id, BPJSMessage data) {
        if(id == R.id.bpjstk_iuran_callback){
            if(data.isOK()){
                // Fields 33, 35 and 37 are shown as the three program prices, and fields 19 plus
                // 41 as the transaction fee; a value that does not parse counts as 0. For example
                // 10000, 5000, 3000, 2000 and 1500 show a fee of 3500 and a total of 21500.
                int _jht = Var.toInt(data.getSuccessValue(33), 0);
                int _jkk = Var.toInt(data.getSuccessValue(35), 0);
                int _jkm = Var.toInt(data.getSuccessValue(37), 0);
                int _cmm = Var.toInt(data.getSuccessValue(19), 0);
                int _adm = Var.toInt(data.getSuccessValue(41), 0);

                tjht.setText(Locales.money(_jht));
                tjkk.setText(Locales.money(_jkk));
                tjkm.setText(Locales.money(_jkm));
                tpc_trx.setText(Locales.money(_cmm+_adm));

                tpc_ttl.setText(Locales.money(_jht + _jkk + _jkm + _cmm + _adm));
                last_data_iuran = data;
            }else{
                // Clearing the stored calculation forces a new, successful calculation before
                // registration can go ahead.
                last_data_iuran = null;
                Affinity.info(this, false, data.getMessageDescription());
            }
        }else if(id == R.id.bpjstk_register_callback){
            Affinity.info(this, false, data.getMessageDescription());
        }else if(id == R.id.bpjstk_payment_code_callback){
            // A success field 8 starting with "get_kode_bayar" stores the branch text before its
            // first '#' (or "-") as additional value 43, opens the payment screen with this
            // reply's data and the last calculation's data, and finishes this screen.
            if(data.getSuccessValue(8).startsWith("get_kode_bayar")){
                data.setAdditional_dataValue(43, Var.getIgnoreBound(fkanca.getText().toString().split("#"), 0, "-"));
                Affinity.launch(this, BPJSTKPayActivity.class, BPJSTKPayActivity.composeBundle(data.getAdditional_datas(), last_data_iuran.getAdditional_datas()));
                finish();
            }else{
                Affinity.info(this, false, data.getMessageDescription());
            }
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_bpjstk_register;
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
