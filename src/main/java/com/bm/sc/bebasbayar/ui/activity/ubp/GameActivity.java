/*
 * Lets the user buy game or top-up products: it fetches the product groups for one group type from
 * the "products/ubp" endpoint and shows them in a four-column grid. Tapping a group swaps the grid
 * for that group's product list and uses the group's hint text on the subscriber input. Tapping a
 * product's buy button opens a confirmation dialog with an optional voucher, and paying runs the
 * inherited transaction flow through getTransactionMessage and onTransactionDone. A reply with a
 * receipt map opens PaymentActivity, while any other successful reply shows the invoice inline
 * with a print button. selectedProduk, productNameSelected, reff_id, struk and the inherited
 * voucher fields carry state between these steps.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.VoucherHelper;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.PulsaGameMessage;
import com.bm.sc.bebasbayar.ui.activity.PaymentActivity;
import com.bm.sc.bebasbayar.ui.activity.TransactionActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.bebasbayar.ui.widget.InvoiceTextView;
import com.bm.sc.bebasbayar.ui.widget.SerialEditText;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Implements AdapterInvoker so that both inner adapters, the group grid and the product list,
 * report taps back to this activity through adapterResult.
 */
public class GameActivity extends TransactionActivity implements AdapterInvoker<ProdukListEntity> {
    /**
     * The two group values are sent as "grupubp" in the product request; they also choose the
     * title and the name returned by getClassSimpleName.
     */
    public static final String GROUP_PRODUCT_GAME = "game";
    public static final String GROUP_PRODUCT_TOPUP = "topup";
    /**
     * Intent extra key that onCreate reads to pick between GROUP_PRODUCT_GAME and
     * GROUP_PRODUCT_TOPUP.
     */
    public static final String KEY_GROUP_PRODUCT = "group:produk";
    /**
     * group produk game
     */
    private ArrayList<ProdukListEntity> groupListEntities = new ArrayList<>();
    /**
     * list produk from group id
     */
    private HashMap<ProdukListEntity, ArrayList<ProdukListEntity>> produkListEntities = new HashMap<>();
    /**
     * Stays "game" when the intent has no extras or lacks KEY_GROUP_PRODUCT.
     */
    private String group_produk = GROUP_PRODUCT_GAME;
    // the cardview that would show menu and product
    private LinearLayout layout_product_game, layout_group_game;
    /**
     * Product list for the tapped group; adapterResult refills it each time a group is tapped.
     */
    private ProductAdapter gameAdapter;
    /**
     * Set in buyDialog from the chosen product; getProductName and the payment bundle both read
     * it.
     */
    private String productNameSelected;

    // The normalized input phone number
    private SerialEditText input_notelp;
    /**
     * Kept so that onBackPressed can restore it after the title was changed to a group name.
     */
    private String title;
    /**
     * Holds the tapped group after a grid tap and the chosen product after a buy tap;
     * getTransactionMessage sends its code.
     */
    private ProdukListEntity selectedProduk;
    /**
     * Filled by onTransactionDone on a successful reply and used by the print button.
     */
    private String reff_id;
    /**
     * Raw receipt text with '*' as the line separator; onClick turns each '*' into a newline
     * before download.
     */
    private String struk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the group type from the extras, with "game" as the fallback value.
        if (getIntent().getExtras() != null)
            group_produk = getIntent().getExtras().getString(KEY_GROUP_PRODUCT, GROUP_PRODUCT_GAME);

        // INPUT FIELDS
        input_notelp = (SerialEditText) findViewById(R.id.input_notelp);

        // Buttons
        findViewById(R.id.btn_print).setOnClickListener(this);
        findViewById(R.id.btn_payment).setOnClickListener(this);
        layout_product_game = (LinearLayout) findViewById(R.id.layout_product_game);
        layout_group_game = (LinearLayout) findViewById(R.id.layout_group_game);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_game);
        // The product list is a vertical, non-reversed list.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)); // vertical list
        gameAdapter = new ProductAdapter(this);
        recyclerView.setAdapter(gameAdapter);

        // Only sends the request; the group grid is built later, inside the response callback.
        initProduct();

        // A top-up screen uses the app_topup string, while a game screen keeps the activity's own
        // title.
        title = (group_produk.equals(GROUP_PRODUCT_TOPUP)) ? getString(R.string.app_topup) : getTitle().toString();
        setTitle(title);
        // After 100 ms the toolbar's navigation arrow is routed to onBackPressed, so it first
        // steps back from the product list to the grid.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
        }, 100l);
    }

    @Override
    protected String getClassSimpleName() {
        // Returns "isi_ulang" for top-up and "game" otherwise, following group_produk.
        return (group_produk.equals(GROUP_PRODUCT_TOPUP)) ? "isi_ulang" : "game";
    }

    @Override
    protected String getProductName() {
        return productNameSelected;
    }

    @Override
    public void onBackPressed() {
        // While the product list is visible, Back returns to the group grid, restores the title
        // and hides the print button; only when the grid is showing does it fall through to the
        // default behaviour.
        if (layout_product_game.isShown()) {
            layout_product_game.setVisibility(View.GONE);
            layout_group_game.setVisibility(View.VISIBLE);
            setTitle(title);
            findViewById(R.id.btn_print).setVisibility(View.GONE);
        } else
            super.onBackPressed();
    }

    /**
     * Requires selectedProduk to hold a product, which adapterResult sets just before calling
     * this; it fills the confirmation dialog and wires its pay and voucher buttons.
     */
    private void buyDialog() {
        final ProdukListEntity entity = getSelectedProduk();
        productNameSelected = entity.getName();
        // The price is read as a Double, and 0d is passed as the fallback value.
        final Double price = Var.toDouble(entity.getPrice(), 0d);
        // The cashback is recovered from the subname that initProduct built, by deleting every
        // non-digit; for example "Cashback: 1.500" becomes "1500", which is 1500.0.
        final Double cashback = Var.toDouble(entity.getSubname().replaceAll("[^\\d]", ""), 0d);

        // CONFIRM DIALOG
        final View view = View.inflate(this, R.layout.dialog_pulsa, null);
        final DialogPlus dialog_buy = DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(view))
                .setGravity(Gravity.BOTTOM)
                .create();
        // The dialog is shown after 500 ms, but its holder view is filled right away below.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog_buy.show();
            }
        }, 500l);
        final View content = dialog_buy.getHolderView();
        // INFO: Logo, Tujuan, Nama Produk, Harga, Total, Cashback
        content.findViewById(R.id.pulsa_logo).setVisibility(View.GONE);
        ((TextView) content.findViewById(R.id.pulsa_tujuan)).setText(input_notelp.getValue());
        ((TextView) content.findViewById(R.id.pulsa_product)).setText(entity.getName());
        ((TextView) content.findViewById(R.id.pulsa_price)).setText(Locales.money(price));
        ((TextView) content.findViewById(R.id.pulsa_total)).setText(Locales.money(price));
        ((TextView) content.findViewById(R.id.pulsa_cashback)).setText(Locales.money(cashback));
        ((TextView) content.findViewById(R.id.pulsa_label)).setText("Voucher");

        content.findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_buy.dismiss();
                // Starts the inherited transaction with the confirmed flag set; the request comes
                // from getTransactionMessage and the reply goes to onTransactionDone.
                doTransaction(true, null);
            }
        });

        // Voucher handle
        content.findViewById(R.id.btn_voucher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String voucher_code = ((EditText) content.findViewById(R.id.pulsa_field_voucher)).getText().toString();
                // A blank or whitespace-only code only shows a message and sends no check.
                if (voucher_code.trim().isEmpty())
                    Affinity.info(GameActivity.this, false, "Mohon isikan kode voucher terlebih dahulu");
                else {
                    // The voucher is checked against the product code and the price truncated to
                    // an int, so 10000.75 is sent as 10000.
                    VoucherHelper.checkVoucher(GameActivity.this, voucher_code, entity.getCode(), price.intValue(), new VoucherHelper.VoucherCallback() {
                        @Override
                        public void onVoucherSucces(BaseMessage message) {
                            // The discount comes from "nominal_voucher" in the response's "data"
                            // map; storing it in the inherited nominal_voucher lets
                            // onTransactionDone pass it to PaymentActivity.
                            Double nominal_discount = Var.toDouble(((HashMap<String, Object>) message.getItem("data")).get("nominal_voucher"), 0d);
                            nominal_voucher = nominal_discount;
                            Double price_after_discount = (price - nominal_discount);
                            // The displayed total is clamped at zero; a price of 10000 with a
                            // 15000 discount gives -5000, which is shown as 0.
                            if (price_after_discount < 0)
                                price_after_discount = 0d;
                            Affinity.info(GameActivity.this, true, "Voucher berhasil ditambahkan");
                            // The stored code is later sent as "jenis_struk" by
                            // getTransactionMessage.
                            setKode_voucher(voucher_code);
                            ((TextView) content.findViewById(R.id.pulsa_voucher)).setText(Locales.money(nominal_discount));
                            ((TextView) content.findViewById(R.id.pulsa_total)).setText(Locales.money(price_after_discount));
                            // Hides the code form and shows the discount row with its delete
                            // button, so a second voucher cannot be entered without removing the
                            // first.
                            content.findViewById(R.id.voucher_layout).setVisibility(View.VISIBLE);
                            content.findViewById(R.id.layout_form_voucher).setVisibility(View.GONE);
                            content.findViewById(R.id.voucher_delete).setVisibility(View.VISIBLE);
                        }

                        // On failure or cancel the dialog is left as it was.
                        @Override
                        public void onVoucherFailed() {

                        }

                        @Override
                        public void onVoucherCancel() {

                        }
                    });
                }
            }
        });

        content.findViewById(R.id.voucher_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Affinity.confirm(GameActivity.this, "Konfirmasi Hapus Voucher", "Anda yakin akan menghapus voucher?", new BBCallback<Boolean>() {
                    @Override
                    public void do_callback(int action, Boolean result) {
                        // After confirmation the dialog returns to its pre-voucher state, and
                        // clearing kode_voucher and nominal_voucher means the next request carries
                        // no "jenis_struk" and the payment screen gets a zero discount.
                        if (result) {
                            content.findViewById(R.id.layout_form_voucher).setVisibility(View.VISIBLE);
                            content.findViewById(R.id.voucher_delete).setVisibility(View.GONE);
                            content.findViewById(R.id.voucher_layout).setVisibility(View.GONE);
                            ((TextView) content.findViewById(R.id.pulsa_total)).setText(Locales.money(price));
                            kode_voucher = "";
                            nominal_voucher = 0d;
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The print button becomes visible only in onTransactionDone, after reff_id and struk are
        // set.
        if (view.getId() == R.id.btn_print)
            Affinity.download_struk(this, reff_id, struk.replace("*", "\n"));
        else super.onClick(view);
    }

    @Override
    protected int getViewResource() {
        return R.layout.activity_game;
    }

    @Override
    protected BaseMessage getTransactionMessage(boolean isConfirmed) {
        // The same subscriber value goes into additional data slot 0 and into the "customer_id_1"
        // include.
        String subscriber_id = input_notelp.getValue();
        // The merchant id and PIN come from the app session, and the product code comes from the
        // current selection.
        PulsaGameMessage mp = new PulsaGameMessage(appSession.retrieve("prop:app:merchantid"), appSession.retrieve("prop:app:merchantpin"), getSelectedProduk().getCode());
        mp.setAdditional_dataValue(0, subscriber_id);
        mp.setIncludesValue("customer_id_1", subscriber_id);
        // The voucher include is added only when a non-empty code has been applied.
        if (getKode_voucher() != null && !getKode_voucher().isEmpty())
            mp.setIncludesValue("jenis_struk", getKode_voucher());
        return mp;
    }

    @Override
    protected MPMessage onTransactionDone(boolean isConfirmed, BaseMessage message) {
        // Wraps the reply so that its status, includes and receipts can be read.
        PulsaGameMessage mp = new PulsaGameMessage(message);
        if (mp.isOK()) {
            // reff_id falls back to an empty string when the include is absent.
            reff_id = Var.toString(mp.getIncludes().get("reff_id"), "");
            struk = mp.getStruks();
            // A non-empty receipt map sends the user to PaymentActivity; any other successful
            // reply shows the invoice on this screen.
            if (mp.getStrukMap() != null && mp.getStrukMap().size() > 0) {
                // The amount and admin fee are summed for the payment total; for example amount
                // 50000 and admin 1500 give 51500, and the voucher discount is passed separately.
                Double price = Var.toDouble(mp.getValueFromIncludes("amount"), 0d);
                Double admin = Var.toDouble(mp.getValueFromIncludes("admin"), 0d);
                Bundle payment = new Bundle();
                payment.putAll(PaymentActivity.getPaymentBundle("Struk Pembayaran", struk, reff_id,
                        price + admin, nominal_voucher));
                if (mp.getStrukMap() != null && mp.getStrukMap().size() > 0)
                    payment.putSerializable("key:struk:map", mp.getStrukMap());
                payment.putDouble("key:balance", Var.toDouble(mp.getValueFromIncludes("balance"), 0d));
                payment.putDouble("key:subtotal", price);
                payment.putDouble("key:admin", admin);
                payment.putString("key:product:name", productNameSelected);
                payment.putString("key:transaction:label", "TOTAL BAYAR");
                // Opens PaymentActivity with the bundle through Affinity.listen.
                Affinity.listen(this, PaymentActivity.class, 44810, payment);
            } else {
                // The inline invoice replaces the product list, and the print button is shown for
                // the receipt just stored.
                InvoiceTextView invoice = ((InvoiceTextView) findViewById(R.id.transaction_payment_invoice));
                invoice.setVisibility(View.VISIBLE);
                invoice.setInvoice(mp.getStruks());

                findViewById(R.id.rv_game).setVisibility(View.GONE);
                findViewById(R.id.btn_print).setVisibility(View.VISIBLE);
            }
        }

        return mp;
    }

    @Override
    protected void onTransactionPrepare(boolean confirmed) {
        // Runs before the request: the reset and payment buttons and any earlier invoice are
        // hidden.
        findViewById(R.id.btn_reset).setVisibility(View.GONE);
        findViewById(R.id.btn_payment).setVisibility(View.GONE);
        findViewById(R.id.transaction_payment_invoice).setVisibility(View.GONE);
    }

    @Override
    protected void resetForm(boolean confirmed) {
        // Clears the input and returns to the group grid; the invoice is hidden only for a
        // confirmed reset.
        input_notelp.clearText();
        layout_group_game.setVisibility(View.VISIBLE);
        layout_product_game.setVisibility(View.GONE);
        if (confirmed)
            findViewById(R.id.transaction_payment_invoice).setVisibility(View.GONE);
        swapFab(true);
    }

    @Override
    public void onOptionChoosen(OptionListFragment dialogFragment, int action, ProdukListEntity result) {
        ProdukListEntity data = result;
        String product_id = data.getCode();
        // Only these two action codes update the selection; the product code is also stored as a
        // tag on the subscriber input.
        if (action == 0x9B6F || action == 0xE001) {
            WidgetHelper.setProductIdTag(input_notelp, product_id, product_id);
            setSelectedProduk(data);
        }
    }

    public void setSelectedProduk(ProdukListEntity selectedProduk) {
        this.selectedProduk = selectedProduk;
    }

    public ProdukListEntity getSelectedProduk() {
        return selectedProduk;
    }

    @Override
    public String getSelectedProductCode() {
        // Needs selectedProduk to be set, as it dereferences it directly.
        return getSelectedProduk().getCode();
    }


    @Override
    protected int getMainProductLogoResId() {
        return R.drawable.ic_bb_ubp_game_24dp;
    }

    @Override
    protected String getWikiNameSpace() {
        return "panduan_transaksi:ubp:game";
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
    protected void onShowcaseFinished() {

    }

    /**
     * GET produk code for every group product id
     */
    private void initProduct() {
        // LOAD CACHE FIRST
        String cached = dataSession.retrieve("prop:temp:game:new");
        // The cached product data is passed to the parser before the network request is made.
        MessageParser.PulsaGame.parseProduk(cached);

        // The request body carries the merchant id and the group type ("game" or "topup").
        final APIMessageWrapper m1 = new APIMessageWrapper();
        m1.setItem("id", appSession.retrieve("prop:app:merchantid"));
        m1.setItem("grupubp", group_produk);
        // The request goes to "products/ubp" with encryption turned off.
        MessageComposer mc = new MessageComposer(2, "products/ubp");
        mc.setIs_encrypted(false);
        mc.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {

            }

            @Override
            public void afterProcess(BaseMessage inc) {
                APIMessageWrapper response = new APIMessageWrapper(inc);
                // A non-OK reply leaves groupListEntities unchanged, and the grid is still built
                // below, which then shows the not-found layout if the list is empty.
                if (response.isOK()) {
                    try {
                        // "data" is read as a map whose values each hold "provider", "image" and a
                        // "products" list.
                        Set<Map.Entry<String, HashMap<String, Object>>> set = ((HashMap<String, HashMap<String, Object>>) response.getItem("data")).entrySet();
                        for (Map.Entry<String, HashMap<String, Object>> entry : set) {
                            HashMap<String, Object> game = entry.getValue();
                            // GROUP GAME
                            String provider_id = Var.toString(game.get("provider"), "");
                            // The provider string is used as both code and name until the first
                            // product replaces the code.
                            final ProdukListEntity groupProduct = new ProdukListEntity(provider_id, provider_id);
                            groupProduct.setDrawable_url(Var.toString(game.get("image"), ""));
                            groupProduct.setDrawable_res(getMainProductLogoResId());
                            // A false is_enabled marks that no code has been taken yet; with
                            // products A1 then A2 the group's code becomes A1, and a group with no
                            // products keeps the provider string as its code and stays disabled.
                            groupProduct.setIs_enabled(false);
                            // The subname becomes the input hint; for top-up the "saldo" prefix is
                            // removed, so "SALDO ABC" becomes "Masukkan No/Id " followed by
                            // UcWords applied to "abc".
                            if (provider_id.toUpperCase().contains("MOBILE LEGEND"))
                                groupProduct.setSubname("Masukkan UserID");
                            else {
                                if (group_produk.equals(GROUP_PRODUCT_TOPUP))
                                    groupProduct.setSubname("Masukkan No/Id " + Locales.UcWords(provider_id.toLowerCase().replaceAll("saldo\\s?", "")));
                                else
                                    groupProduct.setSubname("Masukkan No HP/UserID");
                            }

                            // LIST GAME
                            ArrayList<ProdukListEntity> listGames = new ArrayList<>();
                            for (HashMap<String, Object> game2 : ((ArrayList<HashMap<String, Object>>) game.get("products"))) {
                                if (!groupProduct.is_enabled()) {
                                    groupProduct.setCode((String) game2.get("idproduk"));
                                    groupProduct.setIs_enabled(true);
                                }
                                ProdukListEntity productDetail = new ProdukListEntity((String) game2.get("idproduk"), (String) game2.get("namaproduk"));
                                // The selling price comes from "hargajual" with 0d as the
                                // fallback, and the cashback text built here is parsed back to a
                                // number by buyDialog.
                                productDetail.setPrice(Var.toDouble(game2.get("hargajual"), 0d));
                                productDetail.setSubname("Cashback: " + Locales.money((String) game2.get("cashback")));
                                listGames.add(productDetail);
                            }
                            // Each group entity is its own map key; adapterResult looks up the
                            // list with the same instance that the grid shows.
                            produkListEntities.put(groupProduct, listGames);
                            groupListEntities.add(groupProduct);
                        }
                    } catch (Exception ex) {
                        // A parse error is only logged, and groups added before the failing entry
                        // stay in the list.
                        Log.e(getClass().getCanonicalName(), "", ex);
                    }
                }
                // Runs after every response, OK or not, so the screen always ends up showing
                // either the grid or the not-found layout.
                initGridGroup();
            }

            @Override
            public void backgroundProcess(long now, long size, boolean upload) {
            }
        });
        MessageSender ms = new MessageSender(this, mc);
        ms.setRequestMessage(m1);
        ms.execute();
    }

    private void initGridGroup() {
        RecyclerView recyclerView;
        RecyclerView.Adapter adapter;
        float margin = getResources().getDimension(R.dimen.bb_divider_thickness);
        float density = getResources().getDisplayMetrics().density;
        recyclerView = (RecyclerView) findViewById(R.id.rv_product_game);
        // The groups are laid out in a grid of four columns.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        adapter = new GroupAdapter(this);
        recyclerView.setAdapter(adapter);
        ((GroupAdapter) adapter).updateList(groupListEntities);

        // The title change and the grid are shown only when the adapter reports items; otherwise
        // the not-found layout is shown.
        if (((GroupAdapter) adapter).getOrganicItemCount() > 0) {
            if (group_produk.equals(GROUP_PRODUCT_TOPUP))
                ((TextView) findViewById(R.id.title_product_game)).setText("Isi ulang/topup:");
            findViewById(R.id.layout_group_game).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.layout_product_not_found).setVisibility(View.VISIBLE);
    }

    private class ProductViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView price;
        TextView cashback;
        TextView btn_buy;

        ProductViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.pulsa_nama_produk);
            price = (TextView) itemView.findViewById(R.id.pulsa_harga_produk);
            cashback = (TextView) itemView.findViewById(R.id.pulsa_cashback_produk);
            btn_buy = (TextView) itemView.findViewById(R.id.btn_buy);
        }
    }

    private class ProductAdapter extends BaseAdapter<ProdukListEntity, ProductViewHolder> {
        /**
         * The pixel dimension is divided by the screen density, so 24 px at density 3 gives a
         * padding of 8.
         */
        int padding = (int) (invoker.getInvokerActivity().getResources().getDimension(R.dimen.bb_padding) / invoker.getInvokerActivity().getResources().getDisplayMetrics().density);

        ProductAdapter(AdapterInvoker<ProdukListEntity> invoker) {
            super(invoker);
        }

        @Override
        protected int getLayoutInflated() {
            return R.layout.component_pulsa;
        }

        @Override
        protected boolean isInvokerAccepted(AdapterInvoker<ProdukListEntity> invoker) {
            return true;
        }

        @Override
        protected ProductViewHolder getViewHolder(View layout, int viewType) {
            return new ProductViewHolder(layout);
        }

        @Override
        protected void bindLayoutInflated(ProductViewHolder holder, final int position) {
            final ProdukListEntity entity = getItem(position);

            holder.name.setText(entity.getName());
            holder.price.setText(Locales.money(entity.getPrice()));
            holder.cashback.setText(entity.getSubname());
            holder.btn_buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Buy taps go to adapterResult, which checks the subscriber input before
                    // opening the dialog.
                    invoker.adapterResult(ProductAdapter.this, entity, position);
                }
            });
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            // Only a bottom margin is set on each row.
            params.setMargins(0, 0, 0, padding);
            holder.itemView.setLayoutParams(params);
        }
    }


    private class GroupViewHolder extends RecyclerView.ViewHolder {
        ImageView logo;
        TextView name;

        GroupViewHolder(View itemView) {
            super(itemView);
            logo = (ImageView) itemView.findViewById(R.id.game_logo);
            name = (TextView) itemView.findViewById(R.id.game_name);
        }
    }

    private class GroupAdapter extends BaseAdapter<ProdukListEntity, GroupViewHolder> {
        RequestManager requestManager = null;
        int padding = (int) (invoker.getInvokerActivity().getResources().getDimension(R.dimen.bb_half_padding) / invoker.getInvokerActivity().getResources().getDisplayMetrics().density);

        GroupAdapter(AdapterInvoker<ProdukListEntity> invoker) {
            super(invoker);
            // One Glide request manager, bound to the activity, is reused for every grid cell.
            requestManager = Glide.with(invoker.getInvokerActivity());
        }


        @Override
        protected int getLayoutInflated() {
            return R.layout.component_game_grid;
        }

        @Override
        protected boolean isInvokerAccepted(AdapterInvoker<ProdukListEntity> invoker) {
            return true;
        }

        @Override
        protected GroupViewHolder getViewHolder(View layout, int viewType) {
            return new GroupViewHolder(layout);
        }

        @Override
        protected void bindLayoutInflated(GroupViewHolder holder, final int position) {
            final ProdukListEntity entity = getItem(position);

            holder.name.setText(entity.getName());

            // Loads the group image at the logo view's current size with full disk caching, and
            // shows the drawable resource set in initProduct both while loading and on error.
            requestManager.load(entity.getDrawable_url()).apply(new RequestOptions().placeholder(entity.getDrawable_res()).override(holder.logo.getWidth(), holder.logo.getHeight()).error(entity.getDrawable_res()).diskCacheStrategy(DiskCacheStrategy.ALL)).into(holder.logo);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    invoker.adapterResult(GroupAdapter.this, entity, position);
                }
            });
            // The first cell keeps its margins from the layout file.
            if (position > 0) {
                // Custom margin for every holder after the first
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                Compat.LayoutParam_setMarginEnd(params, padding);
                holder.itemView.setLayoutParams(params);
            }
        }
    }

    @Override
    public void adapterResult(BaseAdapter adapter, ProdukListEntity result, int position) {
        // The adapter type tells a buy tap apart from a group tap.
        if (adapter instanceof ProductAdapter) {
            // A buy is blocked until the subscriber number or user id is filled in.
            if (input_notelp.getValue().trim().isEmpty()) {
                Affinity.info(this, false, "Mohon isikan nomor HP/User ID");
            } else {
                setSelectedProduk(result);
                buyDialog();
            }
        } else if (adapter instanceof GroupAdapter) {
            // On a group tap the grid is swapped for the product list, the group logo is loaded,
            // the list is refilled, and the group becomes the selection, so its code is that of
            // its first product.
            layout_group_game.setVisibility(View.GONE);
            layout_product_game.setVisibility(View.VISIBLE);
            ImageView image = (ImageView) findViewById(R.id.product_select_logo);
            Glide.with(this).load(result.getDrawable_url()).apply(new RequestOptions().override(image.getWidth(), image.getHeight()).placeholder(result.getDrawable_res()).error(result.getDrawable_res()).diskCacheStrategy(DiskCacheStrategy.ALL)).into(image);
            gameAdapter.updateList(produkListEntities.get(result));
            setSelectedProduk(result);
            setTitle(result.getName());
            // The hint built in initProduct tells the user which id the group expects.
            input_notelp.setHint(result.getSubname());
        }
    }

    @Override
    public Activity getInvokerActivity() {
        // Adapters use this activity for resources and for Glide.
        return this;
    }

}
