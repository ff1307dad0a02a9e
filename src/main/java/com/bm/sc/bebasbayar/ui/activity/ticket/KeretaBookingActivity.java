/*
 * Shows a train booking stored in the data session and lets the user pay for it, change seats,
 * cancel it or apply a voucher, and, once it is paid, fetch, save or email the e-ticket. onCreate
 * parses the booking JSON into a holder whose additional data list is addressed by numeric slots.
 * refreshBookData then fills the route, time and price views, and refreshTicketData rebuilds the
 * passenger list and the selected_seats later sent with the payment. Taps in onClick either build
 * KeretaMessage requests sent through MessageSender, or make plain OkHttp calls for invoice
 * documents, and their callbacks update the screen. A seat change comes back through
 * onActivityResult, which writes the new seats into the holder, stores it back in the session and
 * redraws the passengers.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.holder.TrainBookDataHolder;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.TicketingHelper;
import com.bm.sc.bebasbayar.helper.VoucherHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.iface.ShowcaseInterface;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.ServiceMessage;
import com.bm.sc.bebasbayar.message.mp.KeretaMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.activity.cash.DepositActivity;
import com.bm.sc.bebasbayar.ui.fragment.kereta.KeretaCancelFragment;
import com.bm.sc.bebasbayar.ui.widget.BabushkaText;
import com.bm.sc.bebasbayar.ui.widget.DCStepper;
import com.bm.sc.bebasbayar.ui.widget.MessageSendingDialog;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Locales;
import com.github.vipulasri.timelineview.TimelineView;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Acts as its own adapter invoker and showcase host: both invoker getters return this activity,
 * the adapter result callback does nothing, and the showcase always highlights the seat-change
 * button.
 */
public class KeretaBookingActivity extends BaseActivity implements AdapterInvoker, ShowcaseInterface {
	/**
	 * Request code given to Affinity.listen when opening the seat picker; onActivityResult handles
	 * only results carrying this code and passes all others to the superclass.
	 */
	private static final int SEAT_CHANGE_REQUEST_CODE = 25758;

    /**
     * Maps station codes to station names, parsed from the session. Display lookups fall back to
     * the raw code through Var.toString, and the pay request sends the looked-up names in slots 88
     * and 90.
     */
    private HashMap<String, String> rute_map;
    /**
     * Booking being shown. It stays null when the session JSON is missing or cannot be parsed, in
     * which case onCreate only shows a warning and finishes; the other methods read it without a
     * null check.
     */
    private TrainBookDataHolder trainBookDataHolder;
    private DCStepper booking_stepper;
    /**
     * Seat labels (first part plus second part) of each adult, in order. Every refreshTicketData
     * call clears and refills it, and the pay branch joins it into slot 56.
     */
    private ArrayList<String> selected_seats = new ArrayList<>();
    /**
     * Voucher code applied through the voucher dialog; null or empty means no voucher. A non-empty
     * value is sent as jenis_struk on payment and makes the voucher button remove the voucher
     * instead of opening the dialog.
     */
    private String voucherCode;
    /**
     * Response of the latest pay request, kept whether it succeeded or not; the e-ticket branch is
     * skipped while it is null and reads its reff_id include otherwise.
     */
    private KeretaMessage lastPaidMessage;

	@Override
	public Activity getInvokerActivity() {
		return this;
	}
	
	@Override
	protected String getClassSimpleName () {
		return "keretabooking";
	}

	@Override
	protected String getWikiNameSpace () {
		return null;
	}

	@Override
	public boolean isEligibleForFavorit () {
		return false;
	}

	@Override
	protected int getLayoutResource () {
		return R.layout.activity_booking_kereta2;
	}
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// cek apakah data sudah benar
        String json = dataSession.retrieve("prop:temp:train:book");
        // A JSON, null-pointer or cast failure here is only logged and leaves the holder null, so
        // the else branch below shows the empty-data warning.
        try {
			trainBookDataHolder = TrainBookDataHolder.fromJSON(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        catch (NullPointerException e) {
            e.printStackTrace();
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
		
		if (trainBookDataHolder != null) {
			// Route names must be loaded before refreshBookData runs, because it looks up the
			// origin and destination codes in this map.
			rute_map = MessageParser.parseKeretaRoute(dataSession.retrieve("prop:temp:station"));
			
			// Every listened view is handled by onClick below, which dispatches on the view id and
			// passes unknown ids to the superclass.
			findViewById(R.id.booking_seat_change).setOnClickListener(this);
			findViewById(R.id.booking_cancel).setOnClickListener(this);
			findViewById(R.id.booking_etiket).setOnClickListener(this);
			findViewById(R.id.btn_pay).setOnClickListener(this);
			findViewById(R.id.btn_train_voucher).setOnClickListener(this);
			findViewById(R.id.label_deposit).setOnClickListener(this);
			
			ActionBar actionbar = getSupportActionBar();
			booking_stepper = (DCStepper) findViewById(R.id.booking_stepper); 
			
			// An unpaid booking shows the stepper at its first step with the payment panel. A paid
			// one hides the stepper and the payment, seat-change and deposit views, and shows the
			// report panel instead.
			if (!trainBookDataHolder.isPaid()) {
				actionbar.setTitle("Konfirmasi Pembayaran");
				booking_stepper.setCurrent_position(0);
			}
			else {
				actionbar.setTitle(getString(R.string.train_step_etiket));
				booking_stepper.setVisibility(View.GONE);
				findViewById(R.id.booking_panel_unpaid).setVisibility(View.GONE);
				findViewById(R.id.booking_seat_change).setVisibility(View.GONE);
				findViewById(R.id.layout_deposit).setVisibility(View.GONE);
				findViewById(R.id.booking_panel_report).setVisibility(View.VISIBLE);
				
				// The report and save buttons get listeners only in the paid layout, so their
				// onClick branches run only for a booking that was already paid when the screen
				// opened.
				findViewById(R.id.booking_report).setOnClickListener(this);
				findViewById(R.id.booking_save).setOnClickListener(this);
				
				// A paid booking no longer needs the session entry; onBackPressed then finishes
				// directly because isPaid is true.
				dataSession.remove("prop:temp:train:book");				
			}
			
			// Route and price views are filled first, then the passenger list, which also rebuilds
			// selected_seats for the pay request.
			refreshBookData();
			refreshTicketData();
			
			((TimelineView) findViewById(R.id.timeline_start)).setStartLine(ResourcesCompat.getColor(getResources(), R.color.colorTransparent, null), 1);
			((TimelineView) findViewById(R.id.timeline_end)).setEndLine(ResourcesCompat.getColor(getResources(), R.color.colorTransparent, null), 0);
		}
		else {
			// Shown when the holder could not be built; the callback finishes the activity
			// whatever the dialog returns.
			Affinity.info(this, 2, getString(R.string.title_warning), getString(R.string.train_err_empty_data), new BBCallback<Boolean>() {
				@Override
				public void do_callback (int task_id, Boolean param) {
					finish();
				}
			});
		}
	}
	
	@Override
	public void onClick (View v) {
		// A seat change first asks the server for the booking's seat data with NKAIMAP, and opens
		// the seat picker only if that call is OK.
		if (v.getId() == R.id.booking_seat_change) {
			final String book_code = trainBookDataHolder.getAdditional_data().get(1);
			KeretaMessage message = new KeretaMessage(appSession.retrieve("prop:app:merchantid"), appSession.retrieve("prop:app:merchantpin"));
			message.setProcessingProductCode("NKAIMAP");
			message.setAdditional_dataValue(10, trainBookDataHolder.getAdditional_data().get(10));
			message.setAdditional_dataValue(11, trainBookDataHolder.getAdditional_data().get(11));
			message.setAdditional_dataValue(12, trainBookDataHolder.getAdditional_data().get(12));
			message.setAdditional_dataValue(15, trainBookDataHolder.getAdditional_data().get(15));
			// The booking code from slot 1 goes into slot 55 of the request and is also handed to
			// the seat picker.
			message.setAdditional_dataValue(55, book_code);
			
			MessageComposer composer = new MessageComposer(1, "");
			composer.setRequest_method("POST");
			composer.setData_type(1);
			composer.setIs_credential(true);
			composer.setIs_encrypted(true);
			composer.setIs_show_progress(true);
			composer.setIs_cancelable(true);
			composer.setMessageProcess(new MessageProcess() {
				@Override
				public void afterProcess (BaseMessage baseMessage) {
					KeretaMessage response = new KeretaMessage(baseMessage);
					if (response.isOK()) {
						// Slots 18 and 20 are read as the adult and infant counts, the same counts
						// labelled Dewasa and Bayi in refreshBookData; a value that is not a
						// number counts as 0.
						int dewasa = Var.toInt(trainBookDataHolder.getAdditional_data().get(18), 0);
						int bayi = Var.toInt(trainBookDataHolder.getAdditional_data().get(20), 0);

						// When there are more infants than adults, this raises the adult count to
						// the infant count, so the number passed to the seat picker is never below
						// the infant count; 1 adult and 2 infants pass 2.
						if (dewasa < bayi)
							dewasa += bayi - dewasa;

						// Opening KeretaSeatActivity under SEAT_CHANGE_REQUEST_CODE routes its
						// result to onActivityResult. The bundle carries slots 16 and 17, the
						// adjusted adult count, and slot 60 of the server response.
						Affinity.listen(
                                KeretaBookingActivity.this,
                                KeretaSeatActivity.class,
                                KeretaBookingActivity.SEAT_CHANGE_REQUEST_CODE,
                                KeretaSeatActivity.composeBundle(
                                        book_code,
                                        trainBookDataHolder.getAdditional_data().get(16),
                                        trainBookDataHolder.getAdditional_data().get(17),
                                        dewasa,
                                        response.getValueFromAdditional_data(60)
                                ));
					}
					else {
						// A cancelled request shows the generic terminated message; any other
						// failure shows the server's description.
						if (response.isCancelled())
							Affinity.info(KeretaBookingActivity.this, false, getString(R.string.warning_process_terminated));
						else
							Affinity.info(KeretaBookingActivity.this, false, response.getMessageDescription());
					}
				}
				@Override
				public void backgroundProcess (long processID, long total, boolean isSuccess) { }
				@Override
				public void preProcess () { }
			});
			
			MessageSender sender = new MessageSender(this, composer);
			sender.setRequestMessage(message);
			sender.execute();
		}
		else if (v.getId() == R.id.booking_cancel) {
			KeretaCancelFragment fragment = new KeretaCancelFragment();
			// The cancel dialog fragment receives a reason title and the booking code from slot 1.
			fragment.setArguments(fragment.setupDefaultBundle("Alasan Pembatalan Booking", trainBookDataHolder.getAdditional_data().get(1)));
		    fragment.show(getSupportFragmentManager(), "kereta_cancel");
		}
		else if (v.getId() == R.id.booking_etiket && lastPaidMessage != null) {
            // Runs only after a pay response exists in this activity. The progress dialog shown
            // here is hidden on every outcome below.
            final MessageSendingDialog progress = new MessageSendingDialog(this, null);
            progress.show();

            final String reff_id = lastPaidMessage.getValueFromIncludes("reff_id");
            final String filename = "BebasBayar - E-Tiket " + reff_id + ".pdf";
            // The invoice base URL comes from the config session map, with the payment's reff_id
            // appended to the ticket path.
            final String url = configSession.retrieveMap("prop:conf:url", "invoice") + "invoice/tiket/kai/" + reff_id;
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            // OkHttp calls these callbacks on a background thread, so all dialog and view work
            // below goes to the main thread through runOnUiThread or failEtiket.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure (Call call, IOException e) {
                    failEtiket(progress);
                }

                @Override
                public void onResponse (Call call, Response response) {
                    try {
                        // A non-success status closes the unread body before reporting failure,
                        // which releases the response.
                        if (!response.isSuccessful()) {
                            response.body().close();
                            failEtiket(progress);
                            return;
                        }
                        // The whole body is read as a string here, off the main thread, and only
                        // the finished content is handed to the UI runnable.
                        final String finalContent = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run () {
                                progress.hide();
                                // The reff_id doubles as the service message id when it is
                                // numeric; otherwise the current time, cast to int, is used.
                                ServiceMessage send = new ServiceMessage("pdf_stream", Var.toInt(reff_id, (int) System.currentTimeMillis()));
                                send.setData(finalContent);
                                Affinity.send_service(KeretaBookingActivity.this, send, filename);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        failEtiket(progress);
                    }
                }
            });
		}
		else if (v.getId() == R.id.booking_save) {
			// Saving uses the holder's reff_id rather than lastPaidMessage, so it works for
			// bookings that were already paid when the screen opened.
			String id = trainBookDataHolder.getReff_id();
            String filename = "BebasBayar - E-Tiket " + id + ".pdf";
            // The inner ticket URL switches the invoice base from https to http and asks for the
            // lite version. It is then URL-encoded and passed as the url parameter of a PDF
            // request on the invoice base, which Affinity.download_file fetches under the given
            // file name.
            String url = configSession.retrieveMap("prop:conf:url", "invoice").replace("https", "http") + "invoice/tiket/kai/" + id + "?lite=true";
            Affinity.download_file(
                    this,
                    filename,
                    configSession.retrieveMap("prop:conf:url", "invoice") + "?ispdf=pdf&url=" + URLEncoder.encode(url));
		}
		else if (v.getId() == R.id.btn_pay) {
			// Adult, child and infant counts come from slots 18, 19 and 20, each defaulting to 0
			// when the value is not a number.
			int dewasa = Var.toInt(trainBookDataHolder.getAdditional_data().get(18), 0);
			int anak = Var.toInt(trainBookDataHolder.getAdditional_data().get(19), 0);
			int bayi = Var.toInt(trainBookDataHolder.getAdditional_data().get(20), 0);
            // Each seat is prefixed with a comma, and the leading comma is dropped when slot 56 is
            // set: seats 2A and 3B give ",2A,3B" and then "2A,3B".
            String selected_seats_string = "";
			for (String seat : selected_seats)
				selected_seats_string += "," + seat;
			KeretaMessage message;
            // Infants beyond the adult count are moved into the adult count, so the sent infant
            // count never exceeds adults. For example, 1 adult and 3 infants become 3 adults and 1
            // infant, and slot 85 still holds a total of 4.
            if (bayi > dewasa) {
                int overflow = bayi - dewasa;
                dewasa += overflow;
                bayi -= overflow;
            }

            message = new KeretaMessage(appSession.retrieve("prop:app:merchantid"), appSession.retrieve("prop:app:merchantpin"));
            message.setProcessingProductCode("NKAIPAY");
            // The voucher code is attached only when one is applied; a null or empty code sends no
            // jenis_struk.
            if (voucherCode != null && !voucherCode.equals("")){
                message.setIncludesValue("jenis_struk", voucherCode);
            }
            // The includes carry the reference, the amount from slot 57 and the customer id from
            // slot 0, separately from the numbered slots below.
            message.setIncludesValue("reff_id", trainBookDataHolder.getReff_id());
            message.setIncludesValue("amount", trainBookDataHolder.getAdditional_data().get(57));
            message.setIncludesValue("customer_id_1", trainBookDataHolder.getAdditional_data().get(0));

			// Counts are written as strings, and slot 85 holds their sum after the infant
			// adjustment above.
			message.setAdditional_dataValue(18, dewasa+"");
			message.setAdditional_dataValue(19, anak+"");
			message.setAdditional_dataValue(20, bayi+"");
			message.setAdditional_dataValue(85, (dewasa + anak + bayi) + "");
			message.setAdditional_dataValue(10, trainBookDataHolder.getAdditional_data().get(10));
			message.setAdditional_dataValue(11, trainBookDataHolder.getAdditional_data().get(11));
			message.setAdditional_dataValue(15, trainBookDataHolder.getAdditional_data().get(15));
			message.setAdditional_dataValue(87, trainBookDataHolder.getAdditional_data().get(87));
			message.setAdditional_dataValue(16, trainBookDataHolder.getAdditional_data().get(16));
			message.setAdditional_dataValue(91, trainBookDataHolder.getAdditional_data().get(91));
			message.setAdditional_dataValue(12, trainBookDataHolder.getAdditional_data().get(12));
			message.setAdditional_dataValue(89, trainBookDataHolder.getAdditional_data().get(89));
			message.setAdditional_dataValue(93, trainBookDataHolder.getAdditional_data().get(93));
			message.setAdditional_dataValue(94, trainBookDataHolder.getAdditional_data().get(94));
			message.setAdditional_dataValue(95, trainBookDataHolder.getAdditional_data().get(95));
			
			// The booking code from slot 1 is sent twice, in slot 55 and in slot 1 itself.
			message.setAdditional_dataValue(55, trainBookDataHolder.getAdditional_data().get(1));
			message.setAdditional_dataValue(0, trainBookDataHolder.getAdditional_data().get(0));
			message.setAdditional_dataValue(1, trainBookDataHolder.getAdditional_data().get(1));
			message.setAdditional_dataValue(21, trainBookDataHolder.getAdditional_data().get(21));
			message.setAdditional_dataValue(57, trainBookDataHolder.getAdditional_data().get(57));
			message.setAdditional_dataValue(58, trainBookDataHolder.getAdmin());
			message.setAdditional_dataValue(82, "TUNAI");
			message.setAdditional_dataValue(86, trainBookDataHolder.getAdditional_data().get(59));
			
			// Slots 88 and 90 get the station names for the origin and destination codes in slots
			// 10 and 11; a code missing from rute_map gives a null lookup.
			message.setAdditional_dataValue(88, rute_map.get(trainBookDataHolder.getAdditional_data().get(10)));
			message.setAdditional_dataValue(90, rute_map.get(trainBookDataHolder.getAdditional_data().get(11)));
			
			message.setAdditional_dataValue(56, selected_seats_string.substring(1));

			MessageComposer messageComposer = new MessageComposer(1, "");
			messageComposer.setRequest_method("POST");
			messageComposer.setData_type(1);
			messageComposer.setIs_credential(true);
			messageComposer.setIs_encrypted(true);
			messageComposer.setIs_show_progress(true);
			messageComposer.setMessageProcess(new MessageProcess() {
				@Override
				public void afterProcess (BaseMessage baseMessage) {
					// This is assigned on every response, so from the first pay attempt onward the
					// e-ticket branch is no longer skipped for a null value.
					lastPaidMessage = new KeretaMessage(baseMessage);
					if (lastPaidMessage.isOK()){
						// On success the booking is removed from the session before the dialog, so
						// a later back press leaves out the hint about reopening it, because that
						// hint is added only for a non-empty session entry.
						dataSession.remove("prop:temp:train:book");
						Affinity.info(KeretaBookingActivity.this, 1, getString(R.string.title_info), lastPaidMessage.getMessageDescription(), new BBCallback<Boolean>() {
							@Override
							public void do_callback (int task_id, Boolean param) {
								// Runs after the user closes the success dialog. It moves the
								// stepper to its second step and swaps the unpaid panel for the
								// paid one.
								booking_stepper.setCurrent_position(1);
								ActionBar ab = getSupportActionBar();
								if (ab != null)
									ab.setTitle(R.string.info_trx_success);

								// The paid label replaces the after-voucher total label when that
								// row is showing, and the plain total label otherwise.
								if (findViewById(R.id.layout_price_total_after_voucher).isShown()) {
									((TextView) findViewById(R.id.booking_label_voucher)).setText(R.string.train_label_paid);
								} else {
									((TextView) findViewById(R.id.booking_label)).setText(R.string.train_label_paid);
								}
								findViewById(R.id.booking_panel_paid).setVisibility(View.VISIBLE);
								findViewById(R.id.booking_panel_unpaid).setVisibility(View.GONE);
								findViewById(R.id.layout_deposit).setVisibility(View.GONE);
								findViewById(R.id.booking_seat_change).setVisibility(View.GONE);
							}
						});
					}
					else if (lastPaidMessage.isBalanceInsufficient()){
						// An insufficient balance offers a deposit, and only a positive answer
						// opens DepositActivity.
						Affinity.confirm(KeretaBookingActivity.this, R.drawable.bb_cash_deposit,
								getString(R.string.error_balance_insufficient),
								getString(R.string.info_deposit_endorsement, lastPaidMessage.getMessageDescription()),
								new BBCallback<Boolean>() {
									@Override
									public void do_callback (int task_id, Boolean param) {
										if (param)
											Affinity.launch(KeretaBookingActivity.this, DepositActivity.class);
									}
								}
						);
					}
					else Affinity.info(KeretaBookingActivity.this, false, lastPaidMessage.getMessageDescription());
				}
				@Override
				public void backgroundProcess (long processID, long total, boolean isSuccess) { }
				@Override
				public void preProcess () { }
			});
			MessageSender sender = new MessageSender(this, messageComposer);
			sender.setRequestMessage(message);
			sender.execute();
		}
		else if (v.getId() == R.id.btn_train_voucher){
		    // The voucher button is a toggle. With a code applied, it hides the voucher rows,
		    // restores the total colour and clears the code. Without one, it opens the voucher
		    // dialog for the amount in slot 57.
		    if (voucherCode != null && !voucherCode.isEmpty()) {
                findViewById(R.id.layout_price_voucher).setVisibility(View.GONE);
                findViewById(R.id.divider_price_voucher).setVisibility(View.GONE);
                findViewById(R.id.layout_price_total_after_voucher).setVisibility(View.GONE);
                findViewById(R.id.divider_price_total_after_voucher).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.price_total)).setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorNominal, null));
                setVoucherCode("");
                ((Button) findViewById(R.id.btn_train_voucher)).setText(getString(R.string.btn_voucher));
            } else {
                VoucherHelper.showDialog(this, "TKAI", Var.toInt(trainBookDataHolder.getAdditional_data().get(57), 0), new VoucherHelper.VoucherCallback() {
                    @Override
                    public void onVoucherSucces (BaseMessage baseMessage) {
                        String keterangan = Var.toString(baseMessage.getItem("keterangan"), "Voucher tersedia");
                        Affinity.info(KeretaBookingActivity.this, true, keterangan);

                        // The success payload is read as a map whose data entry holds nominal,
                        // nominal_voucher and a detail_voucher map; the kode_voucher in
                        // detail_voucher becomes the applied code.
                        HashMap<String, Object> data = (HashMap<String, Object>) baseMessage.getItem("data");
                        HashMap<String, Object> detailVoucher = (HashMap<String, Object>) data.get("detail_voucher");
                        Double nominal = Var.toDouble(data.get("nominal"), 0.0);
                        Double nominalVoucher = Var.toDouble(data.get("nominal_voucher"), 0.0);
                        Double discount = Var.toDouble(trainBookDataHolder.getAdditional_data().get(60), 0.0);
                        Double admin = Var.toDouble(trainBookDataHolder.getAdmin(), 0.0);
                        // The total after the voucher is nominal minus the voucher value plus
                        // admin and the slot 60 amount; 200000 nominal, 25000 voucher, 7500 admin
                        // and 0 give 182500.
                        Double totalDiskon = nominal - nominalVoucher + admin + discount;

                        findViewById(R.id.layout_price_voucher).setVisibility(View.VISIBLE);
                        findViewById(R.id.divider_price_voucher).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.price_voucher)).setText(Locales.money(nominalVoucher.doubleValue()));
                        findViewById(R.id.layout_price_total_after_voucher).setVisibility(View.VISIBLE);
                        findViewById(R.id.divider_price_total_after_voucher).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.price_total_after_voucher)).setText(Locales.money(totalDiskon.doubleValue()));
                        setVoucherCode(detailVoucher.get("kode_voucher").toString());
                        ((Button) findViewById(R.id.btn_train_voucher)).setText(getString(R.string.btn_voucher_delete));
                    }

                    // Failure and cancel leave the screen and voucherCode unchanged.
                    @Override
                    public void onVoucherFailed () {

                    }

                    @Override
                    public void onVoucherCancel () {

                    }
                });
            }

        }
		else if (v.getId() == R.id.label_deposit){
			Affinity.launch(this, DepositActivity.class);
		}
		else if (v.getId() == R.id.booking_report) {
			// The report opens a centred email dialog whose width is the screen width less twice
			// the padding below.
			View view = View.inflate(this, R.layout.component_input_email, null);
			int screenwidth = getResources().getDisplayMetrics().widthPixels;
			// The padding is the dimension divided by density, which scales its pixel value back
			// down; the passenger list margins use the same formula.
			int padding = (int) (getResources().getDimension(R.dimen.bb_xxlarge_padding) / getResources().getDisplayMetrics().density);
			final DialogPlus dialog = DialogPlus.newDialog(this)
					.setContentHolder(new ViewHolder(view))
					.setContentWidth(screenwidth - (padding * 2))
					.setGravity(Gravity.CENTER)
					.create();
			dialog.show();

			View holder_view = dialog.getHolderView();
			final EditText email = (EditText) holder_view.findViewById(R.id.field_email);
			// When an email is stored, it is filled in 500 ms later, and only if the dialog is
			// still showing by then.
			if (!appSession.retrieve("prop:app:email").isEmpty()) {
				final Handler handler = new Handler();
				final Runnable prefill = new Runnable() {
					@Override
					public void run () {
						if (dialog.isShowing()) {
							email.setText(appSession.retrieve("prop:app:email"));
						}
					}
				};
				handler.postDelayed(prefill, 500);
			}
			
			holder_view.findViewById(R.id.btn_container).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					// The address must fully match the pattern from the string resources before
					// any request is sent; otherwise only an invalid-email message appears.
					Pattern pattern = Pattern.compile(getString(R.string.pattern_email));
					Matcher matcher = pattern.matcher(email.getText().toString());
					if (matcher.matches()) {
                        String id = trainBookDataHolder.getReff_id();
                        // The invoice ticket URL gets the URL-encoded address as the email
                        // parameter; only the response status is used, never its body.
                        String url = configSession.retrieveMap("prop:conf:url", "invoice") + "invoice/tiket/kai/" + id + "?email=" + URLEncoder.encode(email.getText().toString());
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder().url(url).build();
                        client.newCall(request).enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure (Call call, IOException e) {
                                KeretaBookingActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run () {
                                        Affinity.info(KeretaBookingActivity.this, false, "Gagal mendapat response dari server, mohon ulangi beberapa saat lagi");
                                    }
                                });
                            }

                            @Override
                            public void onResponse (Call call, Response response) throws IOException {
                                // The status is read and the body closed on the background thread,
                                // and the main thread receives only the boolean. The dialog is
                                // dismissed on success and stays open on failure, so the user can
                                // retry.
                                final boolean success = response.isSuccessful();
                                response.body().close();
                                KeretaBookingActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run () {
                                        if (success) {
                                            dialog.dismiss();
                                            Affinity.info(KeretaBookingActivity.this, true, "Email sukses terkirim");
                                        }
                                        else Affinity.info(KeretaBookingActivity.this, false, "Email gagal terkirim, mohon ulangi beberapa saat lagi");
                                    }
                                });
                            }
                        });
                    }
					else Affinity.info(KeretaBookingActivity.this, false, "Email tidak valid");
				}
			});
		}
		else {
			super.onClick(v);
		}
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Only an OK result from the seat picker changes anything; a cancelled picker leaves the
		// booking as it was.
		if (requestCode == SEAT_CHANGE_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				Bundle b = data.getExtras();
				String adult_subclass = b.getString("KSA62");
				// The string under KSA62 is written for every adult below, while the two lists
				// under KSA65 and KSA66 fill per-adult slots.
				ArrayList<String> adult_seat_passanger = Var.toArrayList(b.getStringArrayList("KSA65"));
				ArrayList<String> adult_seat_coach = Var.toArrayList(b.getStringArrayList("KSA66"));
				
				// Each adult owns four consecutive slots; list item i goes to slot 65 + 4i, so the
				// second adult's value lands in slot 69, which refreshTicketData reads as the
				// first part of the seat label.
				for (int i = 0; i < adult_seat_passanger.size(); i++) {
					trainBookDataHolder.getAdditional_data().set((i * 4) + 65, adult_seat_passanger.get(i));
				}
				// Items from KSA66 go to slot 66 + 4i, which refreshTicketData appends as the
				// second part of the seat label.
				for (int i = 0; i < adult_seat_coach.size(); i++) {
					trainBookDataHolder.getAdditional_data().set((i * 4) + 66, adult_seat_coach.get(i));
				}
				// Slot 64 + 4i gets the same value for each adult counted in slot 18, regardless
				// of the list sizes above.
				int adult_count = Var.toInt(trainBookDataHolder.getAdditional_data().get(18), 0);
				for (int i = 0; i < adult_count; i++) {
					trainBookDataHolder.getAdditional_data().set((i * 4) + 63 + 1, adult_subclass);
				}
				// The updated holder is written back to the session, so onCreate reads the new
				// seats if the booking is opened again. Only the passenger list is redrawn,
				// because route and prices are not touched here.
				dataSession.store("prop:temp:train:book", TrainBookDataHolder.toJSON(trainBookDataHolder));
				refreshTicketData();
			}
		}
		else super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed () {
		// The session entry only decides whether the reopen hint is added; it is empty after a
		// successful payment in this activity.
		String json = dataSession.retrieve("prop:temp:train:book");
		// A booking that was paid when the screen opened closes without asking; otherwise the user
		// must confirm, and only a yes calls Affinity.purge with KeretaActivity.
		if (trainBookDataHolder.isPaid()) finish();
		else Affinity.confirm(
                this,
                "Konfirmasi Pindah Halaman",
                "Apakah Anda yakin akan kembali ke Menu Kereta?"
                        + (json.isEmpty() ? "" : "\nHalaman ini dapat diakses melalui tombol " + getString(R.string.train_last_book_data) + " di menu kereta sampai selesai pembayaran, pembatalan, atau pindah kursi."),
                new BBCallback<Boolean>() {
                    @Override
                    public void do_callback (int task_id, Boolean param) {
                        if (param) Affinity.purge(KeretaBookingActivity.this, KeretaActivity.class);
                    }
                }
        );
	}
	
	/**
	 * Fills the route, schedule, class and price views from the holder's slots, then resolves the
	 * cashback either from the holder or through an asynchronous lookup.
	 */
	private void refreshBookData() {
		String date_source = trainBookDataHolder.getAdditional_data().get(12);
		String date_format = "yyyyMMdd";
		String date_pretty_format = "dd-MMMM-yyyy";
		// Slot 12 holds a yyyyMMdd date, reformatted to day, month name and year joined by dashes.
		// Splitting with limit 2 keeps the day first and month-year second, and the first three
		// characters of the second part label the departure.
		String date_result = DateTime.parse(date_source, date_format, date_pretty_format);
		String date_tuple[] = date_result.split("-", 2);
		
		((TextView) findViewById(R.id.booking_date)).setText(date_result.replaceAll("-", " "));
		String code = trainBookDataHolder.getAdditional_data().get(1);
		((TextView) findViewById(R.id.booking_code)).setText(code);
		
		// get the data to put in
		String train_name = trainBookDataHolder.getAdditional_data().get(87);
		String ori = trainBookDataHolder.getAdditional_data().get(10);
		String des = trainBookDataHolder.getAdditional_data().get(11);
		String dep_time = trainBookDataHolder.getAdditional_data().get(89);
		String arv_time = trainBookDataHolder.getAdditional_data().get(91);
		// Slots 89 and 91 hold four-digit times, so 0830 becomes 08:30; the colon is stripped
		// again for TicketingHelper.getDuration.
		String dep_full = dep_time.substring(0, 2) + ":" + dep_time.substring(2);
		String arv_full = arv_time.substring(0, 2) + ":" + arv_time.substring(2);
		
		String train_class = trainBookDataHolder.getAdditional_data().get(15);
		String class_name = trainBookDataHolder.getAdditional_data().get(16);
		String subclass_name = trainBookDataHolder.getAdditional_data().get(17);
		
		// Train names starting with ARS get their own logo; all others get the default one.
		int icon_id = train_name.startsWith("ARS") ? R.drawable.ic_bb_logo_ars : R.drawable.ic_bb_logo_kai;
        ((ImageView) findViewById(R.id.crt_train_icon)).setImageResource(icon_id);
		((TextView) findViewById(R.id.crt_train_name)).setText(train_name);
		((TextView) findViewById(R.id.crt_train_class)).setText(class_name + " - Subklas: " + subclass_name);
		
		((TextView) findViewById(R.id.tf_org)).setText(Var.toString(rute_map.get(ori), ori));
		((TextView) findViewById(R.id.tf_des)).setText(Var.toString(rute_map.get(des), des));
		
		// tf_org and tf_des already got plain text above and are then built as two pieces: the
		// station name in black, and the code in parentheses in gray on a new line.
		BabushkaText tf_org = (BabushkaText) findViewById(R.id.tf_org);
		tf_org.addPiece(new BabushkaText.Piece.Builder(Var.toString(rute_map.get(ori), ori)).textColor(ResourcesCompat.getColor(getResources(), R.color.Black, null)).build());
		tf_org.addPiece(new BabushkaText.Piece.Builder(Var.toString("\n(" + ori + ")", "")).textColor(ResourcesCompat.getColor(getResources(), R.color.Gray, null)).build());
		tf_org.display();
		
		BabushkaText tf_dep_time = (BabushkaText) findViewById(R.id.tf_dep_time);
		tf_dep_time.addPiece(new BabushkaText.Piece.Builder(dep_full + "\n").textSizeRelative(1.2f).build());
		tf_dep_time.addPiece(new BabushkaText.Piece.Builder(date_tuple[0] + " " + date_tuple[1].substring(0, 3)).textSizeRelative(0.7f).build());
		tf_dep_time.display();
		
		BabushkaText tf_des = (BabushkaText) findViewById(R.id.tf_des);
		tf_des.addPiece(new BabushkaText.Piece.Builder(Var.toString(rute_map.get(des), des)).textColor(ResourcesCompat.getColor(getResources(), R.color.Black, null)).build());
		tf_des.addPiece(new BabushkaText.Piece.Builder(Var.toString("\n(" + des + ")", "")).textColor(ResourcesCompat.getColor(getResources(), R.color.Gray, null)).build());
		tf_des.display();
		
		// Slot 13 is the arrival date, the next day for an overnight train.
		String arv_tuple[] = DateTime.parse(trainBookDataHolder.getAdditional_data().get(13), date_format, date_pretty_format).split("-", 2);
		BabushkaText tf_arv_time = (BabushkaText) findViewById(R.id.tf_arv_time);
		tf_arv_time.addPiece(new BabushkaText.Piece.Builder(arv_full + "\n").textSizeRelative(1.2f).build());
		tf_arv_time.addPiece(new BabushkaText.Piece.Builder(arv_tuple[0] + " " + arv_tuple[1].substring(0, 3)).textSizeRelative(0.7f).build());
		tf_arv_time.display();
		
		((TextView) findViewById(R.id.tf_duration)).setText( TicketingHelper.getDuration(dep_full.replace(":", ""), arv_full.replace(":", "")) );
		
		// Slot 57 is the base amount and slot 60 the channel discount. The adult line is the slot
		// 93 price times the slot 18 count, and the infant line is the slot 95 price times the
		// slot 20 count.
		double nominal = Var.toDouble(trainBookDataHolder.getAdditional_data().get(57), 0.0);
		double admin = Var.toDouble(trainBookDataHolder.getAdmin(), 0.0);
		double diskon_channel = Var.toDouble(trainBookDataHolder.getAdditional_data().get(60), 0.0);
		((TextView) findViewById(R.id.label_price_adult)).setText(trainBookDataHolder.getAdditional_data().get(18) + "x Dewasa");
		((TextView) findViewById(R.id.price_adult)).setText(Locales.money(
				(Var.toInt(trainBookDataHolder.getAdditional_data().get(93),0)) *
						(Var.toInt(trainBookDataHolder.getAdditional_data().get(18),0))));
		// The infant price row is hidden when the count in slot 20 is zero or not a number.
		if (Var.toInt(trainBookDataHolder.getAdditional_data().get(20),0) > 0){
			((TextView) findViewById(R.id.label_price_infant)).setText(trainBookDataHolder.getAdditional_data().get(20) + "x Bayi");
			((TextView) findViewById(R.id.price_infant)).setText(Locales.money(
					(Var.toInt(trainBookDataHolder.getAdditional_data().get(95),0)) *
							(Var.toInt(trainBookDataHolder.getAdditional_data().get(20),0))));
		}
		else findViewById(R.id.layout_price_infant).setVisibility(View.GONE);

		((TextView) findViewById(R.id.price_admin)).setText(Locales.money(admin));
		((TextView) findViewById(R.id.price_diskon_channel)).setText(Locales.money(diskon_channel));
		// The total adds nominal, admin and the slot 60 amount, so 100000, 7500 and 0 show 107500;
		// the cashback lookup below receives this same total.
		double total = nominal + admin + diskon_channel;
		((TextView) findViewById(R.id.price_total)).setText(Locales.money(total));
		
		// A stored positive cashback is shown directly. An empty, non-numeric or zero value starts
		// a TicketingHelper lookup for TKAI with the total, and its callback writes the result,
		// defaulting to 0.
		if (trainBookDataHolder.getCashback() != null && !trainBookDataHolder.getCashback().isEmpty() && Var.toInt(trainBookDataHolder.getCashback(), 0) > 0) {
			((TextView) findViewById(R.id.cashback_price)).setText(Locales.money(trainBookDataHolder.getCashback()));
		}
		else {
			TicketingHelper.getCashback(this, "TKAI", total, new BBCallback() {
				@Override
				public void do_callback (int task_id, Object param) {
					((TextView) findViewById(R.id.cashback_price)).setText(Locales.money(Var.toString(param, "0")));
				}
			});
		}
	}
	
	/**
	 * Rebuilds the passenger panel from scratch: one four-line entry and divider per adult, then
	 * per infant. It also refills selected_seats from the adult seats.
	 */
	private void refreshTicketData() {
		selected_seats.clear();
		
		ArrayList<String> train_passenger_data = trainBookDataHolder.getAdditional_data();
		
		LinearLayout parent = (LinearLayout) findViewById(R.id.train_passenger_panel);
		// Removing the old views first keeps repeated calls, such as the one after a seat change,
		// from duplicating entries.
		parent.removeAllViews();
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		int padding = (int) (getResources().getDimension(R.dimen.bb_large_padding) / getResources().getDisplayMetrics().density);
		params.setMargins(padding, padding, 0, padding);

		// a counts adults in step with i, so a*4 and i*4 address the same four-slot block.
		int a = 0;
		for (int i = 0; i < Var.toInt(train_passenger_data.get(18), 0); i++) {
			// For adult i, the block gives slot 21 + 4i as the name, 24 + 4i as the ID, 64 + 4i
			// after the slot 16 value, and 65 + 4i and 66 + 4i as the two seat parts; adult 2
			// reads slots 25, 28, 68, 69 and 70.
			String the_coach = train_passenger_data.get(a * 4 + 63 + 2);
			String the_row = train_passenger_data.get((a*4) + 65 + 1);
			selected_seats.add(the_coach + the_row);
			// The text is HTML with a bold heading and line breaks, rendered through
			// Compat.Html_fromHtml into a fixed four-line TextView.
			String text = "<b>Penumpang Dewasa " + (i+1) + "</b><br>" +
					train_passenger_data.get(i * 4 + 21) + "<br>" +
					"ID - " + train_passenger_data.get((a*4) + 21 + 3) + "<br>" +
					train_passenger_data.get(15 + 1) + " " + train_passenger_data.get((a*4) + 63 + 1) + " - " +
					the_coach + the_row;

			TextView tf = new TextView(this);
			tf.setAllCaps(false);
			tf.setTextSize(13f);
			tf.setLines(4);
			tf.setLayoutParams(params);
			tf.setText(Compat.Html_fromHtml(text));
            tf.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorHeading, null));
			parent.addView(tf);

			View v = new View(this);
			v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
			v.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorDivider, null));
			parent.addView(v);

			a++;
		}

		// Infants use two-slot blocks starting at 45. Slot 45 + 2i is split on # and its first
		// field is the name, and slot 46 + 2i is shown as the birth date; infant 2 reads slots 47
		// and 48.
		for (int i = 0; i < Var.toInt(train_passenger_data.get(20), 0); i++) {
			String[] passenger_data_temp = train_passenger_data.get((i * 2) + 45).split("#");
			String text = "<b>Penumpang Bayi " + (i+1) + "</b><br>" +
					Var.getIgnoreBound(passenger_data_temp, 0, "") + "<br>" +
					"Tanggal lahir " + train_passenger_data.get((i * 2) + 46) + "<br>" +
					"Dipangku";

			TextView tf = new TextView(this);
			tf.setAllCaps(false);
			tf.setTextSize(13f);
			tf.setLines(4);
			tf.setLayoutParams(params);
			tf.setText(Compat.Html_fromHtml(text));
            tf.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorHeading, null));
			parent.addView(tf);

			View v = new View(this);
			v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
			v.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorDivider, null));
			parent.addView(v);
		}
	}

	/**
	 * After any showcase is dismissed, the scroll view returns to the top 500 ms later, whatever
	 * the showcase id or index.
	 */
	@Override
	public void onShowcaseDismiss (String show_case_id, MaterialShowcaseView showCaseView, int index) {
		final Handler handler = new Handler();
		final Runnable scroller = new Runnable() {
			@Override
			public void run () {
				((NestedScrollView) findViewById(R.id.train_scroll)).fullScroll(View.FOCUS_UP);
			}
		};
		handler.postDelayed(scroller, 500);
	}

	/**
	 * Every showcase set and index points at the seat-change button.
	 */
	@Override
	public View getViewForShowCase (String set_code, @StringRes int index) {
		return findViewById(R.id.booking_seat_change);
	}

    /**
     * Hides the progress dialog and shows the server-failure message on the main thread, so it can
     * be called from OkHttp's background callbacks.
     */
    private void failEtiket (final MessageSendingDialog progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                progress.hide();
                Affinity.info(KeretaBookingActivity.this, false, "Gagal mendapat response dari server, mohon ulangi beberapa saat lagi");
            }
        });
    }

    /**
     * A null or empty value means no voucher for payment; the voucher button passes an empty
     * string when removing one.
     */
    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    /**
     * Adapter results are ignored, and the interface method has an empty body.
     */
    @Override
	public void adapterResult (BaseAdapter adapter, Object selected_item, int selected_index) { }

	@Override
	public Activity getShowcaseInvoker () {return this;}
}
