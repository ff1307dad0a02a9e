/*
 * Fetches a shopping product from two backend endpoints and fills a product-detail layout with it.
 * getProductDetail queries the booksale product list by id and supplier and hands the parsed
 * SupplierProductEntity to a ProductCallback. It then either finishes with onGetProductData or
 * chains into getDataSSN. getDataSSN loads the single-product record and builds a fresh product
 * entity plus an SSNProductEntity holding city promos, purchase promos, detail images and the main
 * image link, then reports them through the callback. attachProductDetailValue takes both entities
 * and binds carousel images, title, prices, cashback and weight into a given view.
 */
package com.bm.sc.bebasbayar.helper;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.SSNProductEntity;
import com.bm.sc.bebasbayar.adapter.entity.SupplierProductEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.activity.education.BelanjaProductDetailActivity;
import com.bm.sc.bebasbayar.ui.activity.education.BelanjaPurchaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.ZoomImageFragment;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Locales;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageClickListener;
import com.synnapps.carouselview.ImageListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * Helper class for loading and displaying product details of a Belanja Transaction.
 */

public class NonUBPHelper {

    /**
     * Receives the results of the two requests. getDataSSN calls setProduct, both setDataSSN
     * overloads and then onGetProductData, in that order. getProductDetail without the SSN step
     * calls only setProduct and onGetProductData.
     */
    public interface ProductCallback {
        void setProduct(SupplierProductEntity data_product);

        void setDataSSN(SSNProductEntity data_ssn);

        void setDataSSN(SSNProductEntity data_ssn, ArrayList<Object> rs_info_tambahan, HashMap<String, Object> rs_promo1, HashMap<String, Object> rs_promo2);

        void onGetProductData();
    }


    /**
     * Binds both entities into detail_view. data_ssn must not be null, since its image list, token
     * and weight are read in every case. The single shopping_image is hidden and the carousel is
     * shown in its place.
     */
    public static void attachProductDetailValue(final Activity activity, View detail_view, final SupplierProductEntity product, final SSNProductEntity data_ssn) {
        CarouselView shopping_carousel = (CarouselView) detail_view.findViewById(R.id.shopping_carousel);
        ((ImageView) detail_view.findViewById(R.id.shopping_image)).setVisibility(View.GONE);
        // One Glide request manager bound to the activity is shared by every carousel page loaded
        // below.
        RequestManager requestManager = Glide.with(activity);
        shopping_carousel.setVisibility(View.VISIBLE);


        //check image
        if (data_ssn.getDaftar_detail_produk() != null && !data_ssn.getDaftar_detail_produk().isEmpty() && activity instanceof BelanjaProductDetailActivity) {
            // The per-image carousel is used only when the SSN record has detail images and the
            // host is the product detail screen. Any other case falls through to a single page
            // showing the product's own image.
            shopping_carousel.setImageListener(new ImageListener() {
                @Override
                public void setImageForPosition(int position, ImageView imageView) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // position indexes the detail list directly, which lines up because the page
                    // count below is set to that list's size.
                    SSNProductEntity.ProductData data = data_ssn.getDaftar_detail_produk().get(position);

                    // A url_image that is null, empty or the text "null" means the image is
                    // addressed by offset instead: the configured ssn base URL, then "I/", the
                    // token, a slash and the offset. For example, token T and offset 3 give
                    // <base>I/T/3.
                    String img_url;
                    if (data.getUrl_image() != null && !data.getUrl_image().equals("") && !data.getUrl_image().equals("null"))
                        img_url = data.getUrl_image();
                    else {
                        String base_url = new ConfigSession(activity).retrieveMap("prop:conf:url", "ssn") + "I/" + data_ssn.getToken() + "/";
                        img_url = base_url + data.getOffset();
                    }
                    String next = MimeTypeMap.getFileExtensionFromUrl(img_url);
                    if (next.equalsIgnoreCase("gif")) {
                        requestManager.asGif();
                    } else {
                        requestManager.asBitmap();
                    }

                    // The target size is the image view's current size. The loading drawable
                    // covers the time before the fetch completes, and the error drawable covers a
                    // failed fetch.
                    RequestOptions requestOptions = new RequestOptions()
                            .placeholder(R.drawable.bb_info_loading_image)
                            .override(imageView.getWidth(), imageView.getHeight())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .error(R.drawable.bb_info_error_image);

                    requestManager
                            .load(img_url)
                            .apply(requestOptions)
                            .into(imageView);
                }
            });
            // Tapping any page opens a zoom dialog at the carousel's current page, passing it the
            // whole detail list and the token.
            shopping_carousel.setImageClickListener(new ImageClickListener() {
                @Override
                public void onClick(int position) {
                    ZoomImageFragment fragment = new ZoomImageFragment();
                    fragment.setArguments(fragment.setupDefaultBundle("", shopping_carousel.getCurrentItem(), data_ssn.getDaftar_detail_produk(), data_ssn.getToken()));

                    fragment.setOnDialogClosingListener(new BaseDialogFragment.OnDialogClosingListener() {
                        @Override
                        public void onDialogClosing(BaseDialogFragment fragment, Object data) {
                            // Any non-null result from the dialog launches the purchase screen
                            // with both entities and a fixed quantity of 1; a null result does
                            // nothing.
                            if (data != null) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("product", product);
                                bundle.putParcelable("product:ssn", data_ssn);
                                bundle.putInt("product:qty", 1);
                                Affinity.launch(activity, BelanjaPurchaseActivity.class, bundle);
                            }
                        }

                        @Override
                        public void onDialogClosed(BaseDialogFragment fragment) {

                        }
                    });
                    // The cast requires the host to be an AppCompatActivity. This branch is only
                    // reached when the host is BelanjaProductDetailActivity.
                    fragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), "ZoomFragment");
                }
            });
            shopping_carousel.setPageCount(data_ssn.getDaftar_detail_produk().size());
        } else {
            // Fallback path: a single FIT_CENTER page loaded from product.getProductImage(), with
            // the books drawable used both as placeholder and on error.
            shopping_carousel.setImageListener(new ImageListener() {
                @Override
                public void setImageForPosition(int position, ImageView imageView) {
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    RequestOptions requestOptions = new RequestOptions()
                            .override(imageView.getWidth(), imageView.getHeight())
                            .placeholder(R.drawable.bb_fi_books)
                            .error(R.drawable.bb_fi_books)
                            .diskCacheStrategy(DiskCacheStrategy.ALL);

                    requestManager
                            .load(product.getProductImage())
                            .apply(requestOptions)
                            .into(imageView);
                }
            });
            shopping_carousel.setPageCount(1);
        }


        //check title
        TextView product_title = (TextView) detail_view.findViewById(R.id.shopping_title);
        product_title.setText(product.getProductName());

        //check price
        TextView product_price = (TextView) detail_view.findViewById(R.id.shopping_price);
        // The headline price is the added-fee amount, formatted by Locales.money.
        product_price.setText(Locales.money(product.getAddedFeePrice()));

        TextView product_strikeprice = (TextView) detail_view.findViewById(R.id.shopping_strike_price);
        // The struck-through original price appears only when it differs from the discounted price
        // (for example 50000 against 45000); equal values hide the row. The strike flag is OR-ed
        // in, so existing paint flags are kept.
        if (product.getOriginalPrice() != product.getDiscountedPrice()) {
            product_strikeprice.setVisibility(View.VISIBLE);
            product_strikeprice.setText(Locales.money(product.getOriginalPrice()));
            product_strikeprice.setPaintFlags(product_strikeprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else product_strikeprice.setVisibility(View.GONE);

        //check cashback
        TextView product_cashback = (TextView) detail_view.findViewById(R.id.shopping_cashback);
        // Cashback is shown only for a positive amount; zero or a negative value hides the row.
        if (product.getCashback() > 0) {
            product_cashback.setVisibility(View.VISIBLE);
            String next = Locales.money(product.getCashback());
            product_cashback.setText("Cashback " + next);
        } else product_cashback.setVisibility(View.GONE);

        //check weight
        TextView product_weight = (TextView) detail_view.findViewById(R.id.shopping_weight);
        // Weight comes from the SSN record and is formatted into the shopping_product_weight
        // string resource.
        product_weight.setText(activity.getString(R.string.shopping_product_weight, data_ssn.getBobot()));
    }


    /**
     * Requests one product from booksale/product as an authenticated, unencrypted GET, filtering
     * by product_id and sending supplier as the type. isNeedSSN decides whether getDataSSN is
     * chained after success. It also decides whether a failure is reported to the user.
     */
    public static void getProductDetail(final Activity context, final String product_id, final String supplier, final boolean isNeedSSN, final ProductCallback callback) {
        MessageComposer productComposer = new MessageComposer(2, "booksale/product");
        productComposer.setRequest_method("GET");
        productComposer.setData_type(2);
        productComposer.setIs_credential(true);
        productComposer.setIs_encrypted(false);
        productComposer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
            }

            @Override
            public void backgroundProcess(long current, long total, boolean done) {
            }

            @Override
            public void afterProcess(BaseMessage msg) {
                APIMessageWrapper apiResponse = new APIMessageWrapper(msg);
                if (apiResponse.isOK()) {
                    ArrayList<HashMap<String, Object>> product_data = apiResponse.getData();
                    SupplierProductEntity product_entity = null;
                    // Each entry overwrites product_entity, so when several entries come back only
                    // the last one reaches the callback. An empty list leaves it null.
                    for (HashMap<String, Object> data : product_data) {
                        product_entity = new SupplierProductEntity(Var.toString(data.get("productId"), ""));
                        product_entity.setMemberId(Var.toString(data.get("memberId"), ""));
                        // Backslashes are stripped from the product name; the regex \\\\ matches
                        // one literal backslash.
                        product_entity.setProductName(Var.toString(data.get("productName"), "").replaceAll("\\\\", ""));
                        product_entity.setProductImage(Var.toString(data.get("productImage"), ""));
                        product_entity.setStoreName(Var.toString(data.get("storeName"), ""));
                        product_entity.setProductQty(Var.toInt(data.get("productQty"), 0));
                        // A missing productSkipQty defaults to 1, so the flag is true unless the
                        // server sends another value.
                        product_entity.setProductSkipQty(Var.toInt(data.get("productSkipQty"), 1) == 1);

                        HashMap<String, Object> productPrice = Var.toHashMap(data.get("productPrice"));
                        product_entity.setAddedFeePrice(Var.toDouble(productPrice.get("addedFeePrice"), 0.0));
                        product_entity.setOriginalPrice(Var.toDouble(productPrice.get("originalPrice"), 0.0));
                        product_entity.setDiscountedPrice(Var.toDouble(productPrice.get("discountedPrice"), 0.0));
                        // The source id is not read from the response; it is set from the supplier
                        // argument.
                        product_entity.setSourceid(supplier);
                    }


                    // With no entity, no callback method runs at all.
                    if (product_entity != null) {
                        callback.setProduct(product_entity);
                        // Chaining passes the parsed product id. getDataSSN later replaces the
                        // product with a second setProduct call.
                        if (isNeedSSN) NonUBPHelper.getDataSSN(context, product_entity.getProductId(), callback);
                        else callback.onGetProductData();
                    }
                } else {
                    // Errors are shown only when the SSN step was requested. Otherwise a failure
                    // ends silently with no callback.
                    if (isNeedSSN)
                        Affinity.info(context, false, Var.toString(msg.getItem("err_msg"), "Tidak dapat tersambung ke Server"));
                }
            }
        });

        APIMessageWrapper param = new APIMessageWrapper();
        param.setItem("tipe", supplier);
        // The query filter has the form productId-eq-<id>, for example productId-eq-42.
        param.setItem("q", "productId-eq-" + product_id);

        MessageSender sender = new MessageSender(context, productComposer);
        sender.setRequestMessage(param);
        sender.execute();
    }

    /**
     * Loads the single-product record for product_id and turns it into a SupplierProductEntity and
     * an SSNProductEntity. A progress indicator is shown while the request runs.
     */
    public static void getDataSSN(final Activity context, String product_id, final ProductCallback callback) {
        APIMessageWrapper param = new APIMessageWrapper();
        param.setItem("id_produk", product_id);

        MessageComposer composer = new MessageComposer(6, "product/get_single_product");
        composer.setRequest_method("GET");
        composer.setData_type(2);
        composer.setIs_credential(true);
        composer.setIs_encrypted(false);
        composer.setIs_show_progress(true);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
            }

            @Override
            public void backgroundProcess(long current, long total, boolean done) {
            }

            @Override
            public void afterProcess(BaseMessage msg) {
                // A missing err_code falls back to "05", so only an explicit "00" counts as
                // success.
                if (Var.toString(msg.getItem("err_code"), "05").equals("00")) {
                    // The last midnight is the reference point for both promo date windows below.
                    Date today_midnight = DateTime.getLastMidnight();
                    HashMap<String, Object> rs_products = Var.toHashMap(msg.getItem("rs"));


                    SupplierProductEntity productEntity = new SupplierProductEntity(Var.toString(rs_products.get("id_produk"), ""));
                    productEntity.setMemberId(Var.toString(rs_products.get("id_member"), ""));
                    productEntity.setProductName(Var.toString(rs_products.get("produk"), ""));
                    productEntity.setStoreName(Var.toString(rs_products.get("merchant_name"), ""));
                    productEntity.setProductQty(Var.toInt(rs_products.get("qty"), 0));
                    // Here a missing skip_qty makes the product's flag true. The SSN entity below
                    // defaults the same field to 0, which makes its flag false.
                    productEntity.setProductSkipQty(Var.toInt(rs_products.get("skip_qty"), 1) == 1);

                    // Prices come from the separate array_produk object rather than from rs.
                    HashMap<String, Object> array_produk = Var.toHashMap(msg.getItem("array_produk"));
                    HashMap<String, Object> productPrice = Var.toHashMap(array_produk.get("productPrice"));
                    productEntity.setAddedFeePrice(Var.toDouble(productPrice.get("addedFeePrice"), 0.0));
                    productEntity.setOriginalPrice(Var.toDouble(productPrice.get("originalPrice"), 0.0));
                    productEntity.setDiscountedPrice(Var.toDouble(productPrice.get("discountedPrice"), 0.0));


                    SSNProductEntity ssnProductEntity = new SSNProductEntity();
                    // A missing business description shows as "-". The other text fields default
                    // to empty and the numbers default to 0.
                    ssnProductEntity.setDeskripsi_bisnis(Var.toString(rs_products.get("deskripsi_bisnis"), "-"));
                    ssnProductEntity.setDeskripsi(Var.toString(rs_products.get("deskripsi"), ""));
                    ssnProductEntity.setToken(Var.toString(rs_products.get("token"), ""));
                    ssnProductEntity.setSkipQuantity(Var.toInt(rs_products.get("skip_qty"), 0) == 1);
                    ssnProductEntity.setQuantity(Var.toInt(rs_products.get("qty"), 0));
                    ssnProductEntity.setBobot(Var.toInt(rs_products.get("bobot"), 0));
                    ssnProductEntity.setId_kota(Var.toInt(rs_products.get("id_kota"), 0));
                    ssnProductEntity.setId_member(Var.toString(rs_products.get("id_member"), ""));
                    ssnProductEntity.setSku(Var.toString(rs_products.get("sku"), ""));
                    ssnProductEntity.setCategory(Var.toString(rs_products.get("kategori_produk"), ""));

                    ArrayList<Object> rs_info_tambahan = Var.toArrayList(msg.getItem("rs_info_tambahan"));

                    //Add Promo Kota
                    HashMap<String, Object> rs_promo1 = Var.toHashMap(msg.getItem("rs_promo1"));
                    HashMap<String, Object> rs_promo2 = Var.toHashMap(msg.getItem("rs_promo2"));
                    ArrayList<SSNProductEntity.PromoKota> daftar_promo_kota = new ArrayList<>();

                    // City promos count only when aktif_promo1 is "1" and both the start and end
                    // dates pass their comparisons against the last midnight. Both dates are
                    // parsed in yyyy-MM-dd HH:mm:ss form.
                    if (Var.toString(rs_promo1.get("aktif_promo1"), "").equals("1") &&
                            DateTime.diffDate(today_midnight, DateTime.parse(Var.toString(rs_promo1.get("tanggal_mulai_promo"), ""), "yyyy-MM-dd HH:mm:ss")) <= 0 &&
                            DateTime.diffDate(today_midnight, DateTime.parse(Var.toString(rs_promo1.get("tanggal_akhir_promo"), ""), "yyyy-MM-dd HH:mm:ss")) >= 0) {

                        ArrayList<HashMap<String, Object>> list_kota = Var.toArrayList(rs_promo1.get("detail"));
                        DataSession dataSession = new DataSession(context);
                        // Province and city names are looked up in lists cached in DataSession,
                        // keyed by the id as text.
                        HashMap<String, String> crypt_propinsi = MessageParser.getProvinces(dataSession.retrieve("prop:temp:province"));

                        for (HashMap<String, Object> kotas : list_kota) {
                            int id_propinsi = Var.toInt(kotas.get("id_propinsi_promo"), 0);
                            int id_kota = Var.toInt(kotas.get("id_kota_promo"), 0);

                            // Entries with a zero, negative or missing province or city id are
                            // skipped.
                            if (id_propinsi > 0 && id_kota > 0) {
                                HashMap<String, String> crypt_city = MessageParser.getCities(dataSession.retrieve("prop:temp:city"), id_propinsi + "");

                                SSNProductEntity.PromoKota promokota = new SSNProductEntity.PromoKota(id_propinsi, id_kota);
                                // A name not found in the cached lists becomes "NA".
                                promokota.setPropinsi(Var.toString(crypt_propinsi.get(String.valueOf(id_propinsi)), "NA"));
                                promokota.setKota(Var.toString(crypt_city.get(String.valueOf(id_kota)), "NA"));
                                daftar_promo_kota.add(promokota);
                            }
                        }
                    }
                    ssnProductEntity.setDaftar_promo_kota(daftar_promo_kota);
                    // Sorting uses PromoKota's own ordering; the empty check only avoids a
                    // needless call.
                    if (!ssnProductEntity.getDaftar_promo_kota().isEmpty()) Collections.sort(ssnProductEntity.getDaftar_promo_kota());
                    //end
                    //Add Promo Pembelian
                    ArrayList<SSNProductEntity.PromoPembelian> daftar_promo_pembelian = new ArrayList<>();
                    // Purchase promos follow the same active-flag and date-window rules as city
                    // promos, but read aktif_promo2.
                    if (Var.toString(rs_promo2.get("aktif_promo2"), "").equals("1") &&
                            DateTime.diffDate(today_midnight, DateTime.parse(Var.toString(rs_promo2.get("tanggal_mulai_promo"), ""), "yyyy-MM-dd HH:mm:ss")) <= 0 &&
                            DateTime.diffDate(today_midnight, DateTime.parse(Var.toString(rs_promo2.get("tanggal_akhir_promo"), ""), "yyyy-MM-dd HH:mm:ss")) >= 0) {
                        ArrayList<HashMap<String, Object>> list_promo = Var.toArrayList(rs_promo2.get("detail"));
                        for (HashMap<String, Object> promo : list_promo) {
                            String hadiah = Var.toString(promo.get("hadiah_barang"), "");
                            // A tier without a gift item is dropped, and a missing minimum
                            // purchase becomes 0.
                            if (!hadiah.isEmpty())
                                daftar_promo_pembelian.add(SSNProductEntity.PromoPembelian.get(Var.toInt(promo.get("minimum_pembelian"), 0), hadiah));
                        }
                    }
                    ssnProductEntity.setDaftar_promo_pembelian(daftar_promo_pembelian);
                    if (!ssnProductEntity.getDaftar_promo_pembelian().isEmpty()) Collections.sort(ssnProductEntity.getDaftar_promo_pembelian());
                    //end
                    //Add Sub Detail Gambar
                    ArrayList<SSNProductEntity.ProductData> rs_produk_detail = new ArrayList<>();
                    ArrayList<Object> list_produk = Var.toArrayList(msg.getItem("rs_produk_detail"));
                    for (Object list : list_produk) {
                        HashMap<String, Object> produk = Var.toHashMap(list);
                        int id_produk_data = Var.toInt(produk.get("id_produk_data"), 0);
                        // Only detail rows with a positive id_produk_data become images, so the
                        // carousel page count equals the number of such rows.
                        if (id_produk_data > 0) {
                            SSNProductEntity.ProductData product = new SSNProductEntity.ProductData(id_produk_data);
                            // The description is the product name, a dash and the data id; for
                            // example, name Buku and id 12 give Buku-12.
                            product.setDescription(Var.toString(productEntity.getProductName() + "-" + id_produk_data, id_produk_data + ""));
                            product.setOffset(Var.toInt(produk.get("img_offset"), 0));
                            product.setUrl_image(Var.toString(produk.get("url_image"), ""));
                            rs_produk_detail.add(product);
                        }
                    }

                    ssnProductEntity.setDaftar_detail_produk(rs_produk_detail);
                    //end

                    ssnProductEntity.setVarian(Var.toArrayList(msg.getItem("rs_varian")));

                    String linkImage;
                    // When link_image is missing or the text "null", the main image is derived.
                    // The row whose id matches img_primer supplies its url_image, or the base URL
                    // plus its offset if that url is missing. With no match, or no img_primer,
                    // offset 0 is used, giving <base>I/<token>/0.
                    if (Var.toString(rs_products.get("link_image"), "null").equalsIgnoreCase("null")) {
                        String temp = null;
                        String baseUrl = new ConfigSession(context).retrieveMap("prop:conf:url", "ssn") + "I/" + ssnProductEntity.getToken() + "/";
                        int primary_id = Var.toInt(rs_products.get("img_primer"), -1);
                        if (primary_id > -1) {
                            for (SSNProductEntity.ProductData produk : ssnProductEntity.getDaftar_detail_produk()) {
                                if (produk.getId_produk_data() == primary_id) {
                                    if (!Var.toString(produk.getUrl_image(), "null").equalsIgnoreCase("null")) {
                                        temp = produk.getUrl_image();
                                    } else {
                                        temp = baseUrl + produk.getOffset();
                                    }
                                    break;
                                }
                            }
                        }
                        linkImage = Var.toString(temp, baseUrl + "0");
                    } else {
                        linkImage = Var.toString(rs_products.get("link_image"), "");
                    }

                    // This link is what the single-page carousel fallback in
                    // attachProductDetailValue loads.
                    productEntity.setProductImage(linkImage);

                    //set the entity
                    callback.setProduct(productEntity);
                    // Both setDataSSN overloads are called; the second also carries the raw
                    // extra-info list and both promo maps.
                    callback.setDataSSN(ssnProductEntity);
                    callback.setDataSSN(ssnProductEntity, rs_info_tambahan, rs_promo1, rs_promo2);
                    callback.onGetProductData();
                } else {
                    // A failed request is always shown to the user here, with a default message
                    // when err_msg is absent.
                    Affinity.info(context, false, Var.toString(msg.getItem("err_msg"), "Tidak dapat tersambung ke Server"));
                }
            }
        });

        MessageSender sender = new MessageSender(context, composer);
        sender.setRequestMessage(param);
        sender.execute();
    }
}
