/*
 * Runs a single-product purchase form: the buyer enters quantity, address, postcode, province and
 * city, picks a shipping option, then confirms and pays. onCreateView restores the product from
 * saved state, from arguments or from empty entities, and loads the province and city maps;
 * onViewCreated binds the fields and prefills them from the merchant profile. Tapping the shipping
 * field validates the form and asks the server for available couriers; fetchHargaExpedisi then
 * quotes costs and shows a choice dialog whose result arrives in onOptionChoosen. Confirming
 * payment chains processTransaction into paymentTransaction, and the result goes to
 * FragmentCallback or an info dialog. The temporary shipping fields in data_ssn are shared state
 * across these steps, and onTextChanged clears them whenever the quantity changes.
 */
package com.bm.sc.bebasbayar.ui.fragment.selling;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.entity.SSNProductEntity;
import com.bm.sc.bebasbayar.adapter.entity.SupplierEntity;
import com.bm.sc.bebasbayar.adapter.entity.SupplierProductEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.NonUBPHelper;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.MPMessageWrapper;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.activity.education.ShoppingActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.bebasbayar.ui.widget.NominalEditText;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The fragment is its own click listener for the form buttons and its own quantity watcher for
 * input_count. It also receives choices from the OptionListFragment dialogs it shows as child
 * fragments, and the request code given to each dialog tells onOptionChoosen which kind of choice
 * came back.
 */
public class PurchaseFragment extends Fragment implements View.OnClickListener, NominalEditText.OnTextChangedListener, OptionListFragment.OnOptionChoosenListener
{
    /**
     * Bundle keys shared by getBundle, onSaveInstanceState and onCreateView, so arguments and
     * saved state have one layout and are read by the same code.
     */
    private static final String PRODUCT_TAG = "p:product_tag";
    private static final String SELLING_TAG = "p:selling_tag";
    private static final String SUPPLIER_ID = "p:supplier:id";
    private static final String PRODUCT_ID = "p:product:id";
    private static final String PRODUCT_SSN = "p:product:ssn";
    /**
     * These request codes only need to differ from one another; onOptionChoosen matches on them to
     * tell a province, city or shipping choice apart.
     */
    private static final int PROVINCE_OPTION_REQUEST_CODE = 43434;
    private static final int CITY_OPTION_REQUEST_CODE = 56565;
    private static final int PRODUCT_CODE_OPTION_REQUEST_CODE = 31231;
    /**
     * Upper bound for the increment button, and for the quantity clamp in onTextChanged when the
     * product skips stock checks.
     */
    private static final int MAX_QUANTITY = 1000;
    /**
     * String resource id for the selling context. It is not displayed here; it is passed back
     * unchanged in both FragmentCallback methods. It defaults to shopping_tag_product when the
     * bundle lacks the key.
     */
    @StringRes
    private int selling_tag;
    /**
     * Caller-supplied tag echoed back to FragmentCallback; it starts as "" so a bundle without the
     * key leaves "" as its value.
     */
    private String product_tag = "";
    private EditText input_address;
    private EditText input_kode_pos;
    private EditText input_note;
    private EditText input_propinsi;
    private EditText input_kota;
    private NominalEditText input_count;
    /**
     * Shows the HTML inquiry after a shipping choice and the final invoice after payment;
     * onTextChanged hides it again when the quantity changes.
     */
    private WebView shopping_invoice;
    private EditText shopping_total_price;
    private AppSession appSession;
    private DataSession dataSession;
    private ConfigSession configSession;
    private SupplierEntity supplier;
    private SupplierProductEntity product;
    /**
     * Holds the product detail together with the temporary shipping choice and order references
     * built up during the purchase. A non-null temporary_expedition is what marks a shipping
     * option as chosen; the pay button checks it.
     */
    private SSNProductEntity data_ssn;
    /**
     * Province and city maps keyed by id, with the display name as value, parsed from data cached
     * in DataSession. list_city holds the cities of the merchant's province at start and is
     * reloaded when the user picks another province.
     */
    private HashMap<String, String> list_province;
    private HashMap<String, String> list_city;
    private View rootView;
    /**
     * Optional listener; while it is null, purchase results are shown in an info dialog instead.
     */
    private PurchaseFragment.FragmentCallback fragmentCallback;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Sessions are created before the bundle is read because the province and city lookups
        // below read from them.
        appSession = new AppSession(getActivity());
        dataSession = new DataSession(getActivity());
        configSession = new ConfigSession(getActivity());
        // Saved state takes priority over arguments, so a recreated fragment keeps the same
        // product and tags. With neither, an empty supplier, an empty product and a new data_ssn
        // are used in place of null.
        if (savedInstanceState != null) {
            selling_tag = savedInstanceState.getInt(SELLING_TAG, R.string.shopping_tag_product);
            product_tag = savedInstanceState.getString(PRODUCT_TAG, product_tag);
            supplier = (SupplierEntity) savedInstanceState.getSerializable(SUPPLIER_ID);
            product = (SupplierProductEntity) savedInstanceState.getSerializable(PRODUCT_ID);
            data_ssn = (SSNProductEntity) savedInstanceState.getSerializable(PRODUCT_SSN);
        }
        else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                selling_tag = bundle.getInt(SELLING_TAG, R.string.shopping_tag_product);
                product_tag = bundle.getString(PRODUCT_TAG, product_tag);
                supplier = (SupplierEntity) bundle.getSerializable(SUPPLIER_ID);
                product = (SupplierProductEntity) bundle.getSerializable(PRODUCT_ID);
                data_ssn = (SSNProductEntity) bundle.getSerializable(PRODUCT_SSN);
            }
            else {
                supplier = SupplierEntity.getEmptySuppier();
                product = SupplierProductEntity.getEmptyProduct();
                data_ssn = new SSNProductEntity();
            }
        }
        // The province list always comes from cached data. The city list is preloaded only when
        // the merchant profile has a province; otherwise it stays null, and the city picker
        // refuses to open until a province is chosen.
        list_province = MessageParser.getProvinces(dataSession.retrieve("prop:temp:province"));
        String province_id = appSession.retrieve("prop:app:merchantprovince");
        if (province_id != null && !province_id.isEmpty()) {
            list_city = MessageParser.getCities(dataSession.retrieve("prop:temp:city"), province_id);
        }
        // The view is only inflated here; its widgets are wired in onViewCreated.
        return inflater.inflate(R.layout.fragment_product_purchase, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        rootView = view;
        // Fills the product detail area from product and data_ssn before the form widgets are set
        // up.
        NonUBPHelper.attachProductDetailValue(getActivity(), view, product, data_ssn);

        shopping_invoice = (WebView) view.findViewById(R.id.shopping_invoice);
        shopping_total_price = (EditText) view.findViewById(R.id.shopping_total_price);
        // The initial total is one unit's added-fee price, matching the quantity "1" set just
        // below.
        shopping_total_price.setText(Locales.money(product.getAddedFeePrice()));

        input_count = (NominalEditText) view.findViewById(R.id.input_count);
        // The text is set before the listener is attached, so this initial value does not run
        // onTextChanged's clamp and reset.
        input_count.setText("1");
        input_count.addOnTextChangedListener(this);
        input_note = (EditText) view.findViewById(R.id.input_note);
        input_address = (EditText) view.findViewById(R.id.input_address);
        input_address.setText(appSession.retrieve("prop:app:merchantaddress"));
        input_kode_pos = (EditText) view.findViewById(R.id.input_kode_pos);
        input_kode_pos.setText(appSession.retrieve("prop:app:merchantpostcode"));
        input_propinsi = (EditText) view.findViewById(R.id.input_propinsi);
        // Province and city are prefilled from the merchant profile. WidgetHelper stores the id as
        // a tag on the field and shows the name from the matching map, or "" when the id is not in
        // the map.
        String province_id = appSession.retrieve("prop:app:merchantprovince");
        if (province_id != null && !province_id.isEmpty()) {
            WidgetHelper.setProductIdTag(input_propinsi, province_id, Var.toString(list_province.get(province_id), ""));
        }
        input_kota = (EditText) view.findViewById(R.id.input_kota);
        String city_id = appSession.retrieve("prop:app:merchantcity");
        if (city_id != null && !city_id.isEmpty()) {
            // Loads the city list again if it is still empty, using the same merchant province id
            // that onCreateView read.
            if (list_city == null || list_city.isEmpty()) {
                list_city = MessageParser.getCities(dataSession.retrieve("prop:temp:city"), province_id);
            }
            WidgetHelper.setProductIdTag(input_kota, city_id, Var.toString(list_city.get(city_id), ""));
        }

        // The pay button is not wired here; it gets this listener only after a shipping option is
        // chosen in onOptionChoosen.
        input_propinsi.setOnClickListener(this);
        input_kota.setOnClickListener(this);
        view.findViewById(R.id.input_ekspedisi).setOnClickListener(this);
        view.findViewById(R.id.input_count_decrement).setOnClickListener(this);
        view.findViewById(R.id.input_count_increment).setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Uses the same keys as getBundle, so onCreateView restores a recreated fragment through
        // the same reads it uses at first launch.
        outState.putInt(SELLING_TAG, selling_tag);
        outState.putString(PRODUCT_TAG, product_tag);
        outState.putSerializable(SUPPLIER_ID, supplier);
        outState.putSerializable(PRODUCT_ID, product);
        outState.putSerializable(PRODUCT_SSN, data_ssn);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view)
    {
        // Pay button: it requires a stored shipping choice, and after the user confirms it starts
        // the two-step processTransaction then paymentTransaction chain.
        if (view.getId() == R.id.btn_process_payment) {
            if (data_ssn.getTemporary_expedition() == null) {
                Affinity.info(getActivity(), false, "Silakan pilih jenis pengiriman!");
            }
            else {
                Affinity.confirm(getActivity(),
                                 getString(R.string.title_confirm),
                                 "Apakah Anda yakin akan melanjutkan pembelian produk ini?",
                                 new BBCallback<Boolean>()
                                 {
                                     @Override
                                     public void do_callback(int req_code, Boolean result)
                                     {
                                         if (result) {
                                             processTransaction();
                                         }
                                     }
                                 });
            }
        }
        else if (view.getId() == R.id.input_ekspedisi) {
            // Shipping button: checks quantity, address, postcode and city, in that order, before
            // any network call. The quantity must be at least 1 and, unless data_ssn skips
            // quantity checks, not above data_ssn's stock. For example, with a stock of 5 an input
            // of 6 is rejected, while an input of 0 is rejected in every case.
            int total_product = Var.toInt(input_count.getValue(), 0);
            if ((total_product > data_ssn.getQuantity() && !data_ssn.isSkipQuantity()) || total_product <= 0) {
                Affinity.info(getActivity(), false, "Jumlah buku yang dibeli tidak valid atau lebih dari stok.");
            }
            else if (input_address.getText().length() == 0) {
                Affinity.info(getActivity(), false, getString(R.string.error_required_field, input_address.getHint()));
            }
            else if (input_kode_pos.getText().length() == 0) {
                Affinity.info(getActivity(), false, getString(R.string.error_required_field, input_kode_pos.getHint()));
            }
            else if (WidgetHelper.getProductIdTag(input_kota).isEmpty()) {
                Affinity.info(getActivity(), false, "Silakan pilih kota terlebih dahulu");
            }
            else {
                // The first request asks the server which couriers the seller (data_ssn's member
                // id) supports. It is sent unencrypted and without credentials, and its result
                // feeds fetchHargaExpedisi.
                final MPMessageWrapper http_message = new MPMessageWrapper();
                http_message.setItem("id_outlet", data_ssn.getId_member());

                MessageComposer message_composer = new MessageComposer(1, "index.php/services/get_available_expedition");
                message_composer.setRequest_method("POST");
                message_composer.setData_type(1);
                message_composer.setIs_credential(false);
                message_composer.setIs_encrypted(false);
                message_composer.setIs_show_progress(true);
                message_composer.setMessageProcess(new MessageProcess()
                {
                    @Override
                    public void preProcess()
                    {
                        if (getActivity() instanceof ShoppingActivity) {
                            ((ShoppingActivity) getActivity()).hideKeyboard();
                        }
                    }

                    @Override
                    public void backgroundProcess(long remaining_time, long total_data, boolean done)
                    {

                    }

                    @Override
                    public void afterProcess(BaseMessage response)
                    {
                        MPMessageWrapper http_message = new MPMessageWrapper(response);
                        String courier_list = "";
                        if (http_message.isOK()) {
                            // Partner codes are lowercased and joined with ":"; for example, codes
                            // "ABC" and "XYZ" give "abc:xyz". A failed response or an empty list
                            // leaves the string empty, which triggers the fallback below.
                            ArrayList<HashMap<String, Object>> data_list = Var.toArrayList(response.getItem("data_expedition"));
                            for (HashMap<String, Object> item : data_list) {
                                if (courier_list.length() > 0) {
                                    courier_list += ":";
                                }
                                courier_list += Var.toString(item.get("partner_code"), "").toLowerCase();
                            }
                        }

                        // fall back to the default couriers when none is available
                        fetchHargaExpedisi(courier_list.isEmpty() ? "jne:pos" : courier_list);
                    }
                });
                MessageSender api_msg = new MessageSender(getActivity(), message_composer);
                api_msg.setRequestMessage(http_message);
                api_msg.execute();
            }
        }
        else if (view.getId() == R.id.input_propinsi || view.getId() == R.id.input_kota) {
            // The city picker needs list_city, which is filled only from the merchant province or
            // after the user picks a province.
            if (view.getId() == R.id.input_kota && (list_city == null || list_city.isEmpty())) {
                Affinity.info(getActivity(), false, "Silakan pilih propinsi terlebih dahulu");
            }
            else {
                // One path builds either dialog: the request code, title and source map decide
                // which. Each map entry becomes an option with the id as its code and the name as
                // its label.
                int req_code = 0;
                String title = "";
                Set<Map.Entry<String, String>> list_item = null;
                if (view.getId() == R.id.input_kota) {
                    req_code = CITY_OPTION_REQUEST_CODE;
                    title = "Pilih Kota!";
                    list_item = list_city.entrySet();
                }
                else {
                    req_code = PROVINCE_OPTION_REQUEST_CODE;
                    title = "Pilih Propinsi!";
                    list_item = list_province.entrySet();
                }
                ArrayList item_list = new ArrayList<>();
                Iterator<Map.Entry<String, String>> iter = list_item.iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> item = iter.next();
                    ProdukListEntity prod_entity = new ProdukListEntity(item.getKey(), item.getValue());
                    prod_entity.setDrawable_res(R.drawable.ic_location_city_black_24dp);
                    item_list.add(prod_entity);
                }

                // Hides the keyboard after a 500 ms delay posted on a Handler, while the dialog
                // below opens at once.
                if (getActivity() instanceof ShoppingActivity) {
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ((ShoppingActivity) getActivity()).hideKeyboard();
                        }
                    }, 500);
                }

                // The dialog is shown through the child fragment manager, and its choice arrives
                // in onOptionChoosen with the request code set above.
                OptionListFragment list_dialog = new OptionListFragment();
                list_dialog.setArguments(list_dialog.setupDefaultBundle(req_code, title, item_list, true));
                list_dialog.show(getChildFragmentManager(), "prov_city_option");
            }
        }
        else if (view.getId() == R.id.input_count_decrement) {
            // Decrement stops at 1 and increment stops at MAX_QUANTITY. Each setText runs
            // onTextChanged, which clamps the value again and drops any chosen shipping option.
            int jml_product = Var.toInt(input_count.getValue(), 0);
            if (jml_product > 1) {
                input_count.setText(Locales.number_format(jml_product - 1));
            }
        }
        else if (view.getId() == R.id.input_count_increment) {
            int jml_product = Var.toInt(input_count.getValue(), 0);
            if (jml_product < MAX_QUANTITY) {
                input_count.setText(Locales.number_format(jml_product + 1));
            }
        }
    }

    @Override
    public void onOptionChoosen(OptionListFragment fragment, int requestCode, ProdukListEntity option)
    {
        // A new city or province makes the shown payment section outdated, so it is hidden. A new
        // province also clears the city tag and reloads list_city for that province.
        if (requestCode == CITY_OPTION_REQUEST_CODE) {
            WidgetHelper.setProductIdTag(input_kota, option.getCode(), option.getName());
            WidgetHelper.setProductIdDrawable(input_kota, option);
            rootView.findViewById(R.id.shopping_prepare_payment).setVisibility(View.GONE);
        }
        else if (requestCode == PROVINCE_OPTION_REQUEST_CODE) {
            WidgetHelper.setProductIdTag(input_propinsi, option.getCode(), option.getName());
            WidgetHelper.setProductIdDrawable(input_propinsi, option);
            WidgetHelper.removeProductIdTag(input_kota);
            list_city = MessageParser.getCities(dataSession.retrieve("prop:temp:city"), option.getCode());

            rootView.findViewById(R.id.shopping_prepare_payment).setVisibility(View.GONE);
        }
        else if (requestCode == PRODUCT_CODE_OPTION_REQUEST_CODE) {
            // Shipping choice. Its code has the form "courierCode;serviceCode" as built in
            // fetchHargaExpedisi, and it is stored in data_ssn with its name and price for the
            // invoice and the transaction.
            data_ssn.setTemporary_expedition(option.getCode());
            data_ssn.setTemporary_expedition_name(option.getName());
            data_ssn.setTemporary_expedition_price(option.getPrice());

            String city_id = WidgetHelper.getProductIdTag(input_kota);
            String prov_id = WidgetHelper.getProductIdTag(input_propinsi);
            // City names are read again for the selected province rather than taken from
            // list_city.
            final HashMap<String, String> city_list = MessageParser.getCities(dataSession.retrieve("prop:temp:city"), prov_id);
            String invoice = Affinity.getAssetContent(getActivity(), "html/shopping_inquiry.html");
            // The asset template takes eleven positional arguments: address, city, province,
            // postcode, courier code (the text before ";"), option name, item count, unit price
            // times quantity, subtotal, shipping price and grand total. For example, a price of
            // 10000, a quantity of 2 and shipping of 9000 give a subtotal of 20000 and a total of
            // 29000, each formatted by Locales.money.
            invoice = String.format(invoice,
                                    input_address.getText(),
                                    city_list.get(city_id),
                                    list_province.get(prov_id),
                                    input_kode_pos.getText(),
                                    Var.getIgnoreBound(data_ssn.getTemporary_expedition().split(";"), 0, ""),
                                    data_ssn.getTemporary_expedition_name(),
                                    input_count.getValue() + " item",
                                    "(" + Locales.money(product.getAddedFeePrice()) + "x" + input_count.getValue() + ")",
                                    Locales.money(product.getAddedFeePrice() * Var.toDouble(input_count.getValue(), 0)),
                                    Locales.money(data_ssn.getTemporary_expedition_price()),
                                    Locales.money((product.getAddedFeePrice() * Var.toDouble(input_count.getValue(), 0)) + data_ssn.getTemporary_expedition_price())
            );
            shopping_invoice.setVisibility(View.VISIBLE);
            shopping_invoice.loadDataWithBaseURL("", invoice, "text/html", "UTF-8", "");

            // The pay section is shown and its button wired only now. After a 500 ms delay the
            // scroll view moves to the bottom of that section.
            final View prepare_btn = rootView.findViewById(R.id.shopping_prepare_payment);
            prepare_btn.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btn_process_payment).setOnClickListener(this);

            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    rootView.findViewById(R.id.shopping_elder_scroll).scrollTo(0, prepare_btn.getBottom());
                }
            }, 500);
        }
    }

    @Override
    public void onTextChanged(NominalEditText widget, Editable text)
    {
        // Clamps the typed quantity to 0..MAX_QUANTITY when the product skips quantity checks, and
        // to 0..product quantity otherwise. For example, a stock of 3 and an input of "7" become
        // 3, and non-numeric input becomes 0.
        int jml_komoditi = 0;
        if (product.isProductSkipQty()) {
            jml_komoditi = Math.min(Math.max(0, Var.toInt(input_count.getValue(), 0)), MAX_QUANTITY);
        }
        else {
            jml_komoditi = Math.min(Math.max(0, Var.toInt(input_count.getValue(), 0)), product.getProductQty());
        }

        String jml_str = Locales.money(jml_komoditi, "");
        // Writes the clamped value back into the editable. The total shown is the clamped count
        // times the added-fee price.
        text.replace(0, text.length(), jml_str);
        shopping_total_price.setText(Locales.money(product.getAddedFeePrice() * jml_komoditi));

        // A quantity change drops the chosen shipping option and both order references, and hides
        // the invoice and pay section. The shipping cost was quoted for a weight that depends on
        // the old quantity.
        if (data_ssn.getTemporary_expedition() != null) {
            data_ssn.setTemporary_expedition(null);
            data_ssn.setTemporary_expedition_name(null);
            data_ssn.setTemporary_expedition_price(0);
            data_ssn.setTemporary_order_reff(null);
            data_ssn.setTemporary_merchant_transaction_reff(null);

            shopping_invoice.setVisibility(View.GONE);
            rootView.findViewById(R.id.shopping_prepare_payment).setVisibility(View.GONE);
        }
    }

    /**
     * Set by the host; it is called only with the final payment result in paymentTransaction.
     */
    public void setFragmentCallback(PurchaseFragment.FragmentCallback callback)
    {
        fragmentCallback = callback;
    }

    /**
     * Second request: quotes shipping costs for the colon-separated courier codes in code_list,
     * from data_ssn's city to the selected city. Unlike the first request, it is sent with
     * credentials.
     */
    private void fetchHargaExpedisi(String code_list)
    {
        APIMessageWrapper http_message = new APIMessageWrapper();
        http_message.setItem("origin", data_ssn.getId_kota());
        http_message.setItem("originType", "city");
        http_message.setItem("destination", WidgetHelper.getProductIdTag(input_kota));
        http_message.setItem("destinationType", "city");
        // Weight is data_ssn's per-item weight times the quantity, with a floor of 1. For example,
        // 300 and quantity 2 give 600, and a weight of 0 gives 1; an unparseable quantity counts
        // as 1.
        http_message.setItem("weight", Math.max(data_ssn.getBobot() * Var.toInt(input_count.getValue(), 1), 1));
        http_message.setItem("courier", code_list);
        http_message.setItem("appid", "bb");

        MessageComposer message_composer = new MessageComposer(2, "ro/cost");
        message_composer.setRequest_method("GET");
        message_composer.setData_type(2);
        message_composer.setIs_credential(true);
        message_composer.setIs_encrypted(false);
        message_composer.setIs_show_progress(true);
        message_composer.setMessageProcess(new MessageProcess()
        {
            @Override
            public void preProcess()
            {
                if (getActivity() instanceof ShoppingActivity) {
                    ((ShoppingActivity) getActivity()).hideKeyboard();
                }
            }

            @Override
            public void backgroundProcess(long remaining_time, long total_data, boolean done)
            {

            }

            @Override
            public void afterProcess(BaseMessage response)
            {
                APIMessageWrapper http_message = new APIMessageWrapper(response);
                if (http_message.isOK()) {
                    ArrayList expedition_list = new ArrayList<>();
                    ArrayList<Object> expedition_data = Var.toArrayList(http_message.getItem("data"));
                    String base_url = configSession.retrieveMap("prop:conf:url", "dashboard");

                    // Free shipping applies when the selected city id is nonzero and appears in
                    // data_ssn's promo city list. In that case every service is listed at price 0
                    // under a promo label instead of its service name.
                    boolean is_free_shipping = false;
                    int city_id = Var.toInt(WidgetHelper.getProductIdTag(input_kota), 0);
                    for (SSNProductEntity.PromoKota promo_kota : data_ssn.getDaftar_promo_kota()) {
                        if (promo_kota.getId_kota() == city_id && city_id != 0) {
                            is_free_shipping = true;
                            break;
                        }
                    }
                    // The response data is a list of couriers, each with its own list of services.
                    // Every service becomes one option coded "courierCode;serviceCode", which
                    // onOptionChoosen and processTransaction later split on ";".
                    for (Object data_item : expedition_data) {
                        HashMap<String, Object> product = Var.toHashMap(data_item);
                        String expedition_code = Var.toString(product.get("code"), "");
                        String expedition_name = Var.toString(product.get("courier"), "");

                        ArrayList<Object> result = Var.toArrayList(product.get("result"));
                        for (Object result_item : result) {
                            HashMap<String, Object> item = Var.toHashMap(result_item);
                            ProdukListEntity prod_entity;
                            if (is_free_shipping) {
                                prod_entity = new ProdukListEntity(expedition_code + ";" + Var.toString(item.get("code"), ""), "Promo - Gratis Pengiriman");
                                prod_entity.setSubname(expedition_name);
                                prod_entity.setPrice(0d);
                            }
                            else {
                                prod_entity = new ProdukListEntity(expedition_code + ";" + Var.toString(item.get("code"), ""), Var.toString(item.get("service"), ""));
                                prod_entity.setSubname(expedition_name);
                                prod_entity.setPrice(Var.toDouble(item.get("price"), 0));
                            }
                            // The icon URL is built from the dashboard base URL in ConfigSession
                            // and the lowercased courier code.
                            prod_entity.setDrawable_url(base_url + "assets/img/expedisi/exp-" + expedition_code.toLowerCase() + ".png");
                            prod_entity.setOrder_mode((byte) 1);
                            expedition_list.add(prod_entity);
                        }
                    }
                    // The choice returns to onOptionChoosen with PRODUCT_CODE_OPTION_REQUEST_CODE.
                    // A failed quote shows the server's description and opens no dialog.
                    OptionListFragment list_dialog = new OptionListFragment();
                    list_dialog.setArguments(list_dialog.setupDefaultBundle(PRODUCT_CODE_OPTION_REQUEST_CODE, "Pilih Metode Pengiriman!", expedition_list, true));
                    list_dialog.show(getChildFragmentManager(), "courier_option");
                }
                else {
                    Affinity.info(getActivity(), false, http_message.getMessageDescription());
                }
            }
        });
        MessageSender api_msg = new MessageSender(getActivity(), message_composer);
        api_msg.setRequestMessage(http_message);
        api_msg.execute();
    }

    private void processTransaction()
    {
        // First step of payment: creates the order with a one-entry item list. It relies on
        // temporary_expedition being set, which the pay button checks before it calls this method.
        int total_buku = Var.toInt(input_count.getValue(), 0);
        String[] exp_data = data_ssn.getTemporary_expedition().split(";");
        ArrayList<Object> item_list = new ArrayList<>();
        HashMap<String, Object> item = new HashMap<>();
        item.put("name", product.getProductName());
        item.put("sku", "");
        item.put("qty", total_buku);
        item.put("unitPrice", product.getDiscountedPrice());
        item.put("produkToken", data_ssn.getToken());
        item.put("desc", data_ssn.getDeskripsi());
        item.put("product_id", product.getProductId());

        item_list.add(item);

        final APIMessageWrapper http_message = new APIMessageWrapper();
        http_message.setItem("cms", "BBMAXIPAY");
        http_message.setItem("spi_currency", "IDR");
        http_message.setItem("spi_buyer_id", appSession.retrieve("prop:app:merchantid"));
        http_message.setItem("spi_is_escrow", "1");
        http_message.setItem("spi_quantity", total_buku);
        // Amount is the discounted price times the quantity; the shipping price is sent separately
        // in spi_expedition_price.
        http_message.setItem("spi_amount", product.getDiscountedPrice() * total_buku);
        http_message.setItem("spi_token", data_ssn.getToken());
        http_message.setItem("spi_merchant_transaction_reff", "");
        http_message.setItem("spi_billingPhone", appSession.retrieve("prop:app:handphone"));
        http_message.setItem("spi_billingEmail", appSession.retrieve("prop:app:email"));
        http_message.setItem("spi_billingName", appSession.retrieve("prop:app:ownername"));
        http_message.setItem("spi_billingAddress", input_address.getText().toString());
        http_message.setItem("spi_billingCity", WidgetHelper.getProductIdTag(input_kota));
        http_message.setItem("spi_billingPostalCode", input_kode_pos.getText().toString());
        http_message.setItem("spi_info1", input_note.getText().toString());
        http_message.setItem("spi_item_weight", Math.max(data_ssn.getBobot() * Var.toInt(input_count.getValue(), 1), 1));
        // exp_data[0] is the courier code and exp_data[1] the service code, which is sent as both
        // expedition name and type. getIgnoreBound returns "" for a missing part.
        http_message.setItem("spi_expedition_code", Var.getIgnoreBound(exp_data, 0, ""));
        http_message.setItem("spi_expedition_name", Var.getIgnoreBound(exp_data, 1, ""));
        http_message.setItem("spi_expedition_price", data_ssn.getTemporary_expedition_price());
        http_message.setItem("spi_expedition_type", Var.getIgnoreBound(exp_data, 1, ""));

        http_message.setItem("spi_item", item_list);

        http_message.setItem("spi_paymentDate", "");

        // On success, the returned merchant and order references are stored in data_ssn and
        // paymentTransaction runs at once. On failure, the server's "desc" item is shown, or the
        // generic message description when that item is absent.
        MessageComposer message_composer = new MessageComposer(4, "inputtransactionpin");
        message_composer.setRequest_method("POST");
        message_composer.setData_type(1);
        message_composer.setIs_credential(true);
        message_composer.setIs_encrypted(false);
        message_composer.setIs_show_progress(true);
        message_composer.setMessageProcess(new MessageProcess()
        {
            @Override
            public void preProcess()
            {
                if (getActivity() instanceof ShoppingActivity) {
                    ((ShoppingActivity) getActivity()).hideKeyboard();
                }
            }

            @Override
            public void backgroundProcess(long remaining_time, long total_data, boolean done)
            {

            }

            @Override
            public void afterProcess(BaseMessage response)
            {
                APIMessageWrapper http_message = new APIMessageWrapper(response);
                if (http_message.isOK()) {
                    data_ssn.setTemporary_merchant_transaction_reff(Var.toString(http_message.getItem("merchant_transaction_reff"), ""));
                    data_ssn.setTemporary_order_reff(Var.toString(http_message.getItem("order_reff"), ""));
                    paymentTransaction();
                }
                else {
                    Affinity.info(getActivity(), false, Var.toString(http_message.getItem("desc"), http_message.getMessageDescription()));
                }
            }
        });
        MessageSender api_msg = new MessageSender(getActivity(), message_composer);
        api_msg.setRequestMessage(http_message);
        api_msg.execute();
    }

    /**
     * Second step: pays the order created by processTransaction. It reads the references stored by
     * that step's success handler, so it only works after that step; it also sends the merchant
     * pin from AppSession as payment_code.
     */
    private void paymentTransaction()
    {
        final APIMessageWrapper http_message = new APIMessageWrapper();
        http_message.setItem("payment_code", appSession.retrieve("prop:app:merchantpin"));
        http_message.setItem("order_reff", data_ssn.getTemporary_order_reff());
        http_message.setItem("spi_merchant_transaction_reff", data_ssn.getTemporary_merchant_transaction_reff());
        http_message.setItem("spi_token", data_ssn.getToken());
        http_message.setItem("spi_merchantId", data_ssn.getId_member());

        MessageComposer message_composer = new MessageComposer(4, "paymenttransactionpin");
        message_composer.setRequest_method("POST");
        message_composer.setData_type(1);
        message_composer.setIs_credential(true);
        message_composer.setIs_encrypted(false);
        message_composer.setIs_show_progress(true);
        message_composer.setMessageProcess(new MessageProcess()
        {
            @Override
            public void preProcess()
            {
                if (getActivity() instanceof ShoppingActivity) {
                    ((ShoppingActivity) getActivity()).hideKeyboard();
                }
            }

            @Override
            public void backgroundProcess(long remaining_time, long total_data, boolean done)
            {

            }

            @Override
            public void afterProcess(BaseMessage response)
            {
                APIMessageWrapper http_message = new APIMessageWrapper(response);
                // The message prefers the server's "desc" item and is used for both the success
                // report and the failure report.
                String msg = Var.toString(http_message.getItem("desc"), http_message.getMessageDescription());
                if (http_message.isOK()) {
                    // On success the form and pay section are hidden and the final invoice is
                    // rendered from shopping_invoice.html, with the same eleven arguments in the
                    // same order as the inquiry in onOptionChoosen.
                    rootView.findViewById(R.id.shopping_data_form).setVisibility(View.GONE);
                    rootView.findViewById(R.id.shopping_prepare_payment).setVisibility(View.GONE);

                    String city_id = WidgetHelper.getProductIdTag(input_kota);
                    String prov_id = WidgetHelper.getProductIdTag(input_propinsi);
                    final HashMap<String, String> city_list = MessageParser.getCities(dataSession.retrieve("prop:temp:city"), prov_id);
                    String invoice = Affinity.getAssetContent(getActivity(), "html/shopping_invoice.html");
                    invoice = String.format(invoice,
                                            input_address.getText(),
                                            city_list.get(city_id),
                                            list_province.get(prov_id),
                                            input_kode_pos.getText(),
                                            Var.getIgnoreBound(data_ssn.getTemporary_expedition().split(";"), 0, ""),
                                            data_ssn.getTemporary_expedition_name(),
                                            input_count.getValue() + " item",
                                            "(" + Locales.money(product.getAddedFeePrice()) + "x" + input_count.getValue() + ")",
                                            Locales.money(product.getAddedFeePrice() * Var.toDouble(input_count.getValue(), 0)),
                                            Locales.money(data_ssn.getTemporary_expedition_price()),
                                            Locales.money((product.getAddedFeePrice() * Var.toDouble(input_count.getValue(), 0)) +
                                                                  data_ssn.getTemporary_expedition_price())
                    );
                    shopping_invoice.setVisibility(View.VISIBLE);
                    shopping_invoice.loadDataWithBaseURL("", invoice, "text/html", "UTF-8", "");

                    // The result goes to fragmentCallback when one is set, and to an info dialog
                    // otherwise; failures follow the same rule below.
                    if (fragmentCallback != null) {
                        fragmentCallback.onProductPurchaseDone(selling_tag, product_tag, msg);
                    }
                    else {
                        Affinity.info(getActivity(), true, msg);
                    }
                }
                else {
                    if (fragmentCallback != null) {
                        fragmentCallback.onProductFailed(selling_tag, product_tag, msg);
                    }
                    else {
                        Affinity.info(getActivity(), false, msg);
                    }
                }
            }
        });
        MessageSender api_msg = new MessageSender(getActivity(), message_composer);
        api_msg.setRequestMessage(http_message);
        api_msg.execute();
    }

    /**
     * Builds the arguments for a new instance. The keys match the reads in onCreateView, so any of
     * these values left null stays null there.
     */
    public static Bundle getBundle(@StringRes int selling_tag, String product_tag, SupplierEntity supplier, SupplierProductEntity product, SSNProductEntity detailProduct)
    {
        Bundle bundle = new Bundle();
        bundle.putInt(SELLING_TAG, selling_tag);
        bundle.putString(PRODUCT_TAG, product_tag);
        bundle.putSerializable(SUPPLIER_ID, supplier);
        bundle.putSerializable(PRODUCT_ID, product);
        bundle.putSerializable(PRODUCT_SSN, detailProduct);
        return bundle;
    }

    /**
     * Implemented by the host to receive the final payment outcome, together with the selling_tag
     * and product_tag given to getBundle.
     */
    public interface FragmentCallback
    {
        public void onProductFailed(@StringRes int selling_tag, String purchase_fragment_tag, String message);

        public void onProductPurchaseDone(@StringRes int selling_tag, String purchase_fragment_tag, String message);
    }
}
