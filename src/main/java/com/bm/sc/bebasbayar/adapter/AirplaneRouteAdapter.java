/*
 * Shows a flight itinerary as a vertical timeline in a RecyclerView, one row per
 * AirplaneRouteEntity in the list given to the constructor. Each row's timeline position type
 * (from TimelineView) is both its RecyclerView view type and the line shape the holder draws. The
 * entity's own view_type then picks which section of the shared row layout is filled and shown,
 * and which of the four marker drawables is used. The list is held by reference, so the caller's
 * changes to it show up after the usual notify calls.
 */
package com.bm.sc.bebasbayar.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.AirplaneRouteEntity;
import com.github.vipulasri.timelineview.TimelineView;

import java.util.ArrayList;

public class AirplaneRouteAdapter extends RecyclerView.Adapter<AirplaneRouteAdapter.AirplaneRouteViewHolder> {
    private ArrayList<AirplaneRouteEntity> master_data;

    /**
     * Loaded once in the constructor and shared by every row, so binding never reloads drawables.
     */
    private final Drawable airport, depart, arrive, transite;

    public AirplaneRouteAdapter(Context context, ArrayList<AirplaneRouteEntity> master_data) {
        this.master_data = master_data;

        airport = ContextCompat.getDrawable(context, R.drawable.bb_marker_airport_full);
        depart = ContextCompat.getDrawable(context, R.drawable.bb_marker_airplane_depart);
        arrive = ContextCompat.getDrawable(context, R.drawable.bb_marker_airplane_arrive);
        transite = ContextCompat.getDrawable(context, R.drawable.bb_marker_transite);
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on position and row count, so RecyclerView reuses a holder only
        // for a row of the same timeline position, whose line shape was fixed in the holder
        // constructor.
        return TimelineView.getTimeLineViewType(position, getItemCount());
    }

    @Override
    public AirplaneRouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.component_route_airline, null);
        return new AirplaneRouteViewHolder(view, viewType);
    }

    @Override
    public int getItemCount() {
        return master_data.size();
    }

    @Override
    public void onBindViewHolder(AirplaneRouteViewHolder holder, int position) {
        AirplaneRouteEntity entity = master_data.get(position);
        boolean is_depart = entity.getView_type() == 1;
        boolean is_arrive = entity.getView_type() == 2;

        // view type 0: airline header, 1: departure, 2: arrival, 3: transit info
        if (entity.getView_type() == 0) {
            // An airline header that is the first or only row of the timeline (types 1 or 3) gets
            // the airport marker; a header further down marks a change of plane and gets the
            // transit marker.
            holder.cra_marker.setMarker(getItemViewType(position) == 1 || getItemViewType(position) == 3 ? airport : transite);
            holder.cra_airline_icon.setImageResource(entity.getAirline_logo());
            holder.cra_airline_name.setText(entity.getAirline());
        } else if (is_depart || is_arrive) {
            holder.cra_marker.setMarker(is_depart ? depart : arrive);
            holder.cra_time.setText(entity.getTime());
            holder.cra_flight.setText(entity.getFlight_number());
            holder.cra_airport.setText(entity.getAirport());
        } else {
            // Any view_type other than 0, 1 or 2 lands here; the last row of the timeline (type 2)
            // shows the airport marker, others the transit marker.
            holder.cra_marker.setMarker(getItemViewType(position) == 2 ? airport : transite);
            holder.cra_info.setText(entity.getVoid_info());
        }

        // Every section's visibility is set on each bind because holders are recycled; without
        // this a row would keep the sections of the entity it showed before. The time stays
        // INVISIBLE rather than GONE, so it still takes up its space.
        holder.cra_time.setVisibility((is_depart || is_arrive) ? View.VISIBLE : View.INVISIBLE);
        holder.cra_airline.setVisibility(entity.getView_type() == 0 ? View.VISIBLE : View.GONE);
        holder.cra_route.setVisibility((is_depart || is_arrive) ? View.VISIBLE : View.GONE);
        // The info section shows only for view_type 3, even though the else branch above also
        // fills it for other unknown types.
        holder.cra_void.setVisibility(entity.getView_type() == 3 ? View.VISIBLE : View.GONE);
    }

    static class AirplaneRouteViewHolder extends RecyclerView.ViewHolder {

        ImageView cra_airline_icon;
        TextView cra_airline_name, cra_time, cra_flight, cra_airport, cra_info;
        View cra_airline, cra_route, cra_void;
        TimelineView cra_marker;

        AirplaneRouteViewHolder(View itemView, int viewType) {
            super(itemView);

            cra_airline_icon = (ImageView) itemView.findViewById(R.id.cra_airline_icon);
            cra_marker = (TimelineView) itemView.findViewById(R.id.cra_marker);
            // The line shape is set once here from the timeline type and is never changed on
            // rebind.
            cra_marker.initLine(viewType);
            cra_time = (TextView) itemView.findViewById(R.id.cra_time);
            cra_flight = (TextView) itemView.findViewById(R.id.cra_flight);
            cra_airport = (TextView) itemView.findViewById(R.id.cra_airport);
            cra_info = (TextView) itemView.findViewById(R.id.cra_info);
            cra_airline_name = (TextView) itemView.findViewById(R.id.cra_airline_name);
            cra_route = itemView.findViewById(R.id.cra_route);
            cra_void = itemView.findViewById(R.id.cra_void);
            cra_airline = itemView.findViewById(R.id.cra_airline);
        }
    }
}
