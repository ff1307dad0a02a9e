/*
 * Shows a list of bonus-point records, one row per entity, with the day and short month, the
 * visitor count and the points earned. It accepts only invokers whose activity is a
 * BonusPoinActivity. A row's detail button reports that row's entity and position back to the
 * invoker through adapterResult.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.BonusPoinEntity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.activity.account.BonusPoinActivity;

import java.util.Calendar;
import java.util.Locale;

public class BonusPoinAdapter extends BaseAdapter<BonusPoinEntity, BonusPoinAdapter.ViewHolder> {
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView poin_date, poin_visitor, poin_point;
        private Button poin_detail;

        public ViewHolder(View itemView) {
            super(itemView);
            poin_date = itemView.findViewById(R.id.poin_date);
            poin_visitor = itemView.findViewById(R.id.poin_visitor);
            poin_point = itemView.findViewById(R.id.poin_point);
            poin_detail = itemView.findViewById(R.id.poin_detail);
        }
    }

    public BonusPoinAdapter(AdapterInvoker<BonusPoinEntity> callback) {
        super(callback);
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<BonusPoinEntity> callback) {
        return callback.getInvokerActivity() instanceof BonusPoinActivity;
    }

    @Override
    protected ViewHolder getViewHolder(View convertView, int itemViewType) {
        return new ViewHolder(convertView);
    }

    @Override
    protected void bindLayoutInflated(ViewHolder itemHolder, final int position) {
        // The entity and position are captured as final so the click listener below reports the
        // row it was bound for, even after later rebinds create new listeners.
        final BonusPoinEntity bonusPoinEntity = collection.get(position);

        // The entity's date is loaded into a Calendar only so it can be split into day of month
        // and month.
        Calendar poinTime = Calendar.getInstance();
        poinTime.setTime(bonusPoinEntity.getTanggal());

        itemHolder.poin_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invoker.adapterResult(BonusPoinAdapter.this, bonusPoinEntity, position);
            }
        });

        // Day and short month name go on two lines in the device locale; for example, 5 March in
        // an English locale shows "5" above "Mar".
        itemHolder.poin_date.setText(poinTime.get(Calendar.DAY_OF_MONTH) + "\n" + poinTime.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
        itemHolder.poin_visitor.setText("Pengunjung: " + bonusPoinEntity.getVisitor());
        itemHolder.poin_point.setText("Poin: " + bonusPoinEntity.getPoint());
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_bonus_poin;
    }
}
