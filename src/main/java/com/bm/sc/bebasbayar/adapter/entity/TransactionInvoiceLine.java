/*
 * A single text line shown through the header item type with layout component_invoice_line.
 * Equality ignores letter case, and the hash is built to agree with it.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class TransactionInvoiceLine extends AbstractHeaderItem<TransactionInvoiceLine.InvoiceHeaderViewHolder> {

    private String content;

    public TransactionInvoiceLine(String content) {
        this.content = content;
    }

    /**
     * Uses the same 31-based formula as String.hashCode, but folds each char through toUpperCase
     * and then toLowerCase, as equalsIgnoreCase does per char. So "AB" and "ab" hash alike: 97,
     * then 31*97+98 = 3105. Long text wraps silently within int. Empty content gives 0, and null
     * content throws NullPointerException.
     */
    @Override
    public int hashCode() {
        int h = 0;
        for (int i = 0; i < content.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(content.charAt(i)));
        }
        return h;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof TransactionInvoiceLine) {
            return ((TransactionInvoiceLine) o).content.equalsIgnoreCase(this.content);
        }
        return false;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.component_invoice_line;
    }

    @Override
    public InvoiceHeaderViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new InvoiceHeaderViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, InvoiceHeaderViewHolder holder, int position, List<Object> payloads) {
        // The holder field is named head, but here it carries the line content.
        holder.head.setText(this.content);
    }

    static class InvoiceHeaderViewHolder extends FlexibleViewHolder {

        TextView head;

        InvoiceHeaderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            head = (TextView) view.findViewById(R.id.head);
        }
    }
}
