/*
 * Lists visitor sources for bonus points: each row shows a referring source, the requested target
 * address and a formatted visitor count. Only invokers whose activity is a
 * BonusPoinVisitorActivity are accepted, and rows have no click handling.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.BonusPoinVisitorEntity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.activity.account.BonusPoinVisitorActivity;

public class BonusPoinVisitorAdapter extends BaseAdapter<BonusPoinVisitorEntity, BonusPoinVisitorAdapter.ViewHolder> {
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView poin_source, poin_target, poin_visitor;

        public ViewHolder(View itemView) {
            super(itemView);
            poin_source = itemView.findViewById(R.id.poin_source);
            poin_target = itemView.findViewById(R.id.poin_target);
            poin_visitor = itemView.findViewById(R.id.poin_visitor);
        }
    }

    public BonusPoinVisitorAdapter(AdapterInvoker<BonusPoinVisitorEntity> callback) {
        super(callback);
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<BonusPoinVisitorEntity> callback) {
        return callback.getInvokerActivity() instanceof BonusPoinVisitorActivity;
    }

    @Override
    protected ViewHolder getViewHolder(View convertView, int itemViewType) {
        return new ViewHolder(convertView);
    }

    @Override
    protected void bindLayoutInflated(ViewHolder itemHolder, int position) {
        BonusPoinVisitorEntity bonusPoinVisitorEntity = collection.get(position);
        itemHolder.poin_source.setText(bonusPoinVisitorEntity.getReferer());
        itemHolder.poin_target.setText(bonusPoinVisitorEntity.getRequest_uri());
        // The count is substituted into the bonus_visitor_count string resource. Its surrounding
        // wording and number format therefore come from that resource for the current locale.
        itemHolder.poin_visitor.setText(invoker.getInvokerActivity().getString(R.string.bonus_visitor_count, bonusPoinVisitorEntity.getCount_visitor()));
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_bonus_poin_visitor;
    }
}
