/*
 * Lists transfer records in a searchable RecyclerView and opens a receipt for any of them. Server
 * rows arrive as maps: processToDataTables turns each into a fixed eight-column string list
 * indexed by the IDX_ constants, and onSearch filters master_collection into collection with the
 * matches in bold. bindLayoutInflated fills each cell and wires taps either to show a receipt
 * already in the row or to fetch it first with getStruk. beforeSearchEvent separately queries
 * omzet_harian for the date range and writes the summed total into the header TextView kept by
 * getHeaderView, skipping it while that view does not exist yet.
 */
package com.bm.sc.bebasbayar.adapter.info;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.ReportingAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.ReportingMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.fragment.dialog.StrukFragment;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Locales;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransferReportAdapter extends ReportingAdapter {
    /**
     * Column positions inside each row list; processToDataTables, onSearch and bindLayoutInflated
     * all rely on these same indexes.
     */
    private static final int IDX_TRX_ID_OUTLET = 0;
    private static final int IDX_TRX_REFF_ID = 1;
    private static final int IDX_TRX_DATE = 2;
    private static final int IDX_NOTE = 3;
    private static final int IDX_NOMINAL = 4;
    private static final int IDX_NAME = 5;
    private static final int IDX_PRODUCT_ID = 6;
    private static final int IDX_STRUK = 7;

    /**
     * Holds the views of one component_transfer_report cell; ctr_cu and the whole item view both
     * open the receipt.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        TextView ctr_name;
        TextView ctr_note;
        TextView ctr_date;
        TextView ctr_nominal;
        TextView ctr_reff_id;
        ImageView ctr_cu;

        public ViewHolder(View v){
            super(v);
            ctr_name = (TextView) v.findViewById(R.id.ctr_name);
            ctr_note = (TextView) v.findViewById(R.id.ctr_note);
            ctr_date = (TextView) v.findViewById(R.id.ctr_date);
            ctr_nominal = (TextView) v.findViewById(R.id.ctr_nominal);
            ctr_reff_id = (TextView) v.findViewById(R.id.ctr_reff_id);
            ctr_cu = (ImageView) v.findViewById(R.id.ctr_cu);
        }
    }

    /**
     * Stays null until getHeaderView runs, which is why both network callbacks check it before
     * writing.
     */
    private TextView ctrh_nominal;

    /**
     * Chooses the option string "receive" or "send" that getStruk sends with its request.
     */
    private final boolean is_receive;

    public TransferReportAdapter(AdapterInvoker<ArrayList<String>> invoker, boolean is_receive) {
        super(invoker);
        this.is_receive = is_receive;
    }

    @Override
    public void onSearch(String query) {
        // Only the shown list is rebuilt; master_collection stays untouched, so a blank query
        // restores every row.
        collection.clear();
        if(query.trim().isEmpty()){
            collection.addAll(master_collection);
        }else {
            String lowerQuery = query.toLowerCase(Locale.getDefault());
            String upperQuery = query.toUpperCase(Locale.getDefault());
            // Pattern.quote makes characters such as "." or "(" in the query match literally, and
            // (?i) makes the replacement case-insensitive.
            String pattern = "(?i)" + Pattern.quote(query);
            // quoteReplacement escapes "$" and "\" so a query containing them is inserted as text
            // and not read as a group reference.
            String highlight = Matcher.quoteReplacement("<b>" + upperQuery + "</b>");
            for (ArrayList<String> rowData : master_collection){
                String reffId = rowData.get(IDX_TRX_REFF_ID);
                String trxDate = rowData.get(IDX_TRX_DATE);
                String name = rowData.get(IDX_NAME);
                String outletId = rowData.get(IDX_TRX_ID_OUTLET);
                String note = rowData.get(IDX_NOTE);
                // A row is kept when any of these five columns contains the query; nominal,
                // product id and receipt text are never searched.
                if(!reffId.toLowerCase(Locale.getDefault()).contains(lowerQuery)
                        && !trxDate.toLowerCase(Locale.getDefault()).contains(lowerQuery)
                        && !name.toLowerCase(Locale.getDefault()).contains(lowerQuery)
                        && !outletId.toLowerCase(Locale.getDefault()).contains(lowerQuery)
                        && !note.toLowerCase(Locale.getDefault()).contains(lowerQuery)){
                    continue;
                }
                // matched text is shown bold and upper-cased
                ArrayList<String> highlighted = new ArrayList<>(rowData);
                // Tags go only into the copy made above, so master_collection stays plain text for
                // the next search. Example: query "ab" on name "xAbc" gives "x<b>AB</b>c".
                highlighted.set(IDX_TRX_REFF_ID, reffId.replaceAll(pattern, highlight));
                highlighted.set(IDX_TRX_DATE, trxDate.replaceAll(pattern, highlight));
                highlighted.set(IDX_NAME, name.replaceAll(pattern, highlight));
                highlighted.set(IDX_TRX_ID_OUTLET, outletId.replaceAll(pattern, highlight));
                highlighted.set(IDX_NOTE, note.replaceAll(pattern, highlight));
                collection.add(highlighted);
            }
        }
        // Redraws the list in every case, including when no row matched and the list is empty.
        notifyDataSetChanged();
    }

    @Override
    protected RecyclerView.ViewHolder getViewHolder(View v, int viewType) {
        return new ViewHolder(v);
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_transfer_report;
    }

    @Override
    protected void bindLayoutInflated(RecyclerView.ViewHolder holder, int position) {

        final ArrayList<String> rowData = collection.get(position);
        final ViewHolder cellHolder = (ViewHolder) holder;
        String note = Var.toString(rowData.get(IDX_NOTE), "");
        // The literal text "null" is treated like an empty note, and the view is hidden so it
        // leaves no gap.
        if(note.isEmpty() || note.equalsIgnoreCase("null")){
            cellHolder.ctr_note.setText("");
            cellHolder.ctr_note.setVisibility(View.GONE);
        }else {
            cellHolder.ctr_note.setText(Compat.Html_fromHtml(note));
            cellHolder.ctr_note.setVisibility(View.VISIBLE);
        }
        // Fields are passed through Html so the <b> tags that onSearch adds show as bold, shown as
        // "(outlet id) name".
        cellHolder.ctr_name.setText(Compat.Html_fromHtml(String.format("(%s) %s", rowData.get(IDX_TRX_ID_OUTLET), rowData.get(IDX_NAME))));
        cellHolder.ctr_date.setText(Compat.Html_fromHtml(rowData.get(IDX_TRX_DATE)));
        cellHolder.ctr_reff_id.setText(Compat.Html_fromHtml("No Reff: " + rowData.get(IDX_TRX_REFF_ID)));
        // The nominal is formatted as money from its parsed number, with 0D given as the fallback
        // when parsing fails.
        cellHolder.ctr_nominal.setText(Locales.money(Var.toDouble(rowData.get(IDX_NOMINAL), 0D)));
        // A receipt already in the row, neither empty nor "null", is shown directly; otherwise the
        // tap has to fetch it from the server.
        if(!rowData.get(IDX_STRUK).isEmpty() && !rowData.get(IDX_STRUK).equalsIgnoreCase("null")) {
            cellHolder.ctr_cu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendStruk(rowData.get(IDX_PRODUCT_ID), rowData.get(IDX_TRX_REFF_ID), rowData.get(IDX_STRUK));
                }
            });
            cellHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendStruk(rowData.get(IDX_PRODUCT_ID), rowData.get(IDX_TRX_REFF_ID), rowData.get(IDX_STRUK));
                }
            });
        }else {
            // Listeners are set in both branches, so a recycled cell never keeps the action of the
            // row it showed before.
            cellHolder.ctr_cu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getStruk(rowData.get(IDX_PRODUCT_ID), rowData.get(IDX_TRX_REFF_ID));
                }
            });
            cellHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getStruk(rowData.get(IDX_PRODUCT_ID), rowData.get(IDX_TRX_REFF_ID));
                }
            });
        }
    }

    @Override
    public View getHeaderView() {
        // The header is inflated without a parent, so its layout params are set by hand to fill
        // the width.
        View v = View.inflate(invoker.getInvokerActivity(), R.layout.component_transfer_report_header, null);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ctrh_nominal = (TextView) v.findViewById(R.id.ctrh_nominal);
        return v;
    }

    @Override
    public String getTableCode() {
        return "list_transfer";
    }

    @Override
    public int getSortCol() {
        return 0;
    }

    @Override
    public boolean isReverseOrder() {
        return false;
    }

    @Override
    public String getSortOrder() {
        return "";
    }

    @Override
    public ArrayList<ArrayList<String>> processToDataTables(ArrayList<HashMap> datas) {
        ArrayList<ArrayList<String>> dataTables = new ArrayList<>();
        for (HashMap r : datas){
            ArrayList<String> dt = new ArrayList<>();
            // ArrayList.add(index, value) needs the index to be at most the current size, so these
            // calls must stay in IDX order from 0 to 7.
            dt.add(IDX_TRX_ID_OUTLET, Var.toString(r.get("id_outlet"),""));
            dt.add(IDX_TRX_REFF_ID, Var.toString(r.get("id_transaksi"),""));
            dt.add(IDX_TRX_DATE, Var.toString(r.get("waktu_transaksi"),""));
            dt.add(IDX_NOTE, Var.toString(r.get("keterangan"),""));
            dt.add(IDX_NOMINAL, Var.toString(r.get("nominal"),""));
            dt.add(IDX_NAME, Var.toString(r.get("nama_pemilik"),""));
            dt.add(IDX_PRODUCT_ID, Var.toString(r.get("id_produk"),""));
            dt.add(IDX_STRUK, Var.toString(r.get("struk"),""));
            dataTables.add(dt);
        }

        return dataTables;
    }

    @Override
    public boolean asDataTables() {
        return false;
    }

    @Override
    public void beforeSearchEvent(Date date_from, Date date_to) {
        APIMessageWrapper composer = new APIMessageWrapper();
        AppSession appSession = new AppSession(invoker.getInvokerActivity());
        // Plain GET to the omzet_harian path with the merchant id from AppSession and both dates
        // as yyyy-MM-dd, sent without credentials, encryption or a progress dialog.
        composer.setItem("id_outlet", appSession.retrieve("prop:app:merchantid"));
        composer.setItem("date_start", DateTime.format(date_from, "yyyy-MM-dd"));
        composer.setItem("date_end", DateTime.format(date_to, "yyyy-MM-dd"));
        MessageComposer composerAPI = new MessageComposer(1, "index.php/qrpayment/omzet_harian");
        composerAPI.setData_type(2);
        composerAPI.setRequest_method("GET");
        composerAPI.setIs_credential(false);
        composerAPI.setIs_encrypted(false);
        composerAPI.setIs_show_progress(false);
        composerAPI.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // Shows "..." in the header while the request is in flight.
                if(ctrh_nominal != null)
                    ctrh_nominal.setText("...");
            }

            @Override
            public void afterProcess(BaseMessage message) {
                APIMessageWrapper response = new APIMessageWrapper(message);
                int transaksi = 0;
                if(response.isOK()){
                    ArrayList list = Var.toArrayList(response.getItem("result"));
                    for (Object r : list){
                        Map ritem = Var.toHashMap(r);
                        // Each step casts to int, so fractional parts are dropped: values 1500.75
                        // and 200.5 give 1500, then 1700.
                        transaksi = (int) (transaksi + Var.toDouble(ritem.get("omzet_transaksi"), 0.0));
                    }
                }
                // On a failed response the header shows the money format of 0.
                if(ctrh_nominal != null)
                    ctrh_nominal.setText(Locales.money(transaksi));
            }

            @Override
            public void backgroundProcess(long bytes, long total, boolean isUploading) {

            }
        });
        MessageSender sender = new MessageSender(invoker.getInvokerActivity(), composerAPI);
        sender.setRequestMessage(composer);
        sender.execute();
    }

    @Override
    public String getOption() {
        // Used as additional data value 4 in getStruk.
        return is_receive ? "receive" : "send";
    }

    @Override
    public int getTitleRes() {
        return R.string.app_transfer_receive_report;
    }

    @Override
    public String getWikiNamespace() {
        return null;
    }

    private void sendStruk(String id_produk, String trx_id, String struk){
        StrukFragment strukFragment = new StrukFragment();
        // "<br>", "<br/>" and "<br />" become line breaks, and &nbsp; becomes a space. This is
        // case-sensitive, so "<BR>" is left as is. The original markup is passed along as well.
        strukFragment.setArguments(strukFragment.setupDefaultBundle(id_produk, trx_id, struk.replaceAll("<br\\s?\\/?>","\n").replace("&nbsp;", " "), struk));
        // The cast requires the invoker's activity to be an AppCompatActivity, and the dialog is
        // shown with the tag "CetakUlang".
        strukFragment.show(((AppCompatActivity)invoker.getInvokerActivity()).getSupportFragmentManager(), "CetakUlang");
    }

    private void getStruk(final String id_produk, final String trx_id){
        AppSession appSession = new AppSession(invoker.getInvokerActivity());
        // The request carries the merchant id and pin from AppSession, with "cu_transfer" in slot
        // 0, the option in slot 4 and the transaction id in slot 5.
        final ReportingMessage struk = new ReportingMessage(appSession.retrieve("prop:app:merchantid"), appSession.retrieve("prop:app:merchantpin"));
        struk.setAdditional_dataValue(0, "cu_transfer");
        struk.setAdditional_dataValue(4, getOption());
        struk.setAdditional_dataValue(5, trx_id);

        // An empty path with data type 1, sent as an encrypted POST with credentials and a
        // progress dialog, unlike the header's GET request.
        MessageComposer composer = new MessageComposer(1, "");
        composer.setData_type(1);
        composer.setRequest_method("POST");
        composer.setIs_credential(true);
        composer.setIs_encrypted(true);
        composer.setIs_show_progress(true);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {

            }

            @Override
            public void afterProcess(BaseMessage baseMessage) {
                ReportingMessage strukResponse = new ReportingMessage(baseMessage);
                // When the request succeeds the returned receipt goes through sendStruk like a
                // stored one; otherwise the server's description is passed to Affinity.info.
                if(strukResponse.isOK()){
                    sendStruk(id_produk, trx_id, strukResponse.getStruks());
                }else {
                    Affinity.info(invoker.getInvokerActivity(), false, strukResponse.getMessageDescription());
                }
            }

            @Override
            public void backgroundProcess(long l, long l1, boolean b) {

            }
        });
        MessageSender sender = new MessageSender(invoker.getInvokerActivity(), composer);
        sender.setRequestMessage(struk);
        sender.execute();
    }
}
