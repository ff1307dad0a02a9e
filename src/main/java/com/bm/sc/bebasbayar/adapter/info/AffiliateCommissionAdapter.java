/*
 * Fills commission list rows for affiliate products on top of CommissionAdapter. getLayoutInflated
 * names the row layout, and getViewHolder wraps each inflated row in a CellHolder that looks up
 * its views once. bindLayoutInflated then copies one HashMap item from the inherited collection
 * into those views. Each item carries a product name, a flag that decides whether a sale price is
 * shown, and a commission list whose first entry holds the per-upline fee settings.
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

public class AffiliateCommissionAdapter extends CommissionAdapter
{
    public AffiliateCommissionAdapter(AdapterInvoker<HashMap<String, Object>> invoker) {
        super(invoker);
    }

    @Override
    protected void bindLayoutInflated(RecyclerView.ViewHolder holder, int position) {
        HashMap<String, Object> item = collection.get(position);
        CellHolder cell = (CellHolder)holder;
        cell.cca_product.setText(Var.toString(item.get("produk"), ""));

        // The price panel is shown only when produk_tagihan reads exactly "0"; any other text
        // hides the panel, so the recycled row does not keep an earlier price visible.
        if (Var.toString(item.get("produk_tagihan"), "").equals("0")) {
            cell.panel_price.setVisibility(View.VISIBLE);
            cell.cca_price.setText(Var.toString(item.get("produk_harga_jual"), ""));
        } else {
            cell.panel_price.setVisibility(View.GONE);
        }

        // All five fee fields are reset before the lookup because RecyclerView reuses holders;
        // without this, a row whose item has no usable commission data would keep the fees of the
        // item it showed before.
        cell.cca_fee_upline1.setText(R.string.label_empty);
        cell.cca_fee_upline2.setText(R.string.label_empty);
        cell.cca_fee_upline3.setText(R.string.label_empty);
        cell.cca_fee_upline4.setText(R.string.label_empty);
        cell.cca_fee_upline5.setText(R.string.label_empty);

        Object komisi = item.get("produk_komisi");
        // Fees are filled only when produk_komisi is a non-empty ArrayList and its first map has a
        // dsetting entry. Later list entries are ignored, and keys up1 to up5 go to the five
        // upline fields in that order.
        if ((komisi != null) && (komisi instanceof ArrayList)) {
            ArrayList<HashMap<String, Object>> list_komisi = (ArrayList<HashMap<String, Object>>)komisi;
            if (!list_komisi.isEmpty()) {
                HashMap<String, Object> dsetting = (HashMap<String, Object>) list_komisi.get(0).get("dsetting");
                if (dsetting != null) {
                    cell.cca_fee_upline1.setText(Var.toString(dsetting.get("up1"), ""));
                    cell.cca_fee_upline2.setText(Var.toString(dsetting.get("up2"), ""));
                    cell.cca_fee_upline3.setText(Var.toString(dsetting.get("up3"), ""));
                    cell.cca_fee_upline4.setText(Var.toString(dsetting.get("up4"), ""));
                    cell.cca_fee_upline5.setText(Var.toString(dsetting.get("up5"), ""));
                }
            }
        }
    }

    @Override
    protected RecyclerView.ViewHolder getViewHolder(View itemView, int viewType) {
        return new CellHolder(itemView);
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_commission_affiliate;
    }

    @Override
    public boolean isCashback() {
        return false;
    }

    //<editor-fold desc="Cell Holder">
    class CellHolder extends RecyclerView.ViewHolder
    {
        private TextView cca_price;
        private TextView cca_product;
        private TextView cca_fee_upline1;
        private TextView cca_fee_upline2;
        private TextView cca_fee_upline3;
        private TextView cca_fee_upline4;
        private TextView cca_fee_upline5;
        private View panel_price;

        /**
         * Each view is looked up once per inflated row so binding does not repeat findViewById;
         * panel_price is kept as a plain View because only its visibility changes.
         */
        public CellHolder(View itemView) {
            super(itemView);
            cca_price = (TextView) itemView.findViewById(R.id.cca_price);
            cca_product = (TextView) itemView.findViewById(R.id.cca_product);
            cca_fee_upline1 = (TextView) itemView.findViewById(R.id.cca_fee_upline1);
            cca_fee_upline2 = (TextView) itemView.findViewById(R.id.cca_fee_upline2);
            cca_fee_upline3 = (TextView) itemView.findViewById(R.id.cca_fee_upline3);
            cca_fee_upline4 = (TextView) itemView.findViewById(R.id.cca_fee_upline4);
            cca_fee_upline5 = (TextView) itemView.findViewById(R.id.cca_fee_upline5);
            panel_price     = itemView.findViewById(R.id.panel_price);
        }
    }
    //</editor-fold>
}
