/*
 * Shows the affiliate bonus report. setListData must run on the raw rows first: it parses each
 * row's note into affiliate id, product and ID_PEL columns appended after the six original
 * columns, reformats the dates, then hands the list to ReportingAdapter. onSearch and
 * bindLayoutInflated both branch on the parse flag. They search and show the three parsed fields
 * when parsing succeeded, and the whole note when it did not.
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

public class BonusReportAdapter extends ReportingAdapter
{
    /**
     * Columns 0 to 5 arrive in each row; columns 6 to 9 are added by setListData and exist only
     * after it has run.
     */
    private static final int IDX_TRX_ID   = 0;
    private static final int IDX_TRX_DATE = 1;
    private static final int IDX_TRF_DATE = 2;
    private static final int IDX_REFF     = 3;
    private static final int IDX_NOMINAL  = 4;
    private static final int IDX_NOTE     = 5;

    private static final int IDX_IS_PARSING_SUCCESS = 6;
    private static final int IDX_ID_AFILIASI        = 7;
    private static final int IDX_PRODUCT            = 8;
    private static final int IDX_ID_PEL             = 9;

    public BonusReportAdapter(AdapterInvoker<ArrayList<String>> invoker) {
        super(invoker);
    }

    @Override
    public void setListData(ArrayList<ArrayList<String>> list) {
        for (ArrayList<String> item : list) {

            // Cleanup works on a local copy: "tgl." date fragments and a "bonus upline dari"
            // phrase in any case are removed, while the row's own note column stays unchanged for
            // display and search of unparsed rows.
            String note = item.get(IDX_NOTE).replaceAll("tgl\\.\\s?[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}", "")
                    .replaceAll("(?i)bonus\\supline\\sdari\\s+", "");

            Matcher m1 = Pattern.compile("\\[([0-9A-Za-z\\-\\/])+\\]").matcher(note);
            Matcher m2 = Pattern.compile("\\s+untuk\\strx\\s+").matcher(note);
            // A note parses only if it holds a bracketed code and the phrase "untuk trx" between
            // spaces. For "Bonus upline dari AF123 untuk trx PULSA10 [08123]", removing the
            // bracket and replacing the phrase gives "AF123::PULSA10 ". That splits into "AF123"
            // and "PULSA10 ", and the first bracket yields "08123".
            if (m1.find() && m2.find()) {
                note = note.replaceAll("\\[([0-9A-Za-z\\-\\/])+\\]", "")
                        .replaceAll("\\s+untuk\\strx\\s+", "::");

                String[] text = note.split("::");
                String data = m1.group().replace("[", "").replace("]", "");

                // add(index) inserts rather than overwrites, so each row must hold exactly six
                // entries on entry for the values to land at 6 to 9; passing the same rows through
                // again would insert a second set and shift the first.
                item.add(IDX_IS_PARSING_SUCCESS, "1");
                item.add(IDX_ID_AFILIASI, Var.getIgnoreBound(text, 0, "-"));
                item.add(IDX_PRODUCT,     Var.getIgnoreBound(text, 1, "-"));
                item.add(IDX_ID_PEL,      data);

            } else {
                // Format note tidak dikenali
                item.add(IDX_IS_PARSING_SUCCESS, "0");
                item.add(IDX_ID_AFILIASI, "-");
                item.add(IDX_PRODUCT, "-");
                item.add(IDX_ID_PEL, "-");
            }

            // The transaction date is rewritten from "yyyy-MM-dd HH:mm:ss" to day, full month name
            // and year. The transfer date gets the same treatment unless it is empty or the text
            // "null" in any case, which becomes an empty string.
            item.set(IDX_TRX_DATE,  DateTime.parse(item.get(IDX_TRX_DATE), "yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy"));

            String trf_date = Var.toString(item.get(IDX_TRF_DATE), "");
            if (!trf_date.isEmpty() && !trf_date.equalsIgnoreCase("null")) {
                item.set(IDX_TRF_DATE,  DateTime.parse(trf_date, "yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy"));
            } else {
                item.set(IDX_TRF_DATE,  "");
            }
        }

        // Rows reach the base only after every one has been rewritten.
        super.setListData(list);
    }

    @Override
    public void onSearch(final String key) {
        collection.clear();
        if (!key.trim().isEmpty()){
            String keyLower = key.toLowerCase(Locale.getDefault());
            String keyUpper = key.toUpperCase(Locale.getDefault());
            // Search key is matched literally, not as a regular expression
            String keyRegex = "(?i)" + Pattern.quote(key);
            String highlight = Matcher.quoteReplacement("<b>" + keyUpper + "</b>");

            for (ArrayList<String> item : master_collection)
            {
                String date = item.get(IDX_TRX_DATE);
                String note = item.get(IDX_NOTE);
                String name = item.get(IDX_ID_AFILIASI);
                String prdt = item.get(IDX_PRODUCT);
                String data = item.get(IDX_ID_PEL);

                // The date is always searched; parsed rows also match on affiliate id, product and
                // ID_PEL, and unparsed rows on the raw note, mirroring what bindLayoutInflated
                // displays.
                boolean flag = item.get(IDX_IS_PARSING_SUCCESS).equals("1");

                boolean matched = flag
                        ? name.toLowerCase(Locale.getDefault()).contains(keyLower)
                        || prdt.toLowerCase(Locale.getDefault()).contains(keyLower)
                        || data.toLowerCase(Locale.getDefault()).contains(keyLower)

                        : note.toLowerCase(Locale.getDefault()).contains(keyLower);

                if (date.toLowerCase(Locale.getDefault()).contains(keyLower) || matched)
                {
                    // Only the fields displayed for the row's parse state get bold highlights,
                    // applied to a copy so master_collection stays unmarked; the key is uppercased
                    // inside the tags and quoted so it matches literally.
                    ArrayList<String> filtered = new ArrayList<>(item);
                    filtered.set(IDX_TRX_DATE, date.replaceAll(keyRegex, highlight));

                    if (flag) {
                        filtered.set(IDX_ID_AFILIASI, name.replaceAll(keyRegex, highlight));
                        filtered.set(IDX_PRODUCT, prdt.replaceAll(keyRegex, highlight));
                        filtered.set(IDX_ID_PEL, data.replaceAll(keyRegex, highlight));

                    } else {
                        filtered.set(IDX_NOTE, note.replaceAll(keyRegex, highlight));
                    }

                    collection.add(filtered);
                }
            }

        } else {
            collection.addAll(master_collection);
        }

        notifyDataSetChanged();
    }

    @Override
    public View getHeaderView() {
        // The header is a single TextView built in code, styled through a ContextThemeWrapper with
        // bb_section and filled with the HTML header string at full width.
        TextView textView = new TextView(new ContextThemeWrapper(invoker.getInvokerActivity(), R.style.bb_section));
        textView.setText(Compat.Html_fromHtml(invoker.getInvokerActivity().getString(R.string.report_bonus_header)));
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return textView;
    }

    @Override
    protected int getLayoutInflated()
    {
        return R.layout.component_bonus_report;
    }

    @Override
    public String getTableCode() {
        return "bonus_komisi_afiliasi";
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
    public int getTitleRes() {
        return R.string.app_bonus_report;
    }

    @Override
    public String getWikiNamespace() {return "panduan_transaksi:laporan:bonus";}

    @Override
    protected RecyclerView.ViewHolder getViewHolder(View itemView, int viewType)
    {
        return new ViewHolder(itemView);
    }

    @Override
    protected void bindLayoutInflated(RecyclerView.ViewHolder holder, int position)
    {
        ArrayList<String> item = collection.get(position);

        ViewHolder vh = (ViewHolder) holder;
        // Text fields go through Compat.Html_fromHtml so bold tags added by onSearch render
        // instead of showing as raw markup.
        final boolean flag = item.get(IDX_IS_PARSING_SUCCESS).equals("1");
        if (flag) {
            // Note Berhasil di-parsing
            vh.cbbr_name   .setText(Compat.Html_fromHtml(item.get(IDX_ID_AFILIASI)));
            vh.cbbr_product.setText(Compat.Html_fromHtml(item.get(IDX_PRODUCT)));
            vh.cbbr_id_pel .setText(Compat.Html_fromHtml(item.get(IDX_ID_PEL)));

        } else {
            // Note Gagal di-parsing
            vh.cbbr_name   .setText(Compat.Html_fromHtml(item.get(IDX_NOTE)));
            vh.cbbr_product.setText("-");
            vh.cbbr_id_pel .setText("-");
        }

        // The date label is also parsed as HTML because a search may have bolded part of the date.
        String date = "Tanggal Transaksi: " + item.get(IDX_TRX_DATE);
        vh.cbbr_date.setText(Compat.Html_fromHtml(date));
        vh.cbbr_nominal.setText(Locales.money(item.get(IDX_NOMINAL)));
    }

    //<editor-fold desc="View Holder">
    class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView cbbr_name, cbbr_nominal, cbbr_date, cbbr_product, cbbr_id_pel;

        public ViewHolder(View itemView)
        {
            super(itemView);
            cbbr_name     = (TextView) itemView.findViewById(R.id.cbbr_name);
            cbbr_product  = (TextView) itemView.findViewById(R.id.cbbr_product);
            cbbr_id_pel   = (TextView) itemView.findViewById(R.id.cbbr_id_pel);
            cbbr_nominal  = (TextView) itemView.findViewById(R.id.cbbr_nominal);
            cbbr_date     = (TextView) itemView.findViewById(R.id.cbbr_date);
        }
    }
    //</editor-fold>
}
