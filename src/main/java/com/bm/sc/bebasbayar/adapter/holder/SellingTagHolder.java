/*
 * Holds one selling-tag row: a title, a show-all button and a nested RecyclerView whose adapter
 * and layout manager follow the tag's view type. The three-argument setAdapter builds a fresh
 * adapter and layout manager on each bind. setAdapterData then fills whichever adapter was set
 * last, so one of the setAdapter overloads must run first.
 */
package com.bm.sc.bebasbayar.adapter.holder;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.GridSpacingItemDecoration;
import com.bm.sc.bebasbayar.adapter.entity.SellingTagEntity;
import com.bm.sc.bebasbayar.adapter.grid.SupplierAdapter;
import com.bm.sc.bebasbayar.adapter.grid.SupplierProductAdapter;
import com.bm.sc.bebasbayar.helper.SellingTagViewType;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;

public class SellingTagHolder extends RecyclerView.ViewHolder {

    public View selling_tag_layout;
    public TextView cst_name;
    public View btn_show_all;
    public RecyclerView cst_recycler;

    /**
     * Typed as raw BaseAdapter so either adapter class fits; null until a setAdapter call.
     */
    private BaseAdapter cst_adapter;
    /**
     * Spacing added for supplier rows, kept so a later bind can remove it.
     */
    private RecyclerView.ItemDecoration cst_decoration;

    public SellingTagHolder(View itemView) {
        super(itemView);

        selling_tag_layout = itemView.findViewById(R.id.selling_tag_layout);
        btn_show_all = itemView.findViewById(R.id.btn_show_all);
        cst_name = (TextView) itemView.findViewById(R.id.cst_name);
        cst_recycler = (RecyclerView) itemView.findViewById(R.id.cst_recycler);
    }

    public void setAdapter(BaseAdapter adapter) {
        // Product adapters scroll horizontally with no header and prefetch three items. Any other
        // adapter goes into a two-column vertical staggered grid.
        if (adapter instanceof SupplierProductAdapter) {
            adapter.setHeader(null);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
            cst_recycler.setLayoutManager(linearLayoutManager);
            linearLayoutManager.setInitialPrefetchItemCount(3);
        } else {
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            cst_recycler.setLayoutManager(staggeredGridLayoutManager);
        }
        cst_adapter = adapter;
        cst_recycler.setAdapter(cst_adapter);
    }

    public void setAdapter(AdapterInvoker invoker, SellingTagEntity sellingTagEntity, int aria_data) {
        // A recycled holder drops the spacing it added for an earlier row.
        if (cst_decoration != null) {
            cst_recycler.removeItemDecoration(cst_decoration);
            cst_decoration = null;
        }
        // Supplier tags get a two-column grid with spacing from bb_half_padding divided by
        // density; for example, 16 px at density 2.0 gives 8. Every other view type gets small
        // product cards in a horizontal list.
        if (sellingTagEntity.getView_type().equals(SellingTagViewType.TagSupplier.getView_type_name())) {
            cst_adapter = new SupplierAdapter(invoker, sellingTagEntity.getSelling_tag());
            GridLayoutManager gridLayoutManager = new GridLayoutManager(itemView.getContext(), 2);
            cst_recycler.setLayoutManager(gridLayoutManager);

            float bbHalfPadding = itemView.getContext().getResources().getDimension(R.dimen.bb_half_padding);
            float densityDpi = itemView.getContext().getResources().getDisplayMetrics().density;
            int paddingPixels = (int) (bbHalfPadding / densityDpi);
            cst_decoration = new GridSpacingItemDecoration(2, paddingPixels, false);
            cst_recycler.addItemDecoration(cst_decoration);
        } else {
            // An empty banner URL and is_match_parent false select the small product card layout.
            cst_adapter = new SupplierProductAdapter(invoker, "", false);
            cst_adapter.setHeader(null);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
            cst_recycler.setLayoutManager(linearLayoutManager);
            linearLayoutManager.setInitialPrefetchItemCount(3);
        }

        // aria_data is handed to the new adapter before it is attached.
        cst_adapter.setAria_data(aria_data);

        if (cst_recycler != null) {
            cst_recycler.setAdapter(cst_adapter);
        }
    }

    public void setAdapterData(SellingTagEntity sellingTagEntity) {
        // Throws NullPointerException if no setAdapter call has run yet.
        cst_adapter.updateList(sellingTagEntity.getData());
    }
}
