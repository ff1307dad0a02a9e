/*
 * Fills a RecyclerView timeline of shipment tracking events, one row per ExpeditionEntity. The
 * view type comes from TimelineView, which works it out from the row's position and the item
 * count, so the holder can set up the marker line once when it is created. Each holder builds a
 * two-piece styled label whose texts are replaced on every bind and then redrawn with display().
 */
package com.bm.sc.bebasbayar.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ExpeditionEntity;
import com.bm.sc.bebasbayar.ui.widget.BabushkaText;
import com.bm.sc.util.format.DateTime;
import com.github.vipulasri.timelineview.TimelineView;

import java.util.List;

public class ExpeditionHistoryAdapter extends RecyclerView.Adapter<ExpeditionHistoryAdapter.ExpeditionHistoryHolder> {

    private Context mContext;
    private List<ExpeditionEntity> mFeedList;

    public ExpeditionHistoryAdapter(List<ExpeditionEntity> feedList) {
        mFeedList = feedList;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends on where the row sits, for example first, last, or in between, so a
        // change in list size can change a row's marker line.
        return TimelineView.getTimeLineViewType(position, getItemCount());
    }

    @Override
    public ExpeditionHistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View attendWrapper = View.inflate(parent.getContext(), R.layout.component_expedition_history, null);
        return new ExpeditionHistoryHolder(attendWrapper, viewType);
    }

    @Override
    public void onBindViewHolder(ExpeditionHistoryHolder holder, int position) {

        ExpeditionEntity data = mFeedList.get(position);
        holder.exp_date_time.setText(DateTime.format(data.getWaktu(), "dd-MM-yyyy HH:mm"));
        holder.exp_pesan.setText(data.getPesan());
        // The literal text "null" is treated like an empty position, and the row hides its
        // position line.
        if (!data.getPosisi().isEmpty() && !data.getPosisi().equalsIgnoreCase("null")) {
            holder.exp_position.setVisibility(View.VISIBLE);
            holder.exp_position.setText(data.getPosisi());
        } else {
            holder.exp_position.setVisibility(View.GONE);
        }

        // Piece 0 holds the status and piece 1 holds the expedition name on a grey badge;
        // display() must follow the setText calls for the new text to render.
        holder.exp_name.getPiece(0).setText(data.getStatus()+" ");
        holder.exp_name.getPiece(1).setText(" "+data.getExp_name()+" ");
        holder.exp_name.display();
    }

    @Override
    public int getItemCount() {
        // A null feed list shows as an empty timeline.
        return (mFeedList != null ? mFeedList.size() : 0);
    }

    class ExpeditionHistoryHolder extends RecyclerView.ViewHolder {
        BabushkaText exp_name;
        TextView exp_date_time, exp_pesan, exp_position;
        TimelineView exp_marker;

        ExpeditionHistoryHolder(View itemView, int viewType) {
            super(itemView);

            exp_name = (BabushkaText) itemView.findViewById(R.id.exp_name);
            // The "-" texts are placeholders that onBindViewHolder replaces; only the styling set
            // here persists.
            exp_name.addPiece(new BabushkaText.Piece.Builder("-")
                    .style(Typeface.BOLD)
                    .textColor(Color.parseColor("#009688"))
                    .build());
            exp_name.addPiece(new BabushkaText.Piece.Builder("-")
                    .backgroundColor(Color.GRAY)
                    .textColor(Color.WHITE)
                    .style(Typeface.BOLD)
                    .build());
            exp_name.display();

            exp_date_time = (TextView) itemView.findViewById(R.id.exp_date_time);
            exp_pesan = (TextView) itemView.findViewById(R.id.exp_pesan);
            exp_position = (TextView) itemView.findViewById(R.id.exp_position);

            exp_marker = (TimelineView) itemView.findViewById(R.id.exp_marker);
            exp_marker.initLine(viewType);
        }
    }

}
