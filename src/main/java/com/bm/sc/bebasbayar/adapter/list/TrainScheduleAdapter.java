/*
 * Shows one row per train schedule with wagon, class and subclass, departure and arrival times
 * with stations, trip duration, seats, price and cashback. setMasterList copies the given
 * schedules into a list the adapter keeps and passes that copy to updateList. bindLayoutInflated
 * then reads each entity from the inherited collection by position. Availability and remaining
 * seats decide whether the book icon and price use the nominal or the disabled colour. Tapping a
 * row reports the entity and its index to the invoker.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.graphics.PorterDuff;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.TrainScheduleEntity;
import com.bm.sc.bebasbayar.helper.TicketingHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.activity.ticket.KeretaScheduleActivity;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;
import com.github.vipulasri.timelineview.TimelineView;

import java.util.ArrayList;

public class TrainScheduleAdapter extends BaseAdapter<TrainScheduleEntity,TrainScheduleAdapter.ViewHolder> {
    /**
     * The adapter's own copy of the last list given to setMasterList; addAll copies references
     * into it, so later adds or removes on the caller's list do not change it.
     */
    private ArrayList<TrainScheduleEntity> train_schedule_master = new ArrayList<>();
    /**
     * Resolved once from the invoker activity's resources in the constructor, so that activity
     * must already be available when the adapter is built.
     */
    private final int colorNominal,colorTint,colorDisabled;

    public TrainScheduleAdapter(AdapterInvoker<TrainScheduleEntity> invoker) {
        super(invoker);
        colorNominal = ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(),R.color.colorNominal,null);
        colorTint = ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(),R.color.colorDrawableTint,null);
        colorDisabled = ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(),R.color.colorDisable,null);
    }

    public void setMasterList(ArrayList<TrainScheduleEntity> list)
    {
        // Clearing before addAll makes each call replace the rows rather than append, so repeated
        // calls never pile up duplicates.
        train_schedule_master.clear();
        train_schedule_master.addAll(list);
        updateList(train_schedule_master);
    }

    @Override
    protected void bindLayoutInflated(final ViewHolder h, final int i) {
        final TrainScheduleEntity train_schedule = collection.get(i);
        String departure_time = train_schedule.getDeparture_time();
        String arrival_time = train_schedule.getArrival_time();
        // Passes "0" as the fallback text; the subclass below uses the same fallback.
        String wagon = Var.toString(train_schedule.getNama_gerbong(),"0");

        h.cts_wagon.setText(wagon);
        h.cts_class_subclass.setText(Compat.Html_fromHtml("<b>"+ TrainScheduleEntity.getClassName(train_schedule.getKelas())+"</b> - Subklas "+ Var.toString(train_schedule.getSubkelas(),"0")));
        // Times are expected as two hour digits followed by minutes, e.g. "0830" becomes "08:30";
        // a string shorter than two characters makes substring throw.
        h.cts_time.setText(departure_time.substring(0,2)+":"+departure_time.substring(2)+" - "+train_schedule.getDeparture_station());
        h.cts_arrive.setText(arrival_time.substring(0,2)+":"+arrival_time.substring(2)+" - "+train_schedule.getArrival_station());
        // The duration is computed from the raw times, not from the colon-formatted strings shown
        // above.
        h.cps_transit.setText(TicketingHelper.getDuration(departure_time,arrival_time));
        // Three outcomes: available with seats left (nominal colours, seat count, optional
        // cashback), available but sold out (disabled colours, "Kursi Habis"), and unavailable
        // (disabled colours, "n/a" seats and price).
        if(train_schedule.is_available()) {
            h.cts_book.setColorFilter(colorNominal, PorterDuff.Mode.SRC_ATOP);
            if(train_schedule.getSisa_kursi()>0)
            {
                h.cts_seat.setText(Compat.Html_fromHtml("Sisa Kursi: <b>"+train_schedule.getSisa_kursi()+"</b>"));
                h.cts_price.setTextColor(colorNominal);
                // Cashback is parsed with 0 as the fallback, so a missing or non-numeric value
                // hides the label; when shown, the label uses the raw cashback value.
                if(Var.toInt(train_schedule.getCashback(),0)>0)
                {
                    h.cts_cashback.setVisibility(View.VISIBLE);
                    h.cts_cashback.setText("Cashback sampai Rp. "+train_schedule.getCashback());
                }
                else h.cts_cashback.setVisibility(View.GONE);
            }
            else
            {
                h.cts_seat.setText(Compat.Html_fromHtml("Kursi Habis"));
                h.cts_cashback.setVisibility(View.GONE);
                // Overrides the nominal tint set just above, so a sold-out row's book icon looks
                // like that of an unavailable schedule.
                h.cts_book.setColorFilter(colorDisabled, PorterDuff.Mode.SRC_ATOP);
                h.cts_price.setTextColor(colorDisabled);
            }
            // The real price is printed for every available schedule, sold-out ones included; only
            // unavailable schedules get the n/a label.
            h.cts_price.setText(Locales.money(train_schedule.getPrice())+" /org");


        } else   {
            h.cts_book.setColorFilter(colorDisabled,PorterDuff.Mode.SRC_ATOP);
            h.cts_seat.setText(Compat.Html_fromHtml("Sisa Kursi: <b>"+"n/a"+"</b>"));
            h.cts_cashback.setVisibility(View.GONE);
            h.cts_price.setText(invoker.getInvokerActivity().getString(R.string.label_na_nominal)+" /org");
            h.cts_price.setTextColor(colorDisabled);
        }
        // Each bind installs a new listener that captures this row's entity and the index i it was
        // bound at, and both go to the invoker.
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invoker.adapterResult(TrainScheduleAdapter.this,train_schedule,i);
            }
        });
        h.cra_marker_start.setStartLine(ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(),R.color.colorTransparent,null),1);
        h.cra_marker_end.setEndLine(ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(),R.color.colorTransparent,null),0);

    }



    @Override
    protected ViewHolder getViewHolder(View v, int viewtype) {
        return new ViewHolder(v);
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<TrainScheduleEntity> invoker) {
        // Accepts only hosts that are a KeretaScheduleActivity.
        return invoker.getInvokerActivity() instanceof KeretaScheduleActivity;
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_train_schedule;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView cts_icon,cts_book;
        TextView cts_wagon,cts_class_subclass,cts_time,cts_arrive,cts_seat,cts_cashback,cts_price,cps_transit;
        TimelineView cra_marker_end,cra_marker_start;
        public ViewHolder(View v) {
            super(v);
            cts_icon = v.findViewById(R.id.cts_icon);
            cts_book = v.findViewById(R.id.cts_book);
            cts_wagon = v.findViewById(R.id.cts_wagon);
            cts_class_subclass = v.findViewById(R.id.cts_class_subclass);
            cts_time = v.findViewById(R.id.cts_time);
            cts_arrive = v.findViewById(R.id.cts_arrive);
            cts_seat = v.findViewById(R.id.cts_seat);
            cts_cashback = v.findViewById(R.id.cts_cashback);
            cts_price = v.findViewById(R.id.cts_price);
            cps_transit = v.findViewById(R.id.cps_transit);
            cra_marker_end = v.findViewById(R.id.cra_marker_end);
            cra_marker_start = v.findViewById(R.id.cra_marker_start);

        }
    }
}
