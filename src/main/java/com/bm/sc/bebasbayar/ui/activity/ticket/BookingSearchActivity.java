/*
 * Lets the user look up flight bookings, either by a date range or by a booking code together with
 * an airline. onCreate wires the inputs, and onClick checks them before calling searchBookingData,
 * which sends one request and fills the list from the response. Strings of the form
 * "code::airline" can arrive from launch extras or from a detail screen's result. They all pass
 * through adapterResult, which fills the code-mode inputs, switches to code mode and searches at
 * once. A refund result repeats the search by clicking the search button, so it uses whatever the
 * inputs currently hold.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.list.BookingSearchAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.Buttonizer;
import com.bm.sc.bebasbayar.helper.TicketingHelper;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.mp.PesawatMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.util.android.ViewAnimator;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class BookingSearchActivity extends BaseActivity implements AdapterInvoker<String>, DatePickerDialog.OnDateSetListener, OptionListFragment.OnOptionChoosenListener {

  /**
   * Joins a booking code and an airline code into one string, as in getComposedIntent, which
   * adapterResult splits again; for example "ABC123::XY" gives "ABC123" and "XY".
   */
  public static final String        SEPARATOR                = "::";

  /**
   * Checked in onActivityResult: a detail result starts a code search, and a refund result repeats
   * the current search.
   */
  public static final int           BOOKING_DETAIL_REQUEST_CODE = 49023, BOOKING_REFUND_REQUEST_CODE = 49011;

  /**
   * Used twice: the start date defaults to this many days before today, and a date search whose
   * span is larger is refused.
   */
  private static final int          DAYS_LIMIT               = 31, PLANE_REQUEST_CODE = 9845;

  private static final String       USE_DATE                 = "d", USE_CODE = "c";
  /**
   * Extra keys written by getComposedBundle and read back in onCreate.
   */
  private static final String       BOOK_CODE_TAG            = "book:code:tag", PLANE_TAG = "plane:tag";

  private RadioGroup                abs_search_mode;

  private EditText                  input_date_start, input_date_end, input_book_code, input_plane;
  private DatePickerDialog          date_start_dialog, date_end_dialog;

  /**
   * Shows one row per string from the response; the response callbacks switch it between hidden,
   * loading and filled states.
   */
  private BookingSearchAdapter      bookingSearchAdapter;

  @Override
  protected int getLayoutResource() {
    return R.layout.activity_booking_search;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The default range runs from 31 days ago to today; each dialog opens on its own default date.
    final Calendar DATE_START = Calendar.getInstance();
    DATE_START.add(Calendar.DATE, -DAYS_LIMIT);
    date_start_dialog = DatePickerDialog.newInstance(this, DATE_START.get(Calendar.YEAR), DATE_START.get(Calendar.MONTH), DATE_START.get(Calendar.DAY_OF_MONTH));

    final Calendar DATE_END = Calendar.getInstance();
    date_end_dialog = DatePickerDialog.newInstance(this, DATE_END.get(Calendar.YEAR), DATE_END.get(Calendar.MONTH), DATE_END.get(Calendar.DAY_OF_MONTH));

    /// PRE PARE INPUT
    input_date_start = (EditText) findViewById(R.id.input_date_start);
    // Must use the same dd-MM-yyyy pattern that the search branch of onClick parses.
    input_date_start.setText(DateTime.format(DATE_START.getTime(), "dd-MM-yyyy"));
    input_date_start.setOnClickListener(this);

    input_date_end = (EditText) findViewById(R.id.input_date_end);
    input_date_end.setText(DateTime.format(DATE_END.getTime(), "dd-MM-yyyy"));
    input_date_end.setOnClickListener(this);

    input_book_code = (EditText) findViewById(R.id.input_book_code);

    input_plane = (EditText) findViewById(R.id.input_plane);
    input_plane.setOnClickListener(this);

    abs_search_mode = (RadioGroup) findViewById(R.id.abs_search_mode);

    findViewById(R.id.btn_search).setOnClickListener(this);

    findViewById(R.id.abs_mode_code).setOnClickListener(this);
    findViewById(R.id.abs_mode_date).setOnClickListener(this);

    //// PRE PARE ADAPTER
    RecyclerView searchData = (RecyclerView) findViewById(R.id.abs_search_data);
    searchData.setLayoutManager(new LinearLayoutManager(this));
    searchData.setNestedScrollingEnabled(false);
    bookingSearchAdapter = new BookingSearchAdapter(this);
    bookingSearchAdapter.setViewAnimator(ViewAnimator.createAnimator(searchData));
    // Kept hidden until the first request starts; preProcess makes it visible.
    bookingSearchAdapter.setHiddenState(true);
    searchData.setAdapter(bookingSearchAdapter);


    /// PROCESS INTENT
    Bundle intentData = this.getIntent().getExtras();
    // Missing keys default to "". Both missing gives "::", which splits to an empty array, so
    // nothing is searched. An empty code with airline "XY" gives "::XY", which splits to ["",
    // "XY"] and still searches.
    if (null != intentData) {
      adapterResult(null, intentData.getString(BOOK_CODE_TAG, "") + SEPARATOR + intentData.getString(PLANE_TAG, ""), 0);
    }
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == BOOKING_DETAIL_REQUEST_CODE) {
      if (resultCode == Activity.RESULT_OK) {
        // The data comes from getComposedIntent under the "MESSAGE" extra, in the same
        // "code::airline" form.
        adapterResult(null, data.getStringExtra("MESSAGE"), 0);
      }
    } else if (requestCode == BOOKING_REFUND_REQUEST_CODE) {
      if (resultCode == Activity.RESULT_OK) {
        findViewById(R.id.btn_search).performClick();
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onClick(View view) {
    // The bounds are rebuilt on every click so the range stays five years back to today, even if
    // the screen stays open past midnight.
    if (view.getId() == R.id.input_date_start) {
      Calendar minDate = Calendar.getInstance();
      minDate.add(Calendar.YEAR, -5);
      Calendar maxDate = Calendar.getInstance();
      date_start_dialog.setMinDate(minDate);
      date_start_dialog.setMaxDate(maxDate);

      date_start_dialog.show(this.getFragmentManager(), "date_start_picker");
    } else if (view.getId() == R.id.input_date_end) {
      Calendar minDate = Calendar.getInstance();
      minDate.add(Calendar.YEAR, -5);
      Calendar maxDate = Calendar.getInstance();
      date_end_dialog.setMinDate(minDate);
      date_end_dialog.setMaxDate(maxDate);

      date_end_dialog.show(this.getFragmentManager(), "date_end_picker");
    } else if (view.getId() == R.id.input_plane) {
      OptionListFragment maskapaiOption = new OptionListFragment();
      // Offers every value of the airline map; the choice comes back through onOptionChoosen with
      // PLANE_REQUEST_CODE.
      Bundle            args            = maskapaiOption.setupDefaultBundle(PLANE_REQUEST_CODE, "Pilih Maskapai!", new ArrayList<>(TicketingHelper.getMaskapaiMap().values()), true);
      maskapaiOption.setArguments(args);
      maskapaiOption.show(getSupportFragmentManager(), "plane_option");
    } else if (view.getId() == R.id.abs_mode_date) {
      // Only shows or hides the panels; isUsingDate reads the radio group, not which panel is
      // visible.
      findViewById(R.id.abs_search_mode_date).setVisibility(View.VISIBLE);
      findViewById(R.id.abs_search_mode_code).setVisibility(View.GONE);
    } else if (view.getId() == R.id.abs_mode_code) {
      findViewById(R.id.abs_search_mode_date).setVisibility(View.GONE);
      findViewById(R.id.abs_search_mode_code).setVisibility(View.VISIBLE);
    } else if (view.getId() == R.id.btn_search) {
      if (isUsingDate()) {
        Date dateStart = DateTime.parse(input_date_start.getText().toString(), "dd-MM-yyyy");
        Date dateEnd   = DateTime.parse(input_date_end.getText().toString(), "dd-MM-yyyy");

        // An end date before the start date is rejected before the span is measured.
        if (dateEnd.before(dateStart)) {
          Affinity.info(this, false, getString(R.string.error_date_end));
        } else {
          long diffOfDays = DateTime.diffDate(dateStart, dateEnd);
          if (diffOfDays > DAYS_LIMIT) {
            Affinity.info(this, false, getString(R.string.error_date_range, DAYS_LIMIT));
          } else {
            // Date searches send an empty booking code and airline, and the dates in yyyy-MM-dd
            // form rather than the display format.
            searchBookingData("", "", DateTime.format(dateStart, "yyyy-MM-dd"), DateTime.format(dateEnd, "yyyy-MM-dd"));
          }
        }
      } else {
        String dataBookCode = input_book_code.getText().toString();
        // The airline code is read from the tag set by setProductIdTag, not from the airline name
        // shown in the field.
        String dataPlane    = WidgetHelper.getProductIdTag(input_plane);

        if (dataBookCode.isEmpty()) {
          Affinity.info(this, false, getString(R.string.error_required_field, input_book_code.getHint()));
        } else if (dataPlane.isEmpty()) {
          Affinity.info(this, false, getString(R.string.error_required_field, input_plane.getHint()));
        } else {
          searchBookingData(dataBookCode, dataPlane, "", "");
        }
      }
    } else {
      super.onClick(view);
    }
  }

  @Override
  public void adapterResult(BaseAdapter adapter, String data, int position) {
    // Strings without the separator are ignored. The split treats "::" as a regular expression,
    // which matches it literally.
    if (data.contains(SEPARATOR)) {
      String[] PARSED = data.split(SEPARATOR);
      if (PARSED.length > 1) {
        ProdukListEntity maskapai = TicketingHelper.getMaskapaiMap().get(PARSED[1]);
        input_book_code.setText(PARSED[0]);
        // An airline code that is not in the map shows "-", but the raw code is still sent with
        // the search.
        WidgetHelper.setProductIdTag(input_plane, PARSED[1], null == maskapai ? "-" : maskapai.getName());
        if (isUsingDate()) {
          // Clicking the radio button both checks it and runs the code branch of onClick, so the
          // code panel is shown before the search starts.
          findViewById(R.id.abs_mode_code).performClick();
        }
        searchBookingData(PARSED[0], PARSED[1], "", "");
      }
    }
  }

  @Override
  public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
    Calendar chosenDate = Calendar.getInstance();
    chosenDate.set(Calendar.YEAR, year);
    chosenDate.set(Calendar.DATE, dayOfMonth);
    // The picker gives a zero-based month, the same as Calendar.MONTH, so it is stored unchanged;
    // the time of day is left at the current time.
    chosenDate.set(Calendar.MONTH, monthOfYear);

    // The tag is the one given to show() in onClick, and it tells which field to update, because
    // both dialogs share this listener.
    if (datePickerDialog.getTag().equals("date_start_picker")) {
      input_date_start.setText(DateTime.format(chosenDate.getTime(), "dd-MM-yyyy"));
    } else if (datePickerDialog.getTag().equals("date_end_picker")) {
      input_date_end.setText(DateTime.format(chosenDate.getTime(), "dd-MM-yyyy"));
    }
  }

  @Override
  public void onOptionChoosen(OptionListFragment caller, int requestCode, ProdukListEntity result) {
    if (requestCode == PLANE_REQUEST_CODE) {
      // Stores the airline code as the field's tag and its name as the visible text, which the
      // search branch of onClick later reads.
      WidgetHelper.setProductIdTag(input_plane, result.getCode(), result.getName());
    }
  }

  private boolean isUsingDate() {
    // The search mode comes from the checked radio button, so a programmatic click on
    // abs_mode_code switches it.
    return abs_search_mode.getCheckedRadioButtonId() == R.id.abs_mode_date;
  }

  private void searchBookingData(String bookCode, String productId, String dateStart, String dateEnd) {
    // Merchant credentials come from the app session on every request.
    PesawatMessage requestMessage = new PesawatMessage(appSession.retrieve("prop:app:merchantid"), appSession.retrieve("prop:app:merchantpin"));
    requestMessage.setProductCode("AIRPORT");
    requestMessage.setStep(2);
    // Fields 22 to 25 carry the booking code, airline code, start date and end date; the mode not
    // in use sends empty strings.
    requestMessage.setAdditional_dataValue(19, "04");
    requestMessage.setAdditional_dataValue(22, bookCode);
    requestMessage.setAdditional_dataValue(23, productId);
    requestMessage.setAdditional_dataValue(24, dateStart);
    requestMessage.setAdditional_dataValue(25, dateEnd);

    MessageComposer composer = new MessageComposer(1, "");
    composer.setData_type(1);
    composer.setRequest_method("POST");
    composer.setIs_credential(true);
    composer.setIs_encrypted(true);
    // There is no global progress dialog; instead the search button and the list show loading in
    // preProcess.
    composer.setIs_show_progress(false);
    composer.setMessageProcess(new MessageProcess() {
      @Override
      public void backgroundProcess(long index, long total, boolean success) {
      }

      @Override
      public void preProcess() {
        // Puts the button into its loading state and shows a loading list, which replaces the
        // hidden state set in onCreate.
        Buttonizer.loading((Button) findViewById(R.id.btn_search));
        bookingSearchAdapter.setLoadingState(true);
        bookingSearchAdapter.setHiddenState(false);
      }

      @Override
      public void afterProcess(BaseMessage responseMessage) {
        // The button is reset first, so it comes back whether the response succeeded or not.
        Buttonizer.reset((Button) findViewById(R.id.btn_search));
        PesawatMessage responseData = new PesawatMessage(responseMessage);
        if (responseData.isOK()) {
          // Additional data field 47 holds rows separated by "|", and they pass through
          // Var.arrayFilter before reaching the adapter.
          String[] listData = Var.arrayFilter(responseData.getValueFromAdditional_data(47).split("\\|"));
          bookingSearchAdapter.updateList(new ArrayList<>(Arrays.asList(listData)));
        } else {
          // On failure the list stays in its loading state until the warning dialog's callback
          // clears it.
          Affinity.info(BookingSearchActivity.this, -1, getString(R.string.title_warning), responseData.getMessageDescription(), new BBCallback<Boolean>() {
            @Override
            public void do_callback(int state, Boolean result) {
              bookingSearchAdapter.updateList(new ArrayList<>());
            }
          });
        }
      }
    });

    MessageSender sender = new MessageSender(this, composer);
    sender.setRequestMessage(requestMessage);
    sender.execute();
  }

  @Override
  protected String getClassSimpleName() {
    // A fixed identifier for this screen, given to BaseActivity.
    return "bookingsearch";
  }

  @Override
  protected String getWikiNameSpace() {
    return null;
  }

  @Override
  public Activity getInvokerActivity() {
    return this;
  }

  @Override
  public boolean isEligibleForFavorit() {
    return false;
  }

  /**
   * Extras for starting this screen so that it searches by code at once; onCreate reads them under
   * the same keys.
   */
  public static Bundle getComposedBundle(String book_code, String plane) {
    Bundle result = new Bundle();
    result.putString(BOOK_CODE_TAG, book_code);
    result.putString(PLANE_TAG, plane);
    return result;
  }

  /**
   * Result intent for a screen opened with BOOKING_DETAIL_REQUEST_CODE; onActivityResult passes
   * its "MESSAGE" to adapterResult.
   */
  public static Intent getComposedIntent(String book_code, String plane) {
    Intent result = new Intent();
    result.putExtra("MESSAGE", book_code + SEPARATOR + plane);
    return result;
  }
}
