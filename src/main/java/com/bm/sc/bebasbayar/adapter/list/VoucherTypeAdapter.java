/*
 * Groups vouchers by type: each row is a collapsible header over a nested two-column grid of
 * VoucherAdapter cards. The adapter is also the invoker of every nested VoucherAdapter: it passes
 * on its own host's activity and turns any voucher result into a launch of DetailVoucherActivity.
 * Whether a row is expanded is stored only in its views' visibility and is never reset on bind, so
 * a recycled row keeps whatever state it was left in.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.VoucherEntity;
import com.bm.sc.bebasbayar.adapter.entity.VoucherTypeEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.activity.account.DetailVoucherActivity;
import com.bm.sc.bebasbayar.ui.fragment.account.VoucherFragment;

import java.util.ArrayList;

public class VoucherTypeAdapter extends BaseAdapter<VoucherTypeEntity,VoucherTypeAdapter.ViewHolder>
    implements AdapterInvoker<VoucherEntity>{

    public VoucherTypeAdapter(AdapterInvoker<VoucherTypeEntity> invoker) {
        super(invoker);
    }

    @Override
    protected void bindLayoutInflated(final ViewHolder holder, final int position) {
        VoucherTypeEntity entity = collection.get(position);
        holder.voucher_type_name.setText(entity.getName());
        holder.voucher_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isShown is true only when the grid and all its ancestors are visible; a shown
                // grid collapses and shows a right arrow, otherwise it expands and shows a down
                // arrow.
                if(holder.rv_voucher.isShown()){
                    holder.toggle.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
                    holder.rv_voucher.setVisibility(View.GONE);
                } else {
                    holder.toggle.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
                    holder.rv_voucher.setVisibility(View.VISIBLE);
                }
            }
        });
        holder.toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arrow calls the header's listener, so both share one toggle.
                holder.voucher_title.callOnClick();
            }
        });
        holder.rv_voucher.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        // A new nested adapter is created on every bind, so it never keeps vouchers from the row's
        // previous type.
        VoucherAdapter voucherAdapter = new VoucherAdapter(this);
        holder.rv_voucher.setAdapter(voucherAdapter);
        // A group of size zero still passes a list to updateList, a new empty one, instead of
        // entity.getData().
        if(entity.getSize()>0){
            voucherAdapter.updateList(entity.getData());
        }else voucherAdapter.updateList(new ArrayList<VoucherEntity>());
    }

    @Override
    protected VoucherTypeAdapter.ViewHolder getViewHolder(View v, int viewtype) {
        return new VoucherTypeAdapter.ViewHolder(v);
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<VoucherTypeEntity> invoker) {
        // Checks the invoker object itself rather than its activity, so the host must be a
        // VoucherFragment.
        return invoker instanceof VoucherFragment;
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_voucher_type;
    }

    @Override
    public void adapterResult(BaseAdapter adapter, VoucherEntity data, int messages) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("voucher",data);
        Affinity.listen(getInvokerActivity(),DetailVoucherActivity.class, DetailVoucherActivity.LISTEN_CODE_DETAIL_VOUCHER,bundle);
    }

    @Override
    public Activity getInvokerActivity() {
        // Nested VoucherAdapters reach the host activity through this for their Glide loads,
        // colours and dialogs.
        return invoker.getInvokerActivity();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout voucher_title;
        ImageView toggle;
        TextView voucher_type_name;
        RecyclerView rv_voucher;

        public ViewHolder(View v) {
            super(v);
            voucher_title = v.findViewById(R.id.voucher_title);
            toggle = (ImageView) v.findViewById(R.id.toggle_voucher);
            voucher_type_name = (TextView) v.findViewById(R.id.voucher_type_name);
            rv_voucher = (RecyclerView) v.findViewById(R.id.rv_voucher_type);
        }
    }
}
