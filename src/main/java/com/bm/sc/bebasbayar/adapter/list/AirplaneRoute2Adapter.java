/*
 * Binds flight legs into route rows showing airline, flight number, departure and arrival times
 * and airports, and flight duration. Each leg is an AirplaneRoute2Entity pairing a departure point
 * with an arrival point. Every row after the first also shows a transit note with the layover
 * since the previous leg ended. The duration is adjusted for time zones: both airports are mapped
 * to provinces using a city list kept in DataSession under "prop:temp:city", and TicketingHelper
 * turns the two provinces into an hour offset.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.AirplaneRoute2Entity;
import com.bm.sc.bebasbayar.adapter.entity.AirplaneRouteEntity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.TicketingHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.setting.session.DataSession;

public class AirplaneRoute2Adapter extends BaseAdapter<AirplaneRoute2Entity, AirplaneRoute2Adapter.AirplaneRouteViewHolder>
{
    /**
     * Used both to read the stored city list and to compute the time-zone offset.
     */
    private DataSession session;

    public AirplaneRoute2Adapter(AdapterInvoker<AirplaneRoute2Entity> invoker)
    {
        super(invoker);

        session = new DataSession(invoker.getInvokerActivity());
    }

    @Override
    protected AirplaneRouteViewHolder getViewHolder(View layoutInflated, int viewType)
    {
        return new AirplaneRouteViewHolder(layoutInflated);
    }

    @Override
    protected void bindLayoutInflated(AirplaneRouteViewHolder holder, int position)
    {
        AirplaneRoute2Entity pkg = collection.get(position);
        AirplaneRouteEntity first = pkg.getDeparture();
        AirplaneRouteEntity last = pkg.getArrival();

        String duration1 = null;

        // A null or empty previous-leg time leaves the layover text blank instead of being passed
        // to getDuration.
        if (first.getPrevious_route_last_time() == null || first.getPrevious_route_last_time().equals(""))
        {
            duration1 = "";
        }
        else
        {
            // Layover runs from the previous leg's last time to this leg's departure time.
            duration1 = TicketingHelper.getDuration(first.getPrevious_route_last_time(), first.getTime());
        }

        holder.cra_maskapai_icon.setImageResource(pkg.getAirline_logo());
        holder.cra_maskapai_name.setText(pkg.getAirline() + " " + pkg.getFlight_number());

        // Only rows after the first are transits. Row 0 hides the note, although its text is still
        // set below.
        holder.cra_transite.setVisibility((position > 0) ? View.VISIBLE : View.GONE);
        holder.cra_transite.setText(invoker.getInvokerActivity().getString(R.string.plane_transit_note, first.getAirport()) + " " + duration1);

        holder.cra_route_start.setText(first.getTime() + "\n" + first.getAirport());
        holder.cra_route_end.setText(last.getTime() + "\n" + last.getAirport());

        // Both airports are looked up in the same stored city list, so the offset compares this
        // leg's two ends.
        String source = session.retrieve("prop:temp:city");
        int depatureProvince = MessageParser.getProvinceByCity(source, first.getAirport());
        int destinationProvince = MessageParser.getProvinceByCity(source, last.getAirport());

        // The hour offset between departure and arrival provinces goes into getDuration, so times
        // given in different zones yield the flight length instead of the raw clock difference.
        int deltaTimezoneHour = TicketingHelper.getSelisihWaktu(this.session, depatureProvince, destinationProvince);
        holder.cra_duration.setText(TicketingHelper.getDuration(first.getTime(), last.getTime(), deltaTimezoneHour));
    }

    @Override
    protected int getLayoutInflated()
    {
        return R.layout.component_route_airline_2;
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<AirplaneRoute2Entity> invoker)
    {
        // Accepts any invoker that has an activity.
        return invoker.getInvokerActivity() != null;
    }

    /**
     * Looks up the row's views once, so each rebind only sets values.
     */
    static class AirplaneRouteViewHolder extends RecyclerView.ViewHolder
    {
        ImageView cra_maskapai_icon;
        TextView cra_transite;
        TextView cra_maskapai_name;
        TextView cra_route_start;
        TextView cra_route_end;
        TextView cra_duration;

        AirplaneRouteViewHolder(View itemView)
        {
            super(itemView);

            cra_maskapai_icon = itemView.findViewById(R.id.cra_maskapai_icon);
            cra_transite = itemView.findViewById(R.id.cra_transite);
            cra_maskapai_name = itemView.findViewById(R.id.cra_maskapai_name);
            cra_route_start = itemView.findViewById(R.id.cra_route_start);
            cra_route_end = itemView.findViewById(R.id.cra_route_end);
            cra_duration = itemView.findViewById(R.id.cra_duration);
        }
    }
}
