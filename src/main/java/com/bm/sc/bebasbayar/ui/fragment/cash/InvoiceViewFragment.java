/*
 * Shows a received invoice in a dialog and lets the designated buyer pay it with a PIN.
 * onViewCreated reads the InvoiceEntity from the "data" argument, fills the title, description,
 * nominal and item list, starts an owner lookup whose reply fills the buyer line, and enables
 * payment only when the entity is payable. The payment reply is kept in paymentMsg, which later
 * gates the print button. Every invalid state goes through failed(), which shows a warning and
 * dismisses the dialog.
 */
package com.bm.sc.bebasbayar.ui.fragment.cash;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.InvoiceEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.MerchantCheckMessage;
import com.bm.sc.bebasbayar.message.mp.ApiMpMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.SCTIMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.widget.BabushkaText;
import com.bm.sc.bebasbayar.ui.widget.InvoiceTextView;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;

import java.util.Map;

public class InvoiceViewFragment extends BaseDialogFragment implements AdapterInvoker {

    /**
     * Set only from the "data" argument in onViewCreated; payment, the owner lookup and the buyer
     * check all assume it is non-null by then.
     */
    private InvoiceEntity entity;
    /**
     * PIN input, read when payment is requested and cleared after a rejected payment.
     */
    private EditText pin;
    private AppSession appSession;
    /**
     * Holds the PIN and payment controls; hidden for non-payable invoices and after a successful
     * payment.
     */
    private LinearLayout transaction_after_inquiry;
    /**
     * Shown only after an OK payment reply, replacing the inquiry section.
     */
    private LinearLayout transaction_after_payment;
    /**
     * Filled asynchronously by the reply to getDetailOwner, not during view setup.
     */
    private InvoiceTextView inv_buyer;
    /**
     * Stays null until a payment reply arrives; the print branch of onClick needs it non-null and
     * OK, so a print tap before that falls through to super.onClick.
     */
    private SCTIMessage paymentMsg;
    @Override
    protected int getLayoutResource() {
        return R.layout.layout_invoice_view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because view setup and the click handlers read the merchant id, phone and
        // e-mail from this session.
        appSession = new AppSession(getActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Without a parcelable under "data" nothing is bound and the dialog closes through failed.
        if (args != null && args.getParcelable("data") != null){
            entity = (InvoiceEntity) args.getParcelable("data");
            Log.i("INVOICE_ENTITY", entity.toString());
            // Loaded once and also captured by the item adapter below for every row.
            Typeface fntbody = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getString(R.string.font_invoice));
            InvoiceTextView inv_title = (InvoiceTextView) view.findViewById(R.id.inv_title);
            InvoiceTextView inv_desc = (InvoiceTextView) view.findViewById(R.id.inv_desc);
            inv_buyer = (InvoiceTextView) view.findViewById(R.id.inv_buyer);
            pin = (EditText) view.findViewById(R.id.input_userpass);
            transaction_after_inquiry = (LinearLayout) view.findViewById(R.id.transaction_after_inquiry);
            transaction_after_payment = (LinearLayout) view.findViewById(R.id.transaction_after_payment);
            view.findViewById(R.id.btn_print).setOnClickListener(this);

            inv_title.setTypeface(fntbody, Typeface.BOLD);
            inv_desc.setTypeface(fntbody);
            inv_buyer.setTypeface(fntbody);

            if (entity.getTitle() != null) {
                inv_title.setText(entity.getTitle());
            } else {
                inv_title.setVisibility(View.GONE);
            }

            if (entity.getDesc() != null) {
                inv_desc.setText(entity.getDesc());
            } else {
                inv_desc.setVisibility(View.GONE);
            }

            String number = Locales.money(entity.getNominal());
            // Whitespace is stripped so the fixed two-character split below falls on visible
            // characters.
            number = number.replaceAll("\\s","");

            int depIndex = number.lastIndexOf(".");
            BabushkaText bNominal = (BabushkaText) view.findViewById(R.id.inv_nominal);
            // A dot only decides whether split styling is used; the split itself is always at
            // index 2, not at the dot. For example, a formatted value of "XY1.500" would show "XY"
            // as superscript and "1.500" at double size as subscript.
            if (depIndex >= 0) {
                int colorNominal = ResourcesCompat.getColor(getResources(), R.color.colorNominal, null);
                bNominal.addPiece(new BabushkaText.Piece.Builder(number.substring(0,2))
                        .textSizeRelative(1).superscript().textColor(colorNominal).build());
                bNominal.addPiece(new BabushkaText.Piece.Builder(number.substring(2))
                        .textSizeRelative(2).subscript().textColor(colorNominal).build());
                bNominal.display();
            } else{
                bNominal.setText(number);
            }

            // getItems must be non-null; an empty list hides the item view instead of binding an
            // adapter.
            if (entity.getItems().size() > 0) {

                RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.inv_items);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                recyclerView.setNestedScrollingEnabled(false);
                // Reuses the item row holder of InvoiceCreateFragment in read-only form: the
                // delete control is hidden on every row.
                BaseAdapter adapter = new BaseAdapter<Map, InvoiceCreateFragment.ViewHolder>(this) {
                    @Override protected int getLayoutInflated() { return R.layout.component_invoice_item; }

                    @Override protected InvoiceCreateFragment.ViewHolder getViewHolder(View view, int viewType) { return new InvoiceCreateFragment.ViewHolder(view); }

                    @Override protected boolean isInvokerAccepted(AdapterInvoker invoker) { return true; }

                    @Override
                    protected void bindLayoutInflated(InvoiceCreateFragment.ViewHolder holder, int position) {
                        Map entity = getItem(position);
                        holder.delete.setVisibility(View.GONE);
                        holder.name.setText(Var.toString(entity.get("name"),""));
                        // A missing qty counts as 0 and a missing price as 1, so a row without qty
                        // totals 0. With qty 3 and price 2500 the row shows 3x plus the formatted
                        // 2500 and a total of 7500.
                        int qty = Var.toInt(entity.get("qty"),0);
                        double price = Var.toDouble(entity.get("price"),1);
                        double total = qty*price;
                        String priceString = Locales.money(price, "#,###,###", "");
                        holder.qty.setText(qty + "x" + priceString);
                        holder.total.setText(Locales.money(total, "#,###,###", ""));
                        holder.name.setTypeface(fntbody);
                        holder.qty.setTypeface(fntbody);
                        holder.total.setTypeface(fntbody);
                    }
                };
                recyclerView.setAdapter(adapter);
                adapter.updateList(entity.getItems());

            } else {
                view.findViewById(R.id.inv_items).setVisibility(View.GONE);
            }

            // Runs asynchronously and before the payable check; its reply can still close the
            // dialog through failed after payment was enabled.
            getDetailOwner();

            // A non-payable invoice hides the payment section, and btn_payment never gets a
            // listener.
            if (!entity.isPay()) {
                view.findViewById(R.id.transaction_after_inquiry).setVisibility(View.GONE);
            } else {
                // The listener is attached first; an empty buyer leaves payment open to any
                // session, while a buyer matching none of the three session values closes the
                // dialog.
                view.findViewById(R.id.btn_payment).setOnClickListener(this);
                // Only the designated buyer (by merchant id, phone or e-mail) may pay this invoice
                if (!entity.getBuyer().isEmpty() &&
                        !(entity.getBuyer().equals(appSession.retrieve("prop:app:merchantid")) ||
                                entity.getBuyer().equals(appSession.retrieve("prop:app:handphone")) ||
                                entity.getBuyer().equals(appSession.retrieve("prop:app:email")))) {
                    failed("Anda tidak memiliki akses membayar invoice ini");
                }
            }
        } else {
            failed("Invoice tidak valid");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_payment) {
            // Only a minimum length of six is checked; a longer PIN is sent as entered.
            if (pin.getText().toString().length() < 6) {
                Affinity.info(getActivity(), false, "Mohon isikan 6 digit PIN Anda");
            } else {
                SCTIMessage message = new SCTIMessage(appSession.retrieve("prop:app:merchantid"), pin.getText().toString());
                // Slots 0 to 2 carry the buyer, the nominal as Double.toString text and the whole
                // entity's toString.
                message.setAdditional_dataValue(0, entity.getBuyer());
                message.setAdditional_dataValue(1, Double.toString(entity.getNominal()));
                message.setAdditional_dataValue(2, entity.toString());

                MessageComposer composer = new MessageComposer(1, "");
                composer.setRequest_method("POST");
                composer.setData_type(1);
                composer.setMessageProcess(new MessageProcess() {
                    @Override
                    public void preProcess() {

                    }

                    @Override
                    public void afterProcess(BaseMessage input) {
                        // The reply is stored even when not OK, but only an OK reply swaps the
                        // sections and makes printing possible.
                        paymentMsg = new SCTIMessage(input);
                        if (paymentMsg.isOK()) {
                            transaction_after_inquiry.setVisibility(View.GONE);
                            transaction_after_payment.setVisibility(View.VISIBLE);
                        } else {
                            Affinity.info(getActivity(), false, paymentMsg.getMessageDescription());
                            // Clearing the PIN forces it to be entered again before a retry.
                            pin.setText("");
                        }
                    }

                    @Override
                    public void backgroundProcess(long progress, long length, boolean isUploading) {

                    }
                });

                MessageSender sender = new MessageSender(getActivity(), composer);
                sender.setRequestMessage(message);
                sender.execute();
            }

        } else if (v.getId() == R.id.btn_print && paymentMsg != null && paymentMsg.isOK()) {
            // The receipt is saved under the reply's reff_id, with every '*' in the receipt text
            // turned into a line break.
            String tx_id = paymentMsg.getValueFromIncludes("reff_id");
            String strukPrint = paymentMsg.getStruks().replace("*", "\n");
            Affinity.download_struk(getActivity(), tx_id, strukPrint);
        } else {
            // Handles every other click, including print taps before a successful payment.
            super.onClick(v);
        }
    }

    /**
     * Shows a warning whose callback dismisses this fragment whatever value it receives, so every
     * caller ends the invoice view.
     */
    private void failed(String message) {
        Affinity.info(getActivity(), 2, "Perhatian", message, new BBCallback<Boolean>() {
            @Override
            public void do_callback(int what, Boolean object) {
                InvoiceViewFragment.this.dismiss();
            }
        });
    }

    @Override
    public Bundle setupDefaultBundle(Object... params) {
        Bundle sendBundle = new Bundle();
        if(params[0] != null) {
            sendBundle.putParcelable("data", (Parcelable)params[0]);
        }
        sendBundle.putString("title:tag", "Struk Invoice");

        return sendBundle;
    }

    private void getDetailOwner() {
        // Looks up the invoice owner id with a MerchantCheckMessage sent unencrypted and without
        // credentials; an OK reply writes its data into the buyer line, anything else closes the
        // dialog.
        MerchantCheckMessage merchantMessage = new MerchantCheckMessage(appSession.retrieve("prop:app:merchantid"));
        merchantMessage.setSearchId(entity.getOwner());

        MessageComposer composer = new MessageComposer(2, merchantMessage.getPath());
        composer.setIs_encrypted(false);
        composer.setIs_credential(false);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {}

            @Override
            public void afterProcess(BaseMessage input) {
                ApiMpMessageWrapper response = new ApiMpMessageWrapper(input);
                if (response.isOK()) {
                    inv_buyer.setText("Akun Tujuan: \n" + response.getDataAsString());
                } else {
                    failed("Akun pembayar tidak valid");
                }
            }

            @Override
            public void backgroundProcess(long read, long size, boolean is_upload) {}
        });

        MessageSender messageSender = new MessageSender(getActivity(), composer);
        messageSender.setRequestMessage(merchantMessage);
        messageSender.execute();
    }

    @Override
    public void adapterResult(BaseAdapter adapterflags, Object data, int index) {

    }

    @Override
    public Activity getInvokerActivity() {
        return null;
    }
}
