/*
 * Builds and submits the form that creates or updates an automatic-debit schedule. onCreate wraps
 * the intent extras in an AutoDebitFormFactory; with no scheduler id it builds the form at once,
 * otherwise fetchData loads the stored schedule, copies it into the factory and then calls
 * initForm. initForm creates the date and time pickers, the schedule-type options and the
 * headings, and adds product-specific inputs to panel_idpel, each marked with one of the *_TAG
 * constants. onClick finds those inputs by tag, validates them and posts to "autodebit/add" or
 * "autodebit/update". The date picker callback opens the matching hour picker, and
 * time_picker_current_tag tells onTimeSet which field to update.
 */
package com.bm.sc.bebasbayar.ui.activity.cash;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.AutoDebitFormFactory;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.AutoDebitMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.bebasbayar.ui.widget.NominalEditText;
import com.bm.sc.bebasbayar.ui.widget.SerialEditText;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Locales;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Acts as the listener for both picker dialogs and for OptionListFragment, and initForm registers
 * it as the click listener for the save button, the date fields, the schedule-type field and the
 * PLN nominal field; all of these meet in onClick and the callbacks below.
 */
public class AutoDebitAddActivity
        extends BaseActivity
        implements DatePickerDialog.OnDateSetListener,
                   TimePickerDialog.OnTimeSetListener,
                   OptionListFragment.OnOptionChoosenListener {

    /**
     * Tags are the only link between the inputs made in initForm and the code that reads them:
     * attachViewToLabel sets them, and onClick and onOptionChoosen look them up with
     * findViewWithTag. A new input must use one of these tags, or onClick will not send its value.
     */
    public static final String ID_PEL1_TAG = "idpel1:tag";
    public static final String ID_PEL2_TAG = "idpel2:tag";
    public static final String ID_PEL3_TAG = "idpel3:tag";
    /**
     * The nominal tag also routes clicks, because the PLN nominal select field has no layout id
     * and onClick recognises it only by this tag.
     */
    public static final String NOMINAL_TAG = "nominal:tag";
    public static final String REMARK_TAG = "remark:tag";

    /**
     * Passed to OptionListFragment and returned in onOptionChoosen to tell which option list
     * answered, so the two codes must stay different.
     */
    private static final int SCHEDULE_TYPE_OPTION_REQUEST_CODE = 54321;
    private static final int PLN_NOMINAL_OPTION_REQUEST_CODE = 34521;

    /**
     * Schedule-type codes compared with the code stored on input_schedule_type; SINGLE makes the
     * end date equal the start date, and RECURRING is the only code that shows the end-date frame.
     */
    private static final String SINGLE = "non-recurring";
    private static final String RECURRING = "monthly";
    /**
     * Container into which attachViewToLabel appends the product-specific inputs, in call order;
     * onClick searches only inside it.
     */
    private LinearLayout panel_idpel;
    private EditText input_schedule_type;
    private EditText input_date_start;
    private EditText input_date_end;
    private EditText input_subject;
    /**
     * Created once in initForm and reused; onClick resets the date limits each time a dialog is
     * opened.
     */
    private DatePickerDialog date_start_dialog;
    private DatePickerDialog date_end_dialog;
    private TimePickerDialog time_start_dialog;
    private TimePickerDialog time_end_dialog;

    /**
     * Holds the launch extras and, when editing, the values fetched from the server; initForm
     * reads all prefill values and product ids from it.
     */
    private AutoDebitFormFactory autoDebitFormFactory;
    /**
     * Set by onDateSet just before a time dialog is shown, because onTimeSet receives only the
     * picker layout and must know whether the start or the end field is being edited; null means
     * no time dialog was opened yet, and onTimeSet then does nothing.
     */
    private String time_picker_current_tag;
    /**
     * Options for the schedule-type dialog, filled in initForm from the types the factory allows.
     */
    private ArrayList<ProdukListEntity> scheduleList;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_auto_debit_add;
    }

    /**
     * Identifier string handed to BaseActivity for this screen.
     */
    @Override
    protected String getClassSimpleName() {
        return "autodebitadd";
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    /**
     * Missing extras are replaced by an empty Bundle, so the factory always gets a Bundle. An
     * empty or null scheduler id means a new schedule, and the form is built at once. Otherwise
     * the form is built only after fetchData gets a reply, so until then no listener, dialog or
     * input field exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getIntent().getExtras();
        if (args == null) {
            args = new Bundle();
        }
        autoDebitFormFactory = new AutoDebitFormFactory(args);
        if (autoDebitFormFactory.getScheduler_id() == null || autoDebitFormFactory.getScheduler_id().isEmpty()) {
            initForm();
        } else {
            fetchData();
        }
    }

    /**
     * Handles four view kinds, checked in this order: the save button, the schedule-type field,
     * the two date fields, and any view tagged NOMINAL_TAG. Every other click goes to
     * BaseActivity.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_save) {
            // Reads the schedule-type code stored on the field by WidgetHelper.setProductIdTag,
            // not its visible text; it stays empty until a type is chosen or prefilled.
            final String scheduleType = WidgetHelper.getProductIdTag(input_schedule_type);
            final String subject = input_subject.getText().toString();

            if (scheduleType.isEmpty()) {
                Affinity.info(this, false, getString(R.string.error_required_field, input_schedule_type.getHint()));
                return;
            }
            if (subject.isEmpty()) {
                Affinity.info(this, false,getString(R.string.error_required_field, input_subject.getHint()));
                return;
            }

            // Defaults stay in place for inputs this product does not show, so the request always
            // carries every key; idpel fields default to empty and nominal to "0".
            String idpel1 = "";
            String idpel2 = "";
            String idpel3 = "";
            String nominal = "0";

            // findViewWithTag returns null when initForm added no input with this tag; a
            // SerialEditText is read through getValue rather than its raw text.
            EditText idpel1View = (EditText) panel_idpel.findViewWithTag(ID_PEL1_TAG);
            if (idpel1View instanceof SerialEditText) {
                idpel1 = ((SerialEditText) idpel1View).getValue();
            } else if (idpel1View != null) {
                idpel1 = idpel1View.getText().toString();
            }
            // A field is required only when it exists, so products without a second or third id
            // are not blocked.
            if (idpel1View != null && idpel1.isEmpty()) {
                Affinity.info(this, false, getString(R.string.error_required_field, idpel1View.getHint()));
                return;
            }

            EditText idpel2View = (EditText) panel_idpel.findViewWithTag(ID_PEL2_TAG);
            if (idpel2View instanceof SerialEditText) {
                idpel2 = ((SerialEditText) idpel2View).getValue();
            } else if (idpel2View != null) {
                idpel2 = idpel2View.getText().toString();
            }
            if (idpel2View != null && idpel2.isEmpty()) {
                // The second id may be empty for product ids that start with "WA"
                // (case-insensitive) and for PLNPRA; for every other product an empty value stops
                // the save.
                if (!autoDebitFormFactory.getProduct_id().toUpperCase().startsWith("WA")
                    && !autoDebitFormFactory.getProduct_id().equals("PLNPRA")) {
                    Affinity.info(this, false, getString(R.string.error_required_field, idpel2View.getHint()));
                    return;
                }
            }

            EditText idpel3View = (EditText) panel_idpel.findViewWithTag(ID_PEL3_TAG);
            if (idpel3View instanceof SerialEditText) {
                idpel3 = ((SerialEditText) idpel3View).getValue();
            } else if (idpel3View != null) {
                idpel3 = idpel3View.getText().toString();
            }
            if (idpel3View != null && idpel3.isEmpty()) {
                Affinity.info(this, false, getString(R.string.error_required_field, idpel3View.getHint()));
                return;
            }

            // Same lookup pattern; a NominalEditText is read through getValue, and any other
            // nominal input (the PLN select field) through its text.
            EditText nominalView = (EditText) panel_idpel.findViewWithTag(NOMINAL_TAG);
            if (nominalView instanceof NominalEditText) {
                nominal = ((NominalEditText) nominalView).getValue();
            } else if (nominalView != null) {
                nominal = nominalView.getText().toString();
            }
            // Strips every non-digit so formatted money becomes a plain number, e.g. "50.000"
            // gives "50000". Without a nominal input it stays "0" and is still sent, and the
            // positive check below is skipped.
            String nymeral = nominal.replaceAll("\\D", "");
            // Var.toInt falls back to 0 for text it cannot parse, so an empty or unparseable value
            // fails the check just like zero.
            if (nominalView != null && Var.toInt(nymeral, 0) <= 0) {
                Affinity.info(this, false, getString(R.string.error_required_field, nominalView.getHint()));
                return;
            }

            // Earliest allowed moment: the next full hour. At 14:25 this is 15:00 today, so a
            // start of 15:00 passes and 14:00 fails.
            Calendar now = Calendar.getInstance();
            now.add(Calendar.HOUR, 1);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            // Both fields always hold text in this pattern, written by initForm, onDateSet and
            // onTimeSet.
            Date dateStart = DateTime.parse(input_date_start.getText().toString(), "dd-MM-yyyy HH:mm");
            Date dateEnd = DateTime.parse(input_date_end.getText().toString(), "dd-MM-yyyy HH:mm");

            // The end date is checked only for non-SINGLE types, because SINGLE never sends it.
            // The message appears inside the error_required_field text.
            if (dateStart.before(now.getTime())
                || ((!scheduleType.equals(SINGLE)) && dateEnd.before(now.getTime()))) {
                Affinity.info(this, false,
                     getString(R.string.error_required_field,
                     "Minimum waktu awal adalah satu jam ke depan!")
                );
                return;
            }
            // The server format differs from the display format; for SINGLE the end text stays
            // equal to the start text.
            final String dateStartText = DateTime.format(dateStart, "yyyy-MM-dd HH:mm:ss");
            String dateEndText = dateStartText;
            if (!scheduleType.equals(SINGLE)) {
                dateEndText = DateTime.format(dateEnd, "yyyy-MM-dd HH:mm:ss");
            }

            // Only group "40" adds a remark input, so other products send an empty remark.
            String remark = "";
            EditText remarkView = (EditText) panel_idpel.findViewWithTag(REMARK_TAG);
            if (remarkView != null) {
                remark = remarkView.getText().toString();
            }

            // The endpoint depends on the scheduler id: an empty id creates a schedule, any other
            // id updates that one.
            AutoDebitMessage request =
                    new AutoDebitMessage(
                            appSession.retrieve("prop:app:merchantid"),
                            appSession.retrieve("prop:app:merchantpin"),
                    autoDebitFormFactory.getScheduler_id().isEmpty()?"autodebit/add":"autodebit/update");
            request.setItem("idproduk", autoDebitFormFactory.getProduct_id());
            request.setItem("tanggal", dateStartText);
            request.setItem("tanggalsd", dateEndText);
            request.setItem("type", scheduleType);
            request.setItem("subject", subject);
            request.setItem("idpel1", idpel1);
            request.setItem("idpel2", idpel2);
            request.setItem("idpel3", idpel3);
            request.setItem("nominal", nymeral);
            request.setItem("remark", remark);
            // Only an update sends the schedule id, so the server can tell which row to change.
            if (!autoDebitFormFactory.getScheduler_id().isEmpty())
                request.setItem("idschedule", autoDebitFormFactory.getScheduler_id());

            // POST with credentials, an encrypted body and a progress indicator; the reply arrives
            // in afterProcess below.
            MessageComposer composer = new MessageComposer(2, request.getPath());
            composer.setRequest_method("POST");
            composer.setData_type(2);
            composer.setIs_credential(true);
            composer.setIs_show_progress(true);
            composer.setIs_encrypted(true);
            composer.setMessageProcess(new MessageProcess() {
                @Override
                public void backgroundProcess(long done, long total, boolean isUpload) {
                    // do nothing
                }

                @Override
                public void preProcess() {
                    // do nothing
                }

                @Override
                public void afterProcess(BaseMessage response) {
                    // On success an info dialog shows the server message, and only when the user
                    // dismisses it does the activity return RESULT_OK with the start text under
                    // "AUTODEBIT" and finish. On failure the message is shown and the form stays
                    // open for correction.
                    AutoDebitMessage theResponse = new AutoDebitMessage(response);
                    if (theResponse.isOK()) {
                        Affinity.info(AutoDebitAddActivity.this,
                                1,
                                AutoDebitAddActivity.this.getString(R.string.title_info),
                                theResponse.getMessageDescription(),
                                new BBCallback<Boolean>(){
                                    @Override
                                    public void do_callback(int request_code, Boolean result) {
                                        Intent intent = new Intent();
                                        intent.putExtra("AUTODEBIT", dateStartText);
                                        AutoDebitAddActivity.this.setResult(RESULT_OK, intent);
                                        AutoDebitAddActivity.this.finish();
                                    }
                                });
                    } else {
                        Affinity.info(AutoDebitAddActivity.this, false, theResponse.getMessageDescription());
                    }
                }
            });
            MessageSender messageSender = new MessageSender(this, composer);
            messageSender.setRequestMessage(request);
            messageSender.execute();

        } else if (v.getId() == R.id.input_schedule_type) {
            // Opens the schedule-type list built in initForm; the choice comes back through
            // onOptionChoosen with SCHEDULE_TYPE_OPTION_REQUEST_CODE.
            OptionListFragment spf = new OptionListFragment();
            spf.setArguments(
                    spf.setupDefaultBundle(
                            SCHEDULE_TYPE_OPTION_REQUEST_CODE,
                            input_schedule_type.getHint(),
                            scheduleList,
                            true
                ));
            spf.show(getSupportFragmentManager(), "sch_type_option");

        } else if (v.getId() == R.id.input_date_start) {
            // Limits are rebuilt on every open, so the earliest day is always the current day and
            // the latest is five years ahead.
            Calendar min = Calendar.getInstance();
            Calendar max = Calendar.getInstance();
            max.add(Calendar.YEAR, 5);
            date_start_dialog.setMinDate(min);
            date_start_dialog.setMaxDate(max);
            date_start_dialog.show(getFragmentManager(), "date_start_picker");

        } else if (v.getId() == R.id.input_date_end) {
            // Same limits as the start picker; the end date is not tied to the chosen start date
            // here, and onClick checks it only against the next full hour.
            Calendar min = Calendar.getInstance();
            Calendar max = Calendar.getInstance();
            max.add(Calendar.YEAR, 5);
            date_end_dialog.setMinDate(min);
            date_end_dialog.setMaxDate(max);
            date_end_dialog.show(getFragmentManager(), "date_end_picker");

        } else if (Var.toString(v.getTag(), "").equals(NOMINAL_TAG)) {
            // Codes are plain digit strings and names are display labels; onOptionChoosen formats
            // the code into the field.
            ArrayList<ProdukListEntity> nominalList = new ArrayList<>();
            nominalList.add(new ProdukListEntity("20000", "Token PLN 20.000"));
            nominalList.add(new ProdukListEntity("50000", "Token PLN 50.000"));
            nominalList.add(new ProdukListEntity("100000", "Token PLN 100.000"));
            nominalList.add(new ProdukListEntity("200000", "Token PLN 200.000"));
            nominalList.add(new ProdukListEntity("500000", "Token PLN 500.000"));
            nominalList.add(new ProdukListEntity("1000000", "Token PLN 1.000.000"));
            nominalList.add(new ProdukListEntity("5000000", "Token PLN 5.000.000"));
            nominalList.add(new ProdukListEntity("10000000", "Token PLN 10.000.000"));
            nominalList.add(new ProdukListEntity("50000000", "Token PLN 50.000.000"));
            OptionListFragment spf = new OptionListFragment();
            spf.setArguments(
                    spf.setupDefaultBundle(
                            PLN_NOMINAL_OPTION_REQUEST_CODE,
                            ((EditText) v).getHint(),
                            nominalList,
                            false
                ));
            spf.show(getSupportFragmentManager(), "pln_nominal_option");

        } else {
            // Views that are not handled here, such as toolbar or menu items, go to BaseActivity.
            super.onClick(v);
        }
    }

    /**
     * Callback from both option lists; the request code picks the target field.
     */
    @Override
    public void onOptionChoosen(OptionListFragment sender, int requestCode, ProdukListEntity selectedValue) {
        if (requestCode == SCHEDULE_TYPE_OPTION_REQUEST_CODE) {
            // Stores the chosen code and label on the field, which is where onClick reads the type
            // from.
            WidgetHelper.setProductIdTag(input_schedule_type, selectedValue.getCode(), selectedValue.getName());
            WidgetHelper.setProductIdDrawable(input_schedule_type, selectedValue);
            // Shows the end-date frame only for RECURRING; SINGLE and every other code hide it.
            findViewById(R.id.input_date_end_frame).setVisibility(
                    (selectedValue.getCode().equals(RECURRING))?LinearLayout.VISIBLE:LinearLayout.GONE);
        } else if (requestCode == PLN_NOMINAL_OPTION_REQUEST_CODE) {
            // Writes the code as formatted money; onClick later strips the non-digits to get the
            // number back.
            AppCompatEditText nominal = (AppCompatEditText) panel_idpel.findViewWithTag(NOMINAL_TAG);
            if (nominal != null)
                nominal.setText(Locales.money(selectedValue.getCode()));
        }
    }

    /**
     * The start and end pickers both land here and are told apart by the tag given to show(). The
     * picked date is written with the hour of the next full hour, and then the matching hour
     * picker opens. If it is dismissed, that hour stays in the field.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Builds the next full hour before the chosen date is applied, so hour and beginning
        // describe that moment. At 14:25 they are 15 and 15:00 today.
        Calendar selectedDateTime = Calendar.getInstance();
        selectedDateTime.add(Calendar.HOUR, 1);
        int hour = selectedDateTime.get(Calendar.HOUR_OF_DAY);
        selectedDateTime.set(Calendar.MINUTE, 0);
        selectedDateTime.set(Calendar.SECOND, 0);
        Date beginning = selectedDateTime.getTime();
        // Replaces the date while keeping the hour. If the picked day is the day of the next full
        // hour, the time equals beginning, because the milliseconds come from the same Calendar,
        // and the hour picker cannot go below that hour; any other day allows hour 0.
        selectedDateTime.set(Calendar.YEAR, year);
        selectedDateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        selectedDateTime.set(Calendar.MONTH, monthOfYear);

        if (view.getTag().equals("date_start_picker")) {
            input_date_start.setText(DateTime.format(selectedDateTime.getTime(), "dd-MM-yyyy HH:mm"));
            // Must be set before the dialog is shown so that onTimeSet updates the right field.
            time_picker_current_tag = "time_start_picker";
            if (selectedDateTime.getTime().equals(beginning)) {
                time_start_dialog.setMinTime(hour, 0, 0);
            } else {
                time_start_dialog.setMinTime(0, 0, 0);
            }
            time_start_dialog.show(getFragmentManager(), time_picker_current_tag);
        } else if (view.getTag().equals("date_end_picker")) {
            input_date_end.setText(DateTime.format(selectedDateTime.getTime(), "dd-MM-yyyy HH:mm"));
            time_picker_current_tag = "time_end_picker";
            if (selectedDateTime.getTime().equals(beginning)) {
                time_end_dialog.setMinTime(hour, 0, 0);
            } else {
                time_end_dialog.setMinTime(0, 0, 0);
            }
            time_end_dialog.show(getFragmentManager(), time_picker_current_tag);
        }
    }

    /**
     * Rebuilds the chosen field from its current text and replaces only the hour. Minutes and
     * seconds are always reset to zero, because initForm disables both in the time dialogs, so the
     * minute and second arguments are ignored.
     */
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        Calendar selectedDateTime = Calendar.getInstance();

        if (time_picker_current_tag != null && time_picker_current_tag.equals("time_start_picker")) {
            selectedDateTime.setTime(DateTime.parse(input_date_start.getText().toString(), "dd-MM-yyyy HH:mm"));
            selectedDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
            selectedDateTime.set(Calendar.MINUTE, 0);
            selectedDateTime.set(Calendar.SECOND, 0);
            input_date_start.setText(DateTime.format(selectedDateTime.getTime(), "dd-MM-yyyy HH:mm"));
        } else if (time_picker_current_tag != null && time_picker_current_tag.equals("time_end_picker")) {
            selectedDateTime.setTime(DateTime.parse(input_date_end.getText().toString(), "dd-MM-yyyy HH:mm"));
            selectedDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
            selectedDateTime.set(Calendar.MINUTE, 0);
            selectedDateTime.set(Calendar.SECOND, 0);
            input_date_end.setText(DateTime.format(selectedDateTime.getTime(), "dd-MM-yyyy HH:mm"));
        }
    }

    /**
     * Builds every listener, dialog and field the screen uses, so no click works before it runs.
     * It is called from onCreate for a new schedule, or from fetchData after the factory is
     * filled. Values in the factory prefill the inputs; missing ones fall back to computed
     * defaults.
     */
    private void initForm() {

        // panel id pelanggan
        panel_idpel = (LinearLayout) findViewById(R.id.panel_idpel);
        // The save button gets its listener only here, so a save cannot start before the form
        // exists.
        findViewById(R.id.btn_save).setOnClickListener(this);

        /*
         * set tanggal dan jam mulai schedule
         */
        Calendar scheduleTimestart = Calendar.getInstance();
        // A stored start time is used when present; otherwise the start defaults to the next full
        // hour, matching the earliest time onClick accepts.
        if (autoDebitFormFactory.getEventScheduleStart() != null) {
            scheduleTimestart.setTime(DateTime.parse(autoDebitFormFactory.getEventScheduleStart(), "yyyy-MM-dd HH:mm:ss"));
        } else {
            scheduleTimestart.add(Calendar.HOUR, 1);
        }
        scheduleTimestart.set(Calendar.MINUTE, 0);
        scheduleTimestart.set(Calendar.SECOND, 0);

        // The date fields open picker dialogs when tapped; their text is always written by code in
        // the dd-MM-yyyy HH:mm pattern.
        input_date_start = (EditText) findViewById(R.id.input_date_start);
        input_date_start.setOnClickListener(this);
        input_date_start.setText(DateTime.format(scheduleTimestart.getTime(), "dd-MM-yyyy HH:mm"));
        // Both dialogs start at the prefilled moment. The time dialog uses a 24-hour clock with
        // minutes and seconds disabled, so only the hour can be chosen.
        date_start_dialog = DatePickerDialog.newInstance(this,
                scheduleTimestart.get(Calendar.YEAR),
                scheduleTimestart.get(Calendar.MONTH),
                scheduleTimestart.get(Calendar.DAY_OF_MONTH));
        time_start_dialog = TimePickerDialog.newInstance(this,
                scheduleTimestart.get(Calendar.HOUR_OF_DAY),
                scheduleTimestart.get(Calendar.MINUTE),
                scheduleTimestart.get(Calendar.SECOND),
                true);
        time_start_dialog.enableSeconds(false);
        time_start_dialog.enableMinutes(false);
        time_start_dialog.setTitle(getString(R.string.auto_form_time_start));


        /*
         * set tanggal dan jam selesai schedule
         */
        Calendar scheduleTimeend = Calendar.getInstance();
        // Unlike the start, an empty end string also counts as absent. The default is the first
        // day of the current month one year ahead, at the current hour with minutes cleared; e.g.
        // at 14:25 on the 17th it becomes day 1 of the same month next year, 14:00.
        if (!Var.toString(autoDebitFormFactory.getEventScheduleEnd(), "").isEmpty()) {
            scheduleTimeend.setTime(DateTime.parse(autoDebitFormFactory.getEventScheduleEnd(), "yyyy-MM-dd HH:mm:ss"));
        } else {
            scheduleTimeend.add(Calendar.YEAR, 1);
            scheduleTimeend.set(Calendar.DAY_OF_MONTH, 1);
        }
        scheduleTimeend.set(Calendar.MINUTE, 0);
        scheduleTimeend.set(Calendar.SECOND, 0);

        input_date_end = (EditText) findViewById(R.id.input_date_end);
        input_date_end.setOnClickListener(this);
        input_date_end.setText(DateTime.format(scheduleTimeend.getTime(), "dd-MM-yyyy HH:mm"));
        date_end_dialog = DatePickerDialog.newInstance(this,
                scheduleTimeend.get(Calendar.YEAR),
                scheduleTimeend.get(Calendar.MONTH),
                scheduleTimeend.get(Calendar.DAY_OF_MONTH));
        time_end_dialog = TimePickerDialog.newInstance(this,
                scheduleTimeend.get(Calendar.HOUR_OF_DAY),
                scheduleTimeend.get(Calendar.MINUTE),
                scheduleTimeend.get(Calendar.SECOND),
                true);
        time_end_dialog.enableSeconds(false);
        time_end_dialog.enableMinutes(false);
        time_end_dialog.setTitle(getString(R.string.auto_form_time_end));


        // Copied into a LinkedList so entries can be removed. SINGLE and RECURRING get fixed
        // labels and icons and are listed first. Removing them leaves only the other type ids,
        // which the loop adds with the id itself as label.
        List<String> scheduleProductIds = new LinkedList<>(Arrays.asList(autoDebitFormFactory.getSchedule_type()));
        Map<String, String> labels = new HashMap<>();
        scheduleList = new ArrayList<>();
        // produk single
        if (scheduleProductIds.indexOf(SINGLE) >= 0) {
            ProdukListEntity product = new ProdukListEntity(SINGLE, getString(R.string.auto_form_schedule_type_single));
            product.setDrawable_res(R.drawable.ic_looks_one_black_36dp);
            scheduleList.add(product);
            labels.put(SINGLE, getString(R.string.auto_form_schedule_type_single));
            scheduleProductIds.remove(SINGLE);
        }
        // product multi
        if (scheduleProductIds.indexOf(RECURRING) >= 0) {
            ProdukListEntity product = new ProdukListEntity(RECURRING, getString(R.string.auto_form_schedule_type_recurring));
            product.setDrawable_res(R.drawable.ic_all_inclusive_black_36dp);
            scheduleList.add(product);
            labels.put(RECURRING, getString(R.string.auto_form_schedule_type_recurring));
            scheduleProductIds.remove(RECURRING);
        }

        Iterator<String> iterator = scheduleProductIds.iterator();
        while (iterator.hasNext()) {
            String productid = iterator.next();
            ProdukListEntity product = new ProdukListEntity(productid, productid);
            product.setDrawable_res(R.drawable.ic_label_outline_black_36dp);
            scheduleList.add(product);
            labels.put(productid, productid);
        }


        // product schedule
        input_schedule_type = (EditText) findViewById(R.id.input_schedule_type);
        // For a stored type, its label is looked up in labels, falling back to the SINGLE code
        // string, and the end frame is shown only for RECURRING. A new schedule starts with no
        // type and a hidden end frame, and the user must pick a type before saving.
        input_schedule_type.setOnClickListener(this);
        if (autoDebitFormFactory.getEventScheduleType() != null) {
            WidgetHelper.setProductIdTag(input_schedule_type,
                    autoDebitFormFactory.getEventScheduleType(),
                    Var.toString(labels.get(autoDebitFormFactory.getEventScheduleType()), SINGLE));
            findViewById(R.id.input_date_end_frame).setVisibility(
                    autoDebitFormFactory.getEventScheduleType().equals(RECURRING)?LinearLayout.VISIBLE:LinearLayout.GONE);
        } else {
            findViewById(R.id.input_date_end_frame).setVisibility(LinearLayout.GONE);
        }


        /*
         * Subjek
         */
        input_subject = (EditText) findViewById(R.id.input_subject);
        // Prefills the subject when editing; onClick requires it to be non-empty.
        if (autoDebitFormFactory.getEventSubject() != null) {
            input_subject.setText(autoDebitFormFactory.getEventSubject());
        }



        /*
         * information segment, group, product
         */
        WidgetHelper.setProductIdTag(findViewById(R.id.auto_heading_segment),
                autoDebitFormFactory.getSegment_id(),
                Compat.Html_fromHtml(
                        getString(R.string.auto_heading_segment,
                                autoDebitFormFactory.getSegment_id()))
        );
        // Each heading, the segment one above included, stores its id via setProductIdTag and
        // shows HTML-formatted text built from a string resource with the factory's name or id.
        WidgetHelper.setProductIdTag(findViewById(R.id.auto_heading_group),
                autoDebitFormFactory.getGroup_id(),
                Compat.Html_fromHtml(
                        getString(R.string.auto_heading_group,
                                autoDebitFormFactory.getGroup_name()))
        );
        WidgetHelper.setProductIdTag(findViewById(R.id.auto_heading_product),
                autoDebitFormFactory.getProduct_id(),
                Compat.Html_fromHtml(
                        getString(R.string.auto_heading_product,
                                autoDebitFormFactory.getProduct_name()))
        );



        /*
         * Detect product specific textbox
         */
        // ====== inject product input type ====== //
        if (autoDebitFormFactory.getSegment_id().equals("PULSA")
                || autoDebitFormFactory.getSegment_id().endsWith("GAME")) {

            // Reached when the segment id is "PULSA" or ends with "GAME". This test comes before
            // the group ids, so these segments always get a single phone-number field whatever
            // their group.
            SerialEditText prodUser = new SerialEditText(new ContextThemeWrapper(this, R.style.form_input), null, 0);
            prodUser.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
            if (autoDebitFormFactory.getEventBillinfo1() != null) {
                prodUser.setText(autoDebitFormFactory.getEventBillinfo1());
            }
            attachViewToLabel(prodUser, R.string.label_handphone, ID_PEL1_TAG);

        } else if (autoDebitFormFactory.getGroup_id().equals("1")
                || autoDebitFormFactory.getGroup_id().equals("13")
                || autoDebitFormFactory.getGroup_id().equals("16")
                || autoDebitFormFactory.getGroup_id().equals("17")
                || autoDebitFormFactory.getGroup_id().equals("24")) {
            // The group ids "1", "13", "16", "17" and "24" share a serial bill-info field tagged
            // as the first id.
            SerialEditText prodUser = new SerialEditText(
                    new ContextThemeWrapper(this, R.style.form_input), null, 0);
            prodUser.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
            if (autoDebitFormFactory.getEventBillinfo1() != null) {
                prodUser.setText(autoDebitFormFactory.getEventBillinfo1());
            }
            attachViewToLabel(prodUser, R.string.label_bill_info, ID_PEL1_TAG);
            // Group "1" and product PLNPRA also get a second id field. For PLNPRA, onClick allows
            // this field to be empty.
            if (autoDebitFormFactory.getGroup_id().equals("1")
                || autoDebitFormFactory.getProduct_id().equals("PLNPRA")) {
                AppCompatEditText cardnum = new AppCompatEditText(
                        new ContextThemeWrapper(this, R.style.form_input), null, 0);
                cardnum.setInputType(InputType.TYPE_CLASS_TEXT);
                cardnum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
                if (autoDebitFormFactory.getEventBillinfo2() != null) {
                    cardnum.setText(autoDebitFormFactory.getEventBillinfo2());
                }
                attachViewToLabel(cardnum, R.string.pdam_label_id_pelanggan2, ID_PEL2_TAG);
                // PLNPRA alone gets a select-style nominal field that opens the fixed PLN list
                // through onClick instead of accepting typed input.
                if (autoDebitFormFactory.getProduct_id().equals("PLNPRA")) {
                    AppCompatEditText nominal = new AppCompatEditText(
                            new ContextThemeWrapper(this, R.style.form_select), null, 0);
                    nominal.setOnClickListener(this);
                    if (autoDebitFormFactory.getEventNominal() != null) {
                        nominal.setText(Locales.money(autoDebitFormFactory.getEventNominal().doubleValue()));
                    }
                    attachViewToLabel(nominal, R.string.pln_label_nominal, NOMINAL_TAG);
                }
            } else if (autoDebitFormFactory.getGroup_id().equals("13")) {
                NominalEditText nominal = new NominalEditText(
                        new ContextThemeWrapper(this, R.style.form_input), null, 0);
                nominal.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                if (autoDebitFormFactory.getEventNominal() != null) {
                    nominal.setText(Locales.money(autoDebitFormFactory.getEventNominal().doubleValue()));
                }
                attachViewToLabel(nominal, R.string.cc_label_nominal, NOMINAL_TAG);

            }
        } else if (autoDebitFormFactory.getGroup_id().equals("3")
                    || autoDebitFormFactory.getGroup_id().equals("36")) {
            // Groups "3" and "36" need only one text id of up to 16 characters.
            AppCompatEditText asuransiNomorPolis = new AppCompatEditText(
                new ContextThemeWrapper(this, R.style.form_input), null, 0);
            asuransiNomorPolis.setInputType(InputType.TYPE_CLASS_TEXT);
            asuransiNomorPolis.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
            if (autoDebitFormFactory.getEventBillinfo1() != null) {
                asuransiNomorPolis.setText(autoDebitFormFactory.getEventBillinfo1());
            }
            attachViewToLabel(asuransiNomorPolis, R.string.asuransi_label_id_pelanggan, ID_PEL1_TAG);
        } else if (autoDebitFormFactory.getGroup_id().equals("21")) {
            SerialEditText prodUser = new SerialEditText(
                    new ContextThemeWrapper(this, R.style.form_input), null, 0);
            prodUser.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
            if (autoDebitFormFactory.getEventBillinfo1() != null) {
                prodUser.setText(autoDebitFormFactory.getEventBillinfo1());
            }
            attachViewToLabel(prodUser, R.string.hppasca_label_id_pelanggan, ID_PEL1_TAG);
        } else if (autoDebitFormFactory.getGroup_id().equals("11")) {
            AppCompatEditText tlkmKodeArea = new AppCompatEditText(
                    new ContextThemeWrapper(this, R.style.form_input), null, 0);
            tlkmKodeArea.setInputType(InputType.TYPE_CLASS_TEXT);
            tlkmKodeArea.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
            if (autoDebitFormFactory.getEventBillinfo1() != null) {
                tlkmKodeArea.setText(autoDebitFormFactory.getEventBillinfo1());
            }
            boolean isSpeedy = autoDebitFormFactory.getProduct_id().equals("SPEEDY");
            attachViewToLabel(tlkmKodeArea, isSpeedy?R.string.telkom_label_id_pelanggan:R.string.telkom_label_kode_area, ID_PEL1_TAG);
            if (!isSpeedy) {
                SerialEditText phone = new SerialEditText(
                        new ContextThemeWrapper(this, R.style.form_input), null, 0);
                phone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
                if (autoDebitFormFactory.getEventBillinfo2() != null) {
                    phone.setText(autoDebitFormFactory.getEventBillinfo2());
                }
                attachViewToLabel(phone, R.string.telkom_label_no_telp, ID_PEL2_TAG);
            }
        } else if (autoDebitFormFactory.getGroup_id().equals("40")) {
            AppCompatEditText destination = new AppCompatEditText(
                    new ContextThemeWrapper(this, R.style.form_input), null, 0);
            destination.setInputType(InputType.TYPE_CLASS_TEXT);
            destination.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
            if (autoDebitFormFactory.getEventBillinfo1() != null) {
                destination.setText(autoDebitFormFactory.getEventBillinfo1());
            }
            attachViewToLabel(destination, R.string.scti_label_tujuan, ID_PEL1_TAG);

            NominalEditText nominal = new NominalEditText(
                    new ContextThemeWrapper(this, R.style.form_input), null, 0);
            nominal.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
            if (autoDebitFormFactory.getEventNominal() != null) {
                nominal.setText(Locales.money(autoDebitFormFactory.getEventNominal().doubleValue()));
            }
            attachViewToLabel(nominal, R.string.scti_label_nominal, NOMINAL_TAG);

            AppCompatEditText remark = new AppCompatEditText(
                    new ContextThemeWrapper(this, R.style.form_textarea_multiline), null, 0);
            remark.setInputType(InputType.TYPE_CLASS_TEXT);
            remark.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
            if (autoDebitFormFactory.getEventRemark() != null) {
                remark.setText(autoDebitFormFactory.getEventRemark());
            }
            attachViewToLabel(remark, R.string.scti_label_note, REMARK_TAG);
        } else {
            // Any other segment or group has no form here, so a warning is shown and the activity
            // finishes when it is dismissed.
            Affinity.info(this, 2,
                    getString(R.string.title_warning),
                    getString(R.string.auto_form_not_ready),
                    new BBCallback<Boolean>(){
                        @Override
                        public void do_callback(int request_code, Boolean result) {
                            AutoDebitAddActivity.this.finish();
                        }
                    });
        }
    }

    /**
     * Used only when editing: it requests the schedule by id with GET, and on success copies the
     * first returned row into the factory and calls initForm, so the form opens with stored
     * values. Missing keys become empty strings and a missing nominal becomes 0.0. On failure the
     * server message is shown and the activity finishes when it is dismissed.
     */
    private void fetchData() {
        AutoDebitMessage request =
                new AutoDebitMessage(
                        appSession.retrieve("prop:app:merchantid"),
                        appSession.retrieve("prop:app:merchantpin"),
                        "autodebit/schedule");
        request.setScheduleId(autoDebitFormFactory.getScheduler_id());

        MessageComposer composer = new MessageComposer(2, request.getPath());
        composer.setRequest_method("GET");
        composer.setData_type(2);
        composer.setIs_credential(true);
        composer.setIs_show_progress(true);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void backgroundProcess(long done, long total, boolean isUpload) {/* do nothing*/}

            @Override
            public void preProcess() {/* do nothing*/}

            @Override
            public void afterProcess(BaseMessage response) {
                AutoDebitMessage theResponse = new AutoDebitMessage(response);
                if (theResponse.isOK()) {
                    // Only the first row is read; the request names one schedule id.
                    HashMap<String, Object> autodebit = theResponse.getData().get(0);
                    autoDebitFormFactory.setEventSubject(Var.toString(autodebit.get("subject"), ""));
                    autoDebitFormFactory.setEventScheduleType(Var.toString(autodebit.get("scheduled_type"), ""));
                    autoDebitFormFactory.setEventScheduleStart(Var.toString(autodebit.get("scheduled_time"), ""));
                    autoDebitFormFactory.setEventScheduleEnd(Var.toString(autodebit.get("scheduled_end"), ""));
                    autoDebitFormFactory.setEventBillinfo1(Var.toString(autodebit.get("id_pelanggan"), ""));
                    autoDebitFormFactory.setEventBillinfo2(Var.toString(autodebit.get("id_pelanggan2"), ""));
                    autoDebitFormFactory.setEventBillinfo3(Var.toString(autodebit.get("id_pelanggan3"), ""));
                    autoDebitFormFactory.setEventNominal(Var.toDouble(autodebit.get("nominal"), 0.0));
                    autoDebitFormFactory.setEventRemark(Var.toString(autodebit.get("remark"), ""));
                    // Must run after every setter above, because initForm reads the prefill values
                    // from the factory.
                    initForm();
                } else {
                    Affinity.info(AutoDebitAddActivity.this, -1,
                            AutoDebitAddActivity.this.getString(R.string.title_warning),
                            theResponse.getMessageDescription(),
                            new BBCallback<Boolean>(){
                                @Override
                                public void do_callback(int request_code, Boolean result) {
                                    AutoDebitAddActivity.this.finish();
                                }
                            });
                }
            }
        });
        MessageSender messageSender = new MessageSender(this, composer);
        messageSender.setRequestMessage(request);
        messageSender.execute();
    }

    /**
     * Sets the hint, which serves as the input's label, and the tag that onClick and
     * onOptionChoosen search for. It wraps the input in a FloatLabeledEditText with a half padding
     * above and a full padding below, then appends it to panel_idpel, so inputs appear in the
     * order they are attached.
     */
    private void attachViewToLabel(AppCompatEditText nv, @StringRes int stringRes, String tag) {
        nv.setHint(stringRes);
        nv.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        nv.setTag(tag);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int) getResources().getDimension(R.dimen.bb_half_padding);
        int margin_bottom = (int) getResources().getDimension(R.dimen.bb_padding);
        params.setMargins(0, margin, 0, margin_bottom);
        FloatLabeledEditText container = new FloatLabeledEditText(
                new ContextThemeWrapper(this, R.style.form_float_label), null, 0);
        container.setLayoutParams(params);
        container.addView(nv);
        panel_idpel.addView(container);
    }

    /**
     * Help page identifier handed to BaseActivity for this screen.
     */
    @Override
    protected String getWikiNameSpace() {
        return "panduan_transaksi:calendar:bayar_otomatis";
    }
}
