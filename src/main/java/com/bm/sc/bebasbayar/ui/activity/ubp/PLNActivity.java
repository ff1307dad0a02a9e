/*
 * Runs electricity bill and token transactions as a two-step inquiry-then-payment form on top of
 * TransactionActivity. onCreate builds the product choices, keeping only those whose privilege
 * code appears in the session, and labels each with a cashback alias read from a stored product
 * map. The user picks a product, enters or imports a customer ID, and for PLNPRA picks a nominal.
 * getTransactionMessage checks these inputs and builds a PLNMessage. A successful inquiry stores
 * reff_id, amount and admin in the inherited inq_* fields and locks the form. The payment request
 * needs those stored values, so an inquiry must succeed before a payment can pass validation.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.DialogPlusOption;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;
import com.bm.sc.bebasbayar.message.mp.PLNMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.activity.ScanQRSSNActivity;
import com.bm.sc.bebasbayar.ui.activity.TransactionActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.bebasbayar.ui.widget.SerialEditText;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;
import com.bm.sc.util.format.Mapper;
import com.orhanobut.dialogplus.DialogPlus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PLNActivity extends TransactionActivity {

    /**
     * Product options shown by showProductList; filled once in onCreate and left empty when none
     * of the three privilege codes is held.
     */
    private ArrayList<ProdukListEntity> produkListEntities;
    private EditText input_nominal, input_product_code;
    private SerialEditText input_idpel;
    /**
     * Request code that onOptionChoosen uses to tell a nominal pick apart from product or
     * customer-ID picks.
     */
    private static final int PLN_NOMINAL_OPTION_REQUEST_CODE = 34520;

    @Override
    protected int getViewResource() {
        return R.layout.activity_pln;
    }

    @Override
    protected String getClassSimpleName() {
        return "pln";
    }

    @Override
    protected String getWikiNameSpace() {
        return "panduan_transaksi:ubp:pln";
    }

    @Override
    protected int getMainProductLogoResId() {
        return R.drawable.ic_bb_ubp_pln_24dp;
    }

    @Override
    protected boolean isMainSubscriberId() {
        return true;
    }

    @Override
    protected boolean isEnabledVoucher() {
        return true;
    }

    @Override
    protected void onShowcaseFinished() {}

    @Override
    protected boolean overridePaymentActivity() {
        return true;
    }

    @Override
    protected boolean isNeedToDisplayShowcase() {
        return true;
    }

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);

        produkListEntities = new ArrayList<ProdukListEntity>();
        // The privilege string is split on ':'; a missing value becomes "", which yields the list
        // [""], so no product is added.
        List<String> privList = Arrays.asList(Var.toString(new AppSession(this).retrieve("prop:app:privilege"), "").split(":"));

        String aliasPASC, aliasPRA, aliasNON;
        try {
            //retrive alias
            JSONObject payment = new JSONObject(dataSession.retrieve("prop:temp:comm:product:map"));
            // The product map is JSON from the data session; if it fails to parse, all three
            // aliases fall back to string resources. Example: a map of {"PLNPRA":"2%"} gives
            // aliasPRA "Cashback 2%", while the other two keep their resource aliases.
            HashMap<String, Object> _payment = Mapper.jsonToMap(payment);
            String cashbackPASC = Var.toString(_payment.get("PLNPASC"), "");
            String cashbackPRA = Var.toString(_payment.get("PLNPRA"), "");
            String cashbackNON = Var.toString(_payment.get("PLNNON"), "");
            aliasPASC = cashbackPASC.isEmpty() ? getString(R.string.pln_alias_pasca) :
                    "Cashback " + cashbackPASC;
            aliasPRA = cashbackPRA.isEmpty() ? getString(R.string.pln_alias_pra) : "Cashback " + cashbackPRA;
            aliasNON = cashbackNON.isEmpty() ? getString(R.string.pln_alias_non) : "Cashback " + cashbackNON;
        } catch (JSONException e) {
            aliasPASC = getString(R.string.pln_alias_pasca);
            aliasPRA = getString(R.string.pln_alias_pra);
            aliasNON = getString(R.string.pln_alias_non);
        }

        // Indexes 0, 1 and 2 are read below, so this array resource must hold at least three
        // entries, in the order postpaid, prepaid, non-bill.
        String[] listPlnProduct = getResources().getStringArray(R.array.pln_produk_list);

        // Each product is added only if its privilege code is present, and the list always keeps
        // the order PASC, PRA, NON, whatever subset is added.
        if (privList.contains("4015")) {
            ProdukListEntity ple = new ProdukListEntity("PLNPASC", listPlnProduct[0]);
            ple.setSubname(aliasPASC);
            ple.setDrawable_res(getMainProductLogoResId());
            produkListEntities.add(ple);
        }

        if (privList.contains("4017")) {
            ProdukListEntity ple = new ProdukListEntity("PLNPRA", listPlnProduct[1]);
            ple.setSubname(aliasPRA);
            ple.setDrawable_res(getMainProductLogoResId());
            produkListEntities.add(ple);
        }

        if (privList.contains("4013")) {
            ProdukListEntity ple = new ProdukListEntity("PLNNON", listPlnProduct[2]);
            ple.setSubname(aliasNON);
            ple.setDrawable_res(getMainProductLogoResId());
            produkListEntities.add(ple);
        }

        input_product_code = (EditText) findViewById(R.id.input_product_code);
        input_product_code.setOnClickListener(this);

        input_idpel = (SerialEditText) findViewById(R.id.input_idpel);

        input_nominal = (EditText) findViewById(R.id.input_nominal);
        // The nominal field opens a fixed option list instead of free typing, so the amount always
        // comes from a tag set in onOptionChoosen.
        input_nominal.setOnClickListener(this);

        findViewById(R.id.transaction_import_idpel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v){
        // Handles the product field, the nominal field and the import button here; every other
        // click goes to TransactionActivity.
        if (v.getId() == R.id.input_product_code) {
            new showProductList().run();
        } else if (v.getId() == R.id.input_nominal) {
            // Each option's code is the amount in plain digits and becomes the nominal tag sent as
            // "amount"; the name is only display text.
            ArrayList<ProdukListEntity> nomList = new ArrayList<ProdukListEntity>();
            nomList.add(new ProdukListEntity("20000","Token PLN 20.000"));
            nomList.add(new ProdukListEntity("50000","Token PLN 50.000"));
            nomList.add(new ProdukListEntity("100000","Token PLN 100.000"));
            nomList.add(new ProdukListEntity("200000","Token PLN 200.000"));
            nomList.add(new ProdukListEntity("500000","Token PLN 500.000"));
            nomList.add(new ProdukListEntity("1000000","Token PLN 1.000.000"));
            nomList.add(new ProdukListEntity("5000000", "Token PLN 5.000.000"));
            nomList.add(new ProdukListEntity("10000000", "Token PLN 10.000.000"));
            nomList.add(new ProdukListEntity("50000000", "Token PLN 50.000.000"));

            OptionListFragment plnOptDialog = new OptionListFragment();
            plnOptDialog.setArguments(plnOptDialog.setupDefaultBundle(PLN_NOMINAL_OPTION_REQUEST_CODE,
                    input_nominal.getHint(), nomList, false));
            plnOptDialog.show(getSupportFragmentManager(), "pln_nominal_option");
        } else if (v.getId() == R.id.transaction_import_idpel) {

            ArrayList<DialogPlusOption> idPelOption = new ArrayList<>();
            DialogPlusOption _temp = new DialogPlusOption(getString(
                    R.string.transaction_option_history), R.drawable.ic_fi_payment_method);
            _temp.setSubtext(getString(R.string.transaction_option_history_desc));
            idPelOption.add(_temp);

            _temp = new DialogPlusOption(getString(R.string.transaction_option_contact), R.drawable.ic_fi_contacts);
            _temp.setSubtext(getString(R.string.transaction_option_contact_desc));
            idPelOption.add(_temp);

            _temp = new DialogPlusOption("Scan QR Code", R.drawable.ic_bb_pay_by_qrcode);
            _temp.setSubtext("Pindai QR Code untuk memasukkan data pelanggan");
            idPelOption.add(_temp);

            // Option order matters: onItemClick treats position 2 as the QR scan, and positions 0
            // and 1 go to the superclass handler through the inherited transactionIdPelDialog.
            transactionIdPelDialog = Affinity.option(this, R.string.transaction_option_title, idPelOption, this);
        } else
            super.onClick(v);

    }

    @Override
    protected void resetForm(boolean hard) {
        // Clearing the inq_* values makes a payment fail validation until a new inquiry succeeds;
        // the fields and buttons are unlocked and shown again.
        inq_reff_id = "";
        inq_nominal = "";
        inq_nominal_admin = "";
        WidgetHelper.removeProductIdTag(input_nominal);
        WidgetHelper.removeProductIdTag(input_idpel);
        WidgetHelper.setReadonly(input_nominal, false, false);
        WidgetHelper.setReadonly(input_idpel, false, true);
        WidgetHelper.setReadonly(input_product_code, false, false);
        findViewById(R.id.btn_inquiry).setVisibility(View.VISIBLE);
        findViewById(R.id.transaction_import_idpel).setVisibility(View.VISIBLE);
    }

    @Override
    @PLNMessage.ProductCode
    public String getSelectedProductCode() {
        // Reads the product code from the field's tag, not its text; validation treats an empty
        // tag as no product chosen.
        return WidgetHelper.getProductIdTag(input_product_code);
    }

    @Override
    protected String getProductName() {
        return input_product_code.getText().toString();
    }


    /**
     * Returns null when validation fails, after showing one message for the first failed check
     * (product, ID, PLNPRA nominal, then inquiry data for payments).
     */
    @Override
    protected BaseMessage getTransactionMessage(boolean isPayment) {

        BaseMessage transactionRequestMessage = null;

        boolean isValidated = true;

        String productCode = getSelectedProductCode();
        String idPel = input_idpel.getValue();
        String traAmount = WidgetHelper.getProductIdTag(input_nominal);

        if(productCode.isEmpty()){
            Affinity.info(this, false, getString(R.string.error_required_field, "Produk PLN"));
            isValidated = false;
        }else if(idPel.isEmpty()){
            Affinity.info(this, false, getString(R.string.error_required_field, "ID Pelanggan/Nomor Registrasi"));
            isValidated = false;
        }else if(productCode.equals("PLNPRA") && traAmount.isEmpty()){
            Affinity.info(this, false, getString(R.string.error_required_field, "Nominal"));
            isValidated = false;
        }else if(isPayment) {
            // A payment needs a stored inquiry reff_id, and for PLNPRA also the stored nominal.
            if(inq_reff_id.isEmpty() || (isPLNPra() && inq_nominal.isEmpty())){
                Affinity.info(this, false, getString(R.string.error_invalid_payment_info));
                isValidated = false;
            }

        }

        if(isValidated) {
            PLNMessage _app = new PLNMessage(
                    appSession.retrieve("prop:app:merchantid"),
                    appSession.retrieve("prop:app:merchantpin"),
                    getSelectedProductCode(),
                    false
            );

            // For PLNPRA, the ID length decides the slot. An 11-character ID fills additional data
            // slot 0, and a 12-character ID fills slot 1. Example: "123456789012" sets
            // customer_id_1, slot 1 to the ID and slot 0 to "". Any other length leaves
            // customer_id_1 unset and both slots empty.
            if (isPLNPra()) {

                String pasId = "";
                String praId = "";

                if (idPel.length() == 11) {
                    _app.setIncludesValue("customer_id_1", idPel);
                    pasId = idPel;
                } else if (idPel.length() == 12) {
                    _app.setIncludesValue("customer_id_1", idPel);
                    praId = idPel;
                }

                // This amount serves the inquiry; on payment the same key is set again below from
                // inq_nominal, and the later value is the one kept.
                _app.setIncludesValue("amount", WidgetHelper.getProductIdTag(input_nominal));
                _app.setAdditional_dataValue(0, pasId);
                _app.setAdditional_dataValue(1, praId);

            } else {

                // id pelanggan
                _app.setAdditional_dataValue(0, idPel);
                _app.setIncludesValue("customer_id_1", idPel);

            }

            // Payment adds the values saved from the inquiry, so the server gets the same
            // reference, amount and admin it returned.
            if (isPayment) {
                _app.setIsPayment(true);

                // reff id
                _app.setIncludesValue("reff_id", inq_reff_id);

                // nominal/amount
                _app.setIncludesValue("amount", inq_nominal);

                // admin
                _app.setIncludesValue("admin", inq_nominal_admin);

                // The voucher code is sent as "jenis_struk" only when it is neither null nor
                // empty.
                if(getKode_voucher() != null && !getKode_voucher().equals("")){
                    _app.setIncludesValue("jenis_struk", getKode_voucher());
                }

            }

            transactionRequestMessage = _app;

        }

        return transactionRequestMessage;

    }

    @Override
    protected MPMessage onTransactionDone(boolean isPayment, BaseMessage baseMessage) {

        // The reset button comes back after every result, since onTransactionPrepare hid it when
        // the request started.
        findViewById(R.id.btn_reset).setVisibility(View.VISIBLE);

        PLNMessage plnMessage = new PLNMessage(baseMessage);

        if (plnMessage.isOK()) {

            if (isPayment) {
                resetForm(false);

            } else {
                // inquiry

                inq_reff_id = Var.toString(plnMessage.getIncludes().get("reff_id"), "");
                // For PLNPRA the stored amount is the user's chosen nominal, not the response's
                // amount.
                inq_nominal = isPLNPra() ? WidgetHelper.getProductIdTag(input_nominal) :
                        Var.toString(plnMessage.getIncludes().get("amount"), "");
                inq_nominal_admin = Var.toString(plnMessage.getIncludes().get("admin"), "");

                // Locking the inputs keeps the payment on the same product, ID and nominal the
                // inquiry checked; resetForm unlocks them.
                WidgetHelper.setReadonly(input_nominal, true, true);
                WidgetHelper.setReadonly(input_idpel, true, true);
                WidgetHelper.setReadonly(input_product_code, true, false);

            }

        } else {
            // Shows the inquiry button again after a failure, because a failed payment would
            // otherwise leave it hidden.
            findViewById(R.id.btn_inquiry).setVisibility(View.VISIBLE);
        }
        return plnMessage;

    }

    @Override
    protected void onTransactionPrepare(boolean isPayment) {

        // The reset button is hidden while a request runs, and the inquiry button only during
        // payments.
        findViewById(R.id.btn_reset).setVisibility(View.GONE);

        if(isPayment)
            findViewById(R.id.btn_inquiry).setVisibility(View.GONE);

    }

    @Override
    public void onOptionChoosen(OptionListFragment fragment, int requestCode, ProdukListEntity item) {
        String code = item.getCode();

        // 25646 is the request code that showProductList uses. Choosing a product stores its code
        // as a tag, sets its icon and shows the nominal panel only for PLNPRA.
        if(requestCode == 25646){
            // produk

            WidgetHelper.setProductIdTag(input_product_code, code, item.getName());
            WidgetHelper.setProductIdDrawable((ImageView) findViewById(R.id.ffl_product_code), item);

            findViewById(R.id.pln_panel_plnpra).setVisibility(code.equals("PLNPRA") ? View.VISIBLE : View.GONE);
        }else if(
                requestCode == 39791
                || requestCode == 57345
                ) {
            // The raw code is kept as the tag for the request, and the dash-grouped form is shown
            // as text.
            String formatted = Locales.formatCreditCard(code, "-");

            WidgetHelper.setProductIdTag(input_idpel, code, formatted);

        }else if (requestCode == PLN_NOMINAL_OPTION_REQUEST_CODE) {
            WidgetHelper.setProductIdTag(input_nominal, code, item.getName());
        }

    }

    @Override
    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
        // Position 2 is the QR option built in onClick; it starts the scanner with request code
        // 212, whose result onActivityResult handles.
        if(position == 2){

            // scan qr code
            dialog.dismiss();

            Bundle qrSSNBundle = new Bundle();
            Affinity.listen(this, ScanQRSSNActivity.class, 212, qrSSNBundle);

        } else
            super.onItemClick(dialog, item, view, position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // fetch data from qr code

        switch (requestCode) {

            case 212:

                // A scan that returns no Intent is ignored, leaving the customer ID unchanged.
                if(data == null)
                    return;

                String resultContent = data.getStringExtra("SCAN_RESULT");

                // An empty scan result shows an invalid-QR message; otherwise the raw content
                // becomes both the tag and the shown text of the ID field.
                if(resultContent.isEmpty()){
                    Affinity.info(this, false, getString(R.string.paybyqr_ssn_qr_invalid));
                }else {
                    WidgetHelper.setProductIdTag(input_idpel, resultContent, resultContent);
                }

                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    /**
     * Opens the product option dialog with request code 25646 over produkListEntities; it is run
     * directly from onClick.
     */
    class showProductList implements Runnable {

        @Override
        public void run() {

            OptionListFragment pulposDialog = new OptionListFragment();
            pulposDialog.setArguments(pulposDialog.setupDefaultBundle(25646,
                    "Pilih produk PLN", produkListEntities));
            pulposDialog.show(getSupportFragmentManager(), "pln_option");

        }

    }

    /**
     * Compares the tagged product code, so it is false until a product is chosen.
     */
    private boolean isPLNPra() {
        return getSelectedProductCode().equals("PLNPRA");
    }
}
