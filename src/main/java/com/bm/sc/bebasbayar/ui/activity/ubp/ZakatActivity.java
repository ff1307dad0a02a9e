/*
 * Collects a donation or qurban order for a single provider and sends it through the base
 * TransactionActivity, first as an inquiry and then as a payment. The user picks a provider, then
 * a product, then a province, then a city, each from an OptionListFragment. Each choice comes back
 * through onOptionChoosen, where the request code tells which field to fill, and the chosen codes
 * are kept as tags on those fields. Products whose code starts with "RZQ" count as qurban, and
 * their amount comes from the inquiry reply instead of the user. A successful inquiry stores the
 * reference, amount and fee, locks the form and builds a receipt from it; a successful payment or
 * resetForm unlocks and clears the form.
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
import com.bm.sc.bebasbayar.message.mp.ZakatMessage;
import com.bm.sc.bebasbayar.ui.activity.TransactionActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.bebasbayar.ui.widget.NominalEditText;
import com.bm.sc.bebasbayar.ui.widget.SerialEditText;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ZakatActivity extends TransactionActivity {

    private EditText input_product_code, input_product_group, input_name, input_alamat, input_kota, input_propinsi, input_email;
    private NominalEditText input_nominal;
    private SerialEditText input_notelp;
    /**
     * Maps from code to name. list_city stays null until a province is chosen, and clicks on the
     * city field are refused while it is null or empty.
     */
    private HashMap<String, String> list_province, list_city;
    private final Handler autoShowHandler = new Handler();
    /**
     * Set in onCreate and cleared only when the provider list opens by itself. Because a pause
     * leaves it set, onResume posts the list again.
     */
    private boolean groupListPending;
    private final Runnable autoShowGroupList = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before the list is shown, so the automatic opening happens only
            // once.
            groupListPending = false;
            new showGroupProductList().run();
        }
    };

    /**
     * Request codes that tell onOptionChoosen which list a choice came from. PRODUCT_GROUP_ASSIGN
     * only fills the provider field, while PRODUCT_GROUP_OPTION also opens that provider's product
     * list.
     */
    protected static final int
        CITY_OPTION_REQUEST_CODE            = 56565,
        PROVINCE_OPTION_REQUEST_CODE        = 43434,
        PRODUCT_GROUP_OPTION_REQUEST_CODE   = 25673,
        PRODUCT_GROUP_ASSIGN_REQUEST_CODE   = 25678;

    /**
     * Builds the fixed catalog: one provider entity mapped to its six products, all sharing one
     * logo. Three of the codes, RZQS, RZQS17 and RZQK, start with "RZQ", so isQurban treats them
     * as qurban.
     */
    public ZakatActivity() {
        ArrayList<ProdukListEntity> rumah_zakat_list = new ArrayList<>();

        ProdukListEntity temp;
        rumah_zakat_list.add(temp = new ProdukListEntity("RZZ", "Zakat"));
            temp.setDrawable_res(R.drawable.ic_logo_rumah_zakat);
        rumah_zakat_list.add(temp = new ProdukListEntity("RZIS", "Infaq-Shodaqoh"));
            temp.setDrawable_res(R.drawable.ic_logo_rumah_zakat);
        rumah_zakat_list.add(temp = new ProdukListEntity("RZQS", "Qurban Sapi"));
            temp.setDrawable_res(R.drawable.ic_logo_rumah_zakat);
        rumah_zakat_list.add(temp = new ProdukListEntity("RZQS17", "Qurban Sapi 1/7 (Retail)"));
            temp.setDrawable_res(R.drawable.ic_logo_rumah_zakat);
        rumah_zakat_list.add(temp = new ProdukListEntity("RZQK", "Qurban Kambing"));
            temp.setDrawable_res(R.drawable.ic_logo_rumah_zakat);
        rumah_zakat_list.add(temp = new ProdukListEntity("RZDUK", "Donasi Uang Kembalian"));
            temp.setDrawable_res(R.drawable.ic_logo_rumah_zakat);

        ProdukListEntity publisher = new ProdukListEntity("Rumah Zakat", "Rumah Zakat");
        publisher.setDrawable_res(R.drawable.ic_logo_rumah_zakat);

        produkListEntities = new HashMap<>();
        produkListEntities.put(publisher, rumah_zakat_list);
    }

    /**
     * Keys are providers and values are their product lists. The field has no initializer, so the
     * map assigned in the constructor stays in place.
     */
    private HashMap<ProdukListEntity, ArrayList<ProdukListEntity>> produkListEntities;

    @Override
    protected String getProductName() {
        // Returns the text shown in the product field.
        return input_product_code.getText().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Provinces are parsed once from the session copy of the list. Cities are parsed later in
        // onOptionChoosen, once per chosen province.
        list_province = MessageParser.getProvinces(dataSession.retrieve("prop:temp:province"));

        input_notelp          = (SerialEditText) this.findViewById(R.id.input_notelp);
        input_nominal         = (NominalEditText) this.findViewById(R.id.input_nominal);
        input_product_group   = (EditText) this.findViewById(R.id.input_product_group);
        input_product_code    = (EditText) this.findViewById(R.id.input_product_code);
        input_name            = (EditText) this.findViewById(R.id.input_name);
        input_alamat          = (EditText) this.findViewById(R.id.input_alamat);
        input_propinsi        = (EditText) this.findViewById(R.id.input_propinsi);
        input_kota            = (EditText) this.findViewById(R.id.input_kota);
        input_email           = (EditText) this.findViewById(R.id.input_email);


        // Clicks on these picker fields go to onClick, which opens the matching option list.
        input_product_group.setOnClickListener(this);
        input_product_code.setOnClickListener(this);
        input_propinsi.setOnClickListener(this);
        input_kota.setOnClickListener(this);

        // The provider list opens by itself half a second after the screen is shown.
        groupListPending = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The delay starts each time the screen resumes, and onPause removes the pending post so
        // the list does not open on a paused screen.
        if(groupListPending) autoShowHandler.postDelayed(autoShowGroupList, 500);
    }

    @Override
    protected void onPause() {
        autoShowHandler.removeCallbacks(autoShowGroupList);
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.input_product_group) {
            new showGroupProductList().run();
        }else if(view.getId() == R.id.input_propinsi || view.getId() == R.id.input_kota) {
            // The city list can only open after a province pick has filled list_city.
            if(view.getId() == R.id.input_kota && (list_city == null || list_city.isEmpty())) {
                Affinity.info(this, false, "Silakan pilih propinsi terlebih dahulu");
                return;
            }

            String title;
            int requestId;
            Set<Map.Entry<String, String>> entrySet = null;

            if(view.getId() == R.id.input_kota) {
                requestId = CITY_OPTION_REQUEST_CODE;
                title = "Pilih Kota!";
                entrySet = list_city.entrySet();
            }
            else {
                requestId = PROVINCE_OPTION_REQUEST_CODE;
                title = "Pilih Propinsi!";
                entrySet = list_province.entrySet();
            }

            ArrayList<ProdukListEntity> list = new ArrayList<>();
            // Each entry becomes an option with the code as its key and the name as its label.
            for(Map.Entry<String, String> entry : entrySet) {
                ProdukListEntity opt = new ProdukListEntity(entry.getKey(), entry.getValue());
                opt.setDrawable_res(R.drawable.ic_location_city_black_24dp);
                list.add(opt);
            }

            OptionListFragment fragment = new OptionListFragment();
            // The request code tells onOptionChoosen whether to fill the city field or the
            // province field.
            fragment.setArguments(fragment.setupDefaultBundle(requestId, title, list, true));
            fragment.show(getSupportFragmentManager(),"prov_city_option");
        }else if(view.getId() == R.id.input_product_code) {
            String group = getSelectedProductGroup();
            // A product can only be picked after a provider. The provider is found by comparing
            // its code with the tag on the group field, and that key object is passed on so
            // showProductList can look up its product list.
            if( group.isEmpty() ) {
                Affinity.info(this, false, this.getString(R.string.error_required_field, "Penyedia Layanan"));
            } else {
                Iterator<ProdukListEntity> iter = produkListEntities.keySet().iterator();
                while(iter.hasNext()) {
                    ProdukListEntity key = iter.next();
                    if(key.getCode().equals(group)) {
                        new showProductList(key).run();
                        break;
                    }
                }
            }
        }else super.onClick(view);
    }

    @Override
    protected BaseMessage getTransactionMessage(boolean payment) {

        String product_code = getSelectedProductCode();
        String cust_name    = input_name.getText().toString();
        String cust_hp      = input_notelp.getValue();
        String nominal      = input_nominal.getValue();

        boolean isChecked = true;
        // The checks stop at the first missing value, show a message and leave the method
        // returning null. Qurban products skip the amount check because their price comes from the
        // inquiry.
        if(product_code.isEmpty()) {                                  Affinity.info(this, false, getString(R.string.error_required_field, getString(R.string.zakat_label_kode_produk)));isChecked = false;}
        else if(cust_name.isEmpty()) {                                Affinity.info(this, false, "Mohon " + input_name.getHint() + " diisi");                                             isChecked = false;}
        else if(cust_hp.isEmpty()) {                                  Affinity.info(this, false, "Mohon " + input_notelp.getHint() + " diisi");                                           isChecked = false;}
        else if(!isQurban() && nominal.isEmpty()) {                   Affinity.info(this, false, "Mohon " + input_nominal.getHint() + " diisi");                                          isChecked = false;}
        else if(payment && ( inq_reff_id.isEmpty() || inq_nominal.isEmpty() )) { Affinity.info(this, false, getString(R.string.error_invalid_payment_info));      isChecked = false;}

        ZakatMessage message = null;

        if(isChecked) {

            message = new ZakatMessage(appSession.retrieve("prop:app:merchantid"), appSession.retrieve("prop:app:merchantpin"), getSelectedProductCode(), false);
            // Only non-qurban products send the amount the user typed.
            if (!isQurban()) message.setIncludesValue("amount", nominal);


            // Additional data slots: 8 and 9 both hold the product code, 11 the phone, 12 the
            // name, 13 the address, and 14 and 15 the codes tagged on the province and city
            // fields.
            message.setAdditional_dataValue(9, product_code);
            message.setAdditional_dataValue(8, product_code);
            message.setAdditional_dataValue(12, cust_name);
            message.setAdditional_dataValue(13, input_alamat.getText().toString());
            message.setAdditional_dataValue(14, WidgetHelper.getProductIdTag(input_propinsi));
            message.setAdditional_dataValue(15, WidgetHelper.getProductIdTag(input_kota));
            message.setAdditional_dataValue(11, cust_hp);

            // For payment, the "amount" key is set again, this time from the inquiry reply,
            // together with the reference and fee.
            if(payment) {
                message.setIsPayment(true);
                    message.setIncludesValue("reff_id",   inq_reff_id     );
                    message.setIncludesValue("amount",    inq_nominal     );
                    message.setIncludesValue("admin",     inq_nominal_admin);

            }

        }

        return message;
    }

    @Override
    protected MPMessage onTransactionDone(boolean payment, BaseMessage message) {
        findViewById(R.id.btn_reset).setVisibility(View.VISIBLE);
        ZakatMessage mlmessage = new ZakatMessage(message);
        // Only successful replies change state; a failed reply is returned without any change to
        // the form.
        if(mlmessage.isOK()) {
            if(payment) {

                resetForm(false);

            } else {
                inq_reff_id = Var.toString(mlmessage.getIncludes().get("reff_id"), "");
                inq_nominal = Var.toString(mlmessage.getIncludes().get("amount"), "");
                inq_nominal_admin = Var.toString(mlmessage.getIncludes().get("admin"), "");

                // For qurban products, the inquiry's amount fills the nominal field and every '#'
                // in the receipt text becomes '*'. Other products get a fixed prompt to press the
                // payment button.
                if(isQurban()) {
                    this.findViewById(R.id.label_nominal).setVisibility(View.VISIBLE);
                    input_nominal.setText(inq_nominal);
                    mlmessage.setStruks(mlmessage.getStruks().replace('#', '*'));
                } else {
                    mlmessage.setStruks("Data Anda telah kami terima,*Silahkan klik tombol \""+getString(R.string.btn_payment)+"\" untuk melanjutkan.");
                }

                // Locks every field so that the payment goes out with the data the inquiry
                // accepted. Text fields and picker fields pass different last arguments.
                WidgetHelper.setReadonly(input_notelp, true, true);
                WidgetHelper.setReadonly(input_name, true, true);
                WidgetHelper.setReadonly(input_alamat, true, true);
                WidgetHelper.setReadonly(input_email, true, true);
                WidgetHelper.setReadonly(input_nominal, true, true);
                WidgetHelper.setReadonly(input_propinsi, true, false);
                WidgetHelper.setReadonly(input_kota, true, false);
                WidgetHelper.setReadonly(input_product_code, true, false);
                WidgetHelper.setReadonly(input_product_group, true, false);

                // The receipt is built after the nominal field has been filled, so a qurban
                // receipt shows the inquiry amount.
                mlmessage.setStrukMap(generateStruk());
            }
        }
        return mlmessage;
    }

    /**
     * Each row is its own one-entry map, so the ArrayList fixes the row order. The first row is a
     * heading, and its empty value becomes "-".
     */
    private ArrayList<HashMap<String, String>> generateStruk() {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        list.add(invoiceEntry("INFO "+input_product_code.getText().toString()+" - "+ input_product_group.getText().toString(), ""));
        list.add(invoiceEntry("NAMA",           input_name.getText().toString().toUpperCase()));
        list.add(invoiceEntry("NO HP",          input_notelp.getText().toString()));
        list.add(invoiceEntry("ALAMAT",         input_alamat.getText().toString() + ", " + input_kota.getText().toString() + ", " + input_propinsi.getText().toString()));
        list.add(invoiceEntry("EMAIL",          input_email.getText().toString()));
        // Non-digits are stripped before formatting; for example, "150.000" becomes "150000"
        // before it is passed to Locales.money.
        list.add(invoiceEntry("JUMLAH DONASI",  Locales.money(input_nominal.getText().toString().replaceAll("\\D", ""))));
        return list;
    }

    private HashMap<String, String> invoiceEntry(String label, String info) {
        HashMap<String, String> entry = new HashMap<>();
        // Empty values are shown as "-".
        entry.put(label, info.isEmpty() ? "-" : info);
        return entry;
    }

    @Override
    protected void onTransactionPrepare(boolean isPayment) {
        findViewById(R.id.btn_reset).setVisibility(View.GONE);
        if(isPayment) findViewById(R.id.btn_inquiry).setVisibility(View.GONE);
    }

    @Override
    protected void resetForm(boolean quick) {
        // Emptying the inquiry fields makes getTransactionMessage refuse payment until a new
        // inquiry succeeds.
        inq_reff_id = "";
        inq_nominal = "";
        inq_nominal_admin = "";

        input_notelp.clearText();
        input_nominal.clearText();


        // The product tag is kept, so isQurban still reflects the last chosen product, and the
        // amount row stays hidden for qurban.
        if(isQurban()) findViewById(R.id.label_nominal).setVisibility(View.GONE);
        else findViewById(R.id.label_nominal).setVisibility(View.VISIBLE);

        input_name.setText("");
        input_alamat.setText("");
        input_email.setText("");
        // The province and city choices are dropped and must be picked again.
        WidgetHelper.removeProductIdTag(input_propinsi);
        WidgetHelper.removeProductIdTag(input_kota);


        WidgetHelper.setReadonly(input_notelp, false, true);
        WidgetHelper.setReadonly(input_name, false, true);
        WidgetHelper.setReadonly(input_alamat, false, true);
        WidgetHelper.setReadonly(input_email, false, true);
        WidgetHelper.setReadonly(input_nominal, false, true);

        WidgetHelper.setReadonly(input_product_group, false, false);
        WidgetHelper.setReadonly(input_product_code, false, false);

        WidgetHelper.setReadonly(input_propinsi, false, false);
        WidgetHelper.setReadonly(input_kota, false, false);

        findViewById(R.id.btn_inquiry).setVisibility(View.VISIBLE);
    }

    @Override
    public String getSelectedProductCode() {
        // The selected code is stored as a tag on the field by onOptionChoosen.
        return WidgetHelper.getProductIdTag(this.input_product_code);
    }

    protected String getSelectedProductGroup() {
        return WidgetHelper.getProductIdTag(this.input_product_group);
    }

    @Override
    public void onOptionChoosen(OptionListFragment fragment, int requestId, ProdukListEntity option) {
        String code = option.getCode();

        if(requestId == PRODUCT_GROUP_OPTION_REQUEST_CODE || requestId == PRODUCT_GROUP_ASSIGN_REQUEST_CODE) {
            WidgetHelper.setProductIdTag(this.input_product_group, code, option.getName());
            WidgetHelper.setProductIdDrawable((ImageView) this.findViewById(R.id.ffl_product_group), option);

            // A pick made from the provider list leads straight into that provider's product list.
            if(requestId == PRODUCT_GROUP_OPTION_REQUEST_CODE) {
                new showProductList(option).run();
            }
        } else if(requestId == 25646) {
            // zakat product chosen
            WidgetHelper.setProductIdTag(this.input_product_code, code, option.getName());
            WidgetHelper.setProductIdDrawable((ImageView) this.findViewById(R.id.ffl_product_code), option);

            // Qurban hides the amount row because its amount comes from the inquiry.
            if(isQurban()) this.findViewById(R.id.label_nominal).setVisibility(View.GONE);
            else this.findViewById(R.id.label_nominal).setVisibility(View.VISIBLE);

        } else if(requestId == PROVINCE_OPTION_REQUEST_CODE) {
            WidgetHelper.setProductIdTag(this.input_propinsi, option.getCode(), option.getName());
            WidgetHelper.setProductIdDrawable((ImageView) this.findViewById(R.id.ffl_propinsi), option);

            // Changing the province drops the chosen city and reloads the cities for the new
            // province code.
            WidgetHelper.removeProductIdTag(input_kota);
            list_city = MessageParser.getCities(dataSession.retrieve("prop:temp:city"), option.getCode());

        } else if(requestId == CITY_OPTION_REQUEST_CODE) {
            WidgetHelper.setProductIdTag(this.input_kota, option.getCode(), option.getName());
            WidgetHelper.setProductIdDrawable((ImageView) this.findViewById(R.id.ffl_kota), option);

        }
    }

    @Override
    protected boolean overridePaymentActivity() {
        return true;
    }

    @Override
    protected boolean isNeedToDisplayShowcase() {
        return false;
    }

    @Override
    protected void onShowcaseFinished() {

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
    protected int getViewResource() {
        return R.layout.activity_zakat;
    }

    @Override
    protected String transactionNominalLabel() {
        return "Jumlah Donasi";
    }

    @Override
    protected String getWikiNameSpace() {
        return "panduan_transaksi:ubp:zakat";
    }

    private boolean isQurban() {
        // For example, RZQS17 and RZQK are qurban, while RZZ and RZDUK are not.
        return getSelectedProductCode().startsWith("RZQ");
    }

    @Override
    protected int getMainProductLogoResId() {
        return R.drawable.ic_bb_ubp_zakat_24dp;
    }

    @Override
    protected String getClassSimpleName() {
        return "zakat";
    }

    /**
     * Lists every provider key of the catalog. The choice comes back with
     * PRODUCT_GROUP_OPTION_REQUEST_CODE, which then opens that provider's products.
     */
    class showGroupProductList implements Runnable {

        @Override
        public void run() {

            OptionListFragment fragment = new OptionListFragment();
            fragment.setArguments(fragment.setupDefaultBundle(
                PRODUCT_GROUP_OPTION_REQUEST_CODE,
                "Pilih Penyedia Layanan!",
                new ArrayList<>(produkListEntities.keySet()),
                true));
            fragment.show(getSupportFragmentManager(),"publisher_option");

        }

    }

    /**
     * Lists the products of one provider. The choice comes back with the same request code that
     * onOptionChoosen handles as a product pick.
     */
    class showProductList implements Runnable {

        final ProdukListEntity group_product;
        showProductList(ProdukListEntity key) {
            this.group_product = key;
        }

        @Override
        public void run() {

            OptionListFragment fragment = new OptionListFragment();
            fragment.setArguments(fragment.setupDefaultBundle(
                25646,
                "Pilih Produk Zakat!",
                produkListEntities.get(group_product),
                true));
            fragment.show(getSupportFragmentManager(),"zakat_option");

        }
    }

}
