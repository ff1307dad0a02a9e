/*
 * Runs pay-TV subscription transactions as an inquiry-then-payment form on top of
 * TransactionActivity. onCreate builds the product list from the parsed payment data under the "TV
 * BERLANGGANAN" group. Each entry gets an icon from RESMAP and a cashback subtitle from the stored
 * product map. When the showcase finishes, the product dialog opens on its own. A successful
 * inquiry stores reff_id, amount and admin in the inherited inq_* fields and locks the form.
 * getTransactionMessage requires those values before it builds a payment TVMessage.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;
import com.bm.sc.bebasbayar.message.mp.TVMessage;
import com.bm.sc.bebasbayar.ui.activity.TransactionActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Mapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TVActivity extends TransactionActivity {

    private ArrayList<ProdukListEntity> produkListEntities;
    private EditText input_product_code, input_idpel;

    /**
     * Maps product codes to icons; it is filled in the constructor, so it is ready before onCreate
     * reads it.
     */
    private final HashMap<String, Integer> RESMAP = new HashMap<String, Integer>();

    public TVActivity() {
        // map mp prod code to drawable
        RESMAP.put("TVBIG", R.drawable.ic_bb_tv_big);
        RESMAP.put("TVGEN", R.drawable.ic_bb_tv_gen);
        RESMAP.put("TVINDVS", R.drawable.ic_bb_tv_indvs);
        RESMAP.put("TVKV", R.drawable.ic_bb_tv_kv);
        RESMAP.put("TVNEX", R.drawable.ic_bb_tv_nex);
        RESMAP.put("TVORANGE", R.drawable.ic_bb_tv_orange);
        RESMAP.put("TVORG", R.drawable.ic_bb_tv_org);
        RESMAP.put("TVSKYDEL", R.drawable.ic_bb_tv_skydel);
        RESMAP.put("TVSKYFAM", R.drawable.ic_bb_tv_skyfam);
        RESMAP.put("TVSKYMAN", R.drawable.ic_bb_tv_skyman);
        RESMAP.put("TVTLKMV", R.drawable.ic_bb_tv_tlkmv);
        RESMAP.put("TVTOPAS", R.drawable.ic_bb_tv_topas);
    }

    @Override
    protected int getViewResource() {
        return R.layout.activity_tv;
    }

    @Override
    protected String getClassSimpleName() {
        return "tv";
    }

    @Override
    protected String getWikiNameSpace() {
        return "panduan_transaksi:ubp:tv";
    }

    @Override
    protected int getMainProductLogoResId() {
        return R.drawable.ic_bb_ubp_tv_24dp;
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
    protected boolean isNeedToDisplayShowcase() {
        return true;
    }

    @Override
    protected boolean overridePaymentActivity() {
        return true;
    }

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);

        produkListEntities = new ArrayList<ProdukListEntity>();
        HashMap<String, Object> _payment;

        // If the product map fails to parse, an empty map is used, so no product gets a cashback
        // subtitle.
        try {
            //retrive produk

            JSONObject payment = new JSONObject(dataSession.retrieve("prop:temp:comm:product:map"));
            _payment = Mapper.jsonToMap(payment);
        } catch (JSONException e) {
            _payment = new HashMap<String, Object>();
        }

        // Entries of the "TV BERLANGGANAN" group are read as code-to-name pairs; the key is the
        // product code and the value the display name.
        HashMap<String, HashMap<String, String>> _temp = MessageParser.parseProduk(dataSession.retrieve("prop:temp:payment"));

        for (Map.Entry<String, Object> __temp : Var.<String, Object>toHashMap(_temp.get("TV BERLANGGANAN")).entrySet()) {

            // The icon is found by exact code, then by the code with non-letters removed, then the
            // main TV logo. Example: "TVSKYFAM3" misses, its stripped form "TVSKYFAM" gives
            // ic_bb_tv_skyfam, and "TVXYZ" falls back to the main logo.
            Integer res_id = RESMAP.get(__temp.getKey());

            if (res_id == null)
                res_id = Var.toInt(RESMAP.get(__temp.getKey().replaceAll("[^a-zA-Z]", "")),
                        getMainProductLogoResId());

            ProdukListEntity ple = new ProdukListEntity(__temp.getKey(), (String) __temp.getValue());

            // A subtitle is set only when the product map holds a non-empty cashback value for
            // this code.
            if(!Var.toString(_payment.get(__temp.getKey()), "").isEmpty())
                ple.setSubname("Cashback " + Var.toString(_payment.get(__temp.getKey()), "n/a"));

            ple.setDrawable_res(res_id);
            produkListEntities.add(ple);
        }

        input_product_code = (EditText) findViewById(R.id.input_product_code);
        input_product_code.setOnClickListener(this);

        input_idpel = (EditText) findViewById(R.id.input_idpel);

    }

    @Override
    public void onClick(View v){
        if (v.getId() == R.id.input_product_code) {
            new showProductList().run();
        } else
            super.onClick(v);
    }

    @Override
    protected void onShowcaseFinished() {
        // Posting through a Handler opens the product dialog after the current UI work is done,
        // not inside the showcase callback.
        new Handler().post(new showProductList());
    }

    @Override
    protected void resetForm(boolean hard) {
        // Clearing the inq_* values makes a payment fail validation until a new inquiry succeeds;
        // it also unlocks the inputs and shows the import button again.
        inq_reff_id = "";
        inq_nominal = "";
        inq_nominal_admin = "";
        WidgetHelper.removeProductIdTag(input_idpel);
        WidgetHelper.setReadonly(input_idpel, false, true);
        WidgetHelper.setReadonly(input_product_code, false, false);
        findViewById(R.id.btn_inquiry).setVisibility(View.VISIBLE);
        findViewById(R.id.transaction_import_idpel).setVisibility(View.VISIBLE);
    }

    @Override
    public String getSelectedProductCode() {
        return WidgetHelper.getProductIdTag(input_product_code);
    }

    @Override
    protected String getProductName() {
        return input_product_code.getText().toString();
    }


    @Override
    protected BaseMessage getTransactionMessage(boolean isPayment) {

        BaseMessage transactionRequestMessage = null;

        boolean isValidated = true;

        String productCode = getSelectedProductCode();
        // The customer ID is the raw field text, sent as typed or as set by onOptionChoosen.
        String idPel = input_idpel.getText().toString();

        if(productCode.isEmpty()){
            Affinity.info(this, false, getString(R.string.error_required_field, getString(R.string.tv_label_kode_produk)));
            isValidated = false;
        }else if(idPel.isEmpty()){
            Affinity.info(this, false, getString(R.string.error_required_field, getString(R.string.tv_label_id_pelanggan)));
            isValidated = false;
        }else if(isPayment && (inq_reff_id.isEmpty() || inq_nominal.isEmpty())){
            Affinity.info(this, false, getString(R.string.error_invalid_payment_info));
            isValidated = false;
        }

        if(isValidated) {
            TVMessage _app = new TVMessage(
                    appSession.retrieve("prop:app:merchantid"),
                    appSession.retrieve("prop:app:merchantpin"),
                    getSelectedProductCode()
            );

            //id pelanggan
            _app.setAdditional_dataValue(0, idPel);
            // The ID is sent twice, as additional data slot 0 and as customer_id_1.
            _app.setIncludesValue("customer_id_1", idPel);

            if (isPayment) {
                _app.setIsPayment(true);

                // reff id
                _app.setIncludesValue("reff_id", inq_reff_id);

                // nominal/amount
                _app.setIncludesValue("amount", inq_nominal);

                // admin
                _app.setIncludesValue("admin", inq_nominal_admin);

                // The voucher code is sent whenever it is non-null, including when it is an empty
                // string.
                if(getKode_voucher() != null){
                    _app.setIncludesValue("jenis_struk", getKode_voucher());
                }

            }

            transactionRequestMessage = _app;

        }

        return transactionRequestMessage;

    }

    @Override
    protected MPMessage onTransactionDone(boolean isPayment, BaseMessage baseMessage) {
        findViewById(R.id.btn_reset).setVisibility(View.VISIBLE);

        TVMessage tvMessage = new TVMessage(baseMessage);

        // Only a successful result changes state. Payment resets the form, and inquiry stores the
        // returned values and locks the inputs so the payment matches what was checked.
        if (tvMessage.isOK()) {
            if (isPayment) {
                resetForm(false);
            } else {
                inq_reff_id = Var.toString(tvMessage.getIncludes().get("reff_id"), "");
                inq_nominal = Var.toString(tvMessage.getIncludes().get("amount"), "");
                inq_nominal_admin = Var.toString(tvMessage.getIncludes().get("admin"), "");

                WidgetHelper.setReadonly(input_idpel, true, true);
                WidgetHelper.setReadonly(input_product_code, true, false);
                // Hiding the import button stops the customer ID from being replaced between
                // inquiry and payment.
                findViewById(R.id.transaction_import_idpel).setVisibility(View.GONE);

            }

        }
        return tvMessage;

    }

    @Override
    protected void onTransactionPrepare(boolean isPayment) {

        findViewById(R.id.btn_reset).setVisibility(View.GONE);

        if(isPayment)
            findViewById(R.id.btn_inquiry).setVisibility(View.GONE);

    }

    @Override
    public void onOptionChoosen(OptionListFragment fragment, int requestCode, ProdukListEntity item) {
        String code = item.getCode();

        // 25646 is the request code used by showProductList; the code is stored as the tag and the
        // name as the text.
        if(requestCode == 25646) {
            WidgetHelper.setProductIdTag(input_product_code, code, item.getName());
            WidgetHelper.setProductIdDrawable((ImageView) findViewById(R.id.ffl_product_code), item);
        }else if(
                requestCode == 39791
                || requestCode == 57345
                ){
            // The chosen ID is stored unformatted, as both tag and shown text.
            WidgetHelper.setProductIdTag(input_idpel, code, code);
        }

    }

    class showProductList implements Runnable {

        @Override
        public void run() {
            // Shows produkListEntities with request code 25646; it is run from onClick and posted
            // after the showcase.
            OptionListFragment pulposDialog = new OptionListFragment();
            pulposDialog.setArguments(pulposDialog.setupDefaultBundle(25646,
                    "Pilih produk TV Kabel!",
                    produkListEntities, true));
            pulposDialog.show(getSupportFragmentManager(), "tv_option");

        }

    }

}
