/*
 * Shows one key and value pair as a row in a FlexibleAdapter list. It inflates
 * component_invoice_entity and writes both strings into its two TextViews on bind.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class TransactionInvoiceEntity extends AbstractFlexibleItem<TransactionInvoiceEntity.InvoiceViewHolder> {

    private String key;
    private String val;

    public TransactionInvoiceEntity(String key, String val) {
        this.key = key;
        this.val = val;
    }

    /**
     * Equality needs both key and val to match. A null key in the compared item throws
     * NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof TransactionInvoiceEntity) {
            TransactionInvoiceEntity entity = (TransactionInvoiceEntity) o;
            return entity.key.equals(this.key) && entity.val.equals(this.val);
        } else {
            return false;
        }
    }

    /**
     * Hashing on key alone stays consistent with equals, because equal items share a key. Rows
     * with the same key but different values land in the same bucket and still compare unequal.
     */
    @Override
    public int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.component_invoice_entity;
    }

    @Override
    public InvoiceViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new InvoiceViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, InvoiceViewHolder holder, int position, List<Object> payloads) {
        holder.key.setText(this.key);
        holder.val.setText(this.val);
    }

    class InvoiceViewHolder extends FlexibleViewHolder {

        TextView key;
        TextView val;

        /**
         * Both TextViews are looked up once here, so bindViewHolder only sets text.
         */
        InvoiceViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            key = (TextView) view.findViewById(R.id.key);
            val = (TextView) view.findViewById(R.id.val);
        }
    }
}
