/*
 * Renders booking search results for BookingSearchActivity, where each item is one
 * semicolon-separated string with fields read by fixed index. Binding decodes a row into airline,
 * route, times, price and passenger count, picks a logo from the airline map, and decides which
 * action buttons to show. The detail and refund buttons open other activities through
 * Affinity.listen. The payment button builds a bottom dialog that shows cashback, lets the user
 * apply or remove a voucher and then pays. When the payment call returns, the dialog reports
 * "kodebooking::maskapai" and the row position back to the invoker. The voucher code the dialogs
 * send is kept in one adapter-level field that is cleared when each dialog opens.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.holder.TicketDataHolder;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.TicketingHelper;
import com.bm.sc.bebasbayar.helper.VoucherHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.activity.ticket.BookingDetailActivity;
import com.bm.sc.bebasbayar.ui.activity.ticket.BookingRefundActivity;
import com.bm.sc.bebasbayar.ui.activity.ticket.BookingSearchActivity;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Locales;
import com.orhanobut.dialogplus.DialogPlus;

import java.util.Date;
import java.util.HashMap;

public class BookingSearchAdapter extends BaseAdapter<String, BookingSearchAdapter.ViewHolder>{

    /**
     * Holds the views of one booking row, looked up once per inflated layout so binding does not
     * search the view tree again.
     */
    class ViewHolder  extends RecyclerView.ViewHolder{
        TextView csb_bookcode, csb_status, csb_date_time_depart, csb_origination, csb_date_time_arrive, csb_destination, csb_price, csb_pax, csb_bookdate;
        ImageView csb_icon;
        Button btn_refund, btn_payment, btn_detail;
        View csb_control;

        public ViewHolder(View itemView) {
            super(itemView);
            csb_bookcode = (TextView)itemView.findViewById(R.id.csb_bookcode);
            csb_status = (TextView)itemView.findViewById(R.id.csb_status);
            csb_date_time_depart = (TextView)itemView.findViewById(R.id.csb_date_time_depart);
            csb_origination = (TextView)itemView.findViewById(R.id.csb_origination);
            csb_date_time_arrive = (TextView)itemView.findViewById(R.id.csb_date_time_arrive);
            csb_destination = (TextView)itemView.findViewById(R.id.csb_destination);
            csb_price = (TextView)itemView.findViewById(R.id.csb_price);
            csb_pax = (TextView)itemView.findViewById(R.id.csb_pax);
            csb_bookdate = (TextView)itemView.findViewById(R.id.csb_bookdate);
            csb_icon = (ImageView)itemView.findViewById(R.id.csb_icon);
            btn_refund = (Button)itemView.findViewById(R.id.btn_refund);
            btn_payment = (Button)itemView.findViewById(R.id.btn_payment);
            btn_detail = (Button)itemView.findViewById(R.id.btn_detail);
            csb_control = itemView.findViewById(R.id.csb_control);
        }
    }

    /**
     * Airline entities used for logos and names, looked up first by "airline_prefix" and then by
     * the airline code alone.
     */
    private HashMap<String, ProdukListEntity> icon_map;
    /**
     * Maps route codes to display names; built once from the session, so route data stored later
     * is not seen by this adapter.
     */
    private HashMap<String, String> rute_map;

    /**
     * Voucher code that the next payment sends; empty means no voucher.
     */
    private String voucher = "";

    /**
     * Both maps are loaded once here; a missing "prop:temp:route" session value is parsed as an
     * empty string.
     */
    public BookingSearchAdapter(AdapterInvoker<String> invoker) {
        super(invoker);
        icon_map = TicketingHelper.getMaskapaiMap();
        rute_map = MessageParser.parsePesawatRoute(Var.toString(new DataSession(invoker.getInvokerActivity()).retrieve("prop:temp:route"), ""));
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<String> invoker) {
        // Only BookingSearchActivity may host this adapter.
        return invoker.getInvokerActivity() instanceof BookingSearchActivity;
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_search_booking;
    }

    @Override
    protected BookingSearchAdapter.ViewHolder getViewHolder(View v, int viewType) {
        return new BookingSearchAdapter.ViewHolder(v);
    }

    @Override
    protected void bindLayoutInflated(BookingSearchAdapter.ViewHolder holder, final int position) {
        // String.split drops trailing empty fields, so high indices such as 36 or 37 can fall past
        // the array end; each lookup below passes its own default for that case.
        String[] item = collection.get(position).split(";");
        final String state = Var.getIgnoreBound(item, 34, "");
        final String paymentCode = Var.getIgnoreBound(item, 36, "");
        final String statusBooking = Var.getIgnoreBound(item, 33, "-");
        final String dep_date_time = Var.getIgnoreBound(item, 4, "-") + " " + Var.getIgnoreBound(item, 21, "-");
        final String arrive_date_time = Var.getIgnoreBound(item, 4, "-") + " " + Var.getIgnoreBound(item, 22, "-");
        final String maskapai = Var.getIgnoreBound(item, 37, "-");
        final String reffid = Var.getIgnoreBound(item, 0, "-");
        final String kodebooking = Var.getIgnoreBound(item, 2, "-");
        // An origin code with no route-map entry is shown as the raw code; destination below works
        // the same way.
        final String origin = Var.toString(rute_map.get(Var.getIgnoreBound(item, 10, "-")), Var.getIgnoreBound(item, 10, "-"));
        final String destination = Var.toString(rute_map.get(Var.getIgnoreBound(item, 11, "-")), Var.getIgnoreBound(item, 11, "-"));
        // haspaid needs both the ISSUED state and payment code "00"; issued checks the state
        // alone, with case-sensitive matching.
        final boolean haspaid = state.equals("ISSUED") && paymentCode.equals("00");
        final boolean issued = state.equals("ISSUED");
        // Passenger count is the sum of fields 12, 13 and 14, each with 0 as the fallback passed
        // to Var.toInt; fields "2", "1", "0" give "3".
        final String pax = String.valueOf(Var.toInt(Var.getIgnoreBound(item, 12, "0"), 0) + Var.toInt(Var.getIgnoreBound(item, 13, "0"), 0) + Var.toInt(Var.getIgnoreBound(item, 14, "0"), 0));
        // Only the first two characters of field 20 form the logo key suffix: airline "X" with
        // field 20 "AB123" tries "X_AB", then "X", then the generic flight icon.
        String temp_mask = Var.getIgnoreBound(item,20,"-");
        if (temp_mask.length()>2) temp_mask = temp_mask.substring(0,2);
        final int final_logo;
        if (icon_map.get(maskapai+"_"+temp_mask)!=null) {
            final_logo = icon_map.get(maskapai + "_" + temp_mask).getDrawable_res();
        } else if (icon_map.get(maskapai)!=null) {
            final_logo = icon_map.get(maskapai).getDrawable_res();
        } else {
            final_logo = R.drawable.ic_flight_black_48dp;
        }
        holder.csb_icon.setImageResource(final_logo);
        holder.csb_date_time_depart.setText(dep_date_time);
        holder.csb_date_time_arrive.setText(arrive_date_time);
        holder.csb_bookcode.setText(kodebooking);
        holder.csb_bookdate.setText("Tgl Booking: "+Var.getIgnoreBound(item, 5, "-"));
        holder.csb_origination.setText(origin);
        holder.csb_destination.setText(destination);
        final String price = Var.getIgnoreBound(item, 8, "0");
        holder.csb_price.setText(Locales.money(price));
        holder.csb_status.setText(statusBooking);
        // Counts how many of the payment and refund buttons end up hidden; the control row's
        // visibility depends on this count.
        int contvisible = 0;
        // The detail button is shown on every row, whatever the booking state.
        holder.btn_detail.setVisibility(View.VISIBLE);
        holder.btn_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Affinity.listen(invoker.getInvokerActivity(), BookingDetailActivity.class, 49023, TicketDataHolder.composeBookingBundle(maskapai, kodebooking, reffid, haspaid, false, issued));
            }
        });
        // Payment is offered only for a case-insensitive BOOKING state with payment code "00";
        // every other row hides the button and drops its listener so a recycled view keeps no
        // stale click handler.
        if (state.equalsIgnoreCase("BOOKING") && paymentCode.equals("00")) {
            holder.btn_payment.setVisibility(View.VISIBLE);
            holder.btn_payment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cleared on each open so a voucher applied in an earlier dialog is not sent
                    // with this booking.
                    voucher = "";
                    final View content = View.inflate(invoker.getInvokerActivity(), R.layout.dialog_payment, null);
                    final DialogPlus dialog_buy = DialogPlus.newDialog(invoker.getInvokerActivity())
                        .setContentHolder(new com.orhanobut.dialogplus.ViewHolder(content))
                        .setGravity(Gravity.BOTTOM)
                        .create();
                    // The dialog is shown after a 500 ms delay, while its content is filled in
                    // right away below, so the views are set before it appears.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog_buy.show();
                        }
                    }, 500);
                    // The holder view is available from the created dialog before it is shown,
                    // which lets all fields and listeners be set here.
                    View getContent = dialog_buy.getHolderView();
                    ((ImageView)getContent.findViewById(R.id.product_logo)).setImageDrawable(ContextCompat.getDrawable(invoker.getInvokerActivity(), final_logo));
                    // airlines missing from the map fall back to their code
                    ProdukListEntity airline = icon_map.get(maskapai);
                    ((TextView)getContent.findViewById(R.id.product_name)).setText(airline != null ? airline.getName() : maskapai);
                    ((TextView)getContent.findViewById(R.id.product_detail)).setText("Kode booking "+kodebooking+", "+pax+" pax"+"\n"+origin+" - "+destination+"\n"+dep_date_time);
                    ((TextView)getContent.findViewById(R.id.total_pay)).setText(Locales.money(price));

                    // total_pay2 starts at the full price and is the field the voucher apply and
                    // remove handlers rewrite.
                    TextView total_pay = ((TextView)getContent.findViewById(R.id.total_pay2));
                    total_pay.setText(Locales.money(price));

                    // Cashback arrives asynchronously; the callback fills the cashback field with
                    // the returned amount, or 0 when it is not numeric.
                    TicketingHelper.getCashback(invoker.getInvokerActivity(), maskapai, Double.parseDouble(price), new BBCallback<Object>() {
                        @Override
                        public void do_callback(int what, Object object) {
                            ((TextView)getContent.findViewById(R.id.cashback)).setText(Locales.money(Var.toDouble(object, 0)));
                        }
                    });

                    // Pressing pay closes the dialog first and then starts the payment for this
                    // booking.
                    getContent.findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog_buy.dismiss();
                            // voucher is an adapter field, not per row. Whatever voucher was last
                            // applied or cleared in this dialog is what gets sent with this
                            // payment.
                            TicketingHelper.pesawatDoPay(invoker.getInvokerActivity(), new TicketDataHolder(TicketDataHolder.composeBookingBundle(maskapai, kodebooking, reffid, haspaid, false, voucher)), new BBCallback<Boolean>() {
                                @Override
                                public void do_callback(int what, Boolean object) {
                                    // The callback ignores its arguments and always reports the
                                    // booking as "kodebooking::maskapai" with this row's position.
                                    invoker.adapterResult(BookingSearchAdapter.this, kodebooking + "::" + maskapai, position);
                                }
                            });
                        }
                    });

                    getContent.findViewById(R.id.btn_voucher).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The code is read when the button is pressed; a blank or
                            // whitespace-only entry only shows a prompt and calls no check.
                            final String voucher_code = ((EditText)content.findViewById(R.id.pulsa_field_voucher)).getText().toString();
                            if(voucher_code.trim().isEmpty()){
                                Affinity.info(invoker.getInvokerActivity(), false, "Mohon isikan kode voucher terlebih dahulu");
                            } else {
                                // The price is passed as an int with 0 as the fallback, while the
                                // success handler below uses the full parsed double.
                                VoucherHelper.checkVoucher(invoker.getInvokerActivity(), voucher_code, maskapai, Var.toInt(price, 0), new VoucherHelper.VoucherCallback() {
                                    @Override
                                    public void onVoucherSucces(BaseMessage message) {
                                        // The discount is "nominal_voucher" from the response's
                                        // "data" map, 0 when not numeric; price 500000 with 25000
                                        // off shows 475000 as the total.
                                        Double voucherNominal = Var.toDouble( ((HashMap)message.getItem("data")).get("nominal_voucher"), 0D);
                                        Double payAfterVoucher = Double.parseDouble(price) - voucherNominal;
                                        Affinity.info(invoker.getInvokerActivity(), true, "Voucher berhasil ditambahkan");
                                        // The code is stored only after the check succeeds, so a
                                        // failed or cancelled check leaves the previous voucher in
                                        // place.
                                        voucher = voucher_code;
                                        ((TextView)content.findViewById(R.id.voucher)).setText(Locales.money(voucherNominal));
                                        ((TextView)content.findViewById(R.id.total_pay2)).setText(Locales.money(payAfterVoucher));
                                        // Swaps the entry form for the applied-voucher summary and
                                        // shows the delete button, so only one voucher can be
                                        // entered at a time.
                                        content.findViewById(R.id.voucher_layout).setVisibility(View.VISIBLE);
                                        content.findViewById(R.id.layout_form_voucher).setVisibility(View.GONE);
                                        content.findViewById(R.id.voucher_delete).setVisibility(View.VISIBLE);
                                    }

                                    // Failure and cancel change nothing in the dialog or in the
                                    // stored voucher.
                                    @Override
                                    public void onVoucherFailed() {
                                    }

                                    @Override
                                    public void onVoucherCancel() {
                                    }
                                });
                            }
                        }
                    });


                    // Removing a voucher asks for confirmation first; only a true answer restores
                    // the form, clears the code and resets the total to the full price.
                    content.findViewById(R.id.voucher_delete).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Affinity.confirm(invoker.getInvokerActivity(), "Konfirmasi Hapus Voucher", "Anda yakin akan menghapus voucher?", new BBCallback<Boolean>() {
                                @Override
                                public void do_callback(int what, Boolean object) {
                                    if(object){
                                        content.findViewById(R.id.layout_form_voucher).setVisibility(View.VISIBLE);
                                        content.findViewById(R.id.voucher_delete).setVisibility(View.GONE);
                                        content.findViewById(R.id.voucher_layout).setVisibility(View.GONE);
                                        voucher = "";
                                        ((TextView)content.findViewById(R.id.total_pay2)).setText(Locales.money(price));
                                    }
                                }
                            });
                        }
                    });
                }
            });
        } else {
            // Payment hidden: one of the two optional buttons is gone.
            contvisible++;
            holder.btn_payment.setVisibility(View.GONE);
            holder.btn_payment.setOnClickListener(null);
        }
        // Refund is offered for an issued booking whose status text has no "REFUND" and whose
        // date, built from fields 18 and 21 and parsed with the pattern "yyyy-MM-dd", is still
        // after now.
        if (state.equalsIgnoreCase("ISSUED") && !statusBooking.contains("REFUND") && DateTime.parse(Var.getIgnoreBound(item, 18, "-")+" "+Var.getIgnoreBound(item, 21, "-"), "yyyy-MM-dd").after(new Date())) {
            holder.btn_refund.setVisibility(View.VISIBLE);
            holder.btn_refund.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Affinity.listen(invoker.getInvokerActivity(), BookingRefundActivity.class, 49011, BookingRefundActivity.getComposedBundle(maskapai, kodebooking, reffid));
                }
            });
        } else {
            holder.btn_refund.setVisibility(View.GONE);
            contvisible ++;
        }
        // The control row stays visible unless contvisible reaches 3.
        holder.csb_control.setVisibility( contvisible < 3 ? View.VISIBLE : View.GONE);
    }
}
