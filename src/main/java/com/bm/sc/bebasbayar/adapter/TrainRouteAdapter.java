/*
 * Shows a list of TrainRouteEntity rows in a RecyclerView as a vertical timeline, using one shared
 * row layout for every row. getItemViewType asks TimelineView for a line type based only on the
 * row's position and the list size. onCreateViewHolder hands that type to the holder, which sets
 * the marker's line once when the holder is created. onBindViewHolder then fills the row from the
 * entity's own view_type, which picks the marker drawable, the text fields and the visible
 * sub-views. The list is kept by reference, and the four marker drawables are loaded once and
 * shared by all rows.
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
import com.bm.sc.bebasbayar.adapter.entity.TrainRouteEntity;
import com.github.vipulasri.timelineview.TimelineView;

import java.util.ArrayList;

public class TrainRouteAdapter extends RecyclerView.Adapter<TrainRouteAdapter.TrainRouteViewHolder> {
    private ArrayList<TrainRouteEntity> master_data;
    /**
     * station and duration load the same drawable resource, so train rows and duration rows show
     * the same marker image.
     */
    private final Drawable station, duration, depart, arrive;

    public TrainRouteAdapter(Context context, ArrayList<TrainRouteEntity> master_data) {
        this.master_data = master_data;
        station = ContextCompat.getDrawable(context, R.drawable.bb_marker_station_full);
        duration = ContextCompat.getDrawable(context, R.drawable.bb_marker_station_full);
        depart = ContextCompat.getDrawable(context, R.drawable.bb_marker_train_depart);
        arrive = ContextCompat.getDrawable(context, R.drawable.bb_marker_train_arrive);
    }

    @Override
    public int getItemViewType(int position) {
        // The line shape depends on position and item count, so the first, middle and last rows
        // can get different line shapes. Holders are only reused for rows with the same shape.
        return TimelineView.getTimeLineViewType(position, getItemCount());
    }

    @Override
    public TrainRouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null root, so the layout_ attributes on the row layout's root are not
        // applied against the RecyclerView.
        View view = View.inflate(parent.getContext(), R.layout.component_route_train, null);
        return new TrainRouteViewHolder(view, viewType);
    }

    @Override
    public int getItemCount() {
        return master_data.size();
    }

    @Override
    public void onBindViewHolder(TrainRouteViewHolder holder, int position) {
        TrainRouteEntity entity = master_data.get(position);

        // view_type 1 is a departure and 2 is an arrival. 3 is a train row, and any other value
        // falls through to the duration branch.
        final boolean depart_arrive = entity.getView_type() == 1;
        final boolean is_arrive = entity.getView_type() == 2;

        // Each branch sets only its own fields. Fields from an earlier bind stay on a reused
        // holder, so the visibility rules below must hide them.
        if(entity.getView_type() == 3) {
            holder.crt_marker.setMarker(station);
            holder.crt_time.setText(entity.getTime());
            holder.crt_train_icon.setImageResource(entity.getTrain_logo());
            holder.crt_train_name.setText(entity.getTrain());
        } else if(depart_arrive || is_arrive) {
            holder.crt_marker.setMarker(depart_arrive ? depart : arrive);
            holder.crt_time.setText(entity.getTime());
            holder.crt_station_code.setText(entity.getStation_code());
            holder.crt_station.setText(entity.getStation());
        } else {
            holder.crt_marker.setMarker(duration);
            holder.crt_info.setText(entity.getDuration_info());
        }

        // Every visibility is reset on each bind because a holder can be reused for any entity
        // type. Traced: type 0 hides time, train and card and shows void; types 1 and 2 show time
        // and card; type 3 shows time and train and hides the card.
        holder.crt_time.setVisibility(entity.getView_type() != 0 ? View.VISIBLE : View.INVISIBLE);
        holder.crt_train.setVisibility(entity.getView_type() == 3 ? View.VISIBLE : View.INVISIBLE);
        holder.crt_card.setVisibility(!depart_arrive && !is_arrive ? View.GONE : View.VISIBLE);
        holder.crt_void.setVisibility(entity.getView_type() != 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Looks up every sub-view once at creation, so a bind does not search the view tree. initLine
     * fixes the marker's line for the holder's lifetime.
     */
    static class TrainRouteViewHolder extends RecyclerView.ViewHolder {
        ImageView crt_train_icon;
        TimelineView crt_marker;
        TextView crt_time, crt_train_name, crt_info, crt_station_code, crt_station;
        View crt_train, crt_card, crt_void;

        TrainRouteViewHolder(View itemView, int viewType) {
            super(itemView);
            crt_train_icon = (ImageView) itemView.findViewById(R.id.crt_train_icon);
            crt_marker = (TimelineView) itemView.findViewById(R.id.crt_marker);
            crt_marker.initLine(viewType);
            crt_time = (TextView) itemView.findViewById(R.id.crt_time);
            crt_train_name = (TextView) itemView.findViewById(R.id.crt_train_name);
            crt_info = (TextView) itemView.findViewById(R.id.crt_info);
            crt_station_code = (TextView) itemView.findViewById(R.id.crt_station_code);
            crt_station = (TextView) itemView.findViewById(R.id.crt_station);
            crt_train = itemView.findViewById(R.id.crt_train);
            crt_card = itemView.findViewById(R.id.crt_card);
            crt_void = itemView.findViewById(R.id.crt_void);
        }
    }
}
