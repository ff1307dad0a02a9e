/*
 * Lists virtual-account deposit targets, one row per bank with its account number and holder name,
 * plus a button that copies the account number. The highlight colour is computed once in the
 * constructor and inserted into HTML on each bind. An empty list uses its own layout.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.VAEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.activity.cash.DepositActivity;
import com.bm.sc.util.android.Compat;

public class VAAdapter extends BaseAdapter<VAEntity, VAAdapter.VAHolder> {
    private final String material_color;

    public VAAdapter(AdapterInvoker<VAEntity> invoker) {
        super(invoker);
        // Turns the packed ARGB colour int into hex for an HTML font tag, e.g. an opaque
        // 0xFF336699 gives "#ff336699".
        material_color = "#"+ Integer.toHexString(ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(), R.color.colorHeading2,null));
    }

    @Override
    protected void bindLayoutInflated(final VAHolder holder, final int position) {
        final VAEntity ent = collection.get(position);
        holder.cdv_bank.setText(ent.getNama_bank());
        // Only the value inside the bold font tags takes the highlight colour; the "No Rekening:"
        // label keeps the default text colour.
        holder.cdv_norek.setText(Compat.Html_fromHtml("No Rekening: <font color='"+material_color+"'><b>"+ent.getNomor_rekening()+"</b></font>"));
        holder.cdv_anrek.setText(Compat.Html_fromHtml("Atas Nama: <font color='"+material_color+"'><b>"+ent.getAtas_nama()+"</b></font>"));
        holder.cdv_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the plain account number from the entity, not the HTML-formatted row
                // text, and passes the confirmation message to Affinity.copy.
                Affinity.copy(invoker.getInvokerActivity(),ent.getNomor_rekening(),"Nomor Rekening VA Tersalin");
            }
        });


    }

    @Override
    protected VAHolder getViewHolder(View v,int viewtype) {
        return new VAHolder(v);
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<VAEntity> invoker) {
        // Accepts only a DepositActivity host.
        return invoker.getInvokerActivity() instanceof DepositActivity;
    }

    @Override
    protected int getLayoutEmpty() {
        return R.layout.component_deposit_va_empty;
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_deposit_va;
    }

    class VAHolder extends RecyclerView.ViewHolder {
        TextView cdv_bank,cdv_norek,cdv_anrek;
        ImageView cdv_copy;

        public VAHolder(View v) {
            super(v);
            cdv_bank = v.findViewById(R.id.cdv_bank);
            cdv_norek = v.findViewById(R.id.cdv_norek);
            cdv_anrek = v.findViewById(R.id.cdv_anrek);
            cdv_copy = v.findViewById(R.id.cdv_copy);

        }
    }
}
