/*
 * Binds commission map rows into cells showing product name, selling price and cashback. The price
 * panel is shown only when produk_tagihan equals "0". The cashback text starts as the
 * label_default_balance string and is replaced by feetransaksi from the first produk_komisi
 * entry's dsetting map when that list is non-empty and the map is present. isCashback returns
 * true.
 */
package com.bm.sc.bebasbayar.adapter.info;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.list.CommissionAdapter;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;

public class TrxCommissionAdapter extends CommissionAdapter {
    /**
     * Holds the views of one component_commission_trx cell; panel_price wraps the price and is
     * toggled per row.
     */
    class CellHolder extends RecyclerView.ViewHolder{
        private TextView cct_cashback;
        private TextView cct_price;
        private TextView cct_product;
        private View panel_price;

        public CellHolder(View v){
            super(v);
            cct_cashback = (TextView) v.findViewById(R.id.cct_cashback);
            cct_price = (TextView) v.findViewById(R.id.cct_price);
            cct_product = (TextView) v.findViewById(R.id.cct_product);
            panel_price = v.findViewById(R.id.panel_price);
        }
    }


    public TrxCommissionAdapter(AdapterInvoker<HashMap<String, Object>> invoker) {
        super(invoker);
    }

    @Override
    protected RecyclerView.ViewHolder getViewHolder(View v, int viewType) {
        return new CellHolder(v);
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_commission_trx;
    }

    @Override
    protected void bindLayoutInflated(RecyclerView.ViewHolder holder, int position) {
        HashMap<String, Object> dt = collection.get(position);
        CellHolder cellHolder = (CellHolder)holder;
        cellHolder.cct_product.setText(com.bm.sc.util.common.Var.toString(dt.get("produk"), ""));
        // Visibility is set in both branches so a recycled cell does not keep the previous row's
        // price panel.
        if(com.bm.sc.util.common.Var.toString(dt.get("produk_tagihan"), "").equals("0")){
            cellHolder.panel_price.setVisibility(View.VISIBLE);
            cellHolder.cct_price.setText(com.bm.sc.util.common.Var.toString(dt.get("produk_harga_jual"), ""));
        }else
            cellHolder.panel_price.setVisibility(View.GONE);
        // The default is written first so a recycled cell shows it whenever the row has no usable
        // commission setting.
        cellHolder.cct_cashback.setText(R.string.label_default_balance);
        Object commission = dt.get("produk_komisi");
        if(commission != null && commission instanceof ArrayList){
            ArrayList<HashMap> comList = (ArrayList<HashMap>) commission;
            if(!comList.isEmpty()){
                // Only the first commission entry is read; any further entries are ignored.
                HashMap setting = (HashMap) comList.get(0).get("dsetting");
                if(setting != null)
                    cellHolder.cct_cashback.setText(com.bm.sc.util.common.Var.toString(setting.get("feetransaksi"), ""));
            }
        }

    }

    @Override
    public boolean isCashback() {
        return true;
    }
}
