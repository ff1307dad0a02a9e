/*
 * Lists PulsaEntity products as rows with a formatted name and id, a money-formatted price and
 * cashback, and a buy button that hands the chosen entity back to the invoking screen through
 * adapterResult.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.PulsaEntity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.activity.ubp.GameActivity;
import com.bm.sc.bebasbayar.ui.activity.ubp.PulsaActivity;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;

public class PulsaAdapter extends BaseAdapter<PulsaEntity, PulsaAdapter.ViewHolder> {
    public PulsaAdapter(AdapterInvoker<PulsaEntity> invoker) {
        super(invoker);
    }

    @Override
    protected void bindLayoutInflated(ViewHolder viewHolder, final int position) {
        final PulsaEntity pulsaEntity = collection.get(position);

        // The label resource is formatted with the product name first and the product id second,
        // and the result is rendered as HTML, so markup in the resource or in the entity values is
        // interpreted.
        viewHolder.produk.setText(Compat.Html_fromHtml(
                invoker.getInvokerActivity().getString(R.string.pulsa_product_label, pulsaEntity.getNamaproduk(), pulsaEntity.getIdproduk())
        ));
        viewHolder.harga.setText(Locales.money(pulsaEntity.getHargajual()));
        // The cashback goes through Var.toString with "0" as the fallback, then Locales.money,
        // then into the cashback label resource, which is rendered as HTML.
        viewHolder.cashback.setText(Compat.Html_fromHtml(
                invoker.getInvokerActivity().getString(R.string.pulsa_cashback_label, Locales.money(Var.toString(pulsaEntity.getCashback(), "0")))
        ));
        viewHolder.btn_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports this adapter, the bound entity and the position captured at bind time to
                // the invoker, which decides what a purchase does.
                invoker.adapterResult(PulsaAdapter.this, pulsaEntity, position);
            }
        });
    }

    @Override
    protected ViewHolder getViewHolder(View view, int i) {
        return new ViewHolder(view);
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<PulsaEntity> _invoker) {
        // Only a PulsaActivity or GameActivity invoker is accepted; any other screen gets false
        // here.
        return _invoker.getInvokerActivity() instanceof PulsaActivity
                || _invoker.getInvokerActivity() instanceof GameActivity;
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_pulsa;
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        private TextView produk;
        private TextView harga;
        private TextView cashback;
        private TextView btn_buy;

        public ViewHolder(View itemView) {
            super(itemView);

            produk = itemView.findViewById(R.id.pulsa_nama_produk);
            harga = itemView.findViewById(R.id.pulsa_harga_produk);
            cashback = itemView.findViewById(R.id.pulsa_cashback_produk);
            btn_buy = itemView.findViewById(R.id.btn_buy);
        }
    }
}
