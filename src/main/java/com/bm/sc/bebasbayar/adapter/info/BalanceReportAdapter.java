/*
 * Shows the balance movement report: each row is a list of strings whose columns are addressed by
 * the IDX_ constants, kept in the inherited master_collection with the displayed subset in
 * collection. onSearch rebuilds collection from master_collection with matches wrapped in bold
 * tags. bindLayoutInflated renders the HTML-capable text, a round letter badge taken from the
 * note, and an amount chosen by comparing credit with debit. The remaining getters hand fixed
 * table, sort, title and help values to ReportingAdapter.
 */
package com.bm.sc.bebasbayar.adapter.info;

import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.ReportingAdapter;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.widget.TextDrawable;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BalanceReportAdapter extends ReportingAdapter
{
    /**
     * Column positions within each row list; every read in this adapter assumes rows are laid out
     * in this order.
     */
    private static final int IDX_TRX_ID   = 0;
    private static final int IDX_TRX_DATE = 1;
    private static final int IDX_PRODUCT  = 2;
    private static final int IDX_NOTE     = 3;
    private static final int IDX_CREDIT   = 4;
    private static final int IDX_DEBT     = 5;
    private static final int IDX_BALANCE  = 6;

    /**
     * Patterns that pull a short code out of the note: an uppercase letter-and-digit word after
     * UBP or DEPOSIT must be followed by whitespace, while one after SCPI must be followed by a
     * semicolon.
     */
    private final Pattern pattern_ubp = Pattern.compile("UBP\\s[A-Z0-9]+\\s");
    private final Pattern pattern_dep = Pattern.compile("DEPOSIT\\s[A-Z0-9]+\\s");
    private final Pattern pattern_spi = Pattern.compile("SCPI\\s[A-Z0-9]+\\;");

    private final int colorDrawable;

    public BalanceReportAdapter(AdapterInvoker invoker){
        super(invoker);

        // Badge colour is resolved once here from the invoking activity's resources instead of on
        // every bind.
        colorDrawable = ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(), R.color.colorHeading2, null);
    }

    @Override
    public void onSearch(final String key) {
        collection.clear();
        // A blank or whitespace-only key restores the full list; otherwise only rows whose date,
        // product or note contain the key, compared in lower case, are kept.
        if (!key.trim().isEmpty()) {
            String keyLower = key.toLowerCase(Locale.getDefault());
            String keyUpper = key.toUpperCase(Locale.getDefault());
            // Search key is matched literally, not as a regular expression
            String keyRegex = "(?i)" + Pattern.quote(key);
            // Every match is replaced by the key in upper case inside bold tags, so the shown text
            // changes case: key "pln" turns "Token pln" into "Token <b>PLN</b>". quoteReplacement
            // keeps a $ or \ in the key literal.
            String highlight = Matcher.quoteReplacement("<b>" + keyUpper + "</b>");

            for (ArrayList<String> item : master_collection) {
                String date = item.get(IDX_TRX_DATE);
                String name = item.get(IDX_PRODUCT);
                String note = item.get(IDX_NOTE);

                if (date.toLowerCase(Locale.getDefault()).contains(keyLower) || name.toLowerCase(Locale.getDefault()).contains(keyLower) || note.toLowerCase(Locale.getDefault()).contains(keyLower)) {
                    // Highlighting works on a copy so master_collection keeps the raw text and a
                    // later search starts from unmarked values.
                    ArrayList<String> filtered = new ArrayList<>(item);
                    filtered.set(IDX_TRX_DATE, date.replaceAll(keyRegex, highlight));
                    filtered.set(IDX_PRODUCT, name.replaceAll(keyRegex, highlight));
                    filtered.set(IDX_NOTE, note.replaceAll(keyRegex, highlight));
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
        return View.inflate(invoker.getInvokerActivity(), R.layout.component_balance_report_header, null);
    }

    public String getTableCode() {
        return "mutasi_saldo";
    }

    public int getSortCol() {
        return IDX_TRX_DATE;
    }

    public String getSortOrder() {
        return "desc";
    }

    public boolean isReverseOrder() {
        return false;
    }

    public int getTitleRes() {return R.string.app_balance_report;}

    public String getWikiNamespace() {return "panduan_transaksi:laporan:mutasi";}

    @Override
    protected void bindLayoutInflated(RecyclerView.ViewHolder holder, int position)
    {
        final ArrayList<String> item = collection.get(position);

        ViewHolder vh = (ViewHolder)holder;
        vh.cbr_name.setText(Compat.Html_fromHtml(item.get(IDX_PRODUCT)));
        vh.cbr_date.setText(Compat.Html_fromHtml(item.get(IDX_TRX_DATE)));
        final String note = item.get(IDX_NOTE);

        String initial = null;

        // Badge text is decided in priority order: UBP code, DEPOSIT code, SCPI code, then keyword
        // fallbacks, and the first hit wins. For a note containing "UBP PLN01 " the group loses
        // its prefix and spaces, giving "PLN01".
        Matcher m = pattern_ubp.matcher(note);
        if (m.find()) {
            initial = m.group().replace("UBP", "").replace(" ", "");
        }

        if (null == initial) {
            m = pattern_dep.matcher(note);
            if (m.find()) {
                initial = m.group().replace("DEPOSIT", "").replace(" ", "");
            }
        }

        if (null == initial) {
            m = pattern_spi.matcher(note);
            if (m.find()) {
                initial = m.group().replace("SCPI", "").replace(" ", "");
            }
        }

        // Keyword fallbacks are checked in this order, so a note containing both DEPOSIT and BONUS
        // gets "DEP"; a note matching none leaves initial null.
        if (null == initial) {
            if (note.contains("DEPOSIT")) {
                initial = "DEP";

            } else if (note.contains("KOMISI") || note.contains("POIN") || note.contains("BONUS")) {
                initial = "BONUS";

            } else if (note.contains("TRANSFER DANA") || note.contains("TARIK DANA")) {
                initial = "CO";

            } else if (note.contains("TRANSFER INTERNAL")) {
                initial = "SCTI";
            }
        }

        if (null != initial) {

            TextDrawable cueList = TextDrawable.builder()
                    .beginConfig()
                    .fontSize(21)
                    .toUpperCase()
                    .bold()
                    .endConfig()
                    .buildRound(initial, colorDrawable);

            vh.cbr_icon.setImageDrawable(cueList);
        } else {
            // Back to the layout's own icon, so a recycled row does not keep an earlier cue.
            vh.cbr_icon.setImageResource(R.drawable.ic_if_balance);
        }

        // The larger of debit and credit decides text, colour and arrow: a debit of 50000 against
        // a credit of 0 shows 50000 in the minus colour with the outgoing icon, and a tie shows
        // the credit.
        if (Var.toDouble(item.get(IDX_CREDIT), 0) < Var.toDouble(item.get(IDX_DEBT), 0)) {
            vh.cbr_nominal.setText(Locales.money(item.get(IDX_DEBT)));
            vh.cbr_nominal.setTextColor(colorMinus);
            vh.cbr_pointer.setImageResource(R.drawable.ic_balance_out);

        } else {
            vh.cbr_nominal.setText(Locales.money(item.get(IDX_CREDIT)));
            vh.cbr_nominal.setTextColor(colorPlus);
            vh.cbr_pointer.setImageResource(R.drawable.ic_balance_in);
        }

        vh.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The note may carry bold tags from a search; parsing it as HTML and taking
                // toString drops that markup before the text is passed to Affinity.info.
                Spanned txt = Compat.Html_fromHtml(note);
                Affinity.info(invoker.getInvokerActivity(), true, txt.toString());
            }
        });
    }

    @Override
    protected RecyclerView.ViewHolder getViewHolder(View itemView, int viewType){
        return new ViewHolder(itemView);
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_balance_report;
    }

    //<editor-fold desc="View Holder">
    class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView cbr_name, cbr_date, cbr_nominal;
        ImageView cbr_pointer, cbr_icon;

        public ViewHolder(View itemView)
        {
            super(itemView);
            cbr_name    = (TextView) itemView.findViewById(R.id.cbr_name);
            cbr_date    = (TextView) itemView.findViewById(R.id.cbr_date);
            cbr_nominal = (TextView) itemView.findViewById(R.id.cbr_nominal);
            cbr_pointer = (ImageView) itemView.findViewById(R.id.cbr_pointer);
            cbr_icon    = (ImageView) itemView.findViewById(R.id.cbr_icon);
        }
    }
    //</editor-fold>
}
