/*
 * Turns raw cashback report rows into display rows for a RecyclerView report screen. setListData
 * parses each row's note into a product name and a bracketed id, appends a parse flag, the product
 * and the id as three extra columns, and reformats both dates before passing the list to the
 * parent adapter. onSearch filters master_collection into collection by date and by either the
 * parsed fields or the raw note, bolding each hit. bindLayoutInflated uses the parse flag to
 * choose which columns to show. The appended columns must exist before onSearch or binding reads
 * them.
 */
package com.bm.sc.bebasbayar.adapter.info;

import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.ReportingAdapter;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Locales;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CashbackReportAdapter extends ReportingAdapter {
    /**
     * Column positions in each raw row as received; the inserts in setListData rely on these first
     * six columns being present.
     */
    private static final int IDX_TRX_ID = 0;
    private static final int IDX_TRX_DATE = 1;
    private static final int IDX_TRF_DATE = 2;
    private static final int IDX_REFF = 3;
    private static final int IDX_NOMINAL = 4;
    private static final int IDX_NOTE = 5;
    // columns appended by setListData after parsing the note
    private static final int IDX_IS_PARSING_SUCCESS = 6;
    private static final int IDX_PRODUCT = 7;
    private static final int IDX_ID_PEL = 8;

    public CashbackReportAdapter(AdapterInvoker<ArrayList<String>> invoker) {
        super(invoker);
    }

    /** SERVICE **/

    @Override
    public String getTableCode() {
        return "bonus_komisi_trx";
    }

    @Override
    public String getWikiNamespace() {
        return "panduan_transaksi:laporan:bonus";
    }

    @Override
    public int getTitleRes() {
        return R.string.app_cashback_report;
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

    @Override
    public void setListData(ArrayList<ArrayList<String>> list_data) {
        for (ArrayList<String> row : list_data) {
            String note     = row.get(IDX_NOTE);
            // Removes a "tgl." stamp followed by a yyyy-MM-dd date so it is not left in the
            // product name.
            note            = note.replaceAll("tgl\\.\\s?[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}","");
            // Matches a bracketed token of letters, digits, hyphens or slashes; only the first
            // such token becomes id_pel.
            Pattern pattern = Pattern.compile("\\[([0-9A-Za-z\\-\\/])+\\]");
            Matcher matcher = pattern.matcher(note);
            // Alternation binds loosest, so this matches, ignoring case, either komisi alone or
            // poin followed by whitespace, transaksi and whitespace.
            Pattern trx     = Pattern.compile("(?i)(komisi)|(poin)\\stransaksi\\s+");
            Matcher mtrx    = trx.matcher(note);
            // Both a bracketed token and a komisi or poin phrase must be found; otherwise the row
            // keeps its raw note for display and gets "-" placeholders.
            if (matcher.find() && mtrx.find()) {
                // For "Poin transaksi PULSA [0812]", the phrase and the bracket are removed,
                // giving "PULSA " as the product and "0812" as id_pel; trailing spaces are not
                // trimmed.
                String product = note.replaceAll("(?i)(komisi)|(poin)\\stransaksi\\s+","")
                                     .replaceAll("\\[([0-9A-Za-z\\-\\/])+\\]", "");
                String id_pel = matcher.group().replace("[","").replace("]", "");

                // List.add with an index inserts rather than appends, so each row needs at least
                // six entries; with exactly six, the flag, product and id land at 6, 7 and 8.
                row.add(IDX_IS_PARSING_SUCCESS, "1");
                row.add(IDX_PRODUCT, product);
                row.add(IDX_ID_PEL, id_pel);
            } else {
                row.add(IDX_IS_PARSING_SUCCESS, "0");
                row.add(IDX_PRODUCT, "-");
                row.add(IDX_ID_PEL, "-");
            }
            row.set(IDX_TRX_DATE, DateTime.parse(row.get(IDX_TRX_DATE), "yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy"));
            // A missing transfer date, whether empty or the text "null", is stored as an empty
            // string instead of being parsed.
            String trf_date = Var.toString(row.get(IDX_TRF_DATE), "");
            if (!trf_date.isEmpty() && !trf_date.equalsIgnoreCase("null")) {
                row.set(IDX_TRF_DATE, DateTime.parse(trf_date, "yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy"));
            } else {
                row.set(IDX_TRF_DATE, "");
            }
        }
        super.setListData(list_data);
    }

    /** -- SERVICE **/

    /** CUSTOM SEARCH **/

    @Override
    public void onSearch(String key_find) {
        // collection is rebuilt from master_collection on every call, so filters never stack
        // across searches.
        collection.clear();
        // A blank or whitespace-only key restores every row unfiltered.
        if (!key_find.trim().isEmpty()) {
            String dsc = key_find.toLowerCase(Locale.getDefault());
            String bld = key_find.toUpperCase(Locale.getDefault());
            for (ArrayList trf : master_collection) {
                String trx_date = (String) trf.get(IDX_TRX_DATE);
                String note     = (String) trf.get(IDX_NOTE);
                String product  = (String) trf.get(IDX_PRODUCT);
                String id_pel   = (String) trf.get(IDX_ID_PEL);
                // Parsed rows are searched by product and id_pel and unparsed rows by the raw
                // note; the already reformatted date is searched in both cases.
                boolean m_status = ((String) trf.get(IDX_IS_PARSING_SUCCESS)).equals("1");
                boolean match_1 = trx_date.toLowerCase(Locale.getDefault()).contains(dsc);
                boolean match_2 = m_status ?
                                  product.toLowerCase(Locale.getDefault()).contains(dsc) || id_pel.toLowerCase(Locale.getDefault()).contains(dsc)
                                  : note.toLowerCase(Locale.getDefault()).contains(dsc);
                if (match_1 || match_2) {
                    // Highlighting is applied to a copy so master_collection keeps unmarked text
                    // for later searches.
                    ArrayList<String> row = new ArrayList<>(trf);
                    // Pattern.quote makes the key literal and (?i) ignores case. Each hit is
                    // replaced by the upper-cased key in bold tags, so key "abc" turns "xAbCy"
                    // into "x<b>ABC</b>y". quoteReplacement keeps any $ or \ in the key literal.
                    row.set(IDX_TRX_DATE, trx_date.replaceAll("(?i)"+Pattern.quote(key_find), Matcher.quoteReplacement("<b>"+bld+"</b>")));
                    if (m_status) {
                        row.set(IDX_PRODUCT, product.replaceAll("(?i)"+Pattern.quote(key_find), Matcher.quoteReplacement("<b>"+bld+"</b>")));
                        row.set(IDX_ID_PEL, id_pel.replaceAll("(?i)"+Pattern.quote(key_find), Matcher.quoteReplacement("<b>"+bld+"</b>")));
                    } else {
                        row.set(IDX_NOTE, note.replaceAll("(?i)"+Pattern.quote(key_find), Matcher.quoteReplacement("<b>"+bld+"</b>")));
                    }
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
        // A section-styled header whose HTML string resource is rendered through
        // Compat.Html_fromHtml.
        TextView txt_title = new TextView(new ContextThemeWrapper(invoker.getInvokerActivity(), R.style.bb_section));
        txt_title.setText(Compat.Html_fromHtml(invoker.getInvokerActivity().getString(R.string.report_cashback_header)));
        txt_title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return txt_title;
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_cashback_report;
    }

    @Override
    protected RecyclerView.ViewHolder getViewHolder(View inflated, int viewType) {
        return new ViewHolder(inflated);
    }

    @Override
    protected void bindLayoutInflated(RecyclerView.ViewHolder holder, int position) {
        // After a search, rows may carry bold tags, so every text column except the amount is
        // passed through Html_fromHtml.
        final ArrayList row  = collection.get(position);
        final ViewHolder vh  = (ViewHolder) holder;
        // The flag written by setListData decides between showing the parsed product and id pair
        // or the raw note with "-".
        boolean parsing_stat = ((String) row.get(IDX_IS_PARSING_SUCCESS)).equals("1");
        if (parsing_stat) {
            vh.cccr_name.setText(Compat.Html_fromHtml((String) row.get(IDX_PRODUCT)));
            vh.cccr_id_pel.setText(Compat.Html_fromHtml((String) row.get(IDX_ID_PEL)));
        } else {
            vh.cccr_name.setText(Compat.Html_fromHtml((String) row.get(IDX_NOTE)));
            vh.cccr_id_pel.setText("-");
        }
        String txt = "Tanggal Transaksi: " + (String) row.get(IDX_TRX_DATE);
        vh.cccr_date.setText(Compat.Html_fromHtml(txt));
        // The amount string goes straight to Locales.money; search never adds tags to this column.
        vh.cccr_nominal.setText(Locales.money((String) row.get(IDX_NOMINAL)));
    }

    /**
     * Looks up the four text views once for each inflated item, so binding does no view searches.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView cccr_name, cccr_date, cccr_nominal, cccr_id_pel;

        public ViewHolder(View itemView) {
            super(itemView);
            cccr_name   = (TextView) itemView.findViewById(R.id.cccr_name);
            cccr_id_pel = (TextView) itemView.findViewById(R.id.cccr_id_pel);
            cccr_nominal= (TextView) itemView.findViewById(R.id.cccr_nominal);
            cccr_date   = (TextView) itemView.findViewById(R.id.cccr_date);
        }
    }

    /** -- RECYCLERVIEW BINDER **/
}
