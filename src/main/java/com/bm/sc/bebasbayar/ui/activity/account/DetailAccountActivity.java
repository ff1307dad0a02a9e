/*
 * Lets the user view and edit account details that arrive as a positional string list in the
 * launching intent, then sends them back as a "UDETAILACC" request. onCreate accepts the list only
 * when the edit flag is set, copies it into populated_additional_data and calls initUI, which
 * fills each input from a fixed index and locks fields by the document-valid flag and the flags at
 * indices 29 and 30. The province, city and birth date inputs keep a code in a tag next to the
 * shown label. onOptionChoosen and onDateSet write those tags, and the save branch of onClick
 * checks them before doSubmit copies every input back to its index.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.iface.TextValidator;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.mp.DetailMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.bebasbayar.ui.widget.SerialEditText;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetailAccountActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, OptionListFragment.OnOptionChoosenListener {

    /**
     * Extra key for the string list of account values; initUI reads positions up to 39 from it.
     */
    final static String POPULATED_ADD_DATA_KEY = "bundle:data";
    /**
     * Extra flag that must be true, together with a non-null list, for the screen to open instead
     * of showing the warning and finishing.
     */
    final static String IS_EDIT_ALLOWED_KEY = "bundle:edit:allowed";
    /**
     * Extra flag copied into is_document_valid; it defaults to false when absent.
     */
    final static String IS_DOCUMENT_VALID_KEY = "bundle:doc:valid";
    /**
     * Request codes passed to OptionListFragment and handed back to onOptionChoosen, which uses
     * them to tell a province answer from a city answer.
     */
    final static int PROVINCE_OPTION_REQUEST_CODE = 43434;
    final static int CITY_OPTION_REQUEST_CODE = 56565;

    /**
     * When true, initUI makes the identity fields read-only and reset leaves them untouched.
     */
    private boolean is_document_valid = false;
    /**
     * Positional account values whose index meanings are fixed by initUI and doSubmit, e.g. 0
     * fills input_nama, 3 holds the city code, 4 the province code and 12 the birth date as
     * yyyy-MM-dd.
     */
    private ArrayList<String> populated_additional_data;
    private EditText
            input_nama,
            input_nama_ibu,
            input_alamat,
            input_kode_pos,
            input_propinsi,
            input_kota,
            input_ktp,
            input_pekerjaan,
            input_jenis_usaha,
            input_tgl_lahir,
            input_email,
            input_ym,
            input_gtalk,
            input_telegram,
            input_bbm;

    private SerialEditText input_no_telp, input_wa;

    private RadioGroup label_sex;

    private DatePickerDialog dialog_tgl_lahir;
    /**
     * Regex check for input_nama built in initUI; the save branch calls is_valid on it before any
     * other check.
     */
    private TextValidator input_namav;
    /**
     * Code-to-name map of provinces parsed from the session string under "prop:temp:province".
     */
    private HashMap<String, String> list_province;
    /**
     * Code-to-name map of cities for the currently chosen province; null or empty makes the city
     * picker refuse to open.
     */
    private HashMap<String, String> list_city;

    public DetailAccountActivity() {
        // Capacity 40 matches the highest index read, 39, but the list stays empty until onCreate
        // copies the incoming values.
        populated_additional_data = new ArrayList<>(40);
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    @Override
    protected String getClassSimpleName() {
        return "detailaccount";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_detail_account;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays false unless both the edit flag and the list are present, and so decides whether
        // the warning dialog is shown.
        boolean is_ok = false;

        Bundle data = getIntent().getExtras();

        if(data!=null){
            ArrayList<String> incoming_data = data.getStringArrayList(POPULATED_ADD_DATA_KEY);
            if(data.getBoolean(IS_EDIT_ALLOWED_KEY, false) && incoming_data != null){
                is_ok = true;
                is_document_valid = data.getBoolean(IS_DOCUMENT_VALID_KEY, false);
                // Inserting at 0 into the still-empty list puts incoming element i at index i,
                // which the fixed index reads rely on.
                populated_additional_data.addAll(0, incoming_data);
                initUI();
            }
        }

        if(!is_ok){
            // The warning's callback finishes the activity once the user dismisses it; initUI has
            // not run, so no view fields are set.
            Affinity.info(
                    this,
                    2,
                    getString(R.string.title_warning),
                    getString(R.string.detail_document_not_allowed),
                    new BBCallback<Boolean>() {
                        @Override
                        public void do_callback(int reqCode, Boolean resp) {
                            finish();
                        }
                    }
            );
        }
    }

    @Override
    public void onClick(View v) {

        String propinsi = null, kota = null, phone = null;
        Calendar max_calendar = null;

        // Province and city share one picker path that differs only in request code, title and
        // source map.
        if(v.getId()== R.id.input_propinsi || v.getId()==R.id.input_kota){
            // City choices depend on a chosen province, so with no city map the user is told to
            // pick a province first.
            if(v.getId()==R.id.input_kota && (list_city==null || list_city.isEmpty())) {
                Affinity.info(
                        this,
                        false,
                        "Silakan pilih propinsi terlebih dahulu"
                );
                return;
            }

            int req_code;
            String title;
            Set<Map.Entry<String, String>> entry;

            if(v.getId()==R.id.input_kota){
                req_code = CITY_OPTION_REQUEST_CODE;
                title =  "Pilih Kota!";
                entry = list_city.entrySet();
            } else {
                req_code = PROVINCE_OPTION_REQUEST_CODE;
                title =  "Pilih Propinsi!";
                entry = list_province.entrySet();
            }

            ArrayList<ProdukListEntity> option_list = new ArrayList<>();
            // Each map entry becomes one option whose code is the key and whose name is the value,
            // in the HashMap's iteration order.
            for (Map.Entry<String, String> value:
                    entry) {
                ProdukListEntity option = new ProdukListEntity(value.getKey(), value.getValue());
                option.setDrawable_res(R.drawable.ic_location_city_black_24dp);
                option_list.add(option);
            }

            OptionListFragment fragment = new OptionListFragment();
            Bundle s = fragment.setupDefaultBundle(req_code, title, option_list, true);
            fragment.setArguments(s);
            fragment.show(getSupportFragmentManager(), "prov_city_option");
        } else if(v.getId()==R.id.input_tgl_lahir){
            // The earliest selectable date is today's day and month in 1903 and the latest is
            // exactly 12 years before today, so a birth date less than 12 years back cannot be
            // picked.
            max_calendar = Calendar.getInstance();
            max_calendar.set(Calendar.YEAR, 1903);

            Calendar min_calendar = Calendar.getInstance();
            min_calendar.add(Calendar.YEAR, -12);

            dialog_tgl_lahir.setMinDate(max_calendar);
            dialog_tgl_lahir.setMaxDate(min_calendar);
            dialog_tgl_lahir.show(getFragmentManager(), "birth_date_picker");

        } else if(v.getId() == R.id.btn_reset){

            // Identity fields are cleared only while the document is not valid, matching the
            // read-only state set in initUI.
            if(!is_document_valid){
                input_nama.setText("");
                input_nama_ibu.setText("");
                input_alamat.setText("");
                input_kode_pos.setText("");
                input_ktp.setText("");
                WidgetHelper.removeProductIdTag(input_propinsi);
                WidgetHelper.removeProductIdTag(input_kota);
                WidgetHelper.removeProductIdTag(input_tgl_lahir);

                label_sex.check(-1);
                // Emptying the city map blocks the city picker until a province is chosen again.
                list_city.clear();
            }

            // Phone and email keep their values when their lock flags at indices 29 and 30 are
            // "1".
            if(!populated_additional_data.get(29).equals("1"))input_no_telp.setText("");
            if(!populated_additional_data.get(30).equals("1"))input_email.setText("");

            input_pekerjaan.setText("");
            input_jenis_usaha.setText("");
            input_ym.setText("");
            input_gtalk.setText("");
            input_wa.setText("");
            input_telegram.setText("");
            input_bbm.setText("");
        }else if(v.getId()== R.id.btn_save){

            // Checks run in this order and only the first failure is reported; input_kode_pos and
            // the contact fields other than phone are never required.
            if(!input_namav.is_valid()){
                Affinity.info(this, false, getString(R.string.error_invalid_field, input_nama.getHint()));
            } else if(input_nama_ibu.getText().length()==0){
                Affinity.info(this, false, getString(R.string.error_required_field, input_nama_ibu.getHint()));
            } else if(input_alamat.getText().length()==0){
                Affinity.info(this, false, getString(R.string.error_required_field, input_alamat.getHint()));
            } else if(input_ktp.getText().length()==0){
                Affinity.info(this, false, getString(R.string.error_required_field, input_ktp.getHint()));
            } else if(input_tgl_lahir.getText().length()==0){
                Affinity.info(this, false, getString(R.string.error_required_field, input_tgl_lahir.getHint()));
            } else if(label_sex.getCheckedRadioButtonId()==-1){
                Affinity.info(this, false, getString(R.string.error_required_field, getString(R.string.label_sex)));
            } else {

                // Province and city are checked through their code tags, and phone through
                // input_no_telp.getValue(); an empty string from any of them stops the save.
                propinsi = WidgetHelper.getProductIdTag(input_propinsi);
                kota = WidgetHelper.getProductIdTag(input_kota);
                phone = input_no_telp.getValue();

                if(propinsi.isEmpty()){
                    Affinity.info(this, false, getString(R.string.error_required_field, input_propinsi.getHint()));
                } else if(kota.isEmpty()){
                    Affinity.info(this, false, getString(R.string.error_required_field, input_kota.getHint()));
                } else if(phone.isEmpty()){
                    Affinity.info(this, false, getString(R.string.error_required_field, input_no_telp.getHint()));
                } else {
                    doSubmit(propinsi, kota, phone);
                }
            }

        }  else super.onClick(v);
    }

    @Override
    public void onOptionChoosen(OptionListFragment frag, int request_code, ProdukListEntity item) {
        if(request_code == CITY_OPTION_REQUEST_CODE){
            // A city choice only updates the city tag and icon.
            WidgetHelper.setProductIdTag(input_kota, item.getCode(), item.getName());
            WidgetHelper.setProductIdDrawable(input_kota, item);
        } else if(request_code == PROVINCE_OPTION_REQUEST_CODE){
            WidgetHelper.setProductIdTag(input_propinsi, item.getCode(), item.getName());
            WidgetHelper.setProductIdDrawable(input_propinsi, item);
            // Choosing a province clears the city tag and rebuilds list_city from the session city
            // data and the new province code, so a city from the old province cannot stay
            // selected.
            WidgetHelper.removeProductIdTag(input_kota);
            String temp_city = dataSession.retrieve("prop:temp:city");
            list_city = MessageParser.getCities(temp_city, item.getCode());
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear goes straight into Calendar.MONTH, so it uses the same zero-based months
        // that initUI hands to DatePickerDialog.newInstance.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.MONTH, monthOfYear);

        // The tag keeps the yyyy-MM-dd value that doSubmit sends at index 12, while the field
        // shows a dd-MMMM-yyyy label.
        WidgetHelper.setProductIdTag(
                input_tgl_lahir,
                DateTime.format(c.getTime(), "yyyy-MM-dd"),
                DateTime.format(c.getTime(), "dd-MMMM-yyyy"));
    }

    private void initUI(){

        String prop, city, birth_label, label_sex_str;

        // The read at index 39 below throws IndexOutOfBoundsException unless the list has at least
        // 40 entries.
        prop = populated_additional_data.get(4);
        city = populated_additional_data.get(3);
        // Index 12 must be in yyyy-MM-dd form; the parsed date also seeds the date picker at the
        // end of this method.
        Date birth_date = DateTime.parse(populated_additional_data.get(12), "yyyy-MM-dd");
        birth_label = DateTime.format(birth_date, "dd-MMMM-yyyy");
        label_sex_str = populated_additional_data.get(35);

        list_province = MessageParser.getProvinces(dataSession.retrieve("prop:temp:province"));
        // Cities are loaded for the stored province code, so the city picker works without
        // choosing a province again.
        list_city = MessageParser.getCities(dataSession.retrieve("prop:temp:city"), prop);

        input_nama = (EditText) findViewById(R.id.input_nama);
        input_nama.setText(populated_additional_data.get(0));

        // The pattern is read from resources and compiled on each check, and the whole text must
        // match, not just a part of it.
        input_namav = new TextValidator(input_nama) {
            @Override public boolean check_validity(EditText input) {
                Pattern pattern;
                Matcher matcher;
                pattern = Pattern.compile(getString(R.string.pattern_name));
                matcher = pattern.matcher(input.getText());
                return matcher.matches();
            }
        };

        input_nama_ibu = (EditText) findViewById(R.id.input_nama_ibu);
        input_nama_ibu.setText(populated_additional_data.get(14));

        input_alamat = (EditText) findViewById(R.id.input_alamat);
        input_alamat.setText(populated_additional_data.get(1));

        input_kode_pos = (EditText) findViewById(R.id.input_kode_pos);
        input_kode_pos.setText(populated_additional_data.get(2));

        input_propinsi = (EditText) findViewById(R.id.input_propinsi);
        // The tag keeps the stored code, and the label is the name found for that code in the
        // province map, with "Pilih Propinsi" given to Var.toString as the alternative.
        WidgetHelper.setProductIdTag(input_propinsi, prop, Var.toString(list_province.get(prop), "Pilih Propinsi"));

        input_kota = (EditText) findViewById(R.id.input_kota);
        WidgetHelper.setProductIdTag(input_kota, city, Var.toString(list_city.get(city), "Pilih Kota"));

        input_ktp = (EditText) findViewById(R.id.input_ktp);
        input_ktp.setText(populated_additional_data.get(13));

        input_pekerjaan = (EditText) findViewById(R.id.input_pekerjaan);
        input_pekerjaan.setText(populated_additional_data.get(39));

        input_jenis_usaha = (EditText) findViewById(R.id.input_jenis_usaha);
        input_jenis_usaha.setText(populated_additional_data.get(38));

        input_tgl_lahir = (EditText) findViewById(R.id.input_tgl_lahir);
        WidgetHelper.setProductIdTag(input_tgl_lahir, populated_additional_data.get(12), birth_label);

        input_no_telp = (SerialEditText) findViewById(R.id.input_no_telp);
        input_no_telp.setText(populated_additional_data.get(5));

        input_email = (EditText) findViewById(R.id.input_email);
        input_email.setText(populated_additional_data.get(11));

        input_ym = (EditText) findViewById(R.id.input_ym);
        input_ym.setText(populated_additional_data.get(18));

        input_gtalk = (EditText) findViewById(R.id.input_gtalk);
        input_gtalk.setText(populated_additional_data.get(19));

        input_wa = (SerialEditText) findViewById(R.id.input_wa);
        input_wa.setText(populated_additional_data.get(22));

        input_telegram = (EditText) findViewById(R.id.input_telegram);
        input_telegram.setText(populated_additional_data.get(37));

        input_bbm = (EditText) findViewById(R.id.input_bbm);
        input_bbm.setText(populated_additional_data.get(34));

        label_sex = (RadioGroup) findViewById(R.id.label_sex);

        // "M" in any case selects male and exactly "F" selects female; any other value leaves the
        // group unchecked, so saving stays blocked until a choice is made.
        if(label_sex_str.equalsIgnoreCase("M") || label_sex_str.equals("F")){
            label_sex.check(label_sex_str.equalsIgnoreCase("M") ? R.id.label_sex_male : R.id.label_sex_female);
        }

        // A "1" at index 29 locks the phone field and a "1" at index 30 locks the email field,
        // whatever the document validity.
        if(populated_additional_data.get(29).equals("1")){
            WidgetHelper.setReadonly(input_no_telp, true, true);
        }

        if(populated_additional_data.get(30).equals("1")){
            WidgetHelper.setReadonly(input_email, true, true);
        }

        // With a valid document the identity fields become read-only, and the province, city and
        // date fields get no click listener, so their pickers cannot open.
        if(is_document_valid){
            WidgetHelper.setReadonly(input_nama, true, true);
            WidgetHelper.setReadonly(input_nama_ibu, true, true);
            WidgetHelper.setReadonly(input_alamat, true, true);
            WidgetHelper.setReadonly(input_kode_pos, true, true);
            WidgetHelper.setReadonly(input_ktp, true, true);
            WidgetHelper.setReadonly(input_propinsi, true, false);
            WidgetHelper.setReadonly(input_kota, true, false);
            WidgetHelper.setReadonly(input_tgl_lahir, true, false);
            WidgetHelper.setReadonly(label_sex, true, true);
        } else {
            input_propinsi.setOnClickListener(this);
            input_kota.setOnClickListener(this);
            input_tgl_lahir.setOnClickListener(this);
        }

        // The picker starts on the stored birth date; its allowed range is set each time onClick
        // opens it.
        Calendar c = Calendar.getInstance();
        c.setTime(birth_date);
        dialog_tgl_lahir = DatePickerDialog.newInstance(
            this,
            c.get(Calendar.YEAR),
            c.get(Calendar.MONTH),
            c.get(Calendar.DAY_OF_MONTH)
        );

        // Save and reset are wired only here, so they respond only after onCreate has accepted the
        // data.
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_reset).setOnClickListener(this);
    }

    private void doSubmit(String prop, String city, String phone){

        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -12);

        // The merchant id and PIN from the app session go into the request message.
        DetailMessage message = new DetailMessage(
                appSession.retrieve("prop:app:merchantid"),
                appSession.retrieve("prop:app:merchantpin")
        );

        message.setProductCode("UDETAILACC");
        // Each input goes back to the index initUI read it from, so the request keeps the layout
        // of the list the activity received.
        message.setAdditional_dataValue(0, input_nama.getText().toString()); /* nama */
        message.setAdditional_dataValue(14, input_nama_ibu.getText().toString());
        message.setAdditional_dataValue(1, input_alamat.getText().toString());
        message.setAdditional_dataValue(2, input_kode_pos.getText().toString());
        message.setAdditional_dataValue(4, prop);
        message.setAdditional_dataValue(3, city);
        message.setAdditional_dataValue(13, input_ktp.getText().toString());
        message.setAdditional_dataValue(39, input_pekerjaan.getText().toString());
        message.setAdditional_dataValue(38, input_jenis_usaha.getText().toString());
        message.setAdditional_dataValue(12, WidgetHelper.getProductIdTag(input_tgl_lahir)); //tgl_lahir
        message.setAdditional_dataValue(5, phone); //phone
        message.setAdditional_dataValue(11, input_email.getText().toString());
        message.setAdditional_dataValue(18, input_ym.getText().toString());
        message.setAdditional_dataValue(19, input_gtalk.getText().toString());
        message.setAdditional_dataValue(22, input_wa.getText().toString());
        message.setAdditional_dataValue(37, input_telegram.getText().toString());
        message.setAdditional_dataValue(34, input_bbm.getText().toString());
        // Validation before doSubmit guarantees a checked button, so anything other than male is
        // sent as "F".
        message.setAdditional_dataValue(35, label_sex.getCheckedRadioButtonId() == R.id.label_sex_male ? "M" : "F");

        // The request is sent by POST with credentials, encryption and a progress indicator
        // enabled.
        MessageComposer composer = new MessageComposer(1, "");
        composer.setRequest_method("POST");
        composer.setData_type(1);
        composer.setIs_credential(true);
        composer.setIs_show_progress(true);
        composer.setIs_encrypted(true);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
            }

            @Override
            public void afterProcess(BaseMessage bm) {
                // The reply is wrapped in a DetailMessage to read its status and description.
                DetailMessage detm  = new DetailMessage(bm);

                // Success shows an info dialog whose callback returns RESULT_OK and closes the
                // screen; failure shows the description and keeps the form open for another try.
                if(detm.isOK()){
                    Affinity.info(
                            DetailAccountActivity.this,
                            1,
                            getString(R.string.title_info),
                            detm.getMessageDescription(),
                            new BBCallback<Boolean>() {
                                @Override
                                public void do_callback(int reqCode, Boolean resp) {
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                            }
                    );
                } else {
                    Affinity.info(
                            DetailAccountActivity.this,
                            false,
                            detm.getMessageDescription()
                    );
                }
            }

            @Override
            public void backgroundProcess(long l, long l1, boolean b) {
            }
        });

        MessageSender sender = new MessageSender(DetailAccountActivity.this, composer);
        sender.setRequestMessage(message);
        sender.execute();
    }
}
