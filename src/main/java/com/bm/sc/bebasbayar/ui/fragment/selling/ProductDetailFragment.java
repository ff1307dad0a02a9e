/*
 * Shows one product's detail page. The selling tag, product tag, supplier and product come from
 * saved state, then fragment arguments, then empty defaults, in that order. Once the view exists,
 * a GET request fetches the product's extended detail. The response handler copies scalar fields
 * into a fresh SSNProductEntity, builds sorted lists of city-delivery promos, buy-X-get-Y promos
 * and product data rows, keeps the raw info and promo maps in fields, and then calls
 * populateFragmentView. That method renders the info list and two descriptions into WebViews and
 * shows each promo panel only when its list is non-empty.
 */
package com.bm.sc.bebasbayar.ui.fragment.selling;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.SSNProductEntity;
import com.bm.sc.bebasbayar.adapter.entity.SupplierEntity;
import com.bm.sc.bebasbayar.adapter.entity.SupplierProductEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.NonUBPHelper;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class ProductDetailFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle keys shared by getBundle, onSaveInstanceState and onCreateView; renaming one without
     * the others means values written in one place are no longer found in the others.
     */
    private static final String SELLING_TAG = "p:selling_tag";
    private static final String PRODUCT_TAG = "p:product_tag";
    private static final String SUPPLIER_ID = "p:supplier:id";
    private static final String PRODUCT_ID = "p:product:id";


    /**
     * Listener contract that takes the selling tag, product tag, supplier, product and fetched SSN
     * detail; an instance is stored by setFragmentCallback.
     */
    public interface FragmentCallback {
        void notifyProductOrderToActivity(@StringRes int selling_tag, String product_tag,
                                          SupplierEntity supplierInfo, SupplierProductEntity productInfo,
                                          SSNProductEntity ssnInfo);
    }


    private View rootView;
    private FragmentCallback fragmentCallback;

    /**
     * String resource id; it becomes R.string.shopping_tag_product whenever neither saved state
     * nor arguments hold a value.
     */
    private int selling_tag;
    private String product_tag = "";
    private SupplierEntity supplier;
    private SupplierProductEntity product;
    /**
     * Replaced with an empty entity on every onCreateView and filled field by field by the detail
     * response handler.
     */
    private SSNProductEntity data_ssn;

    /**
     * Raw response parts kept for populateFragmentView: the extra info list and the two promo
     * maps, assigned only after a successful response.
     */
    private ArrayList<Object> data_info;
    private HashMap<String, Object> data_promo1;
    private HashMap<String, Object> data_promo2;


    public ProductDetailFragment() { }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Saved state takes priority over arguments; with neither, empty supplier and product
        // objects are used so onViewCreated still has a product to read ids from.
        if (savedInstanceState != null) {
            this.selling_tag = savedInstanceState.getInt(SELLING_TAG, R.string.shopping_tag_product);
            this.product_tag = savedInstanceState.getString(PRODUCT_TAG, this.product_tag);
            this.supplier = (SupplierEntity) savedInstanceState.getSerializable(SUPPLIER_ID);
            this.product = (SupplierProductEntity) savedInstanceState.getSerializable(PRODUCT_ID);

        } else {
            Bundle arguments = this.getArguments();
            if (arguments != null) {
                this.selling_tag = arguments.getInt(SELLING_TAG, R.string.shopping_tag_product);
                this.product_tag = arguments.getString(PRODUCT_TAG, this.product_tag);
                this.supplier = (SupplierEntity) arguments.getSerializable(SUPPLIER_ID);
                this.product = (SupplierProductEntity) arguments.getSerializable(PRODUCT_ID);

            } else {
                this.selling_tag = R.string.shopping_tag_product;
                this.product_tag = "";
                this.supplier = SupplierEntity.getEmptySuppier();
                this.product = SupplierProductEntity.getEmptyProduct();
            }
        }


        // Created fresh on each view creation, so detail from an earlier view is not reused; it
        // stays empty until the response arrives.
        this.data_ssn = new SSNProductEntity();
        View view = inflater.inflate(R.layout.fragment_product_selling, container, false);

        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Kept because populateFragmentView runs later from the response callback and looks up
        // every view it fills from this root.
        this.rootView = view;

        // request ssn detail
        APIMessageWrapper msg = new APIMessageWrapper();
        // Both ids come from the product entity resolved in onCreateView, so they reflect
        // arguments or restored state.
        msg.setItem("id_produk", this.product.getProductId());
        msg.setItem("id_member", this.product.getMemberId());


        MessageComposer composer = new MessageComposer(3, "winmarketNew/product/single_product2");
        composer.setRequest_method("GET");
        composer.setData_type(2);
        composer.setIs_credential(true);
        composer.setIs_encrypted(false);
        // The request is sent with credentials, unencrypted, and shows a progress indicator while
        // it runs.
        composer.setIs_show_progress(true);

        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() { }

            @Override
            public void backgroundProcess(long length, long count, boolean isCancel) { }

            @Override
            public void afterProcess(BaseMessage content) {
                // A missing err_code defaults to "05", so only an explicit "00" counts as success;
                // otherwise err_msg, or a fixed connection-failure text, is shown and nothing on
                // the page is filled.
                String err_code = Var.toString(content.getItem("err_code"), "05");
                if (!err_code.equals("00")) {
                    Affinity.info(ProductDetailFragment.this.getActivity(), false,
                            Var.toString(content.getItem("err_msg"), "Tidak dapat tersambung ke Server"));
                    return;
                }

                // Promo start and end dates are compared against last midnight rather than the
                // current moment.
                Date today = DateTime.getLastMidnight();

                HashMap<String, Object> data = Var.toHashMap(content.getItem("rs"));
                ProductDetailFragment.this.data_ssn.setDeskripsi_bisnis(Var.toString(data.get("deskripsi_bisnis"), ""));
                ProductDetailFragment.this.data_ssn.setDeskripsi(Var.toString(data.get("deskripsi"), ""));
                ProductDetailFragment.this.data_ssn.setToken(Var.toString(data.get("token"), ""));
                // skip_qty arrives as a number; only 1 maps to true, and any other or missing
                // value maps to false.
                ProductDetailFragment.this.data_ssn.setSkipQuantity((Var.toInt(data.get("skip_qty"), 0) == 1));
                ProductDetailFragment.this.data_ssn.setQuantity(Var.toInt(data.get("qty"), 0));
                ProductDetailFragment.this.data_ssn.setBobot(Var.toInt(data.get("bobot"), 0));
                ProductDetailFragment.this.data_ssn.setId_kota(Var.toInt(data.get("id_kota"), 0));
                ProductDetailFragment.this.data_ssn.setId_member(Var.toString(data.get("id_member"), ""));

                ProductDetailFragment.this.data_info = Var.toArrayList(content.getItem("rs_info_tambahan"));
                ProductDetailFragment.this.data_promo1 = Var.toHashMap(content.getItem("rs_promo1"));
                ProductDetailFragment.this.data_promo2 = Var.toHashMap(content.getItem("rs_promo2"));


                // set promo_kota
                ArrayList<SSNProductEntity.PromoKota> promo_kota = new ArrayList<>();

                // The city promo applies only when aktif_promo1 is the string "1" and both
                // diffDate checks on the start and end timestamps pass against today; otherwise
                // promo_kota stays empty and its panel is not shown.
                if (Var.toString(ProductDetailFragment.this.data_promo1.get("aktif_promo1"), "").equals("1") &&
                        (DateTime.diffDate(today, DateTime.parse(Var.toString(ProductDetailFragment.this.data_promo1.get("tanggal_mulai_promo"), ""),
                                "yyyy-MM-dd HH:mm:ss")) <= 0 &&
                                DateTime.diffDate(today, DateTime.parse(Var.toString(ProductDetailFragment.this.data_promo1.get("tanggal_akhir_promo"), ""),
                                        "yyyy-MM-dd HH:mm:ss")) >= 0)) {

                    ArrayList<HashMap<String, Object>> daftar_promo_kota = Var.toArrayList(ProductDetailFragment.this.data_promo1.get("detail"));
                    DataSession session = new DataSession(ProductDetailFragment.this.getActivity());
                    // Province and city names are looked up in lists cached in DataSession under
                    // the prop:temp keys, not fetched by this request.
                    HashMap<String, String> map_provinsi = MessageParser.getProvinces(session.retrieve("prop:temp:province"));

                    for (HashMap<String, Object> entry : daftar_promo_kota) {
                        int id_propinsi_promo = Var.toInt(entry.get("id_propinsi_promo"), 0);
                        int id_kota_promo = Var.toInt(entry.get("id_kota_promo"), 0);

                        // Entries missing either id (0 after conversion) are dropped; names not
                        // found in the cached maps are shown as "NA".
                        if (id_propinsi_promo > 0 && id_kota_promo > 0) {
                            HashMap<String, String> map_kota = MessageParser.getCities(
                                    session.retrieve("prop:temp:city"), String.valueOf(id_propinsi_promo));
                            SSNProductEntity.PromoKota promo = new SSNProductEntity.PromoKota(id_propinsi_promo, id_kota_promo);
                            promo.setPropinsi(Var.toString(map_provinsi.get(String.valueOf(id_propinsi_promo)), "NA"));
                            promo.setKota(Var.toString(map_kota.get(String.valueOf(id_kota_promo)), "NA"));

                            promo_kota.add(promo);
                        }
                    }
                }

                // populateFragmentView groups consecutive entries that share a province, so the
                // order set by this sort decides how the province headings come out.
                ProductDetailFragment.this.data_ssn.setDaftar_promo_kota(promo_kota);
                if (!ProductDetailFragment.this.data_ssn.getDaftar_promo_kota().isEmpty()) {
                    Collections.sort(ProductDetailFragment.this.data_ssn.getDaftar_promo_kota());
                }


                // set promo pembelian
                ArrayList<SSNProductEntity.PromoPembelian> promo_pembelian = new ArrayList<>();

                // Same activation flag and date-window rule as the city promo, applied to
                // rs_promo2.
                if (Var.toString(ProductDetailFragment.this.data_promo2.get("aktif_promo2"), "").equals("1") &&
                        (DateTime.diffDate(today, DateTime.parse(Var.toString(ProductDetailFragment.this.data_promo2.get("tanggal_mulai_promo"), ""),
                                "yyyy-MM-dd HH:mm:ss")) <= 0 &&
                                DateTime.diffDate(today, DateTime.parse(Var.toString(ProductDetailFragment.this.data_promo2.get("tanggal_akhir_promo"), ""),
                                        "yyyy-MM-dd HH:mm:ss")) >= 0)) {

                    ArrayList<HashMap<String, Object>> daftar_promo_pembelian = Var.toArrayList(ProductDetailFragment.this.data_promo2.get("detail"));
                    for (HashMap<String, Object> entry : daftar_promo_pembelian) {
                        String hadiah_barang = Var.toString(entry.get("hadiah_barang"),"");
                        // Rows without a gift item are skipped; a missing minimum_pembelian
                        // becomes 0.
                        if (!hadiah_barang.isEmpty()) {
                            promo_pembelian.add(SSNProductEntity.PromoPembelian.get(
                                    Var.toInt(entry.get("minimum_pembelian"), 0), hadiah_barang
                            ));
                        }
                    }
                }

                ProductDetailFragment.this.data_ssn.setDaftar_promo_pembelian(promo_pembelian);
                if (!ProductDetailFragment.this.data_ssn.getDaftar_promo_pembelian().isEmpty()) {
                    Collections.sort(ProductDetailFragment.this.data_ssn.getDaftar_promo_pembelian());
                }


                // set product description
                ArrayList<SSNProductEntity.ProductData> product_data = new ArrayList<>();

                ArrayList<Object> daftar_prod_deskripsi = Var.toArrayList(content.getItem("rs_produk_detail"));
                for (Object entry : daftar_prod_deskripsi) {
                    HashMap<String, Object> product_detail = Var.toHashMap(entry);
                    // Rows whose id is 0 or below are skipped; inside this loop, product names the
                    // local ProductData and hides the fragment's product field.
                    int id_produk_data = Var.toInt(product_detail.get("id_produk_data"), 0);
                    if (id_produk_data > 0) {
                        SSNProductEntity.ProductData product = new SSNProductEntity.ProductData(id_produk_data);
                        product.setDescription(Var.toString(product_detail.get("description"), ""));
                        product.setOffset(Var.toInt(product_detail.get("img_offset"), 0));

                        product_data.add(product);
                    }
                }

                ProductDetailFragment.this.data_ssn.setDaftar_detail_produk(product_data);



                // Reached only on a successful response, after every list has been assigned,
                // because populateFragmentView reads data_info and all three lists.
                ProductDetailFragment.this.populateFragmentView();
            }
        });

        MessageSender sender = new MessageSender(this.getActivity(), composer);
        sender.setRequestMessage(msg);
        sender.execute();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only these four inputs are saved, under the keys onCreateView reads; data_ssn and the
        // raw maps are rebuilt by a new request.
        outState.putInt(SELLING_TAG, this.selling_tag);
        outState.putString(PRODUCT_TAG, this.product_tag);
        outState.putSerializable(SUPPLIER_ID, this.supplier);
        outState.putSerializable(PRODUCT_ID, this.product);

        super.onSaveInstanceState(outState);
    }


    @Override
    public void onClick(View v) {

    }


    public void setFragmentCallback(FragmentCallback fragmentCallback) {
        this.fragmentCallback = fragmentCallback;
    }


    private void populateFragmentView() {
        // The helper binds product and detail values to the layout before the sections below fill
        // the WebViews and promo panels.
        NonUBPHelper.attachProductDetailValue(this.getActivity(), this.rootView, this.product, this.data_ssn);


        // product info
        String item_info = "";
        // Entries that are not maps are skipped; info and value_info are HTML-escaped before going
        // into the markup, and a missing key prints as the text null.
        for (Object entry : this.data_info) {
            if (entry instanceof HashMap<?,?>) {
                HashMap<String, Object> stamp = (HashMap<String, Object>) entry;

                item_info += "<h5 style='font-weight: bold; margin: 4px;'>" + TextUtils.htmlEncode(String.valueOf(stamp.get("info"))) + "</h5>";
                item_info += "<div style='padding-left: 15px; margin: 0;'>" + TextUtils.htmlEncode(String.valueOf(stamp.get("value_info"))) + "</div>";
            }
        }

        // With no map entries, a placeholder paragraph is shown instead of a blank WebView.
        if (item_info.isEmpty()) {
            item_info = "<p>-Info tidak tersedia-</p>";
        }


        // bind info to webview
        WebView wv;
        wv = (WebView) this.rootView.findViewById(R.id.shopping_info);
        // Loaded as UTF-8 HTML with empty base and history URLs.
        wv.loadDataWithBaseURL("", item_info, "text/html", "UTF-8", "");

        // bind description to webview
        wv = (WebView) this.rootView.findViewById(R.id.shopping_description);
        // Newline characters in the server text are replaced with an escaped break marker, and the
        // result is passed through Compat.Html_decode before loading.
        wv.loadDataWithBaseURL("", Compat.Html_decode(this.data_ssn.getDeskripsi_bisnis().replaceAll("\\n", "&amp;lt;br&amp;gt;")).toString(), "text/html", "UTF-8", "");

        // bind specification to webview
        wv = (WebView) this.rootView.findViewById(R.id.shopping_specification);
        wv.loadDataWithBaseURL("", Compat.Html_decode(this.data_ssn.getDeskripsi().replaceAll("\\n", "&amp;lt;br&amp;gt;")).toString(), "text/html", "UTF-8", "");


        // show promo delivery
        if (!this.data_ssn.getDaftar_promo_kota().isEmpty()) {
            // The panel is made visible only here; with an empty list it keeps the visibility set
            // in the layout.
            this.rootView.findViewById(R.id.shopping_promo_delivery_panel).setVisibility(View.VISIBLE);
            String raw = "";
            String city = "";
            String province = "";

            // Consecutive entries are grouped by province: each new province flushes the pending
            // cities, adds a blank line after an earlier group and starts a bold heading. For
            // example, (A, x), (A, y), (B, z) gives "<b>A</b><br/>x, y<br/><br/><b>B</b><br/>z".
            for (SSNProductEntity.PromoKota item : this.data_ssn.getDaftar_promo_kota()) {
                if (!province.equals(item.getPropinsi())) {
                    raw += !city.isEmpty() ? city.substring(2) + "<br/>" : "";
                    city = ""; // reset for next round
                    raw += (!raw.isEmpty() ? "<br/>" : "");
                    raw += "<b>" + item.getPropinsi() + "</b><br/>";
                    province = item.getPropinsi();
                }

                // Each city gets a leading ", " that substring(2) later removes; "Kabupaten" is
                // shortened to "Kab. ".
                city += ", " + item.getKota().replace("Kabupaten", "Kab. ");
            }


            // Flushes the last province's cities, which the loop itself never writes out.
            raw += (!raw.isEmpty() && !city.isEmpty()) ? city.substring(2) : "";

            TextView tv = (TextView) this.rootView.findViewById(R.id.shopping_promo_delivery);
            tv.setText(Compat.Html_fromHtml(raw));
        }


        // show promo selling
        if (!this.data_ssn.getDaftar_promo_pembelian().isEmpty()) {
            this.rootView.findViewById(R.id.shopping_promo_selling_panel).setVisibility(View.VISIBLE);
            String raw = "";

            for (SSNProductEntity.PromoPembelian item : this.data_ssn.getDaftar_promo_pembelian()) {
                // Each promo becomes one line; for example, minimum 3 with gift X gives "Beli 3
                // Gratis X". Lines are joined with newlines and shown as plain text.
                raw += !raw.isEmpty() ? "\n" : "";
                raw += "Beli " + item.getMinimum_pembelian() + " Gratis " + item.getHadiah_barang();
            }

            TextView tv = (TextView) this.rootView.findViewById(R.id.shopping_promo_selling);
            tv.setText(raw);
        }



        // Equivalent to isProductSkipQty() || getProductQty() > 0; the inner test compares the
        // product's member id with the merchant id stored in AppSession.
        if ((!this.product.isProductSkipQty() && this.product.getProductQty() > 0) || this.product.isProductSkipQty()) {
            if (!this.product.getMemberId().equals(new AppSession(this.getActivity()).retrieve("prop:app:merchantid"))) {

            }
        }



    }


    /**
     * Builds the arguments that onCreateView reads; supplier and product are stored as
     * Serializable under the same keys used for saved state.
     */
    public static Bundle getBundle(@StringRes int selling_tag, String product_tag, SupplierEntity supplier, SupplierProductEntity product) {
        Bundle bundle = new Bundle();
        bundle.putInt(SELLING_TAG, selling_tag);
        bundle.putString(PRODUCT_TAG, product_tag);
        bundle.putSerializable(SUPPLIER_ID, supplier);
        bundle.putSerializable(PRODUCT_ID, product);
        return bundle;
    }

}
