/*
 * Lists deposit tickets stored as string-keyed maps, showing the bank, transfer deadline, amount
 * and a note whose long number runs are in bold. Two buttons copy, through Affinity.copy, the
 * amount's digits and an account number or payment code taken from the note. Missing map values
 * fall back to "-" before display. parseNorekOrPaycode does the extraction for the note copy
 * button.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.activity.cash.DepositActivity;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TicketAdapter extends BaseAdapter<HashMap<String, Object>, TicketAdapter.ViewHolder>{
    public TicketAdapter(AdapterInvoker<HashMap<String, Object>> invoker) {
        super(invoker);
    }

    @Override
    protected void bindLayoutInflated(final ViewHolder viewHolder, int i) {
        HashMap<String, Object> data = collection.get(i);

        final String nominal = Var.toString(data.get("nominal"), "-");
        final String keterangan = Var.toString(data.get("keterangan"), "-");

        viewHolder.bank.setText("Deposit via "+Var.toString(data.get("nama_bank"), "-"));
        // time_expired is passed to DateTime.parse along with the stored pattern and the display
        // pattern; a missing value arrives as "-".
        viewHolder.expired.setText("Batas transfer "+ DateTime.parse(Var.toString(data.get("time_expired"), "-"), "yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy HH:mm" ));
        viewHolder.nominal.setText(nominal);
        // The regex wraps each run of two or more digits, dots or hyphens that ends in three
        // digits in b tags, so 123-456-7890 is shown bold. If the replacement or the HTML
        // conversion throws, the raw note is shown instead.
        try{
            viewHolder.keterangan.setText(Compat.Html_fromHtml(
                    keterangan.replaceAll("[0-9\\.\\-]{2,}[0-9]{3}", "<b>$0</b>")
            ));
        }catch (Exception ex){
            viewHolder.keterangan.setText(keterangan);
        }

        viewHolder.deposit_nominal_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only digits are copied, so a nominal of Rp 150.000 is copied as 150000, and the
                // default "-" copies an empty string.
                Affinity.copy(invoker.getInvokerActivity(), nominal.replaceAll("[^0-9]", ""), "Nominal deposit tersalin");
            }
        });

        viewHolder.deposit_note_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Affinity.copy(invoker.getInvokerActivity(), parseNorekOrPaycode(keterangan),
                        "Nomor rekening tujuan deposit/id order/kode pembayaran telah tersalin");
            }
        });

    }

    /**
     * Removes Rp amounts first so the amount is not taken for the code, then strips hyphens,
     * commas and dots and returns the first run of five or more digits. For example, Transfer Rp
     * 150.000 ke rek 123-456-7890 loses Rp 150.000 and then its hyphens, leaving 1234567890 as the
     * match. With no such run every digit is joined, so kode 12 34 gives 1234, and the default "-"
     * gives an empty string.
     */
    String parseNorekOrPaycode(String input){
        input = input
                .replaceAll("Rp\\s?[\\d.,-]+", "")
                .replaceAll("[-,.]", "");

        Matcher m = Pattern.compile("\\d{5,}").matcher(input);
        if(m.find()){
            return m.group();
        }
        return input.replaceAll("\\D", "");
    }

    @Override
    protected ViewHolder getViewHolder(View view, int i) {
        return new ViewHolder(view);
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<HashMap<String, Object>> _invoker) {
        // Only a DepositActivity invoker is accepted.
        return _invoker.getInvokerActivity() instanceof DepositActivity;
    }

    @Override
    protected int getLayoutEmpty() {
        return R.layout.component_deposit_tiket_empty;
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_deposit_tiket;
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        TextView bank;
        TextView expired;
        TextView nominal;
        TextView keterangan;
        TextView deposit_nominal_copy;
        TextView deposit_note_copy;

        public ViewHolder(View itemView) {
            super(itemView);

            bank = itemView.findViewById(R.id.deposit_bank);
            expired = itemView.findViewById(R.id.deposit_expired);
            nominal = itemView.findViewById(R.id.deposit_nominal);
            keterangan = itemView.findViewById(R.id.deposit_note);
            deposit_nominal_copy = itemView.findViewById(R.id.deposit_nominal_copy);
            deposit_note_copy = itemView.findViewById(R.id.deposit_note_copy);
        }
    }
}
