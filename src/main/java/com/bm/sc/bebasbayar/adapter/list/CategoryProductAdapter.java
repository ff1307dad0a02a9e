/*
 * Lists categories from map items, showing each map's "name" value in a reused supplier-product
 * layout. Items must be HashMap instances, because binding casts each one directly, and any host
 * activity is accepted.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.util.Log;
import android.view.View;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.util.common.Var;

import java.util.HashMap;

public class CategoryProductAdapter extends BaseAdapter<Object, CategoryViewHolder> {

    public CategoryProductAdapter(AdapterInvoker<Object> invoker) {
        super(invoker);
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<Object> invoker) {
        return true;
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_supplier_product2;
    }

    @Override
    protected CategoryViewHolder getViewHolder(View v, int viewType) {
        return new CategoryViewHolder(v);
    }

    @Override
    protected void bindLayoutInflated(CategoryViewHolder holder, int position) {
        Log.e("Category",getItem(position).toString());
        // Items are cast directly, so any item that is not a HashMap throws ClassCastException
        // during binding.
        HashMap map_data = (HashMap) getItem(position);

        // A missing "name" key shows as an empty string.
        holder.name.setText(Var.toString(map_data.get("name"), ""));
    }
}
