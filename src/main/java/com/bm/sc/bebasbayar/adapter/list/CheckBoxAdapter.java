/*
 * Shows a list of product entities as checkboxes whose checked state is read from each entity's
 * enabled flag and, unless the adapter is read-only, written back to it. Binding takes the entity
 * at the position from the shared collection and attaches a listener that changes that same
 * entity. getSelected can then collect the entities whose flag is true after the user's edits.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;

import java.util.ArrayList;

public class CheckBoxAdapter
extends BaseAdapter<ProdukListEntity, CheckBoxAdapter.ViewHolder> {
    /**
     * Set once at construction. When true, rows are disabled and get no change listener, so entity
     * flags cannot change through this list.
     */
    private final boolean is_readonly;
    public CheckBoxAdapter(@NonNull AdapterInvoker<ProdukListEntity> invoker, boolean is_readonly) {
        super(invoker);
        this.is_readonly = is_readonly;
    }
    /**
     * Builds a new list on each call holding the entities whose enabled flag is true, in
     * collection order. It returns an empty list when none are checked.
     */
    public ArrayList<ProdukListEntity> getSelected() {
        ArrayList<ProdukListEntity> res = new ArrayList<>();
        for (ProdukListEntity entity : collection) {
            if (entity.is_enabled()) res.add(entity);
        }
        return res;
    }
    @Override
    protected boolean isInvokerAccepted(@NonNull AdapterInvoker<ProdukListEntity> invoker) {
        // Rejects only an invoker that has no activity.
        return (invoker.getInvokerActivity() != null);
    }
    @Override
    protected int getLayoutInflated() {
        return R.layout.component_checkbox;
    }
    @Override
    protected ViewHolder getViewHolder(View v, int i) {
        return new ViewHolder(v);
    }
    @Override
    protected void bindLayoutInflated(ViewHolder holder, int position) {
        final ProdukListEntity npe = collection.get(position);
        // The listener must be cleared first because the holder is recycled. Otherwise setChecked
        // would fire the previous row's listener and write this row's state into another entity.
        holder.ccb_checkbox.setOnCheckedChangeListener(null);
        holder.ccb_checkbox.setChecked(npe.is_enabled());
        holder.ccb_checkbox.setText(npe.getName());
        if (is_readonly) {
            holder.ccb_checkbox.setEnabled(false);
            holder.ccb_checkbox.setFocusable(false);
            holder.ccb_checkbox.setFocusableInTouchMode(false);
        }
        else {
            holder.ccb_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writes straight into the entity object held by the collection, so
                    // getSelected sees the change without any notify call.
                    npe.setIs_enabled(isChecked);
                }
            });
        }
    }
    class ViewHolder
    extends RecyclerView.ViewHolder {
        CheckBox ccb_checkbox;
        public ViewHolder(View itemView) {
            super(itemView);
            ccb_checkbox = (CheckBox) itemView.findViewById(R.id.ccb_checkbox);
        }
    }
}
