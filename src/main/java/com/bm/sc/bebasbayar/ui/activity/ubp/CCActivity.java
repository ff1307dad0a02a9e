/*
 * Runs credit-card bill inquiry and payment on top of TransactionActivity. onCreate builds the
 * product list from session data, giving each product code a cashback label and a logo from
 * RESMAP. showProductList displays that list, and onOptionChoosen stores the picked code as a tag
 * on the product field. getTransactionMessage validates the form and builds a CCMessage.
 * onTransactionDone keeps the inquiry's reff_id, amount and admin in the inherited inq_* fields
 * and locks the inputs, so a payment needs a successful inquiry first, and resetForm clears that
 * state again.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;
import com.bm.sc.bebasbayar.message.mp.CCMessage;
import com.bm.sc.bebasbayar.ui.activity.TransactionActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.bebasbayar.ui.widget.NominalEditText;
import com.bm.sc.bebasbayar.ui.widget.SerialEditText;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Mapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CCActivity
        extends TransactionActivity {
    private EditText input_product_code;
    private SerialEditText input_card_number;
    private NominalEditText input_nominal;

    private ArrayList<ProdukListEntity> produkListEntities;
    /**
     * Maps each product code to its logo drawable. The instance initializer fills it before
     * onCreate runs, so the loop in onCreate can look codes up.
     */
    private final HashMap<String, Integer> RESMAP = new HashMap<>();
    {
        RESMAP.put("KKAMEX", R.drawable.ic_bb_kk_amex);
        RESMAP.put("KKANZ", R.drawable.ic_bb_kk_anz);
        RESMAP.put("KKBCA", R.drawable.ic_bb_kk_bca);
        RESMAP.put("KKBII", R.drawable.ic_bb_kk_bii);
        RESMAP.put("KKBNI", R.drawable.ic_bb_kk_bni);
        RESMAP.put("KKCIMB", R.drawable.ic_bb_kk_cimb);
        RESMAP.put("KKCITI", R.drawable.ic_bb_kk_citi);
        RESMAP.put("KKDANAMON", R.drawable.ic_bb_kk_danamon);
        RESMAP.put("KKGE", R.drawable.ic_bb_kk_ge);
        RESMAP.put("KKHSBC", R.drawable.ic_bb_kk_hsbc);
        RESMAP.put("KKMANDR", R.drawable.ic_bb_kk_mandr);
        RESMAP.put("KKMGVSA", R.drawable.ic_bb_kk_mgvsa);
        RESMAP.put("KKPRMTA", R.drawable.ic_bb_kk_prmta);
        RESMAP.put("KKSTDC", R.drawable.ic_bb_kk_stdc);
        RESMAP.put("KKUOBB", R.drawable.ic_bb_kk_uob);
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        produkListEntities = new ArrayList<>();

        // Per-product commission map parsed from JSON held in the session. A string that fails to
        // parse leaves it empty, so no product gets a cashback label.
        HashMap cms;
        try {
            cms = Mapper.jsonToMap(new JSONObject(dataSession.retrieve("prop:temp:comm:product:map")));
        } catch (JSONException ignored) {
            cms = new HashMap();
        }

        // Only the entries under the "KARTU KREDIT" group of the parsed payment products are
        // listed. Each key is a product code and each value its display name.
        HashMap<?, ?> produk = Var.toHashMap(MessageParser.parseProduk(dataSession.retrieve("prop:temp:payment")).get("KARTU KREDIT"));
        for (Map.Entry<?, ?> ite : produk.entrySet()) {
            ProdukListEntity p = new ProdukListEntity((String) ite.getKey(), (String) ite.getValue());

            // A missing commission becomes the string "null", which skips the label. Otherwise
            // every non-digit is stripped before the test: "Rp 2.500" gives 2500 and the subname
            // "Cashback Rp 2.500", while "0%" gives 0 and no subname.
            String cms_v = Var.toString(cms.get(ite.getKey()), "null");
            if (!cms_v.equalsIgnoreCase("null")) if (Var.toInt(cms_v.replaceAll("\\D", ""), 0) > 0)
                p.setSubname("Cashback " + cms_v);

            // The second argument is the fallback, so codes without a RESMAP entry show the
            // generic credit-card logo.
            p.setDrawable_res(Var.toInt(RESMAP.get(ite.getKey()), getMainProductLogoResId()));

            produkListEntities.add(p);
        }

        input_product_code = (EditText) findViewById(R.id.input_product_code);
        input_product_code.setOnClickListener(this);

        input_card_number = (SerialEditText) findViewById(R.id.input_idpel);

        input_nominal = (NominalEditText) findViewById(R.id.input_nominal);

        TextView cc_warning = (TextView) findViewById(R.id.cc_warning);
        cc_warning.setText(Compat.Html_fromHtml(getString(R.string.cc_warning)));
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        // Clicks on the product field open the picker; every other view goes to
        // TransactionActivity's handler.
        if (vid == R.id.input_product_code) {
            new showProductList().run();
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected BaseMessage getTransactionMessage(boolean isPayment) {
        String inq_rand = getSelectedProductCode();
        String inq_id = input_card_number.getValue();
        String inq_nom = input_nominal.getValue();

        // Checks run in order: product, then card number, then nominal. Only the first missing
        // field is reported, and any failure returns null instead of a message.
        boolean passed = false;
        if (inq_rand.isEmpty()) {
            String error = getString(R.string.error_required_field, getString(R.string.cc_label_kode_produk));
            Affinity.info(this, false, error);
        } else if (inq_id.isEmpty()) {
            String error = getString(R.string.error_required_field, getString(R.string.cc_label_id_pelanggan));
            Affinity.info(this, false, error);
        } else if (inq_nom.isEmpty()) {
            String error = getString(R.string.error_required_field, getString(R.string.cc_label_nominal));
            Affinity.info(this, false, error);
        } else {
            if (isPayment) {
                // avoid user error
                if (inq_reff_id.isEmpty() || inq_nominal.isEmpty()) {
                    String error = getString(R.string.error_invalid_payment_info);
                    Affinity.info(this, false, error);
                } else {
                    passed = true;
                }
            } else {
                passed = true;
            }
        }

        CCMessage msg = null;
        if (passed) {
            //membuat object ccmessage
            msg = new CCMessage(
                    appSession.retrieve("prop:app:merchantid")
                    , appSession.retrieve("prop:app:merchantpin")
                    , getSelectedProductCode()
                    , false);

            // The card number goes both into additional-data slot 0 and into the customer_id_1
            // include. The typed nominal likewise fills slot 17 and the amount include.
            msg.setAdditional_dataValue(0, inq_id);

            msg.setIncludesValue("customer_id_1", inq_id);
            msg.setAdditional_dataValue(17, inq_nom);

            msg.setIncludesValue("amount", inq_nom);
            if (isPayment) {
                msg.setIsPayment(true);

                msg.setIncludesValue("reff_id", inq_reff_id);
                // For a payment, this replaces the typed nominal set above with the amount the
                // inquiry returned.
                msg.setIncludesValue("amount", inq_nominal);
                msg.setIncludesValue("admin", inq_nominal_admin);
            }
        }

        return msg;
    }

    @Override
    protected MPMessage onTransactionDone(boolean isPayment, BaseMessage msg) {
        // The reset button comes back after every response, failed or not, since
        // onTransactionPrepare hid it.
        findViewById(R.id.btn_reset).setVisibility(View.VISIBLE);

        CCMessage ccMsg = new CCMessage(msg);
        if (ccMsg.isOK()) {
            if (isPayment) {
                resetForm(false);
            } else {
                // Missing keys become empty strings, which makes the payment check in
                // getTransactionMessage reject the next payment.
                inq_reff_id = Var.toString(ccMsg.getIncludes().get("reff_id"), "");
                inq_nominal = Var.toString(ccMsg.getIncludes().get("amount"), "");
                inq_nominal_admin = Var.toString(ccMsg.getIncludes().get("admin"), "");

                // The fields are locked so the payment is sent for the same card, nominal and
                // product the inquiry covered; resetForm unlocks them.
                WidgetHelper.setReadonly(input_nominal, true, true);
                WidgetHelper.setReadonly(input_card_number, true, true);
                WidgetHelper.setReadonly(input_product_code, true, false);

                findViewById(R.id.transaction_import_idpel).setVisibility(View.GONE);
            }
        }

        return ccMsg;
    }

    @Override
    protected void onTransactionPrepare(boolean isPayment) {
        findViewById(R.id.btn_reset).setVisibility(View.GONE);
        if (isPayment) findViewById(R.id.btn_inquiry).setVisibility(View.GONE);
    }

    @Override
    protected void onShowcaseFinished() {
        // The no-argument Handler is bound to the calling thread's looper, so the dialog opens on
        // a later pass of the message queue rather than inside the showcase callback.
        Handler h = new Handler();
        h.post(new showProductList());
    }

    @Override
    protected void resetForm(boolean clearTempPreference) {
        // Clearing these makes any payment attempt fail validation until a new inquiry succeeds.
        inq_reff_id = "";
        inq_nominal = "";
        inq_nominal_admin = "";

        input_nominal.clearText();
        WidgetHelper.removeProductIdTag(input_card_number);

        WidgetHelper.setReadonly(input_nominal, false, true);
        WidgetHelper.setReadonly(input_card_number, false, true);
        WidgetHelper.setReadonly(input_product_code, false, false);

        findViewById(R.id.btn_inquiry).setVisibility(View.VISIBLE);
        findViewById(R.id.transaction_import_idpel).setVisibility(View.VISIBLE);
    }

    @Override
    public String getSelectedProductCode() {
        // Returns the code that onOptionChoosen tagged on the field. The field's visible text is
        // the product name, which getProductName reads.
        return WidgetHelper.getProductIdTag(input_product_code);
    }

    @Override
    protected String getProductName() {
        return input_product_code.getText().toString();
    }

    @Override
    public void onOptionChoosen(OptionListFragment optionFragment, int request_code, ProdukListEntity p) {
        String annotation = p.getCode();

        // 25646 is the request code showProductList passes, so this branch handles the product
        // picker. The other two codes tag the card-number field, using the chosen code as both id
        // and text.
        if (request_code == 25646) {
            WidgetHelper.setProductIdTag(input_product_code, annotation, p.getName());
            WidgetHelper.setProductIdDrawable((ImageView) findViewById(R.id.ffl_product_code), p);
        } else if (request_code == 39791 || request_code == 57345) {
            WidgetHelper.setProductIdTag(input_card_number, annotation, annotation);
        }
    }

    @Override
    protected String getClassSimpleName() {
        return "cc";
    }

    @Override
    protected int getMainProductLogoResId() {
        return R.drawable.ic_bb_ubp_cc_24dp;
    }

    @Override
    protected int getViewResource() {
        return R.layout.activity_cc;
    }

    @Override
    protected String getWikiNameSpace() {
        return "panduan_transaksi:ubp:kartu_kredit";
    }

    @Override
    protected boolean isEnabledVoucher() {
        return false;
    }

    @Override
    protected boolean isMainSubscriberId() {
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

    /**
     * An inner class, so it reads the activity's current produkListEntities each time it runs. It
     * is run directly from onClick and posted after the showcase.
     */
    class showProductList implements Runnable {
        @Override
        public void run() {
            OptionListFragment opl = new OptionListFragment();
            Bundle bundle = opl.setupDefaultBundle(25646, "Pilih produk Kartu Kredit!", produkListEntities, true);
            opl.setArguments(bundle);
            opl.show(getSupportFragmentManager(), "cc_option");
        }
    }
}
