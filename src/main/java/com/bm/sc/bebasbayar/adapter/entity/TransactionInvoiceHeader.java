/*
 * A section heading item for a FlexibleAdapter list that inflates component_invoice_header and
 * shows its text. Two headings whose text differs only in letter case count as the same item.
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
import java.util.Locale;

public class TransactionInvoiceHeader extends AbstractHeaderItem<TransactionInvoiceHeader.InvoiceHeaderViewHolder> {

    private String head;

    public TransactionInvoiceHeader(String head) {
        this.head = head;
    }

    /**
     * Folding through upper and then lower case with Locale.ROOT gives "Detail" and "DETAIL" the
     * same hash as "detail". This keeps hashCode in line with the case-insensitive equals. A null
     * head throws NullPointerException here.
     */
    @Override
    public int hashCode() {
        return head.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof TransactionInvoiceHeader) {
            // A null head on either side ends in NullPointerException here or in hashCode.
            return ((TransactionInvoiceHeader) o).head.equalsIgnoreCase(this.head);
        }
        return false;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.component_invoice_header;
    }

    @Override
    public InvoiceHeaderViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new InvoiceHeaderViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, InvoiceHeaderViewHolder holder, int position, List<Object> payloads) {
        holder.head.setText(this.head);
    }

    static class InvoiceHeaderViewHolder extends FlexibleViewHolder {

        TextView head;

        /**
         * The view lookup happens once per holder, so binding only sets text.
         */
        InvoiceHeaderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            head = (TextView) view.findViewById(R.id.head);
        }
    }
}
