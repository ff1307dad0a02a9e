/*
 * Shows products as tappable tiles that each report their entity and position to the invoker. An
 * optional header tile, built once in the constructor from the same layout, reports a null item at
 * position 0. A null item is what tells the header apart from the first product, which also
 * reports position 0.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;

import java.util.Locale;

public class ButtonAdapter extends BaseAdapter<ProdukListEntity, ButtonAdapter.ViewHolder> {

    /**
     * Builds the adapter with no header tile.
     */
    public ButtonAdapter(AdapterInvoker<ProdukListEntity> invoker) {
        this(invoker, null);
    }

    /**
     * header_title is unboxed and passed to the int setText overload, so it must be a string
     * resource id; null skips the header.
     */
    public ButtonAdapter(AdapterInvoker<ProdukListEntity> invoker, Integer header_title) {
        super(invoker);
        if (header_title != null) {
            // The same half-padding dimension is used as the margin on all four sides of the
            // header tile.
            int padding = (int) invoker.getInvokerActivity().getResources().getDimension(R.dimen.bb_half_padding);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(padding,padding,padding,padding);
            View item = View.inflate(invoker.getInvokerActivity(), getLayoutInflated(), null);
            item.setLayoutParams(params);
            item.setBackgroundResource(R.drawable.button_primary);
            ViewHolder holder = getViewHolder(item, 1);
            holder.cba_icon.setImageResource(R.drawable.ic_select_all_white_36dp);
            holder.cba_text.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
            holder.cba_text.setText(header_title);
            holder.itemView.setBackgroundResource(R.drawable.button_primary);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The header reports a null item at position 0, unlike product tiles, which
                    // report their entity.
                    ButtonAdapter.this.invoker.adapterResult(ButtonAdapter.this, null, 0);
                }
            });
            setHeader(item);
        }
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<ProdukListEntity> invoker) {
        // Any host activity is accepted.
        return true;
    }

    @Override
    protected int getLayoutEmpty() {
        return 0;
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_button_adapter;
    }

    @Override
    protected ViewHolder getViewHolder(View v, int viewType) {
        return new ViewHolder(v);
    }

    /**
     * Binds one product tile; a tap reports that product and its position to the invoker.
     */
    @Override
    protected void bindLayoutInflated(ViewHolder holder, final int position) {
        final ProdukListEntity product = collection.get(position);
        // Products without a drawable show no icon.
        if (product.getDrawable_res() != null) {
            holder.cba_icon.setImageResource(product.getDrawable_res());
        } else {
            // Cleared explicitly so a recycled tile does not keep the previous product's icon.
            holder.cba_icon.setImageDrawable(null);
        }
        // Names are uppercased with the device's default locale.
        holder.cba_text.setText(product.getName().toUpperCase(Locale.getDefault()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invoker.adapterResult(ButtonAdapter.this, product, position);
            }
        });
    }

    /**
     * Holds the icon and label views of one tile; also used for the header tile in the
     * constructor.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView cba_text;
        ImageView cba_icon;

        ViewHolder(View v) {
            super(v);
            cba_icon = (ImageView)v.findViewById(R.id.cba_icon);
            cba_text = (TextView)v.findViewById(R.id.cba_text);
        }
    }
}
