/*
 * Lists the merchant's plane-ticket refund requests. onCreate attaches a RefundAdapter to the
 * RecyclerView and then listRefund sends one authenticated GET request. Each accepted response row
 * becomes a list item: its code field holds the refund status, its title joins the booking code
 * with the airline name, and its subtitle holds the submitter's note. When binding, RefundAdapter
 * reads the status back and shows it as colored text.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.list.ProdukListAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.TicketingHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.util.android.ViewAnimator;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;

public class RefundListActivity extends BaseActivity implements AdapterInvoker<ProdukListEntity> {

    private RefundAdapter adapter;
    /**
     * Airline entries keyed by product id; rows whose product is missing from this map are left
     * out of the list.
     */
    private HashMap<String,ProdukListEntity> icon_map;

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
        return "refundlist";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_list_refund;
    }

    @Override
    public Activity getInvokerActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        icon_map = TicketingHelper.getMaskapaiMap();
        RecyclerView ltrfd = findViewById(R.id.refund_list_data);
        ltrfd.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RefundAdapter(this);
        adapter.setViewAnimator( ViewAnimator.createAnimator(ltrfd) );
        ltrfd.setAdapter(adapter);
        // The adapter must be attached before the request, because preProcess and afterProcess
        // both act on it.
        listRefund();
    }

    @Override public void adapterResult(BaseAdapter adapter, ProdukListEntity data, int result) { }

    /*------------------------------------
        API Request
    --------------------------------------*/
    private void listRefund() {
        // Only one page is fetched, with offset 0 and limit 100, and the merchant id from the app
        // session is sent as the id parameter.
        MessageComposer msg = new MessageComposer(2, "pesawat/getDataRefund");
        msg.setRequest_method("GET");
        msg.setData_type(2);
        msg.setIs_credential(true);
        msg.setIs_show_progress(false);
        msg.addMessage("id",appSession.retrieve("prop:app:merchantid"));
        msg.addMessage("limit","100");
        msg.addMessage("offset","0");
        msg.setMessageProcess(new MessageProcess() {
            // Marks the adapter as loading before the request goes out; afterProcess then replaces
            // its list.
            @Override public void preProcess() { adapter.setLoadingState(true); }
            @Override public void afterProcess(BaseMessage response) {
                APIMessageWrapper wrapper = new APIMessageWrapper(response);
                ArrayList<ProdukListEntity> data = new ArrayList<>();
                // A failed response still reaches updateList, but with an empty list.
                if(wrapper.isOK()) {
                    for(HashMap row : wrapper.getData()) {
                        String produk = Var.toString(row.get("id_produk"),"");
                        String kode_booking = Var.toString(row.get("kode_booking"),"");
                        // Rows need both a booking code and a product id to be shown.
                        if(kode_booking.isEmpty() || produk.isEmpty()) continue;
                        ProdukListEntity maskapai = icon_map.get(produk);
                        if(maskapai == null) continue;
                        String maskapai_nama = "";
                        // Two product codes get a fixed label naming several carriers instead of
                        // the map entry's own name.
                        if(maskapai.getCode().equals("TPJT")) maskapai_nama = "Lion Air, Wings Air, atau Batik Air";
                        else if(maskapai.getCode().equals("TPSJ")) maskapai_nama = "Sriwijaya Air atau Nam Air";
                        else maskapai_nama = maskapai.getName();
                        String judul = kode_booking+" - "+maskapai_nama;
                        // The status sits in the entity's code slot and defaults to "0" when
                        // missing, so the adapter can read it back through getCode.
                        ProdukListEntity e = new ProdukListEntity(Var.toString(row.get("status"),"0"),judul);
                        e.setSubname(Var.toString(row.get("submitter_catatan"),""));
                        e.setDrawable_res(maskapai.getDrawable_res());
                        data.add(e);
                    }
                }
                adapter.updateList(data);
            }
            @Override public void backgroundProcess(long written, long total, boolean done) { }
        });
        MessageSender sender = new MessageSender(this,msg);
        sender.execute();
    }

    /*------------------------------------
        Custom Adapter
    --------------------------------------*/
    private class RefundAdapter extends ProdukListAdapter {

        /**
         * Colors are resolved once per adapter, so binding does not look them up again for every
         * row.
         */
        private final int colorRed, colorGreen, colorHeading;

        private RefundAdapter(AdapterInvoker<ProdukListEntity> invoker) {
            super(invoker);
            Resources res = invoker.getInvokerActivity().getResources();
            colorRed = ResourcesCompat.getColor(res, R.color.colorButtonDanger, null);
            colorGreen = ResourcesCompat.getColor(res, R.color.colorButtonSuccess, null);
            colorHeading = ResourcesCompat.getColor(res, R.color.colorHeading2, null);
        }

        @Override
        protected void bindLayoutInflated(ViewHolder vh, int i) {
            super.bindLayoutInflated(vh, i);
            ProdukListEntity item = collection.get(i);
            String status = item.getCode();
            // INVISIBLE rather than GONE keeps the cursor's space in the row layout.
            vh.clp_cursor.setVisibility(View.INVISIBLE);
            // Status "0" shows as not yet processed in red, "1" as in progress in the heading
            // color, and any other value, including an unexpected one, as finished in green.
            if(status.equals("0")) {
                vh.setPriceText("Belum Diproses","Status: ","");
                vh.clp_price.setTextColor(colorRed);
            } else if(status.equals("1")) {
                vh.setPriceText("Sedang Diproses","Status: ","");
                vh.clp_price.setTextColor(colorHeading);
            } else {
                vh.setPriceText("Selesai","Status: ","");
                vh.clp_price.setTextColor(colorGreen);
            }
        }

    }

}
