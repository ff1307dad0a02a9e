/*
 * Runs a two-stage transfer to another account. In the inquiry stage (isPayment false), the
 * recipient id becomes a MerchantCheckMessage; an OK reply shows the recipient, locks the id and
 * amount, and reveals the reason and PIN fields and the payment button. In the payment stage, an
 * SCTIMessage carries id, amount and reason. Success resets the form, keeps the reference and
 * receipt for printing, and opens PaymentActivity with a totals bundle. The recipient id can also
 * come from a history or contact option, or from a QR scan returning on request 212.
 */
package com.bm.sc.bebasbayar.ui.activity.cash;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.DialogPlusOption;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;
import com.bm.sc.bebasbayar.message.api.MerchantCheckMessage;
import com.bm.sc.bebasbayar.message.mp.ApiMpMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.SCTIMessage;
import com.bm.sc.bebasbayar.ui.activity.PaymentActivity;
import com.bm.sc.bebasbayar.ui.activity.ScanQRSSNActivity;
import com.bm.sc.bebasbayar.ui.activity.TransactionActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.bebasbayar.ui.widget.InvoiceTextView;
import com.bm.sc.bebasbayar.ui.widget.NominalEditText;
import com.bm.sc.util.common.Var;
import com.orhanobut.dialogplus.DialogPlus;

import java.util.ArrayList;

public class TransferActivity extends TransactionActivity {

    /**
     * Recipient id field, locked read-only after a successful inquiry and unlocked by resetForm.
     */
    private EditText input_idpel;
    private NominalEditText input_nominal;
    private EditText input_reason;
    /**
     * PIN field, shown only after a successful inquiry and cleared when a payment fails.
     */
    private EditText input_userpass;

    @Override
    protected int getViewResource() {
        return R.layout.activity_transfer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        input_idpel = (EditText) findViewById(R.id.input_idpel);
        input_reason = (EditText) findViewById(R.id.input_reason);
        input_userpass = (EditText) findViewById(R.id.input_userpass);
        input_nominal = (NominalEditText) findViewById(R.id.input_nominal);

        findViewById(R.id.btn_reset).setVisibility(View.GONE);
        findViewById(R.id.transaction_import_idpel).setOnClickListener(this);
        findViewById(R.id.btn_print).setOnClickListener(this);
    }

    @Override
    protected boolean isNeedToDisplayShowcase() {
        return true;
    }

    @Override
    protected void onShowcaseFinished() {

    }

    @Override
    protected boolean isMainSubscriberId() {
        return true;
    }

    /**
     * PIN typed when the last message was built. After a successful payment it is saved to the
     * session if no PIN is stored yet.
     */
    private String lastPin = "";
    @Override
    protected BaseMessage getTransactionMessage(boolean isPayment) {

        String idpel = input_idpel.getText().toString();
        String idsc = appSession.retrieve("prop:app:merchantid");
        String savedPin = appSession.retrieve("prop:app:merchantpin");
        // Captured before validation, so it holds whatever was typed even when the checks below
        // reject the form.
        lastPin = input_userpass.getText().toString();
        if (idpel.isEmpty()) {
            Affinity.info(this, false, getString(R.string.error_required_field, input_idpel.getHint()));
        } else
        if (input_nominal.getValue().isEmpty() || Var.toInt(input_nominal.getValue(), 0) == 0) {
            Affinity.info(this, false, getString(R.string.error_required_field, input_nominal.getHint()));
        } else if (isPayment && !savedPin.isEmpty() && !savedPin.equals(lastPin)) {
            Affinity.info(this, false, getString(R.string.error_pin_mismatch));
        } else {
            if (isPayment) {
                SCTIMessage message = new SCTIMessage(idsc, lastPin);
                // Additional-data slots 0, 1 and 2 carry recipient id, amount and reason, in that
                // order.
                message.setAdditional_dataValue(0, idpel);
                message.setAdditional_dataValue(1, input_nominal.getValue());
                message.setAdditional_dataValue(2, input_reason.getText().toString());
                return message;
            } else {
                MerchantCheckMessage checkMessage = new MerchantCheckMessage(idsc);
                checkMessage.setSearchId(idpel);
                return checkMessage;
            }
        }
        // Reached only when a check failed and its message was shown, so the caller receives null
        // instead of a request.
        return null;
    }

    /**
     * Reference id and receipt text of the last successful payment, read by the print button.
     */
    private String reff_id;
    private String struk;
    @Override
    protected MPMessage onTransactionDone(boolean isPayment, BaseMessage response) {
        findViewById(R.id.btn_reset).setVisibility(View.VISIBLE);
        if (isPayment) {
            SCTIMessage data = new SCTIMessage(response);
            if (data.isOK()) {
                // false keeps the payment invoice and reset button visible, unlike a full reset.
                resetForm(false);
                reff_id = data.getValueFromIncludes("reff_id");
                struk = data.getStruks();
                if (appSession.retrieve("prop:app:merchantpin").isEmpty() && !Var.toString(lastPin, "").isEmpty())
                    appSession.store("prop:app:merchantpin", lastPin);
                // Slot 1 of the reply is taken as the transfer amount, and "admin" from includes
                // as the fee. Both default to 0 when missing or unparsable.
                Double saldo = Var.toDouble(data.getValueFromAdditional_data(1), 0D);
                Double fee = Var.toDouble(data.getValueFromIncludes("admin"), 0D);

                Bundle bundle = new Bundle();
                // The total passed is amount plus fee: 100000 and 2500 give 102500.
                bundle.putAll(PaymentActivity.getPaymentBundle("Struk Pembayaran", data.getStruks(), reff_id, saldo+fee, 0D));
                if (data.getStrukMap() != null && data.getStrukMap().size() > 0)
                    bundle.putSerializable("key:struk:map", data.getStrukMap());
                bundle.putDouble("key:balance", Var.toDouble(data.getValueFromIncludes("balance"), 0D));
                bundle.putDouble("key:subtotal", saldo);
                bundle.putDouble("key:admin", fee);
                bundle.putString("key:transaction:label", "TOTAL TRANSFER");

                // Opens the receipt screen with request code 44810.
                Affinity.listen(this, PaymentActivity.class, 44810, bundle);
            } else {
                input_userpass.setText("");
            }
            return data;
        } else {
            ApiMpMessageWrapper data = new ApiMpMessageWrapper(response);
            if (data.isApiOK()) {
                String idpel = input_idpel.getText().toString();
                // The text uses <br/> line breaks and is shown both as a toast and in the inquiry
                // invoice view.
                String invoice = "ID " + getString(R.string.app_name) + " Penerima:<br/>"+data.getDataAsString()+"<br/>Pastikan data diatas untuk menghindari kekeliruan transfer.";

                Affinity.toast(this, invoice);
                // Tags the field with the confirmed id before it is locked, so the payment uses
                // the inquired recipient.
                WidgetHelper.setProductIdTag(input_idpel, idpel, idpel);
                WidgetHelper.setReadonly(input_idpel, true, true);
                WidgetHelper.setReadonly(input_nominal, true, true);

                InvoiceTextView transaction_inquiry_invoice = (InvoiceTextView) findViewById(R.id.transaction_inquiry_invoice);
                transaction_inquiry_invoice.setVisibility(View.VISIBLE);
                transaction_inquiry_invoice.setInvoice(invoice);

                findViewById(R.id.input_reason_label).setVisibility(View.VISIBLE);
                findViewById(R.id.input_userpass_label).setVisibility(View.VISIBLE);

                findViewById(R.id.btn_inquiry).setVisibility(View.GONE);
                findViewById(R.id.transaction_import_idpel).setVisibility(View.GONE);
                findViewById(R.id.btn_payment).setVisibility(View.VISIBLE);

            }
            return data;
        }
    }

    @Override
    protected void onTransactionPrepare(boolean isPayment) {
        // The reset button stays hidden while a request runs and reappears in onTransactionDone.
        findViewById(R.id.btn_reset).setVisibility(View.GONE);
        if (isPayment) {
            findViewById(R.id.btn_inquiry).setVisibility(View.GONE);
        } else {
            // A new inquiry hides the payment-stage fields left over from an earlier inquiry or
            // payment.
            findViewById(R.id.input_reason_label).setVisibility(View.GONE);
            findViewById(R.id.input_userpass_label).setVisibility(View.GONE);
            findViewById(R.id.btn_payment).setVisibility(View.GONE);
            findViewById(R.id.transaction_payment_invoice).setVisibility(View.GONE);
        }
    }

    @Override
    protected void resetForm(boolean resetAll) {
        input_reason.setText("");
        input_userpass.setText("");
        input_nominal.clearText();
        WidgetHelper.removeProductIdTag(input_idpel);
        WidgetHelper.setReadonly(input_nominal, false, true);
        WidgetHelper.setReadonly(input_idpel, false, true);

        findViewById(R.id.btn_inquiry).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_payment).setVisibility(View.GONE);
        findViewById(R.id.btn_print).setVisibility(View.GONE);
        findViewById(R.id.input_reason_label).setVisibility(View.GONE);
        findViewById(R.id.input_userpass_label).setVisibility(View.GONE);
        findViewById(R.id.transaction_import_idpel).setVisibility(View.VISIBLE);
        findViewById(R.id.transaction_inquiry_invoice).setVisibility(View.GONE);

        // A full reset also removes the last payment invoice and the reset button itself.
        if (resetAll) {
            findViewById(R.id.transaction_payment_invoice).setVisibility(View.GONE);
            findViewById(R.id.btn_reset).setVisibility(View.GONE);
        }

        swapFab(true);
    }

    @Override
    protected String getClassSimpleName() {
        return "transfer";
    }

    @Override
    public String getSelectedProductCode() {
        return "SCTI";
    }

    @Override
    protected int getMainProductLogoResId() {
        return R.drawable.ic_bb_cash_transfer_24dp;
    }

    @Override
    protected boolean isEnabledVoucher() {
        return false;
    }

    @Override
    public void onOptionChoosen(OptionListFragment f, int action, ProdukListEntity entity) {
        switch (action) {
            // Both actions put the chosen entity's code into the recipient field as its tag and
            // text.
            case 39791:
            case 57345:
                WidgetHelper.setProductIdTag(input_idpel, entity.getCode(), entity.getCode());
                break;
        }
    }

    @Override
    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
        // Position 2 opens the QR scanner with request 212. All other positions go to the base
        // class.
        if (position == 2) {
            dialog.dismiss();
            Affinity.listen(this, ScanQRSSNActivity.class, 212);
        } else super.onItemClick(dialog, item, view, position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 212) {
            // A cancelled scan can return no intent, and then the field is left unchanged.
            if(data == null) return;
            String idpel = data.getStringExtra("SCAN_RESULT");
            // An empty scan result is reported as an invalid QR, and a non-empty one becomes the
            // recipient id.
            if (idpel.isEmpty()) {
                Affinity.info(this, false, getString(R.string.paybyqr_ssn_qr_invalid));
            } else {
                WidgetHelper.setProductIdTag(input_idpel, idpel, idpel);
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.transaction_import_idpel) {
            ArrayList<DialogPlusOption> options = new ArrayList<>();

            DialogPlusOption o = new DialogPlusOption(getString(R.string.transaction_option_history), R.drawable.ic_fi_payment_method);
            o.setSubtext(getString(R.string.transaction_option_history_desc));
            options.add(o);

            o = new DialogPlusOption(getString(R.string.transaction_option_contact), R.drawable.ic_fi_contacts);
            o.setSubtext(getString(R.string.transaction_option_contact_desc));
            options.add(o);

            // Stored in the base-class field, with this as listener, so a row tap reaches
            // onItemClick(DialogPlus, ...).
            transactionIdPelDialog = Affinity.option(this, R.string.transaction_option_title, options, this);
        } else if(v.getId() == R.id.btn_print) {
            // Uses the reference and receipt from the last successful payment, with each "*" in
            // the receipt turned into a line break.
            Affinity.download_struk(this, reff_id, struk.replace("*", "\n"));
        } else super.onClick(v);
    }

    @Override
    protected String getWikiNameSpace() {
        return "panduan_transaksi:keuangan:scti";
    }
}
