/*
 * Submits a refund request for selected passengers of a plane booking. The airline code, booking
 * code and reff id come from extras built by getComposedBundle. onCreate fills the header and
 * starts two lookups: one loads the passenger list and reveals the send button, the other fills
 * phone and email. Send checks the input and posts to pesawat/insertRefund. On success, the info
 * dialog calls back into this activity's do_callback, which swaps the input panel for a read-only
 * result panel and sets RESULT_OK.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.list.CheckBoxAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.TicketingHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.DetailMessage;
import com.bm.sc.bebasbayar.message.mp.PesawatMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.widget.FlexLayoutManager;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;

/**
 * Implementing BBCallback lets the activity pass itself as the success dialog's callback in
 * afterProcess.
 */
public class BookingRefundActivity extends BaseActivity implements AdapterInvoker<ProdukListEntity>, BBCallback<Boolean> {

    /**
     * Read once from the intent extras. A missing key becomes an empty string through the
     * getString default.
     */
    private String bookcode, maskapai, reff_id;
    private CheckBoxAdapter passengerAdapter, passengerResultAdapter;
    private EditText refund_field_kode_split, refund_field_reason;

    /**
     * Keys shared by getComposedBundle and onCreate, so both must change together.
     */
    private static final String BOOK_CODE_TAG = "bookcode:tag";
    private static final String MASKAPAI_TAG = "maskapai:tag";
    private static final String REFF_ID_TAG = "reff:tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extras, none of the views are wired or loaded. The warning dialog closes the
        // activity when dismissed.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            bookcode = bundle.getString(BOOK_CODE_TAG, "");
            maskapai = bundle.getString(MASKAPAI_TAG, "");
            reff_id = bundle.getString(REFF_ID_TAG, "");

            refund_field_kode_split = (EditText) findViewById(R.id.refund_field_kode_split);
            refund_field_reason = (EditText) findViewById(R.id.refund_field_reason);

            ProdukListEntity maskapaiSelected = TicketingHelper.getMaskapaiMap().get(maskapai);
            // An airline code missing from the map leaves the logo and name as the layout defines
            // them.
            if (maskapaiSelected != null) {
                ((ImageView) findViewById(R.id.refund_logo_maskapai)).setImageResource(maskapaiSelected.getDrawable_res());
                ((TextView) findViewById(R.id.refund_text_maskapai)).setText(maskapaiSelected.getName());
            }
            ((TextView) findViewById(R.id.refund_text_bookcode)).setText(bookcode);

            // adapter passenger list
            passengerAdapter = new CheckBoxAdapter(BookingRefundActivity.this, false);
            // The second list is filled only by do_callback after a successful refund.
            passengerResultAdapter = new CheckBoxAdapter(BookingRefundActivity.this, true);
            // init passenger list
            RecyclerView passenger_list = (RecyclerView) findViewById(R.id.refund_list_passenger);
            passenger_list.setLayoutManager(new FlexLayoutManager(this, 1, false));
            passenger_list.setAdapter(passengerAdapter);
            RecyclerView passenger_list_result = (RecyclerView) findViewById(R.id.refund_result_list_passenger);
            passenger_list_result.setLayoutManager(new FlexLayoutManager(this, 1, false));
            passenger_list_result.setAdapter(passengerResultAdapter);

            // Clicks on any other id fall through to super.onClick in onClick.
            findViewById(R.id.btn_back).setOnClickListener(this);
            findViewById(R.id.btn_send).setOnClickListener(this);
            findViewById(R.id.btn_cancel).setOnClickListener(this);

            // Both requests start here. Each callback updates different views, so the order in
            // which they return does not matter to this code.
            getPassengerData();
            getUserDetail();
        } else {
            Affinity.info(this, 2, getString(R.string.title_warning), getString(R.string.plane_err_empty_data), new BBCallback<Boolean>() {
                @Override
                public void do_callback(int result_code, Boolean result_data) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_send) {
            // An empty list means the passenger lookup failed or has not returned yet.
            if (passengerAdapter.getItemCount() == 0) {
                Affinity.info(this, false, "Data penumpang tidak valid");
            } else {
                ArrayList<ProdukListEntity> selected = passengerAdapter.getSelected();
                if (selected.size() == 0) {
                    Affinity.info(this, false, "Harap pilih penumpang yang akan direfund");
                } else if (refund_field_reason.length() < 10) {
                    Affinity.info(this, false, "Harap isi alasan Anda melakukan refund (Min 10 karakter)");
                } else {
                    // Passenger keys are numbered from 1. Two selected passengers become
                    // penumpang_1 and penumpang_2, in selection order.
                    int count = 1;
                    APIMessageWrapper bw = new APIMessageWrapper();
                    for (ProdukListEntity entity : selected) {
                        bw.setItem("penumpang_" + count, entity.getName());
                        count++;
                    }
                    bw.setItem("id", appSession.retrieve("prop:app:merchantid"));
                    bw.setItem("id_produk", maskapai);
                    bw.setItem("kode_booking", bookcode);
                    // The split code is sent even when empty. Only the result panel substitutes a
                    // placeholder.
                    bw.setItem("kode_split", refund_field_kode_split.getText().toString());
                    bw.setItem("catatan", refund_field_reason.getText().toString());

                    // Unlike the two lookups, this request goes to a named endpoint and is not
                    // encrypted.
                    MessageComposer mc = new MessageComposer(2, "pesawat/insertRefund");
                    mc.setData_type(2);
                    mc.setRequest_method("POST");
                    mc.setIs_credential(true);
                    mc.setIs_encrypted(false);
                    mc.setIs_show_progress(true);
                    mc.setMessageProcess(new MessageProcess() {
                        @Override
                        public void preProcess() {
                            // Hiding both buttons while the request runs stops the form from being
                            // resubmitted or cancelled mid-request.
                            findViewById(R.id.btn_send).setVisibility(View.GONE);
                            findViewById(R.id.btn_cancel).setVisibility(View.GONE);
                        }

                        @Override
                        public void afterProcess(BaseMessage response) {
                            // The buttons come back whatever the outcome, so a failed attempt can
                            // be retried.
                            findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
                            findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);

                            APIMessageWrapper mdm = new APIMessageWrapper(response);
                            if (mdm.isOK()) {
                                // Passing the activity as the callback is what moves the screen to
                                // the result panel once the success dialog is dismissed.
                                Affinity.info(BookingRefundActivity.this, 1, getString(R.string.title_info), "Refund tiket berhasil", BookingRefundActivity.this);
                            } else {
                                // On failure the form stays as filled in, with the server's
                                // description shown.
                                Affinity.info(BookingRefundActivity.this, false, mdm.getMessageDescription());
                            }
                        }

                        @Override
                        public void backgroundProcess(long remain, long total, boolean success) {
                        }
                    });
                    MessageSender ms = new MessageSender(this, mc);
                    ms.setRequestMessage(bw);
                    ms.execute();
                }
            }
        } else if (v.getId() == R.id.btn_back || v.getId() == R.id.btn_cancel) {
            finish();
        } else {
            super.onClick(v);
        }
    }

    /**
     * Callers must launch this activity with this bundle, since onCreate reads exactly these keys.
     */
    public static Bundle getComposedBundle(String maskapai, String bookcode, String reff_id) {
        Bundle bundle = new Bundle();
        bundle.putString(MASKAPAI_TAG, maskapai);
        bundle.putString(BOOK_CODE_TAG, bookcode);
        bundle.putString(REFF_ID_TAG, reff_id);
        return bundle;
    }

    /**
     * Asks for the booking's passengers using the airline code as product, step 2 and the booking
     * code as customer_id_1. Field 19 is set to the fixed value "05".
     */
    private void getPassengerData() {
        PesawatMessage pm = new PesawatMessage(appSession.retrieve("prop:app:merchantid"), appSession.retrieve("prop:app:merchantpin"));
        pm.setProductCode(maskapai);
        pm.setStep(2);
        pm.setAdditional_dataValue(19, "05");
        pm.setIncludesValue("reff_id", reff_id);
        pm.setIncludesValue("customer_id_1", bookcode);

        MessageComposer mc = new MessageComposer(1, "");
        mc.setData_type(1);
        mc.setRequest_method("POST");
        mc.setIs_credential(true);
        mc.setIs_encrypted(true);
        mc.setIs_show_progress(true);
        mc.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // Send stays hidden until a passenger list has loaded, so an unloaded form cannot
                // be submitted.
                findViewById(R.id.btn_send).setVisibility(View.GONE);
            }

            @Override
            public void afterProcess(BaseMessage response) {
                final PesawatMessage pmd = new PesawatMessage(response);
                if (pmd.isOK()) {
                    ArrayList<ProdukListEntity> list = new ArrayList<>();
                    // Takes element 30 of additional field 47 split on ';', with "" as the
                    // fallback argument, and then splits it on '#' into passenger records. An
                    // empty segment still gives one record, because String.split on an empty
                    // string returns one empty element.
                    String[] passengers = Var.getIgnoreBound(pmd.getValueFromAdditional_data(47).split(";"), 30, "").split("#");
                    for (String passenger : passengers) {
                        String[] item = passenger.split(":");
                        // Element 2 of each ':'-separated record is used as both code and name, so
                        // the record "a:b:NAME" gives NAME.
                        passenger = Var.getIgnoreBound(item, 2, "");

                        ProdukListEntity entity = new ProdukListEntity(passenger, passenger);
                        entity.setIs_enabled(false);
                        list.add(entity);
                    }
                    passengerAdapter.updateList(list);
                    findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
                } else {
                    // Without passenger data the screen cannot be used, so it closes once the
                    // warning is dismissed.
                    Affinity.info(BookingRefundActivity.this, -1, getString(R.string.title_warning), pmd.getMessageDescription(), new BBCallback<Boolean>() {
                        @Override
                        public void do_callback(int result_code, Boolean result_data) {
                            finish();
                        }
                    });
                }
            }

            @Override
            public void backgroundProcess(long remain, long total, boolean success) {
            }
        });
        MessageSender ms = new MessageSender(this, mc);
        ms.setRequestMessage(pm);
        ms.execute();
    }

    /**
     * Fills the contact fields. The request shows no progress and may be served from cache. A
     * failed response is ignored and the fields keep their layout text.
     */
    private void getUserDetail() {
        DetailMessage dm = new DetailMessage(appSession.retrieve("prop:app:merchantid"), appSession.retrieve("prop:app:merchantpin"));
        dm.setProductCode("GDETAILACC");

        MessageComposer mc = new MessageComposer(1, "");
        mc.setData_type(1);
        mc.setRequest_method("POST");
        mc.setIs_credential(true);
        mc.setIs_encrypted(true);
        mc.setIs_show_progress(false);
        mc.setIs_cacheable(true);
        mc.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
            }

            @Override
            public void afterProcess(BaseMessage response) {
                DetailMessage dp = new DetailMessage(response);
                if (dp.isOK()) {
                    ((TextView) findViewById(R.id.refund_text_phone)).setText(dp.getValueFromAdditional_data(5));
                    ((TextView) findViewById(R.id.refund_text_email)).setText(dp.getValueFromAdditional_data(11));
                }
            }

            @Override
            public void backgroundProcess(long remain, long total, boolean success) {
            }
        });
        MessageSender ms = new MessageSender(this, mc);
        ms.setRequestMessage(dm);
        ms.execute();
    }

    @Override
    public void adapterResult(BaseAdapter adapter, ProdukListEntity entity, int index) {
    }

    @Override
    protected String getClassSimpleName() {
        return "bookingrefund";
    }

    @Override
    public Activity getInvokerActivity() {
        return this;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_booking_refund;
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    /**
     * Runs only after a successful refund. It copies the reason and split code into the result
     * panel and shows "-Tidak Ada-" when no split code was entered.
     */
    @Override
    public void do_callback(int result_code, Boolean result_data) {
        ((EditText) findViewById(R.id.refund_result_reason)).setText(refund_field_reason.getText());
        ((EditText) findViewById(R.id.refund_result_kode_split)).setText(refund_field_kode_split.length() > 0 ? refund_field_kode_split.getText() : "-Tidak Ada-");
        // Selection is read again at this point. Each entry keeps its code and gains a suffix, so
        // "ANDI" becomes "ANDI (Refund)".
        ArrayList<ProdukListEntity> list = new ArrayList<>();
        for (ProdukListEntity entity : passengerAdapter.getSelected()) {
            list.add(new ProdukListEntity(entity.getCode(), entity.getName() + " (Refund)"));
        }
        passengerResultAdapter.updateList(list);

        findViewById(R.id.refund_panel_input).setVisibility(View.GONE);
        findViewById(R.id.refund_panel_result).setVisibility(View.VISIBLE);
        // RESULT_OK tells the launching screen that the refund was submitted, even though the
        // activity stays open to show the result.
        setResult(RESULT_OK);
    }
}
