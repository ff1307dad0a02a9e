/*
 * Loads the current merchant's shopping cart from the "merchants/shopping-cart" endpoint and shows
 * it as a vertical list. onCreate builds the RecyclerView with its adapter, sets up
 * pull-to-refresh and sends the first request. composeCart sends the request, and its afterProcess
 * callback turns the response rows into CartEntity objects for the adapter. Any failed or empty
 * response clears the list. When the adapter reports a tapped row through adapterResult,
 * BelanjaPurchaseActivity opens for that item.
 */
package com.bm.sc.bebasbayar.ui.activity.education;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.CartEntity;
import com.bm.sc.bebasbayar.adapter.list.BelanjaCartAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;

public class BelanjaCartActivity extends BaseActivity implements AdapterInvoker<CartEntity>{
    /**
     * Stays disabled while a request is in flight and is enabled again only in afterProcess, so a
     * pull cannot start a second overlapping request.
     */
    private SwipeRefreshLayout cart_swipe_refresh;
    private BelanjaCartAdapter cartAdapter;
    private AppSession appSession;
    /**
     * Reused across loop iterations in afterProcess, so afterwards it holds only the last row
     * built; adapterResult uses its own parameter instead.
     */
    private CartEntity entity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        RecyclerView layout_cart = findViewById(R.id.layout_cart);
        layout_cart.setNestedScrollingEnabled(false);
        layout_cart.setLayoutManager(new LinearLayoutManager(this));
        cartAdapter = new BelanjaCartAdapter(this);
        layout_cart.setAdapter(cartAdapter);

        appSession = new AppSession(this);

        cart_swipe_refresh = findViewById(R.id.cart_swipe_refresh);
        // Disabled until the first response arrives.
        cart_swipe_refresh.setEnabled(false);
        cart_swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once because the request runs with no progress
                // display; the reload is signalled only by the list updating.
                cart_swipe_refresh.setRefreshing(false);
                cart_swipe_refresh.setEnabled(false);
                composeCart();
            }
        });

        composeCart();
    }

    private void composeCart() {
        APIMessageWrapper requestMessage = new APIMessageWrapper();
        // The merchant id comes from the session store; the request is built with whatever that
        // store returns.
        requestMessage.setItem("id_merchant", appSession.retrieve("prop:app:merchantid"));

        MessageComposer composer = new MessageComposer(2, "merchants/shopping-cart");
        composer.setIs_encrypted(false);
        composer.setIs_show_progress(false);
        composer.setMessageProcess(new MessageProcess(){
            @Override
            public void preProcess() {

            }

            @Override
            public void afterProcess(BaseMessage result) {
                cart_swipe_refresh.setEnabled(true);
                // Any response code other than the string "00", including a missing one, empties
                // the list rather than keeping stale rows.
                if (result.getItem("rc") == null || !result.getItem("rc").equals("00")){
                    cartAdapter.updateList(new ArrayList<>());
                    return;
                }

                // Cast without checking, so "data" must be a list of maps whenever rc is "00".
                ArrayList<HashMap> dataList = (ArrayList<HashMap>)result.getItem("data");
                if (dataList.size() > 0){
                    ArrayList<CartEntity> cartEntity = new ArrayList<>();
                    for (HashMap data : dataList){
                        entity = new CartEntity();

                        entity.setProductId((String) data.get("id_product"));
                        entity.setMemberId((String) data.get("id_merchant"));
                        entity.setSourceId((String) data.get("product_type"));
                        entity.setProductName((String) data.get("product_name"));
                        entity.setImage((String) data.get("product_image"));
                        // Missing or unparsable prices fall back to 0.0, so a row with no
                        // "product_price" shows a price of zero.
                        entity.setPrice(Var.toDouble(data.get("product_price"), 0.0));
                        entity.setStrikePrice(Var.toDouble(data.get("product_strike_price"), 0.0));
                        // Quantity defaults to 1; for example, a row without "qty" is added as one
                        // unit.
                        entity.setQty(Var.toInt(data.get("qty"), 1));
                        cartEntity.add(entity);
                    }

                    if (cartEntity.size() < 1) cartAdapter.updateList(new ArrayList<>());
                    else cartAdapter.updateList(cartEntity);
                    return;
                }
                // Reached when "data" is an empty list.
                cartAdapter.updateList(new ArrayList<>());
            }

            @Override
            public void backgroundProcess(long current, long total, boolean is_nullified) {

            }
        });

        MessageSender sender = new MessageSender(this, composer);
        sender.setRequestMessage(requestMessage);
        sender.execute();
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    protected String getClassSimpleName() {
        return "belanjacart";
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_cart;
    }

    @Override
    public void adapterResult(BaseAdapter invoker, CartEntity entity, int position) {
        // Quantity is also sent as its own extra alongside the parcelled entity, under the key
        // "product:qty".
        Bundle bundle = new Bundle();
        bundle.putParcelable("product:cart", entity);
        bundle.putInt("product:qty", entity.getQty());
        Affinity.launch(this, BelanjaPurchaseActivity.class, bundle);
    }

    @Override
    public Activity getInvokerActivity() {
        return this;
    }
}
