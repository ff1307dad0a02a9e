/*
 * Displays event rows held as key-value maps, each showing a short start date coloured by event
 * type and a summary line. The two colours are resolved once in the constructor from the invoker's
 * activity resources and reused on every bind. Any invoker is accepted.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.support.annotation.ColorInt;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;

import java.util.HashMap;

public class EventAdapter
extends BaseAdapter<HashMap<String, Object>, EventAdapter.ViewHolder> {
    private final String FIELD_EVENT_DATE_START  = "date_start";
    private final String FIELD_EVENT_DATE_END    = "date_end";
    private final String FIELD_EVENT_SUMMARY     = "summary";
    /**
     * Resolved from resources once so binding does not look up colours for each row.
     */
    @ColorInt private int red;
    @ColorInt private int accent;
    public EventAdapter(AdapterInvoker<HashMap<String, Object>> invoker) {
        super(invoker);
        red = ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(), R.color.Red, null);
        accent = ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(), R.color.colorAccent, null);
    }
    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<HashMap<String, Object>> invoker) {
        return true;
    }
    @Override
    protected int getLayoutInflated() {
        return R.layout.component_event;
    }
    @Override
    protected ViewHolder getViewHolder(View v, int i) {
        return new ViewHolder(v);
    }
    @Override
    protected void bindLayoutInflated(ViewHolder holder, int position) {
        HashMap<String, Object> hm = getCollection().get(position);
        // Reformats the start value from the full "yyyy-MM-dd HH:mm:ss" pattern to a day number
        // and short month name. A missing value is passed in as an empty string.
        holder.event_date.setText(DateTime.parse(Var.toString(hm.get(FIELD_EVENT_DATE_START), ""), "yyyy-MM-dd HH:mm:ss", "d-MMM"));
        // Only a type equal to the string "0" gets red; every other type value gets the accent
        // colour.
        holder.event_date.setTextColor(hm.get("type").equals("0") ? red : accent);
        // Falls back to "-" when the summary is absent.
        holder.event_summary.setText(Var.toString(hm.get(FIELD_EVENT_SUMMARY), "-"));
    }
    public class ViewHolder
    extends RecyclerView.ViewHolder {
        TextView event_date;
        TextView event_summary;
        public ViewHolder(View itemView) {
            super(itemView);
            event_date = (TextView) itemView.findViewById(R.id.event_date);
            event_summary = (TextView) itemView.findViewById(R.id.event_summary);
        }
    }
}
