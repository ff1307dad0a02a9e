/*
 * Displays payment transaction rows in a RecyclerView report with a header, free-text search and a
 * print action. Rows are used as received, with column positions fixed by the constants below.
 * onSearch filters master_collection into collection when any of the reference, date, product,
 * note or status columns contains the key, copying the matched rows and wrapping hits in bold
 * tags. bindLayoutInflated strips those tags before deciding success and colours the status and
 * amount. Only successful rows that are not komisi or poin entries get the print icon and a
 * whole-item tap, and both report the row and position through invoker.adapterResult.
 */
package com.bm.sc.bebasbayar.adapter.info;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.ReportingAdapter;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransactionReportAdapter extends ReportingAdapter {
    /**
     * Column positions in each row as supplied to the adapter.
     */
    private static final int IDX_TRX_ID   = 0;
    public static  final int IDX_TRX_REFF = 1;
    public static  final int IDX_TRX_DATE = 2;
    public static  final int IDX_PRODUCT  = 3;
    public static  final int IDX_NOTE     = 4;
    public static  final int IDX_NOMINAL  = 5;
    public static  final int IDX_STATUS   = 6;

    public TransactionReportAdapter(AdapterInvoker invoker) {
        super(invoker);
    }

    /** SERVICE **/

    @Override
    public String getTableCode() {
        return "payment";
    }

    @Override
    public String getWikiNamespace() {
        return "panduan_transaksi:laporan:tagihan";
    }

    @Override
    public int getTitleRes() {
        return R.string.app_trx_report;
    }

    @Override
    public int getSortCol() {
        return IDX_TRX_DATE;
    }

    @Override
    public String getSortOrder() {
        return "desc";
    }

    @Override
    public boolean isReverseOrder() {
        return false;
    }

    /** -- SERVICE **/

    /** CUSTOM SEARCH **/

    @Override
    public void onSearch(String key_find) {
        // collection is rebuilt from master_collection on every call, so filters never stack.
        collection.clear();
        // A blank or whitespace-only key shows every row.
        if (!key_find.trim().isEmpty()) {
            String dsc = key_find.toLowerCase(Locale.getDefault());
            String bld = key_find.toUpperCase(Locale.getDefault());
            for (ArrayList trf : master_collection) {
                String trx_reff = (String) trf.get(IDX_TRX_REFF);
                String trx_date = (String) trf.get(IDX_TRX_DATE);
                String product  = (String) trf.get(IDX_PRODUCT);
                String note     = (String) trf.get(IDX_NOTE);
                String status   = (String) trf.get(IDX_STATUS);

                boolean match_1 = trx_reff.toLowerCase(Locale.getDefault()).contains(dsc);
                boolean match_2 = trx_date.toLowerCase(Locale.getDefault()).contains(dsc);
                boolean match_3 = product.toLowerCase(Locale.getDefault()).contains(dsc);
                boolean match_4 = note.toLowerCase(Locale.getDefault()).contains(dsc);
                boolean match_5 = status.toLowerCase(Locale.getDefault()).contains(dsc);

                // A row is kept if any of the five text columns contains the lower-cased key; the
                // amount column is never searched.
                if (match_1 || match_2 || match_3 || match_4 || match_5) {
                    // The copy keeps master_collection free of tags. Each hit in the five columns
                    // becomes the upper-cased key in bold, so key "suk" turns "Sukses" into
                    // "<b>SUK</b>ses".
                    ArrayList<String> row = new ArrayList<>(trf);
                    row.set(IDX_TRX_REFF, trx_reff.replaceAll("(?i)"+Pattern.quote(key_find), Matcher.quoteReplacement("<b>"+bld+"</b>")));
                    row.set(IDX_TRX_DATE, trx_date.replaceAll("(?i)"+Pattern.quote(key_find), Matcher.quoteReplacement("<b>"+bld+"</b>")));
                    row.set(IDX_PRODUCT,  product.replaceAll("(?i)"+Pattern.quote(key_find), Matcher.quoteReplacement("<b>"+bld+"</b>")));
                    row.set(IDX_NOTE,     note.replaceAll("(?i)"+Pattern.quote(key_find), Matcher.quoteReplacement("<b>"+bld+"</b>")));
                    row.set(IDX_STATUS,   status.replaceAll("(?i)"+Pattern.quote(key_find), Matcher.quoteReplacement("<b>"+bld+"</b>")));
                    collection.add(row);
                }
            }
        } else {
            collection.addAll(master_collection);
        }
        notifyDataSetChanged();
    }

    /** -- CUSTOM SEARCH **/

    /** RECYCLERVIEW BINDER **/

    @Override
    public View getHeaderView() {
        // The header string may contain image tags; the ImageGetter below answers every image
        // source with the print icon.
        TextView txt_title = new TextView(new ContextThemeWrapper(invoker.getInvokerActivity(), R.style.bb_section));
        txt_title.setText(Compat.Html_fromHtml(invoker.getInvokerActivity().getString(R.string.report_trx_header),
        new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                Drawable d = ContextCompat.getDrawable(invoker.getInvokerActivity(), R.drawable.ic_print_white_18dp);
                // A new drawable has empty bounds and would not show inline, so it is sized to its
                // intrinsic width and height.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            }
        }));
        txt_title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return txt_title;
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_trx_report;
    }

    @Override
    protected RecyclerView.ViewHolder getViewHolder(View inflated, int viewType) {
        return new ViewHolder(inflated);
    }

    @Override
    protected void bindLayoutInflated(RecyclerView.ViewHolder holder, int position) {
        // The position is copied into a final local so the click listeners can pass it to
        // adapterResult; it holds the value from bind time.
        final int ctr_status = position;
        final ArrayList row  = collection.get(position);
        final ViewHolder vh  = (ViewHolder) holder;
        String status        = (String) row.get(IDX_STATUS);
        String product       = (String) row.get(IDX_PRODUCT);
        // Search may have wrapped part of the status in bold tags, so they are stripped before
        // comparing; success means "sukses" in any case, or "1".
        String plain_status  = status.replaceAll("</?b>", "");
        boolean is_success   = plain_status.equalsIgnoreCase("sukses") || plain_status.equals("1");

        vh.ctr_name.setText(Compat.Html_fromHtml(product));
        vh.ctr_note.setText(Compat.Html_fromHtml((String) row.get(IDX_NOTE)));
        vh.ctr_date.setText(Compat.Html_fromHtml((String) row.get(IDX_TRX_DATE)));
        // The nominal is converted to a double with 0.0 passed as the fallback before money
        // formatting.
        vh.ctr_nominal.setText(Locales.money(Var.toDouble(row.get(IDX_NOMINAL),0.0)));
        vh.ctr_status.setText(Compat.Html_fromHtml(status));

        // colorPlus and colorMinus come from the parent adapter; a failed row shows both its
        // status and its amount in colorMinus.
        if (is_success) {
            vh.ctr_status.setTextColor(colorPlus);
            vh.ctr_nominal.setTextColor(colorPlus);
        } else {
            vh.ctr_status.setTextColor(colorMinus);
            vh.ctr_nominal.setTextColor(colorMinus);
        }

        // Tags are stripped and the text is lower-cased so a highlighted product still matches;
        // products mentioning komisi or poin get no print action even when successful.
        String plain_product = product.replaceAll("</?b>", "").toLowerCase();
        if (is_success && !plain_product.contains("komisi") && !plain_product.contains("poin")) {
            vh.ctr_cu.setVisibility(View.VISIBLE);
            vh.ctr_cu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    invoker.adapterResult(TransactionReportAdapter.this, row, ctr_status);
                }
            });
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    invoker.adapterResult(TransactionReportAdapter.this, row, ctr_status);
                }
            });
        } else {
            // Holders are recycled, so a row without the action must also drop listeners left by
            // an earlier successful row. INVISIBLE keeps the icon's space so the layout does not
            // shift.
            vh.ctr_cu.setVisibility(View.INVISIBLE);
            vh.ctr_cu.setOnClickListener(null);
            vh.itemView.setOnClickListener(null);
        }
    }

    /**
     * Holds the five text views and the print icon, found once for each inflated item.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView ctr_name, ctr_note, ctr_date, ctr_status, ctr_nominal;
        ImageView ctr_cu;

        public ViewHolder(View itemView) {
            super(itemView);
            ctr_name   = (TextView) itemView.findViewById(R.id.ctr_name);
            ctr_note   = (TextView) itemView.findViewById(R.id.ctr_note);
            ctr_date   = (TextView) itemView.findViewById(R.id.ctr_date);
            ctr_nominal= (TextView) itemView.findViewById(R.id.ctr_nominal);
            ctr_status = (TextView) itemView.findViewById(R.id.ctr_status);
            ctr_cu     = (ImageView)itemView.findViewById(R.id.ctr_cu);
        }

    }

    /** -- RECYCLERVIEW BINDER **/
}
