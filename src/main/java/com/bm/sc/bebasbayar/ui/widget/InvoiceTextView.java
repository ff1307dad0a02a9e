/*
 * Shows an invoice string as bold, selectable text. Each constructor runs init, which applies an
 * asset font, the invoice and background colours, equal padding and, on newer platforms, plain
 * line breaking. setInvoice passes the raw string through MessageParser.formatStruk and renders
 * the result as HTML.
 */
package com.bm.sc.bebasbayar.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.util.AttributeSet;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.util.android.Compat;

public class InvoiceTextView extends AppCompatTextView
{
    private void init()
    {
        // The dimension is in pixels and is cut to an int, and that one value pads all four sides.
        int padding = (int) getResources().getDimension(R.dimen.bb_half_padding);
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.font_invoice)), Typeface.BOLD);
        setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorInvoice, null));
        setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorBackground, null));
        setPadding(padding, padding, padding, padding);
        setTextIsSelectable(true);

        // Hyphenation frequency and break strategy exist only from API 23, so older versions keep
        // their default line breaking.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
            setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        }
    }

    public void setInvoice(String invoice) {
        setText(Compat.Html_fromHtml(MessageParser.formatStruk(invoice)));
    }

    public InvoiceTextView(Context context) {
        super(context);
        init();
    }

    public InvoiceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InvoiceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
