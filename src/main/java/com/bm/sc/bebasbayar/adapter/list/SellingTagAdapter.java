/*
 * Renders tag sections for a shopping screen, each with a tag name, an optional description popup
 * and a show-all button, and passes each tag to its SellingTagHolder together with this adapter.
 * The adapter also implements AdapterInvoker itself. Selections made in nested supplier or
 * supplier-product lists come back through adapterResult and are forwarded to the outer invoker.
 * getInvokerActivity hands those nested lists the outer activity.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.app.Activity;
import android.view.View;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.SellingTagEntity;
import com.bm.sc.bebasbayar.adapter.entity.SupplierEntity;
import com.bm.sc.bebasbayar.adapter.entity.SupplierProductEntity;
import com.bm.sc.bebasbayar.adapter.grid.SupplierAdapter;
import com.bm.sc.bebasbayar.adapter.grid.SupplierProductAdapter;
import com.bm.sc.bebasbayar.adapter.holder.SellingTagHolder;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.activity.education.ShoppingActivity;
import com.bm.sc.bebasbayar.ui.fragment.selling.TagFragment;
import com.bm.sc.util.common.Var;

public class SellingTagAdapter extends BaseAdapter<Object, SellingTagHolder> implements AdapterInvoker {
    TagFragment tagInvoker;

    public SellingTagAdapter(AdapterInvoker<Object> invoker) {
        super(invoker);
        // The constructor requires the invoker to be a TagFragment; any other invoker makes this
        // cast throw ClassCastException.
        tagInvoker = (TagFragment) invoker;
    }

    @Override
    protected void bindLayoutInflated(SellingTagHolder viewHolder, final int position) {
        Object mObject = collection.get(position);
        // The collection holds plain Objects; only SellingTagEntity items are bound, and any other
        // item gets no binding at all.
        if (mObject instanceof SellingTagEntity) {
            final SellingTagEntity entity = (SellingTagEntity) mObject;
            viewHolder.cst_name.setText(entity.getNama());
            if(!Var.toString(entity.getKeterangan(), "").isEmpty()){
                viewHolder.cst_name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Affinity.info(invoker.getInvokerActivity(), true, entity.getKeterangan());
                    }
                });
            } else {
                // Clearing the listener matters because holders are recycled: without it, a tag
                // with no description would keep the popup listener of the row previously bound to
                // that holder.
                viewHolder.cst_name.setOnClickListener(null);
            }
            viewHolder.btn_show_all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    invoker.adapterResult(SellingTagAdapter.this, entity, position);
                }
            });

            viewHolder.setAdapter(this, entity, position);
        }
    }

    @Override
    protected SellingTagHolder getViewHolder(View view, int i) {
        return new SellingTagHolder(view);
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker _invoker) {
        return _invoker.getInvokerActivity() instanceof ShoppingActivity;
    }

    @Override
    public void adapterResult(BaseAdapter adapter, Object data, int position) {
        // && binds tighter than ||, so this accepts a SupplierAdapter paired with a
        // SupplierEntity, or a SupplierProductAdapter paired with a SupplierProductEntity; every
        // other result is dropped.
        if(adapter instanceof SupplierAdapter && data instanceof SupplierEntity
                || adapter instanceof SupplierProductAdapter && data instanceof SupplierProductEntity){
            // The reported position is the nested adapter's getAria_data value converted by
            // Var.toInt, with the nested item position passed as the fallback.
            invoker.adapterResult(this, data, Var.toInt(adapter.getAria_data(), position));
        }
    }

    @Override
    public Activity getInvokerActivity() {
        return invoker.getInvokerActivity();
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_selling_tag;
    }
}
