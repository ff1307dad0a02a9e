/*
 * Lists payment codes with a paid or unpaid status. Paid rows show green status text and no
 * buttons. Unpaid rows show red status text and a pay button; tapping it sets the entity's mode to
 * 1, redraws that row and reports the entity to the invoker through adapterResult. The print
 * button is hidden in both states. Every invoker is accepted.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.BPJSInquiryEntity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;

public class BPJSInquiryAdapter extends BaseAdapter<BPJSInquiryEntity, BPJSInquiryAdapter.BPJSHolder>
{
    /**
     * Status text colors, resolved once from the activity's resources.
     */
    private final int red;
    private final int green;

    public BPJSInquiryAdapter(AdapterInvoker<BPJSInquiryEntity> invoker)
    {
        super(invoker);

        Resources resources = invoker.getInvokerActivity().getResources();

        red = ResourcesCompat.getColor(resources, R.color.Red, null);
        green = ResourcesCompat.getColor(resources, R.color.Green, null);
    }

    @Override
    protected int getLayoutInflated()
    {
        return R.layout.component_bpjs_inquiry;
    }

    @Override
    protected BPJSHolder getViewHolder(View view, int viewType)
    {
        return new BPJSHolder(view);
    }

    @Override
    protected void bindLayoutInflated(BPJSHolder holder, final int position)
    {
        final BPJSInquiryEntity ent = collection.get(position);

        holder.kode_iuran.setText(ent.getKode_bayar());
        // The status text and its color both follow is_paid.
        holder.status.setText(ent.is_paid() ? R.string.bpjs_status_y : R.string.bpjs_status_t);

        if (ent.is_paid())
        {
            holder.status.setTextColor(green);
            holder.pay.setVisibility(View.GONE);
            // Paid rows hide both buttons, so a recycled row shows no pay action.
            holder.print.setVisibility(View.GONE);
        }
        else
        {
            holder.status.setTextColor(red);
            holder.print.setVisibility(View.GONE);
            holder.pay.setVisibility(View.VISIBLE);

            // The listener is attached only on unpaid rows, capturing this row's entity and
            // position.
            holder.pay.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The mode is changed on the entity itself before the row is redrawn and the
                    // invoker is told.
                    ent.setMode(1);
                    notifyItemChanged(position);

                    invoker.adapterResult(BPJSInquiryAdapter.this, ent, position);
                }
            });
        }
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<BPJSInquiryEntity> invoker)
    {
        // Accepts every invoker.
        return true;
    }

    class BPJSHolder extends RecyclerView.ViewHolder
    {
        private final TextView kode_iuran;
        private final TextView status;

        private final View pay;
        private final View print;

        private BPJSHolder(View view)
        {
            super(view);

            kode_iuran = view.findViewById(R.id.bpjs_inq_kode_iuran);
            status = view.findViewById(R.id.bpjs_inq_status);
            pay = view.findViewById(R.id.btn_payment);
            print = view.findViewById(R.id.btn_print);
        }
    }
}
