/*
 * Runs a single-product checkout screen. The product comes either from intent extras or, for a
 * cart entry, through NonUBPHelper. The screen then loads the saved addresses, picks the active
 * one and gets shipping services and costs for it. Each address load runs initUI, which resets the
 * prices and calls setAddress; that chains requestEkspedisi, getListEkspedisi and
 * fetchHargaExpedisi and ends by auto-selecting a service through onOptionChoosen. The chosen
 * service, its price and the order references are stored as temporary fields on data_ssn, which
 * the click handlers, the confirmation dialog and both payment requests read. Paying goes
 * buyDialog, then inq, which must succeed and store the order references before pay sends them.
 */
package com.bm.sc.bebasbayar.ui.activity.education;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.AddressEntity;
import com.bm.sc.bebasbayar.adapter.entity.CartEntity;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.entity.SSNProductEntity;
import com.bm.sc.bebasbayar.adapter.entity.SupplierProductEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.CartHelper;
import com.bm.sc.bebasbayar.helper.FirebaseHelper;
import com.bm.sc.bebasbayar.helper.NonUBPHelper;
import com.bm.sc.bebasbayar.helper.VoucherHelper;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.ApiMpMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.MPMessageWrapper;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.belanja.ListAddressesFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.bebasbayar.ui.fragment.selling.InputAddressFragment;
import com.bm.sc.bebasbayar.ui.widget.NominalEditText;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;
import com.bm.sc.util.format.Mapper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the click, quantity-text, option-picker, product-load and cart callbacks, so helpers
 * and dialogs report back into this one instance and update its shared fields.
 */
public class BelanjaPurchaseActivity extends BaseActivity implements
        View.OnClickListener,
        NominalEditText.OnTextChangedListener,
        OptionListFragment.OnOptionChoosenListener,
        NonUBPHelper.ProductCallback,
        CartHelper.CartCallback
{
    /**
     * Intent extra keys read in onCreate. KEY_PRODUCT with KEY_DATA_SSN hand over the product
     * directly, KEY_CART hands over a cart entry whose product is fetched instead, KEY_QTY seeds
     * the quantity field once, and KEY_PRODUCT_TAG is read into selling_tag.
     */
    public static final String KEY_PRODUCT = "product";
    public static final String KEY_DATA_SSN = "product:ssn";
    public static final String KEY_QTY = "product:qty";
    public static final String KEY_PRODUCT_TAG = "product:tag";
    public static final String KEY_CART = "product:cart";
    /**
     * Saved addresses from the last successful list response. getAddress clears and refills the
     * list, a successful add appends to it, and getActiveAddress and the address picker read it.
     */
    private ArrayList<AddressEntity> addresses;
    /**
     * Shipping services from the latest cost response, one entry per courier service. The list is
     * cleared at the start of every cost response, and fetchHargaExpedisi reuses it to reopen the
     * picker without a new request.
     */
    private ArrayList<ProdukListEntity> expeditionData;
    private SupplierProductEntity product;
    /**
     * Seller-side product data holding stock, weight, origin city and promo cities. During
     * checkout it also carries the temporary courier code, name, price and order references that
     * the pay button, inq and pay depend on.
     */
    private SSNProductEntity data_ssn;
    /**
     * Sender of the latest cost request, kept so the next cost request can call cancel on it
     * before replacing it.
     */
    private MessageSender ms_expedition;
    private NominalEditText input_count;
    private Button btn_payment;
    private Button btn_voucher;
    /**
     * Voucher code applied in the confirmation dialog. buyDialog and the delete button reset it to
     * empty, and inq and pay send a discount only when it is non-empty.
     */
    private String voucher_code;
    private String kode_voucher;
    private TextView tv_subtotal;
    private TextView tv_ongkir;
    private TextView tv_total;
    private EditText input_note;
    private AddressEntity active_address;
    private String alamat;
    private String id_kota;
    private String id_kecamatan;
    private String id_kelurahan;
    private String kodepos;
    private String kota;
    private String provinsi;
    private String id_provinsi;
    private ConfigSession configSession;
    /**
     * Colon-separated courier codes from getListEkspedisi. Once it is non-empty, every later cost
     * request reuses it instead of asking again.
     */
    private String list_ekspedisi;
    private String list_district;
    private String list_subdistrict;
    private String list_kodepos;
    /**
     * Voucher discount amount, set together with voucher_code and reset with it to zero.
     */
    private Double voucher_value;
    /**
     * Subtotal is quantity times the discounted price. total is the subtotal plus the chosen
     * shipping price once a courier is picked; before that it equals the subtotal.
     */
    private Double subtotal;
    private Double total;
    private Bundle extras;
    private RelativeLayout layout_add_address;
    private TextView edit_address;
    private TextView input_address;
    private AVLoadingIndicatorView layout_loading_address;
    private AVLoadingIndicatorView input_ekspedisi_loading;
    private EditText input_ekspedisi;
    private ImageView product_image;
    private MenuItem item_cart;
    private double nominal_voucher;
    /**
     * Request code passed to OptionListFragment and checked in onOptionChoosen, so that only
     * courier picks change the order.
     */
    private static final int PRODUCT_CODE_OPTION_REQUEST_CODE = 31231;
    /**
     * Upper bound for the increment button and for typed quantities of products that skip the
     * stock limit.
     */
    private static final int MAX_QUANTITY = 1000;
    private WebView shopping_invoice;
    private int selling_tag;
    /**
     * True from the end of a cost response until the address or quantity changes. While it is true
     * and services are cached, tapping the courier field reopens the cached list instead of
     * querying again.
     */
    private boolean is_valid_expedition = false;
    /**
     * Guards the one-time seeding of the quantity field and the one-time registration of the text
     * listener. initUI runs after every address load, so without this guard the quantity would be
     * reset and the listener added again each time.
     */
    private boolean is_ui_initialized = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        dataSession = new DataSession(this);
        configSession = new ConfigSession(this);
        addresses = new ArrayList<>();
        expeditionData = new ArrayList<>();
        input_address = findViewById(R.id.input_address);
        layout_add_address = findViewById(R.id.layout_add_address);
        edit_address = findViewById(R.id.edit_address);
        layout_loading_address = findViewById(R.id.layout_loading_address);
        input_ekspedisi = findViewById(R.id.input_ekspedisi);
        input_ekspedisi_loading = findViewById(R.id.input_ekspedisi_loading);
        input_count = findViewById(R.id.input_count);
        input_note = findViewById(R.id.input_note);
        tv_subtotal = findViewById(R.id.txt_subtotal);
        tv_ongkir = findViewById(R.id.txt_exp_price);
        tv_total = findViewById(R.id.txt_total_bayar);
        // The intent must carry extras, because selling_tag and the product source are read from
        // them directly.
        extras = getIntent().getExtras();
        selling_tag = extras.getInt(KEY_PRODUCT_TAG);
        // With product extras, the address load starts from onResume. With a cart entry, this
        // activity is passed as the ProductCallback, and onGetProductData starts the load once the
        // helper reports back.
        if (extras.getParcelable(KEY_PRODUCT) != null)
        {
            this.product = ((SupplierProductEntity) extras.getParcelable(KEY_PRODUCT));
            this.data_ssn = ((SSNProductEntity) extras.getParcelable(KEY_DATA_SSN));
        }
        else if (extras.getParcelable(KEY_CART) != null)
        {
            CartEntity cart = extras.getParcelable(KEY_CART);
            NonUBPHelper.getDataSSN(this, cart.getProductId(), this);
        }
        else
        {
            // With no product source only a message is shown; product and data_ssn stay null, so
            // onResume never loads addresses.
            Affinity.info(this, false, "Tidak dapat tersambung ke Server");
        }
    }

    @Override
    protected String getClassSimpleName()
    {
        return "belanjapurchase";
    }

    @Override
    protected String getWikiNameSpace()
    {
        return null;
    }

    @Override
    protected int getLayoutResource()
    {
        return R.layout.activity_belanja_purchase;
    }

    @Override
    public void setDataSSN(SSNProductEntity data_ssn, ArrayList<Object> allSiblings, HashMap<String, Object> details, HashMap<String, Object> attributes)
    {

    }

    @Override
    public boolean isEligibleForFavorit()
    {
        return false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Loads addresses with caching allowed, but only once both product objects exist. On the
        // cart path they arrive later, and onGetProductData loads without cache instead.
        if (data_ssn != null && product != null) getAddress(true);
        // Refreshes the cart badge only when item_cart is set, passing the merchant id from the
        // session.
        if (item_cart != null) CartHelper.getCartCount(this, appSession.retrieve("prop:app:merchantid"), item_cart.getActionView());
    }

    /**
     * Requests the merchant's address list. On response it rebuilds addresses and calls initUI,
     * which re-derives prices and re-selects an address and courier. is_cacheable controls whether
     * the composer may serve a cached response.
     */
    private void getAddress(boolean is_cacheable)
    {
        final APIMessageWrapper request = new APIMessageWrapper();
        request.setItem("id_outlet", appSession.retrieve("prop:app:merchantid"));

        MessageComposer composer = new MessageComposer(2, "merchant/address/list");
        composer.setIs_cacheable(is_cacheable);
        composer.setIs_encrypted(false);
        composer.setIs_show_progress(false);
        composer.setMessageProcess(new MessageProcess()
        {
            @Override
            public void preProcess()
            {
                // Hides the address views and shows the spinner until the response arrives.
                layout_loading_address.setVisibility(View.VISIBLE);
                edit_address.setVisibility(View.GONE);
                input_address.setVisibility(View.GONE);
                layout_add_address.setVisibility(View.GONE);
            }

            @Override
            public void backgroundProcess(long d, long t, boolean p)
            {}

            @Override
            public void afterProcess(BaseMessage data)
            {
                // The views are restored whatever the outcome. initUI runs even when the response
                // is not OK, and in that case the previous address list is left in place.
                layout_loading_address.setVisibility(View.GONE);
                edit_address.setVisibility(View.VISIBLE);
                input_address.setVisibility(View.VISIBLE);
                layout_add_address.setVisibility(View.VISIBLE);

                APIMessageWrapper response = new APIMessageWrapper(data);
                if (response.isOK())
                {
                    addresses.clear();
                    for (HashMap<String, Object> address : response.getData())
                    {
                        // Each entry keeps its location fields in a nested "data" map, while id,
                        // name and status sit on the entry itself.
                        HashMap<String, Object> obj = (HashMap<String, Object>) address.get("data");
                        AddressEntity address_ = new AddressEntity(
                                // id & label from the response
                                Var.toInt(address.get("id"), 0),
                                Var.toString(address.get("name"), "")
                        );
                        // Entries whose id is missing or not positive are skipped, since Var.toInt
                        // is given 0 as the fallback. A missing status gets -1 as its fallback.
                        if (address_.getId() > 0)
                        {
                            address_.setProv_id(Var.toInt(obj.get("propinsi_id"), 0));
                            address_.setProvince((String) obj.get("propinsi_name"));
                            address_.setCity_id(Var.toInt(obj.get("kota_id"), 0));
                            address_.setCity((String) obj.get("kota_name"));
                            address_.setDistrict_id(Var.toInt(obj.get("kecamatan_id"), 0));
                            address_.setDistrict((String) obj.get("kecamatan_name"));
                            address_.setSubdistrict_id(Var.toInt(obj.get("kelurahan_id"), 0));
                            address_.setSubdistrict((String) obj.get("kelurahan_name"));
                            address_.setAddress((String) obj.get("alamat"));
                            address_.setPoscode((String) obj.get("pos"));
                            address_.setState(Var.toInt(address.get("status"), -1));
                            // register it
                            addresses.add(address_);
                        }
                    }
                }
                // refresh
                initUI();
            }
        });

        MessageSender sender = new MessageSender(this, composer);
        sender.setRequestMessage(request);
        sender.execute();
    }

    /**
     * Returns the first address whose state is STATE_ACTIVE, otherwise the first address,
     * otherwise null. For example, states inactive then active give the second address, and an
     * empty list gives null, which makes setAddress show the add-address layout.
     */
    @Nullable
    private AddressEntity getActiveAddress()
    {
        for (AddressEntity address : addresses)
        {
            // return active address
            if (address.getState() == AddressEntity.STATE_ACTIVE) return address;
        }

        // Fallback when no address is marked active.
        return addresses.size() > 0 ? addresses.get(0) : null;
    }

    /**
     * Builds the HTML shown in the address view, which is also sent as billing_address in the
     * analytics event. For name "Home", street "Jl. A 1", no subdistrict id, district "D", city
     * "C", province "P" and postcode "12345", it yields "<b>Home</b><br />Jl. A 1<br />D, C<br
     * />P<br />Kodepos 12345".
     */
    @NonNull
    public static String getParsedAddress(AddressEntity address)
    {
        StringBuilder sb = new StringBuilder()
                .append("<b>").append(address.getName()).append("</b>")
                .append("<br />")
                .append(address.getAddress())
                .append("<br />");

        // The subdistrict and its comma appear only when the subdistrict id is positive.
        if (address.getSubdistrict_id() > 0)
        {
            sb.append(address.getSubdistrict())
                    .append(", ");
        }

        return sb
                .append(address.getDistrict())
                .append(", ")
                .append(address.getCity())
                .append("<br />")
                .append(address.getProvince())
                .append("<br />")
                .append("Kodepos ")
                .append(address.getPoscode())
                .toString();
    }

    /**
     * Applies an address choice. is_valid_expedition is cleared first, so the picker cannot reopen
     * a service list priced for the previous address. A non-null address is shown, starts a silent
     * courier lookup and logs an add_payment_info event. Null shows the add-address layout and the
     * info text.
     */
    private void setAddress(AddressEntity active_address)
    {
        is_valid_expedition = false;
        if (active_address != null)
        {
            // Kept in the field because getListEkspedisi, fetchHargaExpedisi and inq read the
            // destination city and postcode from it.
            this.active_address = active_address;
            input_address.setText(Compat.Html_fromHtml(getParsedAddress(active_address)));
            input_address.setVisibility(View.VISIBLE);
            edit_address.setVisibility(View.VISIBLE);
            layout_add_address.setVisibility(View.GONE);
            findViewById(R.id.input_ekspedisi_info).setVisibility(View.GONE);
            // Passing false makes fetchHargaExpedisi auto-select the first sorted service rather
            // than open the picker.
            requestEkspedisi(false);
            Map<String, String> param = new HashMap<>();
            param.put("billing_phone", appSession.retrieve("prop:app:handphone"));
            param.put("billing_email", appSession.retrieve("prop:app:email"));
            param.put("billing_name", active_address.getName());
            param.put("billing_address", getParsedAddress(active_address));
            param.put("billing_province", active_address.getProvince());
            param.put("billing_city", active_address.getCity());
            param.put("billing_district", active_address.getDistrict());
            param.put("billing_subdistrict", active_address.getSubdistrict());
            param.put("billing_postcode", active_address.getPoscode());
            FirebaseHelper.sendLogEvent(this, "add_payment_info", param);
        }
        else
        {
            input_address.setVisibility(View.GONE);
            edit_address.setVisibility(View.GONE);
            // Hides the courier spinner, because no cost request follows when there is no address.
            input_ekspedisi_loading.setVisibility(View.GONE);
            findViewById(R.id.input_ekspedisi_info).setVisibility(View.VISIBLE);
            layout_add_address.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This runs after every address load, so click listeners and prices are set again each time. The
     * price starts without shipping, with total equal to quantity times the discounted price.
     */
    private void initUI()
    {
        setTitle("Pembelian Produk");
        edit_address.setOnClickListener(this);
        layout_add_address.setOnClickListener(this);
        input_ekspedisi.setOnClickListener(this);

        // Glide sizes the image to the view's current width and height and shows the books
        // drawable while loading and on error.
        product_image = findViewById(R.id.product_image);
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.bb_fi_books)
                .override(product_image.getWidth(), product_image.getHeight())
                .error(R.drawable.bb_fi_books)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(this)
                .load(product.getProductImage())
                .apply(options)
                .into(product_image);

        ((TextView) findViewById(R.id.product_name)).setText(product.getProductName());
        ((TextView) findViewById(R.id.product_price)).setText(Locales.money((product.getDiscountedPrice())));

        findViewById(R.id.input_count_decrement).setOnClickListener(this);
        findViewById(R.id.input_count_increment).setOnClickListener(this);

        // Listeners are set on every call. Setting a listener replaces the earlier one, so
        // repeated address loads do not stack handlers.
        findViewById(R.id.btn_process_payment).setOnClickListener(this);
        if (!is_ui_initialized)
        {
            // Seeds the quantity from KEY_QTY with 1 as the fallback argument, then registers the
            // listener. The listener is added after setText, so the seed value does not trigger
            // onTextChanged.
            input_count.setText(Var.toInt(extras.getInt(KEY_QTY), 1) + "");
            input_count.addOnTextChangedListener(this);
            is_ui_initialized = true;
        }

        // For example, 3 items at a discounted price of 25000 set both subtotal and total to
        // 75000. The shipping label shows 0 until onOptionChoosen adds a price.
        subtotal = total = Var.toInt(input_count.getValue(), 1) * product.getDiscountedPrice();

        tv_subtotal.setText(Locales.money(subtotal));
        tv_ongkir.setText(Locales.money(0D));
        tv_total.setText(Locales.money(subtotal));
        setAddress(getActiveAddress());
    }

    /**
     * Gets the courier list once and then prices it in fetchHargaExpedisi. show_process true opens
     * the picker; false auto-selects. The cached list_ekspedisi skips the list request on later
     * calls.
     */
    private void requestEkspedisi(final boolean show_process)
    {
        if (list_ekspedisi == null || list_ekspedisi.isEmpty())
            getListEkspedisi(new BBCallback<String>()
            {
                @Override
                public void do_callback(int status, @Nullable String object)
                {
                    fetchHargaExpedisi(show_process, object);
                }
            });
        else fetchHargaExpedisi(show_process, list_ekspedisi);
    }

    /**
     * Asks the marketplace service which couriers serve this product, seller, postcode and
     * quantity, then hands the resulting code string to the callback. It returns without calling
     * back when no address is set, so no cost request follows in that case.
     */
    private void getListEkspedisi(final BBCallback<String> callback)
    {
        if (active_address == null) return;

        MPMessageWrapper request = new MPMessageWrapper();
        request.setItem("id_outlet", this.data_ssn.getId_member());
        request.setItem("id_produk", this.product.getProductId());
        request.setItem("kode_pos", active_address.getPoscode());
        request.setItem("quantity", Var.toInt(input_count.getValue(), 1));

        // Sent as POST without credentials or encryption, with caching allowed, so repeated
        // lookups for the same parameters can come from cache.
        MessageComposer composer = new MessageComposer(1, "index.php/services/get_available_expedition");
        composer.setRequest_method("POST");
        composer.setData_type(1);
        composer.setIs_credential(false);
        composer.setIs_encrypted(false);
        composer.setIs_show_progress(false);
        composer.setIs_cacheable(true);
        composer.setMessageProcess(new MessageProcess()
        {
            @Override
            public void preProcess()
            {
                // Hides the keyboard and swaps the courier field for its spinner.
                // fetchHargaExpedisi's response is what turns them back.
                hideKeyboard();
                input_ekspedisi_loading.setVisibility(View.VISIBLE);
                input_ekspedisi.setVisibility(View.GONE);
            }

            @Override
            public void backgroundProcess(long d, long t, boolean p)
            {
            }

            @Override
            public void afterProcess(BaseMessage data)
            {
                MPMessageWrapper response = new MPMessageWrapper(data);
                String expeditions = "";
                if (response.isOK())
                {
                    // Partner codes are lowercased and joined with ":". For example, "JNE" and
                    // "TIKI" become "jne:tiki".
                    ArrayList<HashMap<String, Object>> expeditionData = Var.toArrayList(data.getItem("data_expedition"));
                    for (HashMap<String, Object> expedition : expeditionData)
                    {
                        if (expeditions.length() > 0) expeditions += ":";
                        expeditions += Var.toString(expedition.get("partner_code"), "").toLowerCase();
                    }
                }

                // A failed or empty response still yields a usable list by falling back to the
                // fixed default codes.
                if (expeditions.isEmpty()) expeditions = "jne:pos";
                // Cached so later requestEkspedisi calls go straight to pricing.
                list_ekspedisi = expeditions;
                if (callback != null) callback.do_callback(1, expeditions);
            }
        });

        MessageSender sender = new MessageSender(this, composer);
        sender.setRequestMessage(request);
        sender.execute();
    }

    /**
     * Sends a new or edited address to the server and reports the response's OK flag to the
     * callback, if one is given.
     */
    private void submitAddress(final AddressEntity address, final BBCallback<Boolean> callback)
    {
        APIMessageWrapper request = new APIMessageWrapper();
        request.setItem("id_outlet", appSession.retrieve("prop:app:merchantid"));
        request.setItem("name", address.getName());
        // The address fields travel as one JSON string built from the entity's data map.
        request.setItem("data", Mapper.mapToJSON(address.getData()).toString());
        // The id is sent only when positive, so a new address with id 0 goes without one. The
        // status is sent only when it is 0 or higher.
        if (address.getId() > 0) request.setItem("id", address.getId());
        if (address.getState() > -1) request.setItem("status", address.getState());

        MessageComposer composer = new MessageComposer(2, "merchant/address/change_status");
        composer.setRequest_method("POST");
        composer.setIs_show_progress(false);
        composer.setIs_encrypted(false);
        composer.setMessageProcess(new MessageProcess()
        {
            @Override
            public void preProcess()
            {
            }

            @Override
            public void backgroundProcess(long d, long t, boolean p)
            {
            }

            @Override
            public void afterProcess(BaseMessage data)
            {
                // The response is read with ApiMpMessageWrapper, not APIMessageWrapper as in the
                // other address calls.
                ApiMpMessageWrapper response = new ApiMpMessageWrapper(data);
                if (callback != null) callback.do_callback(1, response.isOK());
            }
        });

        MessageSender sender = new MessageSender(this, composer);
        sender.setRequestMessage(request);
        sender.execute();
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches every view click of this screen. Ids handled nowhere here fall through to the
        // base activity.
        if (v.getId() == R.id.btn_process_payment)
        {
            // Payment is blocked until a courier is chosen. onTextChanged clears the choice
            // whenever the quantity text changes.
            if (data_ssn.getTemporary_expedition() == null) Affinity.info(this, false, "Silakan pilih jenis pengiriman!");
            else {
                Map<String, String> param = new HashMap<>();
                param.put("currency", "IDR");
                // The checkout event value is total, which already includes the shipping price.
                param.put("value", Var.toString(total, "0"));
                FirebaseHelper.sendLogEvent(this, "begin_checkout", param);
                buyDialog();
            }
        }
        else if (v.getId() == R.id.edit_address)
        {
            // The picker shares the addresses list itself. Selecting an address re-runs
            // setAddress; an edit is only submitted, with no callback, so the local list and the
            // shown address are not refreshed here.
            ListAddressesFragment addressesFragment = new ListAddressesFragment();
            addressesFragment.setData(addresses);
            addressesFragment.setListener(new ListAddressesFragment.AddressListener()
            {
                @Override
                public void onAddressSelected(AddressEntity value)
                {
                    setAddress(value);
                }

                @Override
                public void onAddressEdited(AddressEntity value)
                {
                    submitAddress(value, null);
                }
            });
            addressesFragment.show(getSupportFragmentManager(), "Daftar Alamat");
        }
        else if (v.getId() == R.id.layout_add_address)
        {
            // After the add dialog closes, the address is submitted. It is appended only when the
            // server reports OK, but the active address is recomputed in both cases.
            InputAddressFragment iaFragm = new InputAddressFragment();
            iaFragm.setOnDialogClosingListener(new BaseDialogFragment.OnDialogClosingListener()
            {
                @Override
                public void onDialogClosing(BaseDialogFragment dialog, final Object object)
                {
                    final AddressEntity address = ((AddressEntity) object);
                    submitAddress(address, new BBCallback<Boolean>()
                    {
                        @Override
                        public void do_callback(int status, @Nullable Boolean object)
                        {
                            if (object) addresses.add(address);
                            // A newly added address becomes the shown one only if it is marked
                            // active or if the list was empty before.
                            setAddress(getActiveAddress());
                        }
                    });
                }

                @Override
                public void onDialogClosed(BaseDialogFragment dialog)
                {
                }
            });
            iaFragm.show(getSupportFragmentManager(), "Tambah Alamat");
        }
        else if (v.getId() == R.id.input_ekspedisi)
        {
            // The quantity must be at least 1, and at most the stock unless the product skips
            // stock checks. For example, with stock 4, quantity 5 is rejected and quantity 0
            // always is. Only after that, and with an address set, is the picker opened.
            int input_count_i = Var.toInt(this.input_count.getValue(), 0);
            if ((input_count_i > Var.toInt(this.data_ssn.getQuantity(), 1) && !this.data_ssn.isSkipQuantity()) || input_count_i <= 0) Affinity.info(this, false, "Jumlah produk yang dibeli tidak valid atau lebih dari stok.");
            else if (active_address == null) Affinity.info(this, false, "Mohon lengkapi alamat pengiriman terlebih dahulu!");
            else requestEkspedisi(true);
        }
        else if (v.getId() == R.id.input_count_decrement)
        {
            // The decrement never goes below 1. At 1 it only clears the validity flag and shows 0
            // shipping, without recalculating.
            is_valid_expedition = false;
            int input_count_val = Var.toInt(input_count.getValue(), 0);
            if (input_count_val > 1)
            {
                input_count.setText(Locales.number_format(input_count_val - 1));
                // For example, going from 3 to 2 at 25000 sets subtotal and total to 50000, then a
                // silent lookup re-selects a service.
                this.subtotal = (this.total = (input_count_val - 1) * this.product.getDiscountedPrice());
                tv_subtotal.setText(Locales.money(subtotal));
                tv_total.setText(Locales.money(total));
                requestEkspedisi(false);
            }
            tv_ongkir.setText(Locales.money(0D));
        }
        else if (v.getId() == R.id.input_count_increment)
        {
            is_valid_expedition = false;
            int input_count_val = Var.toInt(input_count.getValue(), 0);
            // The increment stops at MAX_QUANTITY, so 1000 stays 1000.
            if (input_count_val < MAX_QUANTITY)
            {
                input_count.setText(Locales.number_format(input_count_val + 1));
                this.subtotal = (this.total = (input_count_val + 1) * this.product.getDiscountedPrice());
                tv_subtotal.setText(Locales.money(subtotal));
                tv_total.setText(Locales.money(total));
                requestEkspedisi(false);
            }
            tv_ongkir.setText(Locales.money(0D));
        }
        else if (v.getId() == R.id.mail_new_icon)
        {
            Affinity.launch(this, BelanjaCartActivity.class);
        }
        else super.onClick(v);
    }

    /**
     * Runs on every edit of the quantity field. It clamps the typed value, rewrites the text with
     * the clamped value and resets prices and the chosen courier, so a stale shipping price can
     * never be paid with a new quantity.
     */
    @Override
    public void onTextChanged(NominalEditText finder, Editable s)
    {
        // The clamp is 0 to MAX_QUANTITY when the product skips quantity, otherwise 0 to the
        // product stock. For example, stock 10 turns 25 into 10, a skip-quantity product turns
        // 1500 into 1000, and a negative value becomes 0.
        double val_count = this.product.isProductSkipQty() ?
                (double) Math.min(Math.max(0, Var.toInt(this.input_count.getValue(), 0)), MAX_QUANTITY) :
                (double) Math.min(Math.max(0, Var.toInt(this.input_count.getValue(), 0)), this.product.getProductQty());
        String corrected = Locales.money(val_count, "");
        s.replace(0, s.length(), corrected);
        // update ui
        WidgetHelper.removeProductIdTag(input_ekspedisi);
        is_valid_expedition = false;
        this.subtotal = (this.total = val_count * this.product.getDiscountedPrice());
        tv_subtotal.setText(Locales.money(subtotal));
        tv_ongkir.setText(Locales.money(0D));
        tv_total.setText(Locales.money(total));
        // Clears the courier, its price and both order references together. The pay button checks
        // only the courier code, but inq and pay read the others.
        if (this.data_ssn.getTemporary_expedition() != null)
        {
            this.data_ssn.setTemporary_expedition(null);
            this.data_ssn.setTemporary_expedition_name(null);
            this.data_ssn.setTemporary_expedition_price(0D);
            this.data_ssn.setTemporary_order_reff(null);
            this.data_ssn.setTemporary_merchant_transaction_reff(null);
        }
    }

    /**
     * Opens the bottom confirmation dialog with item count, courier, note and amounts. It wires
     * voucher apply and remove, and the pay button, which dismisses the dialog and starts inq.
     */
    private void buyDialog()
    {
        // Starts every dialog without a voucher, so a voucher from an earlier, cancelled dialog is
        // not carried into this order.
        voucher_code = "";
        voucher_value = 0D;
        final View content = View.inflate(this, R.layout.dialog_payment, null);
        final DialogPlus dialog = DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(content))
                .setGravity(Gravity.BOTTOM)
                .create();
        dialog.show();

        final View v = dialog.getHolderView();

        ((ImageView)v.findViewById(R.id.product_logo)).setImageDrawable(product_image.getDrawable());
        ((TextView)v.findViewById(R.id.product_name)).setText(product.getProductName());
        StringBuilder detail = new StringBuilder()
            .append("Jumlah item ").append(input_count.getText().toString()).append("\n")
            .append("Pengiriman oleh\n").append(input_ekspedisi.getText());
        if (!input_note.getText().toString().isEmpty())
        {
            detail.append("\n\n")
                .append("Catatan untuk penjual\n").append(input_note.getText().toString());
        }
        ((TextView)v.findViewById(R.id.product_detail)).setText(detail.toString());
        ((TextView)v.findViewById(R.id.total_pay_label)).setText("Harga product");
        ((TextView)v.findViewById(R.id.total_pay)).setText(Locales.money(subtotal));
        ((TextView)v.findViewById(R.id.cashback_label)).setText("Ongkos Kirim");
        TextView v_cashback = v.findViewById(R.id.cashback);
        // Shipping shown is the chosen service price kept on data_ssn, drawn in black.
        v_cashback.setText(Locales.money(data_ssn.getTemporary_expedition_price()));
        v_cashback.setTextColor(ResourcesCompat.getColor(getResources(), R.color.Black, null));
        ((TextView)v.findViewById(R.id.total_pay2)).setText(Locales.money(total));
        v.findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                inq();
            }
        });

        v.findViewById(R.id.btn_voucher).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // This local voucher_code shadows the field. The field is written only after the
                // server accepts the code.
                final String voucher_code = ((EditText) content.findViewById(R.id.pulsa_field_voucher)).getText().toString();
                if (voucher_code.trim().isEmpty()) Affinity.info(BelanjaPurchaseActivity.this, false, "Mohon isikan kode voucher terlebih dahulu");
                else
                {
                    // The voucher is checked against the subtotal truncated to an int, so 75000.5
                    // is sent as 75000.
                    VoucherHelper.checkVoucher(
                        BelanjaPurchaseActivity.this,
                        voucher_code,
                        product.getProductId(),
                        subtotal.intValue(),
                        new VoucherHelper.VoucherCallback()
                        {
                            @Override
                            public void onVoucherCancel()
                            {

                            }

                            @Override
                            public void onVoucherFailed()
                            {

                            }

                            @Override
                            public void onVoucherSucces(BaseMessage data)
                            {
                                HashMap<String, Object> priceItemVoucher = (HashMap<String, Object>) data.getItem("data");
                                final Double nominal_voucher = Var.toDouble(priceItemVoucher.get("nominal_voucher"), 0D);
                                // Only the displayed amount is reduced; total itself is left
                                // unchanged. For example, total 118000 with a 10000 voucher shows
                                // 108000.
                                final Double total_bayar = total - nominal_voucher;
                                Affinity.info(BelanjaPurchaseActivity.this, true, "Voucher berhasil ditambahkan");
                                BelanjaPurchaseActivity.this.voucher_code = voucher_code;
                                BelanjaPurchaseActivity.this.voucher_value = nominal_voucher;
                                ((TextView) v.findViewById(R.id.voucher_label)).setText("Diskon voucher");
                                ((TextView) v.findViewById(R.id.voucher)).setText(Locales.money(nominal_voucher));
                                ((TextView) v.findViewById(R.id.total_pay2)).setText(Locales.money(total_bayar));
                                v.findViewById(R.id.voucher_layout).setVisibility(View.VISIBLE);
                                v.findViewById(R.id.layout_form_voucher).setVisibility(View.GONE);
                                v.findViewById(R.id.voucher_delete).setVisibility(View.VISIBLE);
                            }
                        });
                }
            }
        });

        // Removing the voucher clears the code and value, shows the form again and restores the
        // plain total.
        v.findViewById(R.id.voucher_delete).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                voucher_code = "";
                voucher_value = 0D;
                v.findViewById(R.id.layout_form_voucher).setVisibility(View.VISIBLE);
                v.findViewById(R.id.voucher_layout).setVisibility(View.GONE);
                v.findViewById(R.id.voucher_delete).setVisibility(View.GONE);
                ((TextView) v.findViewById(R.id.total_pay2)).setText(Locales.money(total));
            }
        });
    }

    /**
     * Prices the given courier codes for the current address and quantity, fills expeditionData,
     * then either opens the picker or auto-selects the first entry after sorting. When the flag is
     * valid and services are cached, a picker request reuses them without a network call.
     */
    private void fetchHargaExpedisi(boolean show_process, String expedisi)
    {
        if (show_process && is_valid_expedition && expeditionData != null && expeditionData.size() > 0)
        {
            OptionListFragment option = new OptionListFragment();
            option.setArguments(option.setupDefaultBundle(
                    PRODUCT_CODE_OPTION_REQUEST_CODE,
                    "Pilih Jasa Pengiriman",
                    expeditionData,
                    true
            ));
            option.show(getSupportFragmentManager(), "courier_option");
            return;
        }
        // With no address there is no destination city, so nothing is requested.
        if (active_address == null) return;
        final APIMessageWrapper request = new APIMessageWrapper();
        request.setItem("origin", this.data_ssn.getId_kota());
        request.setItem("originType", "city");
        request.setItem("destination", active_address.getCity_id());
        request.setItem("destinationType", "city");
        // Weight is item weight times quantity, at least 1. For example, 250 per item and 3 items
        // give 750, and a weight of 0 gives 1.
        request.setItem("weight", (Math.max(Var.toInt(this.data_ssn.getBobot(), 1) * Var.toInt(this.input_count.getValue(), 1), 1)));
        request.setItem("courier", expedisi);
        request.setItem("appid", "bb");
        request.setItem("product_id", this.product.getProductId());
        request.setItem("kode_pos", active_address.getPoscode());
        request.setItem("quantity", Var.toInt(this.input_count.getValue(), 1));

        // The cost request is a cached, credentialed GET. Origin and destination are both sent as
        // city ids.
        MessageComposer composer = new MessageComposer(2, "ro/cost");
        composer.setRequest_method("GET");
        composer.setData_type(2);
        composer.setIs_credential(true);
        composer.setIs_encrypted(false);
        composer.setIs_show_progress(false);
        composer.setIs_cacheable(true);
        composer.setMessageProcess(new MessageProcess()
        {
            @Override
            public void preProcess()
            {
                hideKeyboard();
                input_ekspedisi_loading.setVisibility(View.VISIBLE);
                input_ekspedisi.setVisibility(View.GONE);
            }

            @Override
            public void backgroundProcess(long d, long t, boolean p)
            {
            }

            @Override
            public void afterProcess(BaseMessage dataMsg)
            {
                input_ekspedisi_loading.setVisibility(View.GONE);
                input_ekspedisi.setVisibility(View.VISIBLE);
                // The flag is set even for a failed response. expeditionData is then empty, so the
                // cached-picker shortcut still does not apply.
                is_valid_expedition = true;

                expeditionData.clear();

                APIMessageWrapper response = new APIMessageWrapper(dataMsg);
                if (response.isOK())
                {
                    String logo_uri = configSession.retrieveMap("prop:conf:url", "dashboard");
                    ArrayList<Object> data = Var.toArrayList(response.getItem("data"));
                    ProdukListEntity PLItem;
                    boolean has_faas = false;

                    // Despite its name, this holds the delivery city id.
                    int subdist_id = active_address.getCity_id();
                    // Free shipping applies only when a promo city id equals the delivery city
                    // (subdist_id) and subdist_id is non-zero.
                    if (data_ssn.getDaftar_promo_kota() != null && data_ssn.getDaftar_promo_kota().size() > 0)
                    {
                        for (SSNProductEntity.PromoKota item : data_ssn.getDaftar_promo_kota())
                        {
                            if (item.getId_kota() == subdist_id && subdist_id != 0)
                            {
                                has_faas = true;
                                break;
                            }
                        }
                    }

                    // Each courier's "result" list yields one entry per service, with code
                    // "courier;service", so courier "jne" with service code "svc" gives "jne;svc".
                    // The subname is the courier name.
                    for (Object obj : data)
                    {
                        HashMap<String, Object> courier = Var.toHashMap(obj);
                        String code_courier = Var.toString(courier.get("code"), "");
                        String courier_name = Var.toString(courier.get("courier"), "");
                        ArrayList<Object> result = Var.toArrayList(courier.get("result"));
                        for (Object obj2 : result)
                        {
                            HashMap<String, Object> courier2 = Var.toHashMap(obj2);

                            // Under the promo, every service is listed at price 0 with the promo
                            // label instead of the service name.
                            if (has_faas) {
                                PLItem = new ProdukListEntity(
                                        code_courier + ";" + Var.toString(courier2.get("code"), ""),
                                        "Promo - Gratis Pengiriman"
                                );
                                PLItem.setSubname(courier_name);
                                PLItem.setPrice(0D);
                            }
                            else
                            {
                                PLItem = new ProdukListEntity(
                                        code_courier + ";" + Var.toString(courier2.get("code"), ""),
                                        Var.toString(courier2.get("service"), "")
                                );
                                PLItem.setSubname(courier_name);
                                PLItem.setPrice(Var.toDouble(courier2.get("price"), 0D));
                            }
                            // The logo URL is the configured dashboard base followed by a path
                            // built from the lowercased courier code.
                            PLItem.setDrawable_url(logo_uri + "assets/img/expedisi/exp-" + code_courier.toLowerCase() + ".png");
                            PLItem.setOrder_mode((byte) 1);

                            expeditionData.add(PLItem);
                        }
                    }

                    // With show_process the full list goes to the picker and the user chooses.
                    // Otherwise the list is sorted by the entity's own ordering and the first
                    // entry is applied as if picked.
                    if (show_process)
                    {
                        OptionListFragment option = new OptionListFragment();
                        option.setArguments(option.setupDefaultBundle(
                                PRODUCT_CODE_OPTION_REQUEST_CODE,
                                "Pilih Jasa Pengiriman",
                                expeditionData,
                                true
                        ));
                        option.show(getSupportFragmentManager(), "courier_option");
                    }
                    else
                    {
                        if (expeditionData.size() > 0)
                        {
                            Collections.sort(expeditionData);
                            onOptionChoosen(null, PRODUCT_CODE_OPTION_REQUEST_CODE, expeditionData.get(0));
                        }
                    }
                }
                else
                {
                    // Any failure except response code "XYZ" shows the server's message. For "XYZ"
                    // the spinner stays visible and the courier field stays hidden.
                    if  (!response.getResponse_code().equals("XYZ")) Affinity.info(BelanjaPurchaseActivity.this, false, response.getMessageDescription());
                    else
                    {
                        input_ekspedisi_loading.setVisibility(View.VISIBLE);
                        input_ekspedisi.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Calls cancel on the previous cost sender and keeps only the new one in ms_expedition.
        if (ms_expedition != null) ms_expedition.cancel();
        ms_expedition = new MessageSender(this, composer);
        ms_expedition.setRequestMessage(request);
        ms_expedition.execute();
    }

    /**
     * Stores a picked service on data_ssn and recomputes the shipping and total labels. Only the
     * courier request code is handled.
     */
    @Override
    public void onOptionChoosen(OptionListFragment dataAdapter, int id, ProdukListEntity data)
    {
        if (id == PRODUCT_CODE_OPTION_REQUEST_CODE)
        {
            data_ssn.setTemporary_expedition(data.getCode());
            data_ssn.setTemporary_expedition_name(data.getName());
            data_ssn.setTemporary_expedition_price(data.getPrice());
            data_ssn.setTemporary_expedition_img(data.getDrawable_url());
            // Shows the courier code before the ";" and the service name. For example, "jne;svc"
            // named "Promo - Gratis Pengiriman" shows "jne - Promo - Gratis Pengiriman".
            input_ekspedisi.setText(Var.getIgnoreBound(data_ssn.getTemporary_expedition().split(";"), 0, "") + " - " + data_ssn.getTemporary_expedition_name());
            tv_ongkir.setText(Locales.money(this.data_ssn.getTemporary_expedition_price()));
            // For example, a subtotal of 100000 with 18000 shipping gives a total of 118000.
            this.total = this.subtotal + this.data_ssn.getTemporary_expedition_price();
            tv_total.setText(Locales.money(this.total));
        }
    }

    @Override
    public void setProduct(SupplierProductEntity product)
    {
        // ProductCallback hooks that fill the fields the rest of the flow reads. They must be set
        // before onGetProductData starts the address load, because initUI reads product.
        this.product = product;
    }

    @Override
    public void setDataSSN(SSNProductEntity data_ssn)
    {
        this.data_ssn = data_ssn;
    }

    @Override
    public void onGetProductData()
    {
        // Loads addresses without cache on the cart path.
        getAddress(false);
    }

    @Override
    public void onCartDeleted()
    {
        // Refreshes the cart badge after a deletion, only when item_cart is set.
        if (item_cart != null) CartHelper.getCartCount(this, appSession.retrieve("prop:app:merchantid"), item_cart.getActionView());
    }

    /**
     * Creates the order on the server, then pays it. It sends item, buyer, billing address,
     * weight, courier and amount data. On success it stores the merchant and order references on
     * data_ssn and calls pay, which needs both.
     */
    private void inq()
    {
        // The chosen code splits into courier and service. For example, "jne;svc" gives "jne" as
        // spi_expedition_code and "svc" as spi_expedition_type.
        String[] data_expedition = this.data_ssn.getTemporary_expedition().split(";");
        // Quantity is parsed from the field's text, with 0 as the fallback argument.
        int quantity = Var.toInt(this.input_count.getText().toString(), 0);
        HashMap<String, Object> item = new HashMap<>();
        item.put("name", product.getProductName());
        item.put("sku", "");
        item.put("qty", quantity);
        item.put("unitPrice", this.product.getDiscountedPrice());
        item.put("produkToken", data_ssn.getToken());
        item.put("desc", data_ssn.getDeskripsi());
        item.put("product_id", this.product.getProductId());
        ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        items.add(item);
        APIMessageWrapper request = new APIMessageWrapper();
        request.setItem("cms", "BBMAXIPAY");
        request.setItem("spi_currency", "IDR");
        request.setItem("spi_buyer_id", this.appSession.retrieve("prop:app:merchantid"));
        request.setItem("spi_is_escrow", "1");
        request.setItem("spi_quantity", quantity);
        // The amount excludes shipping, which is sent separately as spi_expedition_price. For
        // example, 2 items at 50000 give 100000.
        request.setItem("spi_amount", this.product.getDiscountedPrice() * quantity);
        request.setItem("spi_token", data_ssn.getToken());
        request.setItem("spi_merchant_transaction_reff", "");
        request.setItem("spi_billingPhone", this.appSession.retrieve("prop:app:handphone"));
        request.setItem("spi_billingEmail", this.appSession.retrieve("prop:app:email"));
        request.setItem("spi_billingName", this.appSession.retrieve("prop:app:ownername"));
        request.setItem("spi_billingAddress", active_address.getFullAddress());
        request.setItem("spi_billingCity", active_address.getCity_id());
        request.setItem("spi_billingPostalCode", active_address.getPoscode());
        request.setItem("spi_info1", input_note.getText().toString());
        // Same minimum-1 weight rule as the cost request, computed directly from getBobot.
        request.setItem("spi_item_weight", Math.max(this.data_ssn.getBobot() * quantity, 1));
        request.setItem("spi_expedition_code", Var.getIgnoreBound(data_expedition, 0, ""));
        request.setItem("spi_expedition_name", this.data_ssn.getTemporary_expedition_name());
        request.setItem("spi_expedition_price", this.data_ssn.getTemporary_expedition_price());
        request.setItem("spi_expedition_type", Var.getIgnoreBound(data_expedition, 1, ""));
        request.setItem("spi_item", items);
        request.setItem("spi_paymentDate", "");
        // With a voucher, the amount is reduced by it. For example, 100000 minus a 10000 voucher
        // sends 90000. Otherwise a zero discount and an empty reference are sent.
        if (voucher_code != null && ! voucher_code.equals(""))
        {
            request.setItem("spi_merchant_discount", voucher_value);
            request.setItem("spi_merchant_discount_reff", voucher_code);
            request.setItem("spi_amount", this.product.getDiscountedPrice() * quantity - voucher_value);
        } else {
            request.setItem("spi_merchant_discount", 0);
            request.setItem("spi_merchant_discount_reff", "");
        }
        MessageComposer composer = new MessageComposer(4, "inputtransactionpin");
        composer.setRequest_method("POST");
        composer.setData_type(1);
        composer.setIs_credential(true);
        composer.setIs_encrypted(false);
        composer.setIs_show_progress(true);
        composer.setMessageProcess(new MessageProcess()
        {
            @Override
            public void preProcess()
            {
            }

            @Override
            public void backgroundProcess(long d, long t, boolean p)
            {
            }

            @Override
            public void afterProcess(BaseMessage data)
            {
                APIMessageWrapper response = new APIMessageWrapper(data);
                // Both references must be stored before pay, since pay sends them back.
                if (response.isOK())
                {
                    BelanjaPurchaseActivity.this.data_ssn.setTemporary_merchant_transaction_reff(Var.toString(response.getItem("merchant_transaction_reff"), ""));
                    BelanjaPurchaseActivity.this.data_ssn.setTemporary_order_reff(Var.toString(response.getItem("order_reff"), ""));

                    pay();
                }
                else
                {
                    // Prefers the response's "desc" item and falls back to the message
                    // description.
                    String desc = Var.toString(response.getItem("desc"), response.getMessageDescription());
                    Affinity.info(BelanjaPurchaseActivity.this, false, desc);
                }
            }
        });

        MessageSender sender = new MessageSender(this, composer);
        sender.setRequestMessage(request);
        sender.execute();
    }

    /**
     * Confirms payment of the order created by inq, sending the merchant payment code from the
     * session, both stored references, the product token and the seller id. On success it logs the
     * purchase, removes the product from the cart and shows the success dialog.
     */
    private void pay()
    {
        APIMessageWrapper request = new APIMessageWrapper();
        request.setItem("payment_code", this.appSession.retrieve("prop:app:merchantpin"));
        request.setItem("order_reff", this.data_ssn.getTemporary_order_reff());
        request.setItem("spi_merchant_transaction_reff", this.data_ssn.getTemporary_merchant_transaction_reff());
        request.setItem("spi_token", this.data_ssn.getToken());
        request.setItem("spi_merchantId", this.data_ssn.getId_member());
        // The voucher is repeated here with the same empty-code rule as inq.
        if (voucher_code != null && ! voucher_code.equals(""))
        {
            request.setItem("spi_merchant_discount", voucher_value);
            request.setItem("spi_merchant_discount_reff", voucher_code);
        } else {
            request.setItem("spi_merchant_discount", 0);
            request.setItem("spi_merchant_discount_reff", "");
        }

        MessageComposer composer = new MessageComposer(4, "paymenttransactionpin");
        composer.setRequest_method("POST");
        composer.setData_type(1);
        composer.setIs_credential(true);
        composer.setIs_encrypted(false);
        composer.setIs_show_progress(true);
        composer.setMessageProcess(new MessageProcess()
        {
            @Override
            public void preProcess()
            {
            }

            @Override
            public void backgroundProcess(long d, long t, boolean p)
            {
            }

            @Override
            public void afterProcess(BaseMessage data)
            {
                APIMessageWrapper response = new APIMessageWrapper(data);
                String desc = Var.toString(response.getItem("desc"), response.getMessageDescription());
                if (response.isOK())
                {
                    Map<String, String> param = new HashMap<>();
                    param.put("coupon", Var.toString(voucher_code, ""));
                    param.put("currency", "IDR");
                    param.put("tax", "0");
                    // Shipping is logged as the chosen service price, and the transaction id is
                    // the order reference from inq.
                    param.put("shipping", Var.toString(data_ssn.getTemporary_expedition_price(), ""));
                    param.put("transaction_id", data_ssn.getTemporary_order_reff());
                    FirebaseHelper.sendLogEvent(BelanjaPurchaseActivity.this, "ecommerce_purchase", param);
                    // Removes the product from the cart after every successful payment, whether or
                    // not the purchase started from the cart.
                    CartHelper.deleteFromCart(BelanjaPurchaseActivity.this, product.getProductId(), null, appSession);

                    final View view = View.inflate(BelanjaPurchaseActivity.this, R.layout.dialog_shopping_purchased, null);
                    DialogPlus dialog = DialogPlus.newDialog(BelanjaPurchaseActivity.this)
                            .setContentHolder(new ViewHolder(view))
                            .setGravity(Gravity.CENTER)
                            .setOnDismissListener(new OnDismissListener() {
                                @Override
                                public void onDismiss(DialogPlus dialog) {
                                    Affinity.purge(BelanjaPurchaseActivity.this, BelanjaActivity.class);
                                }
                            })
                            .create();
                    dialog.show();
                    View v = dialog.getHolderView();
                    ((TextView) v.findViewById(R.id.msg_success)).setText(Compat.Html_fromHtml("<big>Transaksi Berhasil</big><br/>Terima kasih telah berbelanja di BebasBayar. Untuk mengetahui status pesanan, Anda dapat melihat pada menu <b>Riwayat Pembelian</b>"));
                    v.findViewById(R.id.btn_history).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Affinity.purge(BelanjaPurchaseActivity.this, BookHistoryActivity.class);
                        }
                    });
                }
                else
                {
                    Affinity.info(BelanjaPurchaseActivity.this, false, desc);
                }
            }
        });

        MessageSender sender = new MessageSender(this, composer);
        sender.setRequestMessage(request);
        sender.execute();
    }
}
