/*
 * Displays booked train tickets as cards showing wagon and seat, class and train name, formatted
 * price and passenger name. Each card is tinted by the passenger's age group. The four tint
 * colours are resolved once in the constructor from the invoker's activity resources. Only a
 * booking activity is accepted as invoker.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.KeretaTicketEntity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.activity.ticket.KeretaBookingActivity;
import com.bm.sc.util.format.Locales;

public class KeretaTicketAdapter
extends BaseAdapter<KeretaTicketEntity, KeretaTicketAdapter.ViewHolder> {
    /**
     * The light shades fill the card frame and the dark shades fill the inner card. One pair is
     * for adults and the other for every other age value.
     */
    private final int clAdult, clInfant;
    private final int clAdultDark, clInfantDark;
    public KeretaTicketAdapter(AdapterInvoker<KeretaTicketEntity> invoker) {
        super(invoker);
        // The constructor dereferences the invoker's activity directly, so the invoker must
        // already have one when the adapter is created.
        Resources res = invoker.getInvokerActivity().getResources();
        clAdult = ResourcesCompat.getColor(res, R.color.colorTrainTicketAdult, null);
        clAdultDark = ResourcesCompat.getColor(res, R.color.colorTrainTicketAdultDark, null);
        clInfant = ResourcesCompat.getColor(res, R.color.colorTrainTicketInfant, null);
        clInfantDark = ResourcesCompat.getColor(res, R.color.colorTrainTicketInfantDark, null);
    }
    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<KeretaTicketEntity> invoker) {
        return (invoker.getInvokerActivity() instanceof KeretaBookingActivity);
    }
    @Override
    protected int getLayoutInflated() {
        return R.layout.component_kereta_ticket;
    }
    @Override
    protected ViewHolder getViewHolder(View v, int i) {
        return new ViewHolder(v);
    }
    @Override
    protected void bindLayoutInflated(ViewHolder holder, int position) {
        KeretaTicketEntity kte = collection.get(position);
        // Joins wagon and seat with a hyphen, so wagon "2" and seat "10A" give "2-10A".
        holder.train_gerbong_kursi.setText(kte.getWagon() + "-" + kte.getSeat_num_col());
        // Puts the class before the train name here, joined with a hyphen.
        holder.train_name_class.setText(kte.getTrain_class() + "-" + kte.getTrain_name());
        // Shows the numeric price as a money string through Locales.money.
        holder.train_price.setText(Locales.money(kte.getPrice()));
        holder.train_passenger_name.setText(kte.getPax_name());
        // Only the exact lowercase string "adult" takes the adult colours; any other value uses
        // the infant pair. Both branches set both views, so a recycled card never keeps the
        // previous ticket's colours.
        if (kte.getPax_age().equals("adult")) {
            holder.train_card_frame.setBackgroundColor(clAdult);
            holder.train_card.setBackgroundColor(clAdultDark);
        }
        else {
            holder.train_card_frame.setBackgroundColor(clInfant);
            holder.train_card.setBackgroundColor(clInfantDark);
        }
    }
    class ViewHolder
    extends RecyclerView.ViewHolder {
        TextView  train_gerbong_kursi;
        TextView  train_name_class;
        TextView  train_price;
        TextView  train_passenger_name;
        View      train_card;
        View      train_card_frame;
        /**
         * Looks each view up once per holder so binding only sets values on them.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            train_gerbong_kursi = (TextView) itemView.findViewById(R.id.train_gerbong_kursi);
            train_name_class = (TextView) itemView.findViewById(R.id.train_name_class);
            train_price = (TextView) itemView.findViewById(R.id.train_price);
            train_passenger_name = (TextView) itemView.findViewById(R.id.train_passenger_name);
            train_card = itemView.findViewById(R.id.train_card);
            train_card_frame = itemView.findViewById(R.id.train_card_frame);
        }
    }
}
