/*
 * Lists selectable time-of-day slots as checkable rows and derives an hour range from the slots
 * that are checked. times() provides the four standard slots. A row click flips its entity's flag
 * and checkbox directly. getMin and getMax scan the live collection, so they reflect every click
 * at once. reset restores all slots to the state chosen in the constructor.
 */
package com.bm.sc.bebasbayar.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;

import java.util.ArrayList;

public class TimesAdapter extends BaseAdapter<TimesAdapter.TimeEntity, TimesAdapter.TimeViewHolder> {

    /**
     * State that reset applies to every slot; false unless the two-argument constructor sets it.
     */
    private boolean defaultChecked = false;

    public TimesAdapter(AdapterInvoker<TimeEntity> invoker) {
        super(invoker);
    }

    public TimesAdapter(AdapterInvoker<TimeEntity> invoker, boolean checked) {
        this(invoker);
        this.defaultChecked = checked;
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<TimeEntity> invoker) {
        return true;
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_pesawat_schedule_filter_time;
    }

    @Override
    protected TimeViewHolder getViewHolder(View view, int viewType) {
        return new TimeViewHolder(view);
    }

    @Override
    protected void bindLayoutInflated(final TimeViewHolder holder, int position) {
        final TimeEntity timeEntity = getItem(position);
        holder.checkbox.setChecked(timeEntity.isChecked());
        holder.label.setText(timeEntity.getLabel());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entity and the checkbox are updated directly, so no notifyDataSetChanged is
                // needed for a single toggle.
                timeEntity.setChecked(!timeEntity.isChecked());
                holder.checkbox.setChecked(timeEntity.isChecked());
            }
        });
    }

    /**
     * Returns the earliest start among checked slots, or -1 if none is checked; for example, slots
     * 6-12 and 18-23 checked give 6.
     */
    public int getMin() {
        int res = -1;
        for (TimeEntity entity : getCollection()) {
            if (entity.isChecked()) {
                if (res < 0 || entity.getTimeStart() < res) {
                    res = entity.getTimeStart();
                }
            }
        }
        return res;
    }

    /**
     * Returns the latest end among checked slots, or -1 if none is checked.
     */
    public int getMax() {
        int res = -1;
        for (TimeEntity entity : getCollection()) {
            if (entity.isChecked()) {
                if (res < 0 || entity.getTimeEnd() > res) {
                    res = entity.getTimeEnd();
                }
            }
        }
        // The last slot stores 23 as its end, so the range is reported as ending at 24; for
        // example, slots 6-12 and 18-23 checked give 24.
        return res == 23 ? 24 : res;
    }

    public void reset() {
        // Sets every slot to defaultChecked and redraws all rows.
        checkAll(defaultChecked);
    }

    void checkAll(boolean value) {
        for (TimeEntity entity : getCollection()) {
            entity.setChecked(value);
        }
        notifyDataSetChanged();
    }

    public static ArrayList<TimeEntity> times() {
        ArrayList<TimeEntity> timeEntities = new ArrayList<>();
        timeEntities.add(new TimeEntity(0, 6, "00.00 - 06.00"));
        timeEntities.add(new TimeEntity(6, 12, "06.00 - 12.00"));
        timeEntities.add(new TimeEntity(12, 18, "12.00 - 18.00"));
        // Ends at 23 although its label reads 00.00; getMax turns this 23 into 24.
        timeEntities.add(new TimeEntity(18, 23, "18.00 - 00.00"));
        return timeEntities;
    }

    public class TimeViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkbox;
        TextView label;

        TimeViewHolder(View itemView) {
            super(itemView);
            checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
            label = (TextView) itemView.findViewById(R.id.label);
        }
    }

    public static class TimeEntity {
        private int timeStart;
        private int timeEnd;
        private String label;
        private boolean checked = false;

        public TimeEntity(int timeStart, int timeEnd, String label) {
            this.timeStart = timeStart;
            this.timeEnd = timeEnd;
            this.label = label;
        }

        public int getTimeEnd() {
            return timeEnd;
        }

        public int getTimeStart() {
            return timeStart;
        }

        public String getLabel() {
            return label;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }
}
