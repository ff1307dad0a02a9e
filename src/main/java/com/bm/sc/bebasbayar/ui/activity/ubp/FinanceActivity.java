/*
 * Runs instalment-finance bill inquiry and payment on top of TransactionActivity, using the same
 * inquiry-then-payment flow. getTransactionMessage validates the form and builds a FinanceMessage.
 * onTransactionDone keeps the inquiry's reff_id, amount and admin in the inherited inq_* fields
 * and locks the inputs, and resetForm clears them. The product list is filled only when the
 * showcase finishes: the initProduct task builds the entries off the UI thread and then appends
 * them to produkListEntities. Until it completes, the picker shows whatever the list already
 * holds.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp;

import android.os.AsyncTask;
import android.os.Bundle;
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
import com.bm.sc.bebasbayar.message.mp.FinanceMessage;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.activity.TransactionActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Mapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FinanceActivity
        extends TransactionActivity {
    private EditText input_product_code;
    private EditText input_idpel;

    /**
     * Final because initProduct keeps a reference to this exact list and appends to it after the
     * background work ends.
     */
    private final ArrayList<ProdukListEntity> produkListEntities = new ArrayList<>();
    private final HashMap<String, Integer> RESMAP = new HashMap<>();
    {
        RESMAP.put("FNADIRA", R.drawable.ic_bb_fn_adira);
        RESMAP.put("FNBAF", R.drawable.ic_bb_fn_baf);
        RESMAP.put("FNCLMB", R.drawable.ic_bb_fn_clmb);
        RESMAP.put("FNFIF", R.drawable.ic_bb_fn_fif);
        RESMAP.put("FNMAF", R.drawable.ic_bb_fn_maf);
        RESMAP.put("FNMEGA", R.drawable.ic_bb_fn_mega);
        RESMAP.put("FNSTCPL", R.drawable.ic_bb_fn_stcpl);
        RESMAP.put("FNWKF", R.drawable.ic_bb_fn_wkf);
        RESMAP.put("FNWOM", R.drawable.ic_bb_fn_wom);
    }

    @Override
    protected String getProductName() {
        return input_product_code.getText().toString();
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        input_product_code = (EditText) findViewById(R.id.input_product_code);
        // onClick routes clicks on this field to the product picker.
        input_product_code.setOnClickListener(this);

        input_idpel = (EditText) findViewById(R.id.input_idpel);
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.input_product_code) {
            new showProductList().run();
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected BaseMessage getTransactionMessage(boolean isPayment) {
        String inq_rand = getSelectedProductCode();
        String inq_id = input_idpel.getText().toString();

        boolean passed = false;
        // The product is checked before the customer id, and only the first missing field is
        // reported. Any failure returns null instead of a message.
        if (inq_rand.isEmpty()) {
            String error = getString(R.string.error_required_field, getString(R.string.finance_label_kode_produk));
            Affinity.info(this, false, error);
        } else if (inq_id.isEmpty()) {
            String error = getString(R.string.error_required_field, getString(R.string.finance_label_id_pelanggan));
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

        FinanceMessage msg = null;
        if (passed) {
            //membuat object financemessage
            msg = new FinanceMessage(
                    appSession.retrieve("prop:app:merchantid")
                    , appSession.retrieve("prop:app:merchantpin")
                    , getSelectedProductCode()
                    , false);

            // The customer id is sent both as additional-data slot 0 and as the customer_id_1
            // include. No amount is typed here; the payment amount comes only from the inquiry.
            msg.setAdditional_dataValue(0, inq_id);

            msg.setIncludesValue("customer_id_1", inq_id);

            if (isPayment) {
                msg.setIsPayment(true);

                msg.setIncludesValue("reff_id", inq_reff_id);
                msg.setIncludesValue("amount", inq_nominal);
                msg.setIncludesValue("admin", inq_nominal_admin);

                // The jenis_struk include is added only when getKode_voucher returns a code.
                if (getKode_voucher() != null) {
                    msg.setIncludesValue("jenis_struk", getKode_voucher());
                }
            }
        }

        return msg;
    }

    @Override
    protected MPMessage onTransactionDone(boolean isPayment, BaseMessage msg) {
        // Shown again after every response, failed or not, since onTransactionPrepare hid it.
        findViewById(R.id.btn_reset).setVisibility(View.VISIBLE);

        FinanceMessage finMsg = new FinanceMessage(msg);
        if (finMsg.isOK()) {
            if (isPayment) {
                resetForm(false);
            } else {
                // Missing keys become empty strings, which the payment check in
                // getTransactionMessage then rejects.
                inq_reff_id = Var.toString(finMsg.getIncludes().get("reff_id"), "");
                inq_nominal = Var.toString(finMsg.getIncludes().get("amount"), "");
                inq_nominal_admin = Var.toString(finMsg.getIncludes().get("admin"), "");

                // Locking the id and product keeps the later payment tied to the account the
                // inquiry covered; resetForm unlocks both.
                WidgetHelper.setReadonly(input_idpel, true, true);
                WidgetHelper.setReadonly(input_product_code, true, false);
            }
        }

        return finMsg;
    }

    @Override
    protected void onTransactionPrepare(boolean isPayment) {
        findViewById(R.id.btn_reset).setVisibility(View.GONE);
        // Hidden during a payment; resetForm makes it visible again.
        if (isPayment) findViewById(R.id.btn_inquiry).setVisibility(View.GONE);
    }

    @Override
    protected void onShowcaseFinished() {
        // Each call starts a new task that appends a full set of entries, so the list gains one
        // copy of the products per call.
        new initProduct(dataSession, produkListEntities, RESMAP).execute();
    }

    @Override
    protected void resetForm(boolean clearTempPreference) {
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
    public void onOptionChoosen(OptionListFragment optionFragment, int request_code, ProdukListEntity p) {
        String annotation = p.getCode();

        // 25646 matches the request code from showProductList. The other two codes set the tag on
        // the customer-id field, using the chosen code as both id and text.
        if (request_code == 25646) {
            WidgetHelper.setProductIdTag(input_product_code, annotation, p.getName());
            WidgetHelper.setProductIdDrawable((ImageView) findViewById(R.id.ffl_product_code), p);
        } else if (request_code == 39791 || request_code == 57345) {
            WidgetHelper.setProductIdTag(input_idpel, annotation, annotation);
        }
    }

    @Override
    protected String getClassSimpleName() {
        return "finance";
    }

    @Override
    protected int getMainProductLogoResId() {
        return R.drawable.ic_bb_ubp_finance_24dp;
    }

    @Override
    protected int getViewResource() {
        return R.layout.activity_finance;
    }

    @Override
    protected String getWikiNameSpace() {
        return "panduan_transaksi:ubp:cicilan";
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

    class showProductList implements Runnable {
        @Override
        public void run() {
            OptionListFragment opl = new OptionListFragment();
            // The list is passed as it stands when the picker opens, which is empty if initProduct
            // has not delivered yet.
            Bundle bundle = opl.setupDefaultBundle(25646, "Pilih produk Cicilan!", produkListEntities, true);
            opl.setArguments(bundle);
            opl.show(getSupportFragmentManager(), "finance_option");
        }
    }

    /**
     * Static, with weak references, so a running task does not hold the activity or its list. If a
     * referent has been collected, doInBackground returns null and onPostExecute adds nothing.
     */
    private static class initProduct
            extends AsyncTask<Void, Void, ArrayList<ProdukListEntity>> {
        private WeakReference<ArrayList<ProdukListEntity>> produkListEntities;
        private WeakReference<HashMap<String, Integer>> RESMAP;
        private WeakReference<DataSession> dataSession;

        initProduct(DataSession dataSession
                , ArrayList<ProdukListEntity> produkListEntities
                , HashMap<String, Integer> RESMAP) {
            this.dataSession = new WeakReference<>(dataSession);
            this.produkListEntities = new WeakReference<>(produkListEntities);
            this.RESMAP = new WeakReference<>(RESMAP);
        }

        @Override
        protected ArrayList<ProdukListEntity> doInBackground(Void... params) {
            // Local strong copies are taken once, so the null check and the loop use the same
            // objects even if the weak references clear meanwhile.
            HashMap<String, Integer> RESMAP = this.RESMAP.get();
            DataSession dataSession = this.dataSession.get();
            if (RESMAP == null || dataSession == null) return null;
            // A fresh list is filled here instead of the shared one, so the activity's list is
            // touched only from onPostExecute on the UI thread.
            ArrayList<ProdukListEntity> produkListEntities = new ArrayList<>();

            HashMap cms;
            try {
                cms = Mapper.jsonToMap(new JSONObject(dataSession.retrieve("prop:temp:comm:product:map")));
            } catch (JSONException ignored) {
                cms = new HashMap();
            }

            // Entries come only from the "MULTI FINANCE" group, with each key as the code and each
            // value as the display name.
            HashMap<?, ?> produk = Var.toHashMap(MessageParser.parseProduk(dataSession.retrieve("prop:temp:payment")).get("MULTI FINANCE"));
            for (Map.Entry<?, ?> prd : produk.entrySet()) {
                ProdukListEntity p = new ProdukListEntity((String) prd.getKey(), (String) prd.getValue());

                // Here a missing commission becomes an empty string rather than "null". Non-digits
                // are stripped before the test: "Rp 5.000" gives 5000 and the subname "Cashback Rp
                // 5.000", while "0%" gives 0 and no label.
                String cms_v = Var.toString(cms.get(prd.getKey()), "");
                if (!cms_v.isEmpty()) if (Var.toInt(cms_v.replaceAll("\\D", ""), 0) > 0)
                    p.setSubname("Cashback " + cms_v);

                // Codes without a RESMAP entry fall back to the generic finance logo, the same
                // drawable getMainProductLogoResId returns.
                p.setDrawable_res(Var.toInt(RESMAP.get(prd.getKey()), R.drawable.ic_bb_ubp_finance_24dp));

                produkListEntities.add(p);
            }

            // Entries are handed to onPostExecute, which adds them to the activity's own list.
            return produkListEntities;
        }

        @Override
        protected void onPostExecute(ArrayList<ProdukListEntity> result) {
            ArrayList<ProdukListEntity> produkListEntities = this.produkListEntities.get();
            // Runs on the UI thread. It is skipped when doInBackground returned null or the target
            // list has been collected.
            if (result != null && produkListEntities != null) produkListEntities.addAll(result);
        }
    }
}
