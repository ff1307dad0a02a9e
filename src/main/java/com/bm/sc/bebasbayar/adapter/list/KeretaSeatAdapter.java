/*
 * Renders a train car's seat map, one row of four or six seat icons per entity, and lets the user
 * pick seats up to a fixed limit. Binding sets each icon and click handler from its status and
 * records chosen seats in seat_choosen. onClick finds the row through a position tag on the icon,
 * toggles the seat between free and chosen, updates seat_choosen and redraws the row. It then
 * reports the row to the invoker. Replacing the rows through updateList resets the chosen set.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.KeretaSeatEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.activity.ticket.KeretaSeatActivity;
import com.bm.sc.util.android.ViewTagger;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.List;

public class KeretaSeatAdapter
extends BaseAdapter<KeretaSeatEntity, KeretaSeatAdapter.ViewHolder>
implements View.OnClickListener {
    /**
     * Selects both the layout and whether columns E and F exist. True gives six seats per row,
     * false gives four.
     */
    private final boolean isEconomy;
    /**
     * Upper bound on the size of seat_choosen. It is checked only when a free seat is clicked.
     */
    private final int max_seat;
    /**
     * Holds seat codes made of the row text plus the column letter, so row "12" and column C give
     * "12C". getSeat_choosen returns this same list, not a copy.
     */
    private final ArrayList<String> seat_choosen = new ArrayList<>();
    private String nama_gerbong = "";
    public KeretaSeatAdapter(AdapterInvoker<KeretaSeatEntity> invoker, boolean isEconomy, int max_seat) {
        super(invoker);
        this.isEconomy = isEconomy;
        this.max_seat = max_seat;
    }
    public ArrayList<String> getSeat_choosen() {
        return seat_choosen;
    }
    public void setNama_gerbong(String nama_gerbong) {
        this.nama_gerbong = nama_gerbong;
    }
    public String getNama_gerbong() {
        return nama_gerbong;
    }
    @Override
    public void updateList(List<KeretaSeatEntity> collection) {
        // Clears the chosen codes before the new rows are bound so codes from the previous car do
        // not carry over. Seats with status 2 in the new data are added back as their rows bind.
        this.seat_choosen.clear();
        super.updateList(collection);
    }
    @Override
    protected int getLayoutInflated() {
        return
        isEconomy
            ? R.layout.component_seat_kereta_ekonomi
            : R.layout.component_seat_kereta_non_ekonomi;
    }
    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<KeretaSeatEntity> invoker) {
        return (invoker.getInvokerActivity() instanceof KeretaSeatActivity);
    }
    @Override
    protected ViewHolder getViewHolder(View v, int i) {
        return new ViewHolder(v, isEconomy);
    }
    @Override
    protected void bindLayoutInflated(ViewHolder holder, int position) {
        final KeretaSeatEntity kse = collection.get(position);
        holder.cske_row.setText(kse.getRow());
        // seat status: 1 = free, 2 = chosen, anything else = unavailable
        ViewTagger.setTag(holder.cske_colA, R.id.product_position, position);
        // Each icon carries its adapter position under the product_position key, so the one shared
        // onClick can find which entity was tapped.
        ViewTagger.setTag(holder.cske_colB, R.id.product_position, position);
        ViewTagger.setTag(holder.cske_colC, R.id.product_position, position);
        ViewTagger.setTag(holder.cske_colD, R.id.product_position, position);
        // A
        if (kse.getColA() == 1) {
            // A free seat shows the empty icon and stays clickable.
            holder.cske_colA.setImageResource(R.drawable.ic_fi_train_seat_empty);
            holder.cske_colA.setOnClickListener(this);
        }
        else if (kse.getColA() == 2) {
            // Chosen seats met while binding are added to seat_choosen. The contains check keeps a
            // re-bind of the same row from adding a code twice.
            if (!seat_choosen.contains(kse.getRow() + "A")) seat_choosen.add(kse.getRow() + "A");
            holder.cske_colA.setImageResource(R.drawable.ic_fi_train_seat);
            holder.cske_colA.setOnClickListener(this);
        }
        else {
            holder.cske_colA.setImageResource(R.drawable.ic_fi_train_seat_disable);
            // Clearing the listener removes one left over from a recycled holder, so taps on an
            // unavailable seat do nothing.
            holder.cske_colA.setOnClickListener(null);
        }
        // B
        if (kse.getColB() == 1) {
            holder.cske_colB.setImageResource(R.drawable.ic_fi_train_seat_empty);
            holder.cske_colB.setOnClickListener(this);
        }
        else if (kse.getColB() == 2) {
            if (!seat_choosen.contains(kse.getRow() + "B")) seat_choosen.add(kse.getRow() + "B");
            holder.cske_colB.setImageResource(R.drawable.ic_fi_train_seat);
            holder.cske_colB.setOnClickListener(this);
        }
        else {
            holder.cske_colB.setImageResource(R.drawable.ic_fi_train_seat_disable);
            holder.cske_colB.setOnClickListener(null);
        }
        // C
        if (kse.getColC() == 1) {
            holder.cske_colC.setImageResource(R.drawable.ic_fi_train_seat_empty);
            holder.cske_colC.setOnClickListener(this);
        }
        else if (kse.getColC() == 2) {
            if (!seat_choosen.contains(kse.getRow() + "C")) seat_choosen.add(kse.getRow() + "C");
            holder.cske_colC.setImageResource(R.drawable.ic_fi_train_seat);
            holder.cske_colC.setOnClickListener(this);
        }
        else {
            holder.cske_colC.setImageResource(R.drawable.ic_fi_train_seat_disable);
            holder.cske_colC.setOnClickListener(null);
        }
        // D
        if (kse.getColD() == 1) {
            holder.cske_colD.setImageResource(R.drawable.ic_fi_train_seat_empty);
            holder.cske_colD.setOnClickListener(this);
        }
        else if (kse.getColD() == 2) {
            if (!seat_choosen.contains(kse.getRow() + "D")) seat_choosen.add(kse.getRow() + "D");
            holder.cske_colD.setImageResource(R.drawable.ic_fi_train_seat);
            holder.cske_colD.setOnClickListener(this);
        }
        else {
            holder.cske_colD.setImageResource(R.drawable.ic_fi_train_seat_disable);
            holder.cske_colD.setOnClickListener(null);
        }
        // E & F
        if (isEconomy) {
            // Columns E and F are tagged and bound only in the economy layout, because their views
            // are looked up only then.
            ViewTagger.setTag(holder.cske_colE, R.id.product_position, position);
            ViewTagger.setTag(holder.cske_colF, R.id.product_position, position);
            // E
            if (kse.getColE() == 1) {
                holder.cske_colE.setImageResource(R.drawable.ic_fi_train_seat_empty);
                holder.cske_colE.setOnClickListener(this);
            }
            else if (kse.getColE() == 2) {
                if (!seat_choosen.contains(kse.getRow() + "E")) seat_choosen.add(kse.getRow() + "E");
                holder.cske_colE.setImageResource(R.drawable.ic_fi_train_seat);
                holder.cske_colE.setOnClickListener(this);
            }
            else {
                holder.cske_colE.setImageResource(R.drawable.ic_fi_train_seat_disable);
                holder.cske_colE.setOnClickListener(null);
            }
            // F
            if (kse.getColF() == 1) {
                holder.cske_colF.setImageResource(R.drawable.ic_fi_train_seat_empty);
                holder.cske_colF.setOnClickListener(this);
            }
            else if (kse.getColF() == 2) {
                if (!seat_choosen.contains(kse.getRow() + "F")) seat_choosen.add(kse.getRow() + "F");
                holder.cske_colF.setImageResource(R.drawable.ic_fi_train_seat);
                holder.cske_colF.setOnClickListener(this);
            }
            else {
                holder.cske_colF.setImageResource(R.drawable.ic_fi_train_seat_disable);
                holder.cske_colF.setOnClickListener(null);
            }
        }
    }
    @Override
    public void onClick(View v) {
        if (v instanceof ImageView) {
            // A missing or non-numeric tag falls back to -1 and the click is ignored, as is a
            // position past the end of the list.
            int item_position = Var.toInt(ViewTagger.getTag(v, R.id.product_position), -1);
            if (item_position < 0 || item_position >= getItemCount()) return;
            KeretaSeatEntity kse = collection.get(item_position);
            // Stays 0 when the view id matches none of the six columns, and the check below then
            // returns early.
            int seat_status = 0;
            String colCode = "X";
            if (v.getId() == R.id.cske_colA) {
                seat_status = kse.getColA();
                colCode = "A";
            }
            else if (v.getId() == R.id.cske_colB) {
                seat_status = kse.getColB();
                colCode = "B";
            }
            else if (v.getId() == R.id.cske_colC) {
                seat_status = kse.getColC();
                colCode = "C";
            }
            else if (v.getId() == R.id.cske_colD) {
                seat_status = kse.getColD();
                colCode = "D";
            }
            else if (v.getId() == R.id.cske_colE) {
                seat_status = kse.getColE();
                colCode = "E";
            }
            else if (v.getId() == R.id.cske_colF) {
                seat_status = kse.getColF();
                colCode = "F";
            }
            // Returns without change when no column matched or the seat's status is 0.
            if (seat_status == 0) return;
            if (seat_status == 1 ) {
                // The limit applies only to adding. With max_seat 2 and "3A" and "3B" already
                // chosen, a click on free seat 4C shows the message ending in "max (2)" and
                // changes nothing. A click on a chosen seat still frees it through the remove
                // branch.
                if (seat_choosen.size() >= max_seat) {
                    Affinity.info(invoker.getInvokerActivity(), false, invoker.getInvokerActivity().getString(R.string.train_err_seat_limit_exceed) + " max (" + max_seat + ")");
                    return;
                }
                seat_choosen.add(kse.getRow() + colCode);
            }
            else seat_choosen.remove(kse.getRow() + colCode);
            // toggle the clicked seat between free and chosen
            if (v.getId() == R.id.cske_colA) {
                // Status 1 becomes 2, and any other status that reaches this point becomes 1.
                kse.setColA(seat_status == 1 ? 2 : 1);
            }
            else if (v.getId() == R.id.cske_colB) {
                kse.setColB(seat_status == 1 ? 2 : 1);
            }
            else if (v.getId() == R.id.cske_colC) {
                kse.setColC(seat_status == 1 ? 2 : 1);
            }
            else if (v.getId() == R.id.cske_colD) {
                kse.setColD(seat_status == 1 ? 2 : 1);
            }
            else if (v.getId() == R.id.cske_colE) {
                kse.setColE(seat_status == 1 ? 2 : 1);
            }
            else if (v.getId() == R.id.cske_colF) {
                kse.setColF(seat_status == 1 ? 2 : 1);
            }
            // Redrawing re-runs binding, which swaps the icon. The contains check there keeps the
            // code just added from being added again.
            notifyItemChanged(item_position);
            // The invoker is told only after both the entity and seat_choosen are updated, so it
            // reads the new state.
            invoker.adapterResult(this, kse, item_position);
        }
    }
    class ViewHolder
    extends RecyclerView.ViewHolder {
        TextView cske_row;
        ImageView cske_colA;
        ImageView cske_colB;
        ImageView cske_colC;
        ImageView cske_colD;
        ImageView cske_colE;
        ImageView cske_colF;
        /**
         * E and F stay null for non-economy holders. Binding touches them only when isEconomy is
         * true.
         */
        public ViewHolder(View itemView, boolean isEconomy) {
            super(itemView);
            cske_row = (TextView) itemView.findViewById(R.id.cske_row);
            cske_colA = (ImageView) itemView.findViewById(R.id.cske_colA);
            cske_colB = (ImageView) itemView.findViewById(R.id.cske_colB);
            cske_colC = (ImageView) itemView.findViewById(R.id.cske_colC);
            cske_colD = (ImageView) itemView.findViewById(R.id.cske_colD);
            if (isEconomy) {
                cske_colE = (ImageView) itemView.findViewById(R.id.cske_colE);
                cske_colF = (ImageView) itemView.findViewById(R.id.cske_colF);
            }
        }
    }
}
