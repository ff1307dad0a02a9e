/*
 * Shows one shop product's detail screen. onCreate reads the product parcel from the intent and
 * asks NonUBPHelper for its extended data, and the helper's callbacks fill data_ssn, data_info and
 * the promo maps before onGetProductData calls onInitializedProductSSN. That method fills the
 * views through populateView and populateVarian, builds the CartEntity and logs a view_item
 * analytics event. Info, description and specification are rendered as HTML in WebViews, while
 * delivery and purchase promotions go into TextViews that setEllipsize collapses once laid out and
 * onClick toggles open and shut. Buy, cart and variant choices lead to the purchase screen,
 * CartHelper, or a reload of this screen with the chosen variant.
 */
package com.bm.sc.bebasbayar.ui.activity.education;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.CartEntity;
import com.bm.sc.bebasbayar.adapter.entity.SSNProductEntity;
import com.bm.sc.bebasbayar.adapter.entity.SupplierProductEntity;
import com.bm.sc.bebasbayar.adapter.list.ProdukVarianAdapter;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.CartHelper;
import com.bm.sc.bebasbayar.helper.FirebaseHelper;
import com.bm.sc.bebasbayar.helper.NonUBPHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BelanjaProductDetailActivity extends BaseActivity implements View.OnClickListener, AdapterInvoker<Object> {

    /**
     * Intent-extra key for the SupplierProductEntity parcel; onCreate reads it, and both the buy
     * button and adapterResult pass a product on under it.
     */
    public final static String KEY_PRODUCT = "product";
    /**
     * Key under which the buy button passes data_ssn on to BelanjaPurchaseActivity, next to the
     * product and a quantity of 1.
     */
    public final static String KEY_DATA_SSN = "product:ssn";
    class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView img;

        public ViewHolder(View itemView) {
            super(itemView);
            this.img = new ImageView(itemView.getContext());
            img.setLayoutParams(new LinearLayout.LayoutParams((int) (getResources().getDimension(R.dimen.bb_thumb_standard) /getResources().getDisplayMetrics().density),
                    (int) (getResources().getDimension(R.dimen.bb_thumb_standard) /getResources().getDisplayMetrics().density)));
        }
    }

    /**
     * Extended product data from NonUBPHelper; onInitializedProductSSN, populateView and
     * populateVarian all read it, so it has to be stored before onGetProductData runs.
     */
    private SSNProductEntity data_ssn;
    /**
     * Starts as the intent's parcel and is replaced whenever the helper calls setProduct; the
     * cart, buy and analytics paths all use whichever value is current.
     */
    private SupplierProductEntity product;
    /**
     * Info rows from the helper; populateView renders only HashMap entries, reading their info and
     * value_info keys.
     */
    private ArrayList<Object> data_info;
    private HashMap<String, Object> data_promo1;
    private HashMap<String, Object> data_promo2;
    private WebView shopping_description;
    private ImageView shopping_promo_delivery_ellipsize, shopping_promo_selling_ellipsize, shopping_description_ellipsize;
    private TextView shopping_promo_selling, shopping_promo_delivery;
    private int promo_ongkir_height = 0;
    private int promo_sell_height;
    /**
     * Cart menu item, null until onCreateOptionsMenu runs; its action view holds the cart count
     * badge and the icon that opens the cart.
     */
    private MenuItem cart;
    /**
     * Built in onInitializedProductSSN from the product fields and handed to CartHelper.addToCart
     * when the cart button is pressed.
     */
    private CartEntity cartEntity;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // The parcel only has to supply the id for the fetch below; full product data comes back
        // through the callback's setProduct.
        product = getIntent().getExtras().getParcelable(KEY_PRODUCT);

        NonUBPHelper.getDataSSN(this, product.getProductId(), new NonUBPHelper.ProductCallback() {

            @Override
            public void setProduct(SupplierProductEntity value) {
                product = value;
            }

            @Override
            public void setDataSSN(SSNProductEntity value) {
                data_ssn = value;
            }

            @Override
            public void setDataSSN(SSNProductEntity data_ssn, ArrayList<Object> data_info, HashMap<String, Object> data_promo1, HashMap<String, Object> data_promo2) {
                BelanjaProductDetailActivity.this.data_ssn = data_ssn;
                BelanjaProductDetailActivity.this.data_info = data_info;
                BelanjaProductDetailActivity.this.data_promo1 = data_promo1;
                BelanjaProductDetailActivity.this.data_promo2 = data_promo2;
            }

            @Override
            public void onGetProductData() {
                // Views are filled from the fields the setters above stored, so those setters must
                // already have run when this fires.
                onInitializedProductSSN();
            }
        });
        // The base activity's toolbar is hidden and the layout's own toolbar inside the collapsing
        // header takes the action bar role.
        getToolbar().setVisibility(View.GONE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.drawable.toolbar_gradient_detail_product);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The up arrow simply finishes this activity rather than navigating to a parent.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BelanjaProductDetailActivity.this.finish();
                }
            });
        }
        // The collapsed header uses bb_toolbar_product_title over an accent-coloured scrim; its
        // title is set only once product data arrives.
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.bb_toolbar_product_title);
        collapsingToolbarLayout.setContentScrimColor( ResourcesCompat.getColor(getResources(), R.color.colorAccent, null));

    }

    private void onInitializedProductSSN() {
        collapsingToolbarLayout.setTitle(product.getProductName());
        setTitle(product.getProductName());

        populateView();
        cartEntity = new CartEntity();
        // Cart payload: price carries the price with added fee and strikePrice the original price,
        // alongside ids, image and source.
        HashMap<String, Object> map = new HashMap<>();
        map.put("productId", product.getProductId());
        map.put("memberId", product.getMemberId());
        map.put("image", product.getProductImage());
        map.put("getProductName", product.getProductName());
        map.put("price", product.getAddedFeePrice());
        map.put("strikePrice", product.getOriginalPrice());
        map.put("sourceId", product.getSourceid());
        cartEntity.setJson(map);
        HashMap<String, String> items = new HashMap<>();
        // sku and token both carry the SSN token; price goes through Double.valueOf and
        // Var.toString with "0" as the fallback text.
        items.put("sku", data_ssn.getToken());
        items.put("token", data_ssn.getToken());
        items.put("getProductName", product.getProductName());
        items.put("category", data_ssn.getCategory());
        items.put("seller", data_ssn.getId_member());
        items.put("price", Var.toString(Double.valueOf(product.getAddedFeePrice()), "0"));
        items.put("groupName", product.getGroupName());
        items.put("storeName", product.getStoreName());

        // Logged once per completed data load, since this method runs from onGetProductData.
        FirebaseHelper.sendLogEvent(this, "view_item", items);
    }

    private void populateView() {
        NonUBPHelper.attachProductDetailValue(this, findViewById(R.id.product_detail), product, data_ssn);
        // info
        String strInfo = "";
        // Each HashMap row becomes a bold heading from info followed by an indented block from
        // value_info; rows of any other type are skipped.
        for (Object obj: data_info) {
            if (obj instanceof HashMap) {
                HashMap map = (HashMap) obj;
                strInfo += "<h5 style='font-weight: bold; margin: 4px;'>"+map.get("info")+"</h5>";
                strInfo += "<div style='padding-left: 15px; margin: 0;'>"+map.get("value_info")+"</div>";
            }
        }

        // With no usable rows the WebView shows a fixed placeholder paragraph instead of an empty
        // page.
        if (strInfo.isEmpty()) {
            strInfo = "<p>-Info tidak tersedia-</p>";
        }

        WebView wv_shopping_info = (WebView) findViewById(R.id.shopping_info);
        wv_shopping_info.loadDataWithBaseURL("", strInfo, "text/html", "UTF-8", "");

        // description
        shopping_description = (WebView) findViewById(R.id.shopping_description);
        // Newlines in the business description are swapped for an escaped break sequence before
        // Compat.Html_decode, and the decoded text is loaded as HTML.
        shopping_description.loadDataWithBaseURL("",
                                                    Compat.Html_decode(data_ssn.getDeskripsi_bisnis().replaceAll("\\n","&amp;lt;br&amp;gt;")).toString(),
                                                    "text/html",
                                                    "UTF-8",
                                                    "");

        WebView wv_shopping_specification = (WebView) findViewById(R.id.shopping_specification);
        String tmp_spec = "<ul>";
        // A null description, or one whose text is "null", shows a plain fallback; otherwise the
        // decoded text is split on "||", so "A||B" becomes <ul><li>A</li><li>B</li></ul>.
        if (Var.toString(data_ssn.getDeskripsi(), "null").equalsIgnoreCase("null")) {
            wv_shopping_specification.loadData("Spesifikasi tidak tersedia", "text/html", "utf-8");
        } else {
            String[] str_spec = Compat.Html_decode(data_ssn.getDeskripsi().replaceAll("\\n","&amp;lt;br&amp;gt;")).toString().split("\\|\\|");
            for (int i=0; i<str_spec.length; i++) {
                tmp_spec +="<li>"+str_spec[i]+"</li>";
            }
            wv_shopping_specification.loadDataWithBaseURL("", tmp_spec+"</ul>", "text/html","UTF-8","");
        }

        // promo ongkir
        if (!data_ssn.getDaftar_promo_kota().isEmpty()) {
            // The delivery promo panel and its divider appear only when the city list is
            // non-empty.
            findViewById(R.id.shopping_promo_delivery_panel_divider).setVisibility(View.VISIBLE);
            findViewById(R.id.shopping_promo_delivery_panel).setVisibility(View.VISIBLE);
            // buat string
            String state = "";
            String provinsi = "";
            String kota = "";
            // Cities are grouped under a bold province heading whenever the province changes, and
            // substring(2) drops the leading ", ". Example: (Jawa Barat, Bandung), (Jawa Barat,
            // Kabupaten Bogor), (Banten, Serang) gives <b>Jawa Barat</b><br/>Bandung, Kab.
            // Bogor<br/><br/><b>Banten</b><br/>Serang. A province that reappears later in the list
            // gets a second heading.
            for (SSNProductEntity.PromoKota p_kota: data_ssn.getDaftar_promo_kota()) {
                if (!state.equals(p_kota.getPropinsi())) {
                    if (!kota.isEmpty()) {
                        provinsi += kota.substring(2)+"<br/>";
                        kota = "";
                    }

                    if (!provinsi.isEmpty()) {
                        provinsi+= "<br/>";
                    }
                    provinsi += "<b>"+p_kota.getPropinsi()+"</b><br/>";
                    state = p_kota.getPropinsi();
                }
                kota += ", "+p_kota.getKota().replace("Kabupaten", "Kab. ");
            }

            // Writes out the last province's cities, which the loop only flushes when a new
            // province begins.
            if (!provinsi.isEmpty() && !kota.isEmpty()) {
                provinsi += kota.substring(2);
            }

            shopping_promo_delivery = (TextView) findViewById(R.id.shopping_promo_delivery);
            shopping_promo_delivery.setText(Compat.Html_fromHtml(provinsi));

            shopping_promo_delivery_ellipsize = (ImageView) findViewById(R.id.shopping_promo_delivery_ellipsize);
            // Collapses the text to at most 400 pixels once layout has given it a height.
            setEllipsize(shopping_promo_delivery, shopping_promo_delivery_ellipsize, 400);
        }

        // promo beli
        if (!data_ssn.getDaftar_promo_pembelian().isEmpty()) {
            findViewById(R.id.shopping_promo_selling_panel_divider).setVisibility(View.VISIBLE);
            findViewById(R.id.shopping_promo_selling_panel).setVisibility(View.VISIBLE);
            // buat string
            String promo_beli = "";
            // One line per promotion, joined with newlines, e.g. "Beli 2 Gratis X" for a minimum
            // of 2 and gift X.
            for (SSNProductEntity.PromoPembelian p_beli: data_ssn.getDaftar_promo_pembelian()) {
                if (!promo_beli.isEmpty()) promo_beli += "\n";
                promo_beli += "Beli "+p_beli.getMinimum_pembelian()+" Gratis "+p_beli.getHadiah_barang();
            }

            shopping_promo_selling = (TextView) findViewById(R.id.shopping_promo_selling);
            shopping_promo_selling.setText(promo_beli);

            shopping_promo_selling_ellipsize = (ImageView) findViewById(R.id.shopping_promo_selling_ellipsize);

            // Purchase promos use a 200-pixel threshold for collapsing.
            setEllipsize(shopping_promo_selling, shopping_promo_selling_ellipsize, 200);
        }

        // Stock counts as valid either when the product skips quantity checks or when its quantity
        // is above zero.
        boolean validQty = ((!product.isProductSkipQty() && product.getProductQty() > 0) || product.isProductSkipQty());
        // Buy and cart buttons are shown only for valid stock on products whose member id differs
        // from the merchant id stored in the app session.
        if (validQty && !product.getMemberId().equals(new AppSession(this).retrieve("prop:app:merchantid"))) {
            findViewById(R.id.btn_buy_frame).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_buy).setOnClickListener(this);
            findViewById(R.id.btn_cart).setOnClickListener(this);
        } else {
            // Otherwise the frame is hidden and the listeners are removed, so the buttons do
            // nothing.
            findViewById(R.id.btn_buy_frame).setVisibility(View.GONE);
            findViewById(R.id.btn_buy).setOnClickListener(null);
            findViewById(R.id.btn_cart).setOnClickListener(null);
        }
        populateVarian();
    }

    private void populateVarian() {
        // The variant strip appears only when data_ssn lists variants.
        if (!data_ssn.getVarian().isEmpty()) {
            ConfigSession configSession = new ConfigSession(this);
            findViewById(R.id.shopping_variant).setVisibility(View.VISIBLE);
            findViewById(R.id.shopping_variant_divider).setVisibility(View.VISIBLE);
            RecyclerView rv = ((RecyclerView) findViewById(R.id.rv_shopping_variant));
            // Horizontal strip with nested scrolling turned off so it does not take part in the
            // surrounding scroll.
            rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            rv.setNestedScrollingEnabled(false);
            ProdukVarianAdapter adapter = new ProdukVarianAdapter(this);
            rv.setAdapter(adapter);
            rv.setVisibility(View.VISIBLE);

            ArrayList<Object> list = new ArrayList<>();
            String urlimg = configSession.retrieveMap("prop:conf:url", "ssn");
            // Rows are cast from the raw variant list and modified in place, gaining the image, id
            // and source keys ProdukVarianAdapter reads.
            for (HashMap row : (ArrayList<HashMap>) (ArrayList) data_ssn.getVarian()) {
                // Uses the row's link_image unless Var.toString renders it as "null"; otherwise
                // the image URL is the configured ssn base followed by "I/" and the row's token.
                String link_image = !Var.toString(row.get("link_image"), "null").equals("null") ? (String) row.get("link_image") :  urlimg+"I/"+Var.toString(row.get("token"), "");
                row.put(ProdukVarianAdapter.KEY_IMAGE, link_image);
                row.put(ProdukVarianAdapter.KEY_PRODUCT_ID, Var.toString(row.get("id_produk"), ""));
                // Every variant gets the current product's source id, which adapterResult later
                // copies onto the selected variant.
                row.put(ProdukVarianAdapter.KEY_PRODUCT_SOURCE, Var.toString(product.getSourceid(), ""));
                list.add(row);
            }
            adapter.updateList(list);
        }
    }


    /**
     * Collapses view to a shorter height and reveals its expand toggle, but only after layout has
     * made the view taller than height. Until then it re-checks itself once a second on a new
     * Handler, so the call can be made right after setting text.
     */
    public void setEllipsize(final View view, final View ellipsize, final int height) {
        // Example with height 400: a 2000-pixel view collapses to min(400, 500) = 400, while a
        // 1000-pixel view collapses to min(400, 250) = 250.
        if (view.getHeight() > 0 && view.getHeight() > height) {
            // The full height is kept in the tag so onClick can expand back to it.
            view.setTag(view.getHeight());
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.min(height, view.getHeight()/4)));
            ellipsize.setVisibility(View.VISIBLE);
            ellipsize.setOnClickListener(this);

        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setEllipsize(view, ellipsize, height);
                }
            }, 1000);
        }
    }

    @Override
    public void adapterResult(BaseAdapter baseAdapter, Object data, int action) {
        if (baseAdapter instanceof ProdukVarianAdapter) {
            HashMap selected = (HashMap) data;
            SupplierProductEntity product = new SupplierProductEntity((String) selected.get(ProdukVarianAdapter.KEY_PRODUCT_ID));
            product.setSourceid((String) selected.get(ProdukVarianAdapter.KEY_PRODUCT_SOURCE));
            Bundle b = new Bundle();
            b.putParcelable(KEY_PRODUCT, product);
            Affinity.reload(this, b);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cart) {
            // cart is assigned in onCreateOptionsMenu, so this path needs the options menu to
            // exist; its action view is passed so the helper can work with the count badge.
            CartHelper.addToCart(this, product, appSession.retrieve("prop:app:merchantid"), cart.getActionView(), cartEntity, appSession);
            // add_to_cart event: the quantity is always 1, value is the original price, price is
            // the price with added fee, and the currency is fixed to IDR.
            Map<String, String> params = new HashMap<>();
            params.put("quantity", "1");
            params.put("item_category", product.getGroupName());
            params.put("item_name", product.getProductName());
            params.put("item_id", product.getProductId());
            params.put("item_location_id", product.getStoreName());
            params.put("value", Var.toString(Double.valueOf(product.getOriginalPrice()), "0"));
            params.put("price", Var.toString(Double.valueOf(product.getAddedFeePrice()), "0"));
            params.put("currency", "IDR");
            FirebaseHelper.sendLogEvent(this, "add_to_cart", params);
        } else if (v.getId() == R.id.btn_buy) {
            Bundle bundle = new Bundle();

            bundle.putParcelable(KEY_PRODUCT, product);
            bundle.putParcelable(KEY_DATA_SSN, data_ssn);
            // The purchase screen always starts with a quantity of 1.
            bundle.putInt("product:qty", 1);
            Affinity.launch(this, BelanjaPurchaseActivity.class, bundle);
        } else if (v.getId() == R.id.mail_new_icon) {
            Affinity.launch(this, BelanjaCartActivity.class);
        } else if (v.getId() == R.id.shopping_promo_delivery_ellipsize) {
            // The tag holds the full height saved by setEllipsize; a missing tag reads as 0, which
            // makes the branch below collapse the view.
            int height = Var.toInt(shopping_promo_delivery.getTag(), 0);
            // A view shorter than its full height is currently collapsed, so it expands to the
            // full height with an up chevron; otherwise it shrinks back to 400 pixels with a down
            // chevron.
            if (shopping_promo_delivery.getHeight() < height) {
                shopping_promo_delivery_ellipsize.setImageResource(R.drawable.ic_chevron_up);
                shopping_promo_delivery.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom));
                shopping_promo_delivery.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            } else {
                shopping_promo_delivery_ellipsize.setImageResource(R.drawable.ic_chevron_down);
                shopping_promo_delivery.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_top));
                shopping_promo_delivery.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
            }
        } else if (v.getId() == R.id.shopping_promo_selling_ellipsize) {
            // Same toggle for the purchase promos, which shrink back to 500 pixels.
            int height = Var.toInt(shopping_promo_selling.getTag(), 0);
            if (shopping_promo_selling.getHeight() < Var.toInt(shopping_promo_selling.getTag(),0)) {
                shopping_promo_selling_ellipsize.setImageResource(R.drawable.ic_chevron_up);
                shopping_promo_selling.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom));
                shopping_promo_selling.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            } else {
                shopping_promo_selling_ellipsize.setImageResource(R.drawable.ic_chevron_down);
                shopping_promo_selling.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_top));
                shopping_promo_selling.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 500));
            }
        } else if (v.getId() == R.id.shopping_description_ellipsize) {
            int height = Var.toInt(shopping_description.getTag(), 0);
            if (shopping_description.getHeight() < Var.toInt(shopping_description.getTag(),0)) {
                shopping_description_ellipsize.setImageResource(R.drawable.ic_chevron_up);
                shopping_description.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom));
                shopping_description.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            } else {
                shopping_description_ellipsize.setImageResource(R.drawable.ic_chevron_down);
                shopping_description.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_top));
                shopping_description.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
            }
        } else {
            // Views not handled here go to BaseActivity's onClick.
            super.onClick(v);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        cart = menu.findItem(R.id.menu_item_cart);
        cart.setVisible(true);
        cart.getActionView().findViewById(R.id.mail_new_icon).setOnClickListener(this);
        CartHelper.getCartCount(this, appSession.retrieve("prop:app:merchantid"), cart.getActionView());

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // cart is still null on the first resume, before the menu exists; later resumes refresh
        // the count badge, e.g. after returning from the cart screen.
        if (cart != null) {
            CartHelper.getCartCount(this, appSession.retrieve("prop:app:merchantid"), cart.getActionView());
        }

    }

    @Override
    public Activity getInvokerActivity() {
        return this;
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    @Override
    protected String getClassSimpleName() {
        return "belanjaproductdetail";
    }

    @Override
    protected int getLayoutResource() {
        // Layout that holds the collapsing toolbar, WebViews, promo panels, variant list and buy
        // buttons this activity looks up by id.
        return R.layout.fragment_product_selling;
    }
}
