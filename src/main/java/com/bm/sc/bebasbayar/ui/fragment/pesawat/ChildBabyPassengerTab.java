/*
 * Dialog form for one child or infant passenger: title, first name, last name and birth date,
 * returned to onDialogClosingListener as a Bundle. The field values come from saved state or from
 * arguments built by setupDefaultBundle, and a pick from passenger history can replace them. The
 * title and date values are kept through WidgetHelper's product-id tags. Title and date choices
 * arrive through onOptionChoosen and onDateSet, which onViewCreated also calls directly to fill
 * the fields. injectBundle writes the same keys for saved state and for the result.
 */
package com.bm.sc.bebasbayar.ui.fragment.pesawat;

import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.TicketingHelper;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ChildBabyPassengerTab extends BaseDialogFragment implements View.OnClickListener, OptionListFragment.OnOptionChoosenListener, DatePickerDialog.OnDateSetListener {

    /**
     * Allowed values for age; IS_INFANT is the default and selects the infant wording and date
     * range.
     */
    @IntDef({IS_CHILD, IS_INFANT})
    public @interface AGE {}
    public static final int
            IS_CHILD = 1,
            IS_INFANT = 2;

    public static final String
            TAB_POSITION = "tab:position",
            AGE_TYPE = "pass:age",
            VAL_TITLE = "val:title",
            VAL_TITLE_NAME = "val:title:name",
            VAL_FNAME = "val:fname",
            VAL_LNAME = "val:lname",
            VAL_DATE = "val:date";

    /**
     * Matches any character outside letters, apostrophe, space, hyphen, dot and comma; a name is
     * rejected if removing such characters changes it.
     */
    private static final String REGEX_NAME = "[^a-zA-Z' \\-\\.\\,]";
    /**
     * Request codes that tell onOptionChoosen whether a title pick or a history pick has arrived.
     */
    private static final int TITLE_REQUEST_CODE = 5711;
    private static final int HISTORY_REQUEST_CODE = 11275;

    /**
     * Title choices offered for both ages, coded "Nn" and "Tn"; stored titles are looked up in
     * this list by code.
     */
    private ArrayList<ProdukListEntity> list_titles_child_baby = new ArrayList<>();
    private EditText input_title, input_first_name, input_last_name, input_tgl_lahir;
    private DatePickerDialog date_dialog;

    /**
     * Stays IS_INFANT unless saved state or arguments give another value; the literal 2 defaults
     * below equal IS_INFANT.
     */
    private @AGE int age = IS_INFANT;
    /**
     * Zero-based slot of this passenger, shown plus one in the heading; it is -1 when not given,
     * so the heading then shows 0.
     */
    private int tab_position = -1;

    public ChildBabyPassengerTab() {
        list_titles_child_baby.add(new ProdukListEntity("Nn", "Nona"));
        list_titles_child_baby.add(new ProdukListEntity("Tn", "Tuan"));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initiate reference
        input_title = (EditText) view.findViewById(R.id.input_title);
        input_first_name = (EditText) view.findViewById(R.id.input_first_name);
        input_last_name = (EditText) view.findViewById(R.id.input_last_name);
        input_tgl_lahir = (EditText) view.findViewById(R.id.input_tgl_lahir);

        // prepare default calendar
        Calendar calendar = Calendar.getInstance();

        String val_title = "";
        String val_fname = "";
        String val_lname = "";

        // Saved state is used instead of the arguments, never merged with them; with neither, the
        // fields start empty and the date starts at today.
        if (savedInstanceState != null) {
            tab_position = savedInstanceState.getInt(TAB_POSITION, -1);
            age = savedInstanceState.getInt(AGE_TYPE, 2);
            val_title = savedInstanceState.getString(VAL_TITLE, "");
            val_fname = savedInstanceState.getString(VAL_FNAME, "");
            val_lname = savedInstanceState.getString(VAL_LNAME, "");
            calendar.setTime(DateTime.parse(savedInstanceState.getString(VAL_DATE, ""), "yyyy-MM-dd"));
        } else {
            Bundle arguments = getArguments();
            if (arguments != null) {
                tab_position = arguments.getInt(TAB_POSITION, -1);
                age = arguments.getInt(AGE_TYPE, 2);
                val_title = arguments.getString(VAL_TITLE, "");
                val_fname = arguments.getString(VAL_FNAME, "");
                val_lname = arguments.getString(VAL_LNAME, "");
                calendar.setTime(DateTime.parse(arguments.getString(VAL_DATE, ""), "yyyy-MM-dd"));
            }
        }
        // Only a code found in the list fills the title field, through the same path as a user
        // pick; an unknown code leaves the field empty.
        for (ProdukListEntity entity : list_titles_child_baby) {
            if (entity.getCode().equals(val_title)) {
                onOptionChoosen(null, TITLE_REQUEST_CODE, entity);
                break;
            }
        }
        input_first_name.setText(val_fname);
        input_last_name.setText(val_lname);

        input_title.setOnClickListener(this);
        input_tgl_lahir.setOnClickListener(this);

        // The picker opens on the restored date, and calling onDateSet here fills the date field
        // even if the user never opens the picker.
        date_dialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        onDateSet(date_dialog, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        ((TextView) view.findViewById(R.id.passenger_title))
                .setText(new StringBuilder()
                        .append(getString(age == IS_INFANT ? R.string.plane_ticket_baby : R.string.plane_ticket_child))
                        .append(" ")
                        .append(tab_position + 1)
                        .toString()
                );

        // Setup Listener
        view.findViewById(R.id.passenger_history).setOnClickListener(this);
        view.findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_child_baby_plane_passenger;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        injectBundle(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.input_title) {
            OptionListFragment option_list = new OptionListFragment();
            option_list.setArguments(option_list.setupDefaultBundle(
                    TITLE_REQUEST_CODE,
                    "Pilih Titel " + (age == IS_INFANT ? "Bayi" : "Anak") + "!",
                    list_titles_child_baby
            ));
            option_list.show(getChildFragmentManager(), "title_option");
        }

        else if (v.getId() == R.id.input_tgl_lahir) {
            // Both bounds start at the current time and move back in whole years, so the allowed
            // range shifts day by day.
            Calendar max_date = Calendar.getInstance();
            Calendar min_date = Calendar.getInstance();
            // Infants are under 2 years old, children between 2 and 12
            if (age == IS_INFANT) {
                min_date.add(Calendar.YEAR, -2);
            } else {
                max_date.add(Calendar.YEAR, -2);
                min_date.add(Calendar.YEAR, -12);
            }

            date_dialog.setTitle("Atur Tanggal Lahir");
            date_dialog.setMinDate(min_date);
            date_dialog.setMaxDate(max_date);
            // This picker is a platform DialogFragment, so it is shown through the activity's
            // platform fragment manager, not the child support one used for the option lists.
            date_dialog.show(getActivity().getFragmentManager(), "date_picker");
        }

        else if (v.getId() == R.id.passenger_history) {
            // Passes the plane group and the infant or child passenger type resource; a pick is
            // expected back in onOptionChoosen with HISTORY_REQUEST_CODE.
            TicketingHelper.getPassengerHistory(getActivity(), getChildFragmentManager(), HISTORY_REQUEST_CODE, R.integer.plane_group_id, (age == IS_INFANT ? R.string.passenger_infant : R.string.passenger_child));
        }

        else if (v.getId() == R.id.btn_submit && onDialogClosingListener != null) {
            // Checks run in the order title, first name, last name, date, and stop at the first
            // failure, so each tap shows one message.
            if (getValTitle().isEmpty()) {
                Affinity.info(getActivity(), false, getString(R.string.error_required_field, "Titel"));
            }

            else {
                String val_fname = getValFname();
                // For example "Ana-Marie" is unchanged and passes, while "Ana2" becomes "Ana" and
                // is rejected; an empty name is rejected as well.
                if (!val_fname.replaceAll(REGEX_NAME, "").equals(val_fname) || val_fname.isEmpty()) {
                    Affinity.info(getActivity(), false, getString(R.string.error_invalid_name, "Nama Depan"));
                }

                else {
                    String val_lname = getValLname();
                    if (!val_lname.replaceAll(REGEX_NAME, "").equals(val_lname) || val_lname.isEmpty()) {
                        Affinity.info(getActivity(), false, getString(R.string.error_invalid_name, "Nama Belakang"));
                    }

                    else {
                        // A child's birth date must fall between 12 and 2 years ago, as in the picker.
                        Calendar child_max = Calendar.getInstance();
                        child_max.add(Calendar.YEAR, -2);
                        Calendar child_min = Calendar.getInstance();
                        child_min.add(Calendar.YEAR, -12);
                        String val_date = getValDate();
                        // Dates are compared as "yyyy-MM-dd" strings, whose fixed-width order
                        // matches date order. A string later than child_max means the child is
                        // under 2 years old, and one earlier than child_min means over 12. Infants
                        // only need a non-empty date here.
                        if (val_date.isEmpty() || (age == IS_CHILD
                                && (val_date.compareTo(DateTime.format(child_max.getTime(), "yyyy-MM-dd")) > 0
                                || val_date.compareTo(DateTime.format(child_min.getTime(), "yyyy-MM-dd")) < 0))) {
                            Affinity.info(getActivity(), false, getString(R.string.error_required_field, "Tanggal Lahir"));
                        } else {
                            Bundle packet = new Bundle();
                            // The packet carries the same keys as saved state, plus the title's
                            // display name.
                            injectBundle(packet);

                            onDialogClosingListener.onDialogClosing(this, packet);
                            dismiss();
                        }
                    }
                }
            }

        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onOptionChoosen(OptionListFragment dialog, int rescode, ProdukListEntity obj) {
        // Picks from the title list and from passenger history both land here and are told apart
        // by the request code; other codes are ignored.
        switch (rescode) {
            case TITLE_REQUEST_CODE: {
                // Hands both the code and the display name to WidgetHelper; getValTitle reads the
                // value back through getProductIdTag.
                WidgetHelper.setProductIdTag(input_title, obj.getCode(), obj.getName());
                break;
            }
            case HISTORY_REQUEST_CODE: {
                // The history entry's extra data must be a map of passenger fields; the title code
                // under "gelar" is applied only if it is one of the offered titles.
                HashMap<String, Object> credential = (HashMap) obj.getAria_data();

                // Set title
                String val_title = Var.toString(credential.get("gelar"), "");
                for (ProdukListEntity entity : list_titles_child_baby) {
                    if (entity.getCode().equals(val_title)) {
                        onOptionChoosen(null, TITLE_REQUEST_CODE, entity);
                        break;
                    }
                }

                // Set first - last name
                input_first_name.setText(Var.toString(credential.get(TicketingHelper.K_NAMA_DEPAN), ""));
                input_last_name.setText(Var.toString(credential.get(TicketingHelper.K_NAMA_BELAKANG), ""));

                // Set date
                String val_tgllahr = Var.toString(credential.get(TicketingHelper.K_TGL_LAHIR), "");
                Calendar calendar = Calendar.getInstance();
                // The stored date goes through onDateSet so that the field gets both of its
                // formats, as after a manual pick.
                calendar.setTime(DateTime.parse(val_tgllahr, "yyyy-MM-dd"));

                onDateSet(date_dialog, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            }
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Starts from now and replaces the year, month and day, keeping the current time of day;
        // monthOfYear is zero-based, as in Calendar.
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, year);
        date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        date.set(Calendar.MONTH, monthOfYear);

        // The "yyyy-MM-dd" form is the value that getValDate reads and that submit compares, while
        // "dd-MM-yyyy" is passed as the display text.
        WidgetHelper.setProductIdTag(input_tgl_lahir, DateTime.format(date.getTime(), "yyyy-MM-dd"), DateTime.format(date.getTime(), "dd-MM-yyyy"));
    }

    @Override
    public Bundle setupDefaultBundle(Object... targets) {
        Bundle bundle = new Bundle();
        // Slot 0 is the age and also chooses the dialog title; slot 1 is the tab position.
        if (targets.length > 0 && targets[0] instanceof Integer) {
            bundle.putInt(AGE_TYPE, (Integer) targets[0]);
            bundle.putString("title:tag", "Data Penumpang " + (((Integer) targets[0] == IS_INFANT) ? "Bayi" : "Anak"));
        } else {
            bundle.putString("title:tag", "Data Penumpang");
        }

        if (targets.length > 1 && targets[1] instanceof Integer) bundle.putInt(TAB_POSITION, (Integer) targets[1]);

        // A Bundle in slot 2, such as an earlier result, is merged whole and, coming last, can
        // override the age and tab position set above. Otherwise slots 3 to 6 give the title code,
        // first name, last name and "yyyy-MM-dd" date.
        if (targets.length > 2 && targets[2] instanceof Bundle) {
            bundle.putAll((Bundle) targets[2]);
        } else {
            if (targets.length > 3 && targets[3] instanceof String) bundle.putString(VAL_TITLE, targets[3].toString());
            if (targets.length > 4 && targets[4] instanceof String) bundle.putString(VAL_FNAME, targets[4].toString());
            if (targets.length > 5 && targets[5] instanceof String) bundle.putString(VAL_LNAME, targets[5].toString());
            if (targets.length > 6 && targets[6] instanceof String) bundle.putString(VAL_DATE, targets[6].toString());
        }

        return bundle;
    }

    // Getter
    public String getValTitle() { return input_title != null ? WidgetHelper.getProductIdTag(input_title) : "";}
    public String getValFname() { return input_first_name != null ? input_first_name.getText().toString() : "";}
    public String getValLname() { return input_last_name != null ? input_last_name.getText().toString() : ""; }
    public String getValDate() { return input_tgl_lahir != null ? WidgetHelper.getProductIdTag(input_tgl_lahir) : ""; }
    /**
     * Shared by saved state and the result packet, so a restored form and an earlier result use
     * the same keys.
     */
    private void injectBundle(Bundle bundle) {
        bundle.putInt(AGE_TYPE, age);
        bundle.putInt(TAB_POSITION, tab_position);
        bundle.putString(VAL_TITLE, getValTitle());

        // VAL_TITLE_NAME is set only when the title code matches a list entry; with no title
        // chosen, the key is absent.
        for (ProdukListEntity entity : list_titles_child_baby) {
            if (entity.getCode().equals(getValTitle())) {
                bundle.putString(VAL_TITLE_NAME, entity.getName());
                break;
            }
        }
        bundle.putString(VAL_FNAME, getValFname());
        bundle.putString(VAL_LNAME, getValLname());
        bundle.putString(VAL_DATE, getValDate());
    }
}
