/*
 * Shows a fixed grid of deposit destinations and reports the one the user taps back to the
 * invoker. The constructor fills the list at once from getListDepositBanks(false, true), so this
 * adapter never carries the balance-transfer entry. Each bound cell shows the entry's drawable and
 * name. A click passes the entity and its bind-time position to invoker.adapterResult.
 */
package com.bm.sc.bebasbayar.adapter.grid;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.setting.Variant;
import com.bm.sc.bebasbayar.ui.activity.cash.DepositActivity;
import com.bm.sc.bebasbayar.ui.widget.AspectImageView;

import java.util.ArrayList;

public class DepositGridAdapter extends BaseAdapter<ProdukListEntity, DepositGridAdapter.ViewHolder> {

    public DepositGridAdapter(AdapterInvoker<ProdukListEntity> invoker) {
        super(invoker);
        // With speedCashAcc false and fastPay true, the list holds six entries when the variant
        // check is false and only the first four when it is true.
        updateList(getListDepositBanks(false, true));
    }

    @Override
    protected void bindLayoutInflated(ViewHolder viewHolder, final int position) {
        // The entity is captured as final so that the click listener reports the item that was
        // bound, together with the position it had at bind time.
        final ProdukListEntity entity = collection.get(position);
        viewHolder.dep_bank_image.setImageResource(entity.getDrawable_res());

        viewHolder.dep_name.setText(entity.getName());

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invoker.adapterResult(DepositGridAdapter.this, entity, position);
            }
        });
    }

    @Override
    protected ViewHolder getViewHolder(View view, int viewType) {
        return new ViewHolder(view);
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<ProdukListEntity> invoker) {
        return invoker.getInvokerActivity() instanceof DepositActivity;
    }

    /**
     * Builds a new list on every call, so callers may change it without affecting other callers.
     * The order is fixed: four entries always come first, and the rest are appended only when the
     * variant check is false. Inside that branch, the speedCashAcc entry comes before the fastPay
     * entry. For example, (true, true) gives seven entries outside the variant and four inside it.
     */
    public static ArrayList<ProdukListEntity> getListDepositBanks(boolean speedCashAcc, boolean fastPay) {
        ArrayList<ProdukListEntity> collection = new ArrayList<>();

        // One variable is reused for every entry, but each assignment creates a new object before
        // it is added, so the entries stay distinct.
        ProdukListEntity o;
        o = new ProdukListEntity("BCA", "Bank BCA");
        o.setDrawable_res(R.drawable.bb_bank_bca);
        collection.add(o);

        o = new ProdukListEntity("BNI", "Bank BNI");
        o.setDrawable_res(R.drawable.bb_bank_bni);
        collection.add(o);

        o = new ProdukListEntity("BRI", "Bank BRI");
        o.setDrawable_res(R.drawable.bb_bank_bri);
        collection.add(o);

        o = new ProdukListEntity("MANDIRIPC", "Bank Mandiri (24 Jam)");
        o.setDrawable_res(R.drawable.bb_bank_mandiri_24);
        collection.add(o);

        // Both flags are read only inside this branch, so in the other variant they have no
        // effect.
        if(!Variant.isSpeedCash()) {
            o = new ProdukListEntity("MANDIRI", "Bank Mandiri");
            o.setDrawable_res(R.drawable.bb_bank_mandiri);
            collection.add(o);

            if(speedCashAcc) {
                o = new ProdukListEntity("SCTI", "Transfer Saldo SpeedCash");
                o.setDrawable_res(R.drawable.bb_cash_transfer);
                collection.add(o);
            }

            if(fastPay) {
                o = new ProdukListEntity("FP", "Outlet Fastpay");
                o.setDrawable_res(R.drawable.bb_bank_fastpay);
                collection.add(o);
            }
        }
        return collection;
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_deposit_grid;
    }

    /**
     * Holds the cell's views, looked up once per inflated cell so that binding does not repeat the
     * findViewById calls.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        AspectImageView dep_bank_image;
        TextView dep_name;
        ImageView dep_checked;

        public ViewHolder(View view) {
            super(view);
            dep_bank_image  = (AspectImageView) view.findViewById(R.id.dep_bank_image);
            dep_name        = (TextView) view.findViewById(R.id.dep_name);
            dep_checked     = (ImageView) view.findViewById(R.id.dep_checked);
        }
    }
}
