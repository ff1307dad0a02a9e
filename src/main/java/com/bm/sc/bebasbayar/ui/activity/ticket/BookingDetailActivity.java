/*
 * Shows the detail screen for one flight booking and lets the user pay for it, print it, send it
 * by SMS or apply a voucher. onCreate builds a TicketDataHolder from the intent extras, picks
 * which of the paid, unpaid or report panels to show, and calls refreshBookData. refreshBookData
 * sends a PesawatMessage and stores the reply in bookingDetailMessage. parseResponse then splits
 * additional data 47 on semicolons and fills the route list, passenger list, price breakdown,
 * cashback and payment deadline from fixed positions in it. The click handlers read
 * bookingDetailMessage as well, so they depend on a refresh having already completed.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.AirplaneRoute2Entity;
import com.bm.sc.bebasbayar.adapter.entity.AirplaneRouteEntity;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.holder.TicketDataHolder;
import com.bm.sc.bebasbayar.adapter.list.AirplaneRoute2Adapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.TicketingHelper;
import com.bm.sc.bebasbayar.helper.VoucherHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.mp.PesawatMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.activity.cash.DepositActivity;
import com.bm.sc.bebasbayar.ui.widget.BabushkaText;
import com.bm.sc.bebasbayar.ui.widget.DCStepper;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Locales;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements AdapterInvoker so that AirplaneRoute2Adapter can be given this activity through
 * getInvokerActivity.
 */
public class BookingDetailActivity extends BaseActivity implements AdapterInvoker<AirplaneRoute2Entity> {
  /**
   * Built from the intent extras. Its paid, issued and purge flags decide which panels are shown
   * and where back navigation goes, and the pay and voucher handlers change it.
   */
  private TicketDataHolder dataHolder;
  /**
   * Stays null until the first reply to refreshBookData arrives, and each later refresh replaces
   * it with the new reply.
   */
  private PesawatMessage bookingDetailMessage;
  /**
   * Maps route codes to display text. It is parsed from the session value "prop:temp:route", or
   * from an empty string when that value is missing, and escapeNullRoute reads it.
   */
  private HashMap<String, String> rute_map;
  /**
   * Airline entries keyed by code. parseResponse searches it for a composed key when the airline
   * changes between legs.
   */
  private HashMap<String, ProdukListEntity> icon_map;

  @Override protected int getLayoutResource() {
    return R.layout.activity_booking_detail2;
  }

  @Override protected String getWikiNameSpace() {
    return null;
  }

  @Override protected String getClassSimpleName() {
    return "bookingdetail";
  }

  /**
   * Taps on route rows trigger no action.
   */
  @Override public void adapterResult(BaseAdapter source, AirplaneRoute2Entity object, int position) {

  }

  @Override
  public Activity getInvokerActivity() {
    return this;
  }

  @Override public boolean isEligibleForFavorit() {
    return false;
  }

  /**
   * With no extras the screen only shows a warning and closes. Otherwise every view is wired up
   * and the booking is fetched.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      dataHolder = new TicketDataHolder(extras);
      // Loaded before refreshBookData runs, because parseResponse uses it through escapeNullRoute
      // when it converts airport codes.
      rute_map = MessageParser.parsePesawatRoute(Var.toString(dataSession.retrieve("prop:temp:route"), ""));
      icon_map = TicketingHelper.getMaskapaiMap();

      // A paid booking shows the paid panel. An unpaid but issued booking shows the report panel.
      // An unpaid, unissued booking shows the unpaid panel with its deposit, SMS, print, pay and
      // check buttons.
      if (dataHolder.isHaspaid()) {
        findViewById(R.id.booking_panel_paid).setVisibility(View.VISIBLE);
        findViewById(R.id.booking_panel_unpaid).setVisibility(View.GONE);
        findViewById(R.id.booking_panel_report).setVisibility(View.GONE);

        findViewById(R.id.btn_cetak_etiket).setOnClickListener(this);
        findViewById(R.id.btn_cetak_struk).setOnClickListener(this);
      } else {
        if (dataHolder.issued()) {
          findViewById(R.id.booking_panel_report).setVisibility(View.VISIBLE);
          findViewById(R.id.booking_panel_paid).setVisibility(View.GONE);
          findViewById(R.id.booking_panel_unpaid).setVisibility(View.GONE);
        } else {
          findViewById(R.id.booking_panel_unpaid).setVisibility(View.VISIBLE);
          findViewById(R.id.booking_panel_report).setVisibility(View.GONE);
          findViewById(R.id.booking_panel_paid).setVisibility(View.GONE);

          findViewById(R.id.booking_fab_deposit).setOnClickListener(this);
          findViewById(R.id.booking_fab_sms).setOnClickListener(this);
          findViewById(R.id.booking_fab_print).setOnClickListener(this);

          findViewById(R.id.btn_pay).setOnClickListener(this);
          findViewById(R.id.btn_check_booking).setOnClickListener(this);
        }
      }

      DCStepper stepper = (DCStepper) findViewById(R.id.booking_stepper);
      // The stepper marks step 1 for a paid booking and step 0 otherwise, so it always matches the
      // panel chosen above.
      stepper.setCurrent_position(dataHolder.isHaspaid() ? 1 : 0);

      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        actionBar.setTitle(dataHolder.isHaspaid() ? R.string.plane_step_etiket : R.string.app_booking_pesawat);
      }

      // The toolbar back arrow follows the same rule as onBackPressed. A purge booking asks for
      // confirmation and then goes back to PesawatActivity, and any other booking simply goes
      // back.
      getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          if (dataHolder.ispurge()) {
            Affinity.confirm(BookingDetailActivity.this, "Konfirmasi Pindah Halaman"
                , "Apakah Anda yakin akan kembali ke Menu Pesawat?"
                    + "\nData booking masih dapat dilihat di Menu " + getString(R.string.app_search_pesawat)
                , new BBCallback<Boolean>() {
                  @Override public void do_callback(int type, Boolean okay) {
                    if (okay)
                      Affinity.purge(BookingDetailActivity.this, PesawatActivity.class);
                  }
                });
          } else
            onBackPressed();
        }
      });

      // The panels have been chosen already. The rest of the screen is filled in asynchronously
      // once the reply reaches parseResponse.
      refreshBookData();
    } else {
      // The dialog's callback closes the activity, so the screen never stays open without booking
      // data.
      Affinity.info(this, 2
          , getString(R.string.title_warning), getString(R.string.plane_err_empty_data)
          , new BBCallback<Boolean>() {
            @Override public void do_callback(int type, Boolean okay) {
              finish();
            }
          });
    }
  }

  @Override public void onClick(View view) {
    // Read before the branches because the SMS, print and download branches all use the reff_id
    // value as the booking code.
    String book_code_raw = bookingDetailMessage.getValueFromIncludes("reff_id");

    if (view.getId() == R.id.booking_fab_deposit) {
      Affinity.launch(this, DepositActivity.class);
    } else if (view.getId() == R.id.booking_fab_sms) {
      // Sends the first semicolon-separated field of additional data 47, or reff_id when that
      // field is missing. The SMS button is hidden only after the helper reports success.
      TicketingHelper.pesawatSendSMS(this
          , Var.getIgnoreBound(bookingDetailMessage.getValueFromAdditional_data(47).split(";"), 0, book_code_raw)
          , new BBCallback<Boolean>() {
        @Override public void do_callback(int type, Boolean okay) {
          if (okay)
            findViewById(R.id.booking_fab_sms).setVisibility(View.GONE);
        }
      });
    } else if (view.getId() == R.id.btn_cetak_etiket
        || view.getId() == R.id.booking_fab_print
        || view.getId() == R.id.btn_cetak_struk) {
      String url_etiket = bookingDetailMessage.getE_tiket();
      // Every '*' in the receipt text is turned into a newline before the receipt is downloaded.
      String url_struk = bookingDetailMessage.getStruks().replace("*", "\n");
      // The e-ticket PDF is downloaded only from the e-ticket button, only for a paid booking, and
      // only when the e-ticket text is neither empty nor the "not found" marker. Every other print
      // press that reaches here falls back to the receipt.
      if (view.getId() == R.id.btn_cetak_etiket && dataHolder.isHaspaid() && !url_etiket.isEmpty()
          && !url_etiket.equalsIgnoreCase("TIDAK DITEMUKAN ETIKET")) {
        String etiket_id = dataHolder.getReffid();
        String etiket_file = "BebasBayar - E-Tiket " + book_code_raw + ".pdf";
        // The inner invoice URL uses http, not https, and ends with the reff id and lite=true. It
        // is then URL-encoded and passed as the url parameter to the invoice base URL, together
        // with ispdf=pdf.
        String etiket_url_invoice = configSession.retrieveMap("prop:conf:url", "invoice").replace("https", "http");
        etiket_url_invoice += "invoice/tiket/pesawat/" + etiket_id + "?lite=true";
        Affinity.download_file(BookingDetailActivity.this, etiket_file
            , configSession.retrieveMap("prop:conf:url", "invoice")
                + "?ispdf=" + "pdf" + "&url=" + URLEncoder.encode(etiket_url_invoice));
      } else if (!url_struk.isEmpty()) {
        Affinity.download_struk(BookingDetailActivity.this, book_code_raw, url_struk);
      }
    } else if (view.getId() == R.id.btn_pay) {
      // What happens after the payment depends on the purge flag: either the screen updates in
      // place, or the result goes back to the caller.
      TicketingHelper.pesawatDoPay(this, dataHolder, new BBCallback<Boolean>() {
        @Override
        public void do_callback(int type, final Boolean okay) {
          // The panel and price views are changed inside runOnUiThread, so the callback does not
          // touch views off the UI thread.
          if (dataHolder.ispurge()) {
            runOnUiThread(new Runnable() {
              @Override public void run() {
                if (okay) {
                  // The e-ticket and receipt buttons read the booking detail, so it is loaded
                  // again as a paid booking.
                  dataHolder.setHaspaid(true);
                  // The views below are already present in the layout, so they can be switched
                  // while the refresh request is still in flight.
                  refreshBookData();
                  findViewById(R.id.booking_panel_paid).setVisibility(View.VISIBLE);
                  findViewById(R.id.btn_cetak_etiket).setOnClickListener(BookingDetailActivity.this);
                  findViewById(R.id.btn_cetak_struk).setOnClickListener(BookingDetailActivity.this);
                  findViewById(R.id.booking_panel_unpaid).setVisibility(View.GONE);
                  findViewById(R.id.layout_price_voucher).setVisibility(View.GONE);
                  findViewById(R.id.layout_deposit).setVisibility(View.GONE);
                  findViewById(R.id.divider_price_voucher).setVisibility(View.GONE);

                  // Whichever total row is visible becomes the "Total Terbayar" row and the other
                  // one is hidden. The after-voucher row is visible only when a voucher was
                  // applied.
                  if (findViewById(R.id.layout_price_total_after_voucher).isShown()) {
                    ((TextView) findViewById(R.id.booking_label_voucher)).setText("Total Terbayar");
                    findViewById(R.id.divider_price_total).setVisibility(View.GONE);
                    findViewById(R.id.layout_price_total).setVisibility(View.GONE);
                  } else{
                    ((TextView) findViewById(R.id.booking_label)).setText("Total Terbayar");
                    findViewById(R.id.divider_price_total_after_voucher).setVisibility(View.GONE);
                    findViewById(R.id.layout_price_total_after_voucher).setVisibility(View.GONE);
                  }
                } else {
                  // A failed payment switches to the report panel and shows the check-booking
                  // button so the user can look up the booking status.
                  findViewById(R.id.booking_panel_unpaid).setVisibility(View.GONE);
                  findViewById(R.id.booking_panel_report).setVisibility(View.VISIBLE);

                  findViewById(R.id.btn_check_booking).setVisibility(View.VISIBLE);
                }
              }
            });
          } else {
            // A booking without the purge flag is handed back to the caller as a book code and
            // airline result, and this screen closes.
            setResult(RESULT_OK, BookingSearchActivity.getComposedIntent(dataHolder.getBookcode(), dataHolder.getMaskapai()));
            finish();
          }
        }
      });
    } else if (view.getId() == R.id.btn_check_booking) {
      // Clears the back stack and opens the booking search with this booking's code and airline
      // filled in.
      Affinity.purge(this, BookingSearchActivity.class
          , BookingSearchActivity.getComposedBundle(dataHolder.getBookcode(), dataHolder.getMaskapai()));
    } else if(view.getId() == R.id.btn_plane_voucher){
        // The voucher button toggles. With a code already set, it hides the voucher rows, restores
        // the total's colour and clears the code. Without a code, it opens the voucher dialog.
        if(dataHolder.getVoucher_code()!=null && !dataHolder.getVoucher_code().isEmpty()){
              findViewById(R.id.layout_price_voucher).setVisibility(View.GONE);
              findViewById(R.id.divider_price_voucher).setVisibility(View.GONE);
              findViewById(R.id.layout_price_total_after_voucher).setVisibility(View.GONE);
              findViewById(R.id.divider_price_total_after_voucher).setVisibility(View.GONE);
              ((TextView) findViewById(R.id.price_total)).setTextColor(ResourcesCompat.getColor(getResources(),R.color.colorNominal,null));
              dataHolder.setVoucher_code("");
          ((Button) findViewById(R.id.btn_plane_voucher)).setText(getString(R.string.btn_voucher));
        } else {
          // The dialog receives price plus fee from fields 25 and 26 of data 47. For example,
          // "500000" and "20000" give 520000, and a missing or non-numeric field counts as 0.
          String[] data47 = bookingDetailMessage.getValueFromAdditional_data(47).split(";");
          String nominal = Var.getIgnoreBound(data47, 25, "0");
          String fee = Var.getIgnoreBound(data47, 26, "0");
          int harga = Var.toInt(nominal, 0) + Var.toInt(fee, 0);
          VoucherHelper.showDialog(BookingDetailActivity.this, bookingDetailMessage.getValueFromIncludes("product_code"), harga, new VoucherHelper.VoucherCallback() {
            @Override
            public void onVoucherSucces(BaseMessage msg) {
              Affinity.info(BookingDetailActivity.this, true, Var.toString(msg.getItem("keterangan"), "Voucher tersedia"));

              // The reply's data map must contain nominal, nominal_voucher and a detail_voucher
              // map that holds kode_voucher.
              HashMap<String, Object> data = (HashMap<String, Object>) msg.getItem("data");

              Double nominalBayar = Var.toDouble(data.get("nominal"), 0.0);
              Double nominalVoucher = Var.toDouble(data.get("nominal_voucher"), 0.0);
              // The after-voucher total is the amount to pay minus the voucher amount. For
              // example, 520000 minus 50000 shows 450000.
              Double nominalStelahVoucher = nominalBayar - nominalVoucher;

              findViewById(R.id.layout_price_voucher).setVisibility(View.VISIBLE);
              findViewById(R.id.divider_price_voucher).setVisibility(View.VISIBLE);
              ((TextView) findViewById(R.id.price_voucher)).setText(Locales.money(nominalVoucher.doubleValue()));

              findViewById(R.id.layout_price_total_after_voucher).setVisibility(View.VISIBLE);
              findViewById(R.id.divider_price_total_after_voucher).setVisibility(View.VISIBLE);
              ((TextView) findViewById(R.id.price_total_after_voucher)).setText(Locales.money(nominalStelahVoucher.doubleValue()));

              ((TextView) findViewById(R.id.price_total)).setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorHeading, null));

              HashMap<String, Object> voucher = (HashMap<String, Object>) data.get("detail_voucher");
              // Storing the code here is what makes the next press of the button remove the
              // voucher instead of asking for one.
              dataHolder.setVoucher_code(voucher.get("kode_voucher").toString());

              ((Button) findViewById(R.id.btn_plane_voucher)).setText(getString(R.string.btn_voucher_delete));
            }

            @Override
            public void onVoucherCancel() {
            }

            @Override
            public void onVoucherFailed() {
            }
          });
        }
    } else {
      super.onClick(view);
    }
  }

  /**
   * A purge booking needs a confirmed jump to PesawatActivity. Any other booking gets the default
   * back behaviour.
   */
  @Override public void onBackPressed() {
    if (dataHolder.ispurge()) {
      Affinity.confirm(this, "Konfirmasi Pindah Halaman"
          , "Apakah Anda yakin akan kembali ke Menu Pesawat?"
              + "\nData booking masih dapat dilihat di Menu " + getString(R.string.app_search_pesawat)
          , new BBCallback<Boolean>() {
            @Override public void do_callback(int type, Boolean okay) {
              if (okay)
                Affinity.purge(BookingDetailActivity.this, PesawatActivity.class);
            }
          });
    } else
      super.onBackPressed();
  }

  /**
   * Requests step 2 for this airline's booking, keyed by the reff id and the book code. Additional
   * data 19 is set to "05" in the request.
   */
  private void refreshBookData() {
    PesawatMessage msgIssued = new PesawatMessage(appSession.retrieve("prop:app:merchantid"), appSession.retrieve("prop:app:merchantpin"));

    msgIssued.setProductCode(dataHolder.getMaskapai());
    msgIssued.setStep(2);
    msgIssued.setAdditional_dataValue(19, "05");
    msgIssued.setIncludesValue("reff_id", dataHolder.getReffid());
    msgIssued.setIncludesValue("customer_id_1", dataHolder.getBookcode());

    // The request is sent as a POST with credentials and encryption, and a progress indicator is
    // shown while it runs.
    MessageComposer msgComposer = new MessageComposer(1, "");
    msgComposer.setRequest_method("POST");
    msgComposer.setData_type(1);
    msgComposer.setIs_credential(true);
    msgComposer.setIs_encrypted(true);
    msgComposer.setIs_show_progress(true);
    msgComposer.setMessageProcess(new MessageProcess() {
      @Override public void preProcess() {

      }

      @Override public void backgroundProcess(long current, long total, boolean isUpload) {

      }

      @Override public void afterProcess(BaseMessage baseMessage) {
        // The reply is kept even when it reports an error, because the error branch reads its
        // description from it.
        bookingDetailMessage = new PesawatMessage(baseMessage);
        if (bookingDetailMessage.isOK())
          parseResponse();
        else {
          // On an error both action panels are hidden, and closing the warning dialog finishes the
          // activity.
          findViewById(R.id.booking_panel_paid).setVisibility(View.GONE);
          findViewById(R.id.booking_panel_unpaid).setVisibility(View.GONE);
          Affinity.info(BookingDetailActivity.this, -1
              , getString(R.string.title_warning), bookingDetailMessage.getMessageDescription()
              , new BBCallback<Boolean>() {
                @Override public void do_callback(int type, Boolean okay) {
                  finish();
                }
              });
        }
      }
    });

    MessageSender msgSender = new MessageSender(this, msgComposer);
    msgSender.setRequestMessage(msgIssued);
    msgSender.execute();
  }

  private void parseResponse() {
    // Every value on the screen comes from fixed positions in additional data 47. Getting a
    // position out of range returns the given default rather than throwing.
    String[] data47 = bookingDetailMessage.getValueFromAdditional_data(47).split(";");
    // Field 18 is reformatted from yyyy-MM-dd to a weekday and long date. A missing field is
    // parsed as "0-0-0".
    String tgl_book = DateTime.parse(Var.getIgnoreBound(data47, 18, "0-0-0")
        , "yyyy-MM-dd", "EEEE, dd MMMM yyyy");
    ((TextView) findViewById(R.id.booking_date)).setText(tgl_book);

    String book_code = Var.getIgnoreBound(data47, 2, "-");
    ((TextView) findViewById(R.id.booking_code)).setText(book_code);
    // Counts the extra legs after the first. Field 71 of the additional data gives the count, and
    // a missing or non-numeric value counts as 0.
    int rute_count = Var.toInt(bookingDetailMessage.getValueFromAdditional_data(71), 0);

    ArrayList<AirplaneRoute2Entity> flights_datas = new ArrayList<>();

    // An airline code that is not in the map shows "-" with a generic flight icon.
    ProdukListEntity airline = TicketingHelper.getMaskapaiMap().get(dataHolder.getMaskapai());
    AirplaneRouteEntity head = new AirplaneRouteEntity(0);
    head.setAirline(airline != null ? airline.getName() : "-");
    head.setAirline_logo(airline != null ? airline.getDrawable_res() : R.drawable.ic_flight_black_48dp);

    String nomor_penerbangan = Var.getIgnoreBound(data47, 20, "-");

    String time_go_from = Var.getIgnoreBound(data47, 21, "-");
    AirplaneRouteEntity gostart_leg = new AirplaneRouteEntity(1);
    gostart_leg.setTime(time_go_from);
    gostart_leg.setFlight_number(nomor_penerbangan);
    gostart_leg.setAirport(escapeNullRoute(data47, 10));

    String time_go_arrive = Var.getIgnoreBound(data47, 22, "-");
    String time_goback_start = Var.getIgnoreBound(data47, 36, "-");
    String time_goback_end = Var.getIgnoreBound(data47, 37, "-");
    AirplaneRouteEntity goend_leg = new AirplaneRouteEntity(2);
    goend_leg.setTime(time_go_arrive);
    goend_leg.setFlight_number(nomor_penerbangan);
    // With no extra legs the first flight lands at field 11. Otherwise it lands at field 32, the
    // stop where the second leg departs.
    if (rute_count == 0) {
      goend_leg.setAirport(escapeNullRoute(data47, 11));
    } else {
      goend_leg.setAirport(escapeNullRoute(data47, 32));
    }


    AirplaneRoute2Entity entity1 = new AirplaneRoute2Entity(nomor_penerbangan, head.getAirline());
    entity1.setAirline_logo(head.getAirline_logo());
    entity1.setDeparture(gostart_leg);
    entity1.setArrival(goend_leg);
    flights_datas.add(entity1);

    // Leg airports by count: 0 gives 10→11. 1 gives 10→32 and 32→11. 2 gives 10→32, 32→41 and
    // 41→11.
    if (rute_count > 0) {
      String go2_nomor_penerbangan = Var.getIgnoreBound(data47, 33, "-");
      AirplaneRoute2Entity entity2 = new AirplaneRoute2Entity(go2_nomor_penerbangan, head.getAirline());
      // Only when the flight number changes, the airline is known and the composed key is in
      // icon_map is entity2 rebuilt with "Transit" plus that entry's name as its airline label.
      if (nomor_penerbangan.equals(go2_nomor_penerbangan) || airline == null) {
        AirplaneRouteEntity transit = new AirplaneRouteEntity(3);
        transit.setVoid_info("Transit");
      } else {
        // The key is the airline code, an underscore and the first two characters of the flight
        // number. For example, code "XX" and flight "AB123" give "XX_AB". A flight number of two
        // characters or fewer leaves only "XX_".
        String airline_transit_code = airline.getCode() + "_" + (go2_nomor_penerbangan.length() > 2 ? go2_nomor_penerbangan.substring(0, 2) : "");
        if (icon_map.containsKey(airline_transit_code)) {
          ProdukListEntity transit_icon = icon_map.get(airline_transit_code);
          AirplaneRouteEntity transit = new AirplaneRouteEntity(0);
          transit.setAirline("Transit\n" + transit_icon.getName());
          transit.setAirline_logo(transit_icon.getDrawable_res());
          entity2 = new AirplaneRoute2Entity(go2_nomor_penerbangan, transit.getAirline());
        } else {
          AirplaneRouteEntity transit = new AirplaneRouteEntity(3);
          transit.setVoid_info("Transit");
        }
      }

      AirplaneRouteEntity gostart2_leg = new AirplaneRouteEntity(1);
      gostart2_leg.setTime(time_goback_start);
      gostart2_leg.setFlight_number(go2_nomor_penerbangan);
      gostart2_leg.setAirport(escapeNullRoute(data47, 32));
      // The previous leg's arrival time is stored on this departure, so the adapter can relate the
      // two legs.
      gostart2_leg.setPrevious_route_last_time(time_go_arrive);

      String time_routev2_end = time_goback_end;
      // With exactly one extra leg the second flight ends at the final destination, field 11. With
      // two it ends at field 41, where the third leg starts.
      String airport_route2_end = rute_count == 1 ? escapeNullRoute(data47, 11) : escapeNullRoute(data47, 41);

      AirplaneRouteEntity goend2_leg = new AirplaneRouteEntity(2);
      goend2_leg.setTime(time_routev2_end);
      goend2_leg.setFlight_number(go2_nomor_penerbangan);
      goend2_leg.setAirport(airport_route2_end);

      entity2.setAirline_logo(head.getAirline_logo());
      entity2.setDeparture(gostart2_leg);
      entity2.setArrival(goend2_leg);
      flights_datas.add(entity2);
      // the next leg is compared against this leg's flight number
      nomor_penerbangan = go2_nomor_penerbangan;
    }

    // The third leg runs from field 41 to field 11, and its times come from fields 45 and 46.
    if (rute_count > 1) {
      String time_go3_start = Var.getIgnoreBound(data47, 45, "-");
      String time_go3_end = Var.getIgnoreBound(data47, 46, "-");
      String go3_nomor_penerbangan = Var.getIgnoreBound(data47, 42, "-");

      AirplaneRoute2Entity entity3 = new AirplaneRoute2Entity(go3_nomor_penerbangan, head.getAirline());
      // Uses the same transit labelling rule as the second leg, compared against the second leg's
      // flight number.
      if (nomor_penerbangan.equals(go3_nomor_penerbangan) || airline == null) {
        AirplaneRouteEntity transit = new AirplaneRouteEntity(3);
        transit.setVoid_info("Transit");
      } else {
        String airline_transit_code = airline.getCode() + "_" + (go3_nomor_penerbangan.length() > 2 ? go3_nomor_penerbangan.substring(0, 2) : "");
        if (icon_map.containsKey(airline_transit_code)) {
          ProdukListEntity transit_icon = icon_map.get(airline_transit_code);
          AirplaneRouteEntity transit = new AirplaneRouteEntity(0);
          transit.setAirline("Transit\n" + transit_icon.getName());
          transit.setAirline_logo(transit_icon.getDrawable_res());
          entity3 = new AirplaneRoute2Entity(go3_nomor_penerbangan, transit.getAirline());
        } else {
          AirplaneRouteEntity transit = new AirplaneRouteEntity(3);
          transit.setVoid_info("Transit");
        }
      }

      AirplaneRouteEntity goback_leg = new AirplaneRouteEntity(1);
      goback_leg.setTime(time_go3_start);
      goback_leg.setFlight_number(go3_nomor_penerbangan);
      goback_leg.setAirport(escapeNullRoute(data47, 41));
      goback_leg.setPrevious_route_last_time(time_goback_end);

      AirplaneRouteEntity goback_leg_ret = new AirplaneRouteEntity(2);
      goback_leg_ret.setTime(time_go3_end);
      goback_leg_ret.setFlight_number(go3_nomor_penerbangan);
      goback_leg_ret.setAirport(escapeNullRoute(data47, 11));

      entity3.setAirline_logo(head.getAirline_logo());
      entity3.setDeparture(goback_leg);
      entity3.setArrival(goback_leg_ret);
      flights_datas.add(entity3);
    }

    RecyclerView rv_flight = (RecyclerView) findViewById(R.id.booking_route);
    rv_flight.setLayoutManager(new LinearLayoutManager(this));
    rv_flight.setNestedScrollingEnabled(false);

    // Route rows are bound from the list built above in leg order.
    AirplaneRoute2Adapter adapter = new AirplaneRoute2Adapter((BookingDetailActivity) getInvokerActivity());
    adapter.updateList(flights_datas);
    rv_flight.setAdapter(adapter);

    //Parse Penumpang
    ArrayList<SimplePassengerEntity> passengerEntities = new ArrayList<>();
    // Field 30 holds the passengers separated by '#', and each passenger's fields are separated by
    // ':' as type, title, first name, last name and birth date.
    String datapenumpang = Var.getIgnoreBound(data47, 30, "");
    String[] datapenumpanges = datapenumpang.split("#");

    // Adults, children and infants are numbered separately, so the labels read for example Dewasa
    // 1, Dewasa 2, Anak 1.
    int iInfant = 1;
    int iChild = 1;
    int iAdult = 1;
    // MR and MSTR both become Tn, and MS and MISS both become Nn. Any other or missing title also
    // falls back to Tn.
    HashMap<String, String> ttl_map = new HashMap<>();
    ttl_map.put("MRS", "Ny");
    ttl_map.put("MR", "Tn");
    ttl_map.put("MS", "Nn");
    ttl_map.put("MSTR", "Tn");
    ttl_map.put("MISS", "Nn");
    for (String passenger : datapenumpanges) {
      String[] penumpangs = passenger.split(":");
      String ttl = Var.toString(ttl_map.get(Var.getIgnoreBound(penumpangs, 1, "-")), "Tn");
      String nama = ttl + ". " + Var.getIgnoreBound(penumpangs, 2, "-") + " " + Var.getIgnoreBound(penumpangs, 3, "-");
      String ttlh = "";

      SimplePassengerEntity entity = new SimplePassengerEntity();
      // A missing type defaults to ADT. Any type other than INF or CHD is counted as an adult and
      // shown without a birth date.
      entity.type = Var.getIgnoreBound(penumpangs, 0, "ADT");

      if (entity.type.equalsIgnoreCase("INF")) {
        ttlh = "<b>Penumpang Bayi " + iInfant;
        entity.index = iInfant;
        // For infants and children, field 4 is reformatted from dd/MMMM/yyyy to dd MMMM yyyy.
        nama += "<br>Tanggal lahir: "
            + DateTime.parse(Var.getIgnoreBound(penumpangs, 4, "0/0/0")
            , "dd/MMMM/yyyy", "dd MMMM yyyy");
        iInfant++;
      } else if (entity.type.equalsIgnoreCase("CHD")) {
        ttlh = "<b>Penumpang Anak " + iChild;
        entity.index = iChild;
        nama += "<br>Tanggal lahir: "
            + DateTime.parse(Var.getIgnoreBound(penumpangs, 4, "0/0/0")
            , "dd/MMMM/yyyy", "dd MMMM yyyy");
        iChild++;
      } else {
        ttlh = "<b>Penumpang Dewasa " + iAdult;
        entity.index = iAdult;
        iAdult++;
      }
      // Closes the bold heading, so the HTML read later by the passenger adapter is a bold line
      // followed by the name.
      ttlh += "</b><br>";

      entity.name_with_title = ttlh + nama;
      passengerEntities.add(entity);
    }

    RecyclerView rv_passenger = (RecyclerView) findViewById(R.id.booking_passenger);
    rv_passenger.setLayoutManager(new LinearLayoutManager(this));
    rv_passenger.setNestedScrollingEnabled(false);
    rv_passenger.setAdapter(new SimplePassengerAdapter(passengerEntities));

    //Price Detail
    String price = Var.getIgnoreBound(data47, 25, "0");
    String fee = Var.getIgnoreBound(data47, 26, "0");
    // The total is price plus fee, formatted as money with all whitespace removed.
    String priceStr = Locales.money(Var.toInt(price, 0) + Var.toInt(fee, 0));
    priceStr = priceStr.replaceAll("\\s", "");

    // Field 7 is the divisor, defaulting to 1. For example, a price of 1000000 plus a fee of 20000
    // divided by 2 gives a unit price of 510000, and integer division drops any remainder.
    int divider = Var.toInt(Var.getIgnoreBound(data47, 7, "1"), 1);
    int unitprice = (Var.toInt(price, 0) + Var.toInt(fee, 0)) / divider;

    ((TextView) findViewById(R.id.price_admin)).setText(fee);
    ((TextView) findViewById(R.id.price_total)).setText(priceStr);

    // The row label is field 6 followed by a space, with "(from - to)" added only when both fields
    // 10 and 11 are non-empty.
    String label2 = Var.getIgnoreBound(data47, 6, "");
    String from = Var.getIgnoreBound(data47, 10, "");
    String to = Var.getIgnoreBound(data47, 11, "");

    label2 += " ";
    if (!from.equals("") && !to.equals("")) {
      label2 += "(" + from + " - " + to + ")";
    }

    // Additional data 16, 17 and 18 give the adult, child and infant counts, with defaults of 1, 0
    // and 0. Each price row is the unit price times its count, so 2 adults at 510000 show 1020000.
    int adult = Var.toInt(bookingDetailMessage.getAdditional_datas().get(16), 1);
    int child = Var.toInt(bookingDetailMessage.getAdditional_datas().get(17), 0);
    int infant = Var.toInt(bookingDetailMessage.getAdditional_datas().get(18), 0);

    String adultPrice = Locales.money(unitprice * adult);

    ((TextView) findViewById(R.id.price_adult)).setText(adultPrice);
    ((TextView) findViewById(R.id.label_price_adult)).setText(Compat.Html_fromHtml(label2 + "<br>" + "<b>" + adult + "x Dewasa</b>"));

    // The child and infant rows, with their dividers, are hidden when their count is 0.
    if (child > 0) {
      String childPrice = Locales.money(unitprice * child);
      ((TextView) findViewById(R.id.price_child)).setText(childPrice);
      ((TextView) findViewById(R.id.label_price_child)).setText(Compat.Html_fromHtml(label2 + "<br>" + "<b>" + child + "x Anak</b>"));
    } else {
      findViewById(R.id.layout_price_child).setVisibility(View.GONE);
      findViewById(R.id.divider_price_child).setVisibility(View.GONE);
    }

    if (infant > 0) {
      String infantPrice = Locales.money(unitprice * infant);
      ((TextView) findViewById(R.id.price_infant)).setText(infantPrice);
      ((TextView) findViewById(R.id.label_price_infant)).setText(Compat.Html_fromHtml(label2 + "<br>" + "<b>" + infant + "x Bayi" + "</b>"));
    } else {
      findViewById(R.id.layout_price_infant).setVisibility(View.GONE);
      findViewById(R.id.divider_price_infant).setVisibility(View.GONE);
    }

    // Cashback is requested for price plus fee. The row is shown only when the callback returns a
    // value above 0, and it is hidden otherwise.
    TicketingHelper.getCashback(this, bookingDetailMessage.getValueFromIncludes("product_code")
        , Var.toDouble(price, 0.0) + Var.toDouble(fee, 0.0)
        , new BBCallback() {
          @Override public void do_callback(int type, Object object) {
            Double cashback = Var.toDouble(object, 0.0);
            if (cashback > 0) {
              findViewById(R.id.layout_cashback).setVisibility(View.VISIBLE);
              findViewById(R.id.divider_cashback).setVisibility(View.VISIBLE);
              ((TextView) findViewById(R.id.cashback)).setText(Locales.money(cashback.doubleValue()));
            } else {
              findViewById(R.id.layout_cashback).setVisibility(View.GONE);
              findViewById(R.id.divider_cashback).setVisibility(View.GONE);
            }
          }
        });

    // For an issued booking the unpaid panel and deposit row are always hidden. An unpaid one also
    // gets the report panel and the e-ticket title.
    if (dataHolder.issued()) {
      findViewById(R.id.booking_panel_unpaid).setVisibility(View.GONE);
      findViewById(R.id.layout_deposit).setVisibility(View.GONE);
      if (!dataHolder.isHaspaid()) {
        findViewById(R.id.booking_panel_report).setVisibility(View.VISIBLE);
        setTitle(getString(R.string.plane_step_etiket));
      }
    } else {
      if (!dataHolder.isHaspaid()) {
        // An unpaid, unissued booking shows the payment deadline from additional data 60 in bold
        // red, and is the only case where the voucher button is shown and wired up.
        BabushkaText due = (BabushkaText) findViewById(R.id.booking_due);
        due.addPiece(new BabushkaText.Piece.Builder("Batas Akhir Pembayaran: ").build());
        due.addPiece(new BabushkaText.Piece.Builder(bookingDetailMessage.getValueFromAdditional_data(60)).style(Typeface.BOLD).textColor(Color.RED).build());
        due.display();

        findViewById(R.id.btn_voucher_container).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_plane_voucher).setOnClickListener(this);
      }
    }
  }

  /**
   * One passenger row. The index and type are kept, and name_with_title holds the HTML text that
   * is shown.
   */
  private class SimplePassengerEntity {
    int index;
    String type;
    String name_with_title;
  }

  /**
   * Builds each row in code as a card with a text line and a divider view, so no layout resource
   * is needed.
   */
  private class SimplePassengerAdapter extends RecyclerView.Adapter<SimplePassengerHolder> {
    private ArrayList<SimplePassengerEntity> data;
    private final int textPadding, drawablePadding;

    SimplePassengerAdapter(ArrayList<SimplePassengerEntity> data) {
      super();
      this.data = data;
      // Both paddings come from the same dimension resource divided by the screen density.
      this.textPadding = (int) (getResources().getDimension(R.dimen.bb_large_padding) / getResources().getDisplayMetrics().density);
      this.drawablePadding = (int) (getResources().getDimension(R.dimen.bb_large_padding) / getResources().getDisplayMetrics().density);
    }

    @NonNull @Override public SimplePassengerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      TextView txt = new TextView(parent.getContext());
      txt.setPadding(textPadding, textPadding, textPadding, textPadding);
      txt.setGravity(Gravity.CENTER_VERTICAL);
      txt.setCompoundDrawablePadding(drawablePadding);
      View v = new View(parent.getContext());
      v.setBackgroundColor(ResourcesCompat.getColor(parent.getResources(), R.color.colorDivider, null));
      v.setMinimumHeight(1);

      // The card's theme comes from the bb_card style. The text view is added first and the
      // divider second, and SimplePassengerHolder depends on that order.
      CardView cardView = new CardView(new ContextThemeWrapper(parent.getContext(), R.style.bb_card));
      cardView.addView(txt, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
      cardView.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      return new SimplePassengerHolder(cardView);
    }

    @Override public void onBindViewHolder(@NonNull SimplePassengerHolder holder, int position) {
      SimplePassengerEntity entity = data.get(position);
      holder.passenger_name.setText(Compat.Html_fromHtml(entity.name_with_title));
    }

    @Override public int getItemCount() {
      return data.size();
    }
  }

  private class SimplePassengerHolder extends RecyclerView.ViewHolder {
    TextView passenger_name;
    View view;

    /**
     * Takes the child at 0 as the name text and the child at 1 as the divider, in the order that
     * onCreateViewHolder added them.
     */
    SimplePassengerHolder(ViewGroup source) {
      super(source);
      passenger_name = (TextView) source.getChildAt(0);
      view = source.getChildAt(1);
    }
  }

  /**
   * Looks up the field's value in rute_map and returns the mapped text. When there is no mapping
   * it returns the raw field, or "-" when the position is missing.
   */
  private String escapeNullRoute(String datas[], int index) {
    return Var.toString(rute_map.get(Var.getIgnoreBound(datas, index, "-")), Var.getIgnoreBound(datas, index, "-"));
  }
}
