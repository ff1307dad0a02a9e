/*
 * Shows a dialog with a month calendar limited to a date range, and below it a list of the events
 * in the month on screen. onViewCreated works out the range and the preselected date from the
 * arguments built by setupDefaultBundle. It groups the event records from DataSession by year and
 * month, and hands the range, the event dates and the selection to CalendarAdapter. A month change
 * refreshes EventAdapter through setEvent, and clicking a date inside the range reports it to the
 * closing listener and dismisses the dialog. scroll pages the month view by the month gap between
 * today and the selected date, one delayed step at a time.
 */
package com.bm.sc.bebasbayar.ui.fragment.account;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Mapper;
import com.sch.calendar.CalendarView;
import com.sch.calendar.adapter.VagueAdapter;
import com.sch.calendar.entity.Date;
import com.sch.calendar.listener.OnDateClickedListener;
import com.sch.calendar.listener.OnMonthChangedListener;
import com.sch.calendar.recyclerview.PageRecyclerView;
import com.sch.calendar.recyclerview.SpeedScrollLinearLayoutManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CalendarFragment3 extends BaseDialogFragment {

    /**
     * Range bounds set to the start of their day; they default to today and twelve months ahead,
     * and both CalendarAdapter and the click check read them.
     */
    private Calendar min;
    private Calendar max;

    private RecyclerView rv;
    private EventAdapter adapter;

    /**
     * Event records grouped by a key of year, a dash, then the zero-based Calendar.MONTH, so
     * events in the fifth month of year Y land under "Y-4".
     */
    private HashMap<String, ArrayList<HashMap<String, Object>>> event_data;

    private PageRecyclerView rcvMonth;
    private SpeedScrollLinearLayoutManager manager;

    /**
     * Arguments are positional: min, max and select as epoch milliseconds; a missing or non-Long
     * value is skipped, which leaves the default chosen in onViewCreated.
     */
    @Override
    public Bundle setupDefaultBundle(Object... objects) {
        Bundle bundle = new Bundle();
        bundle.putString("title:tag", "Pilih tanggal");
        if(objects.length>0 && objects[0] instanceof Long)
            bundle.putLong("min", (long)objects[0]);
        if(objects.length>1 && objects[1] instanceof Long)
            bundle.putLong("max", (long)objects[1]);
        if(objects.length>2 && objects[2] instanceof Long)
            bundle.putLong("select", (long)objects[2]);
        return bundle;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.calendar_fragment_3;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        min = Calendar.getInstance();
        max = Calendar.getInstance();
        max.add(Calendar.MONTH, 12);

        Date select = new Date(min.get(Calendar.YEAR), min.get(Calendar.MONTH), min.get(Calendar.DAY_OF_MONTH));

        if(getArguments()!=null) {
            // Only positive values override a default, so a missing key (read as -1) or a zero
            // keeps it.
            if(getArguments().getLong("min", -1)>0)
                min.setTimeInMillis(getArguments().getLong("min"));
            if(getArguments().getLong("max", -1)>0)
                max.setTimeInMillis(getArguments().getLong("max"));
            if(getArguments().getLong("select", -1)>0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(getArguments().getLong("select"));
                select = new Date(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            }
        }

        // Clears hour, minute and second so range checks compare days rather than the moment the
        // dialog opened.
        min.set(Calendar.HOUR_OF_DAY, 0);
        min.set(Calendar.MINUTE, 0);
        min.set(Calendar.SECOND, 0);
        max.set(Calendar.HOUR_OF_DAY, 0);
        max.set(Calendar.MINUTE, 0);
        max.set(Calendar.SECOND, 0);

        // Each stored element is turned back into a string and parsed as a JSON map, and its
        // date_start must follow yyyy-MM-dd HH:mm:ss.
        ArrayList<Object> event_list = Mapper.jsonToList(new DataSession(getActivity()).retrieve("prop:temp:calendar:event:data"));
        event_data = new HashMap<>();

        Calendar calendar = Calendar.getInstance();
        ArrayList<Date> events = new ArrayList<>();

        for (Object object : event_list){
            HashMap<String, Object> event = Mapper.jsonToMap(Var.toString(object, ""));
            calendar.setTime(DateTime.parse(Var.toString(event.get("date_start"), ""), "yyyy-MM-dd HH:mm:ss"));
            Date date = new Date(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // Uses the same key format that setEvent builds from the month on screen.
            String key = date.getYear()+"-"+date.getMonth();
            if(!event_data.containsKey(key))
                event_data.put(key, new ArrayList<HashMap<String, Object>>());
            event_data.get(key).add(event);
            // A day can appear here more than once; CalendarAdapter only asks whether the list
            // contains a day.
            events.add(date);
        }
        rv = view.findViewById(R.id.rv_events);
        adapter = new EventAdapter(new AdapterInvoker<HashMap<String, Object>>() {
            @Override
            public Activity getInvokerActivity() {
                return getActivity();
            }

            @Override
            public void adapterResult(BaseAdapter baseAdapter, HashMap<String, Object> item, int i) {
            }
        });
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(adapter);


        CalendarView calendar_view = view.findViewById(R.id.calendar_view);
        calendar_view.setCanDrag(true);
        calendar_view.setScaleEnable(true);
        calendar_view.setTitleFormat("MMM yyyy", Locale.getDefault());
        calendar_view.setVagueAdapter(new CalendarAdapter(R.layout.calendar_fragment_component_date, events, min, max, select));
        calendar_view.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(Date date) {
                setEvent(date);
            }
        });

        calendar_view.setOnDateClickedListener(new OnDateClickedListener() {

            int colorPrimary = ResourcesCompat.getColor(getActivity().getResources(), R.color.colorPrimary, null);

            @Override
            public void onDateClicked(View item, int year, int month, int dayOfMonth) {
                // Only year, month and day are set, so the time of day stays that of the click:
                // the min day passes because min is at midnight, while the max day normally fails
                // because its time falls after max's midnight.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                if(calendar.getTimeInMillis()>=min.getTimeInMillis() && calendar.getTimeInMillis()<max.getTimeInMillis()) {
                    item.setBackgroundColor(colorPrimary);
                    ((TextView) item.findViewById(R.id.tv_day_of_month)).setTextColor(Color.WHITE);
                    // The listener, when set, receives the chosen Calendar before the dialog
                    // dismisses itself.
                    if (onDialogClosingListener != null)
                        onDialogClosingListener.onDialogClosing(CalendarFragment3.this, calendar);
                    dismiss();
                }
            }
        });

        //scroll calendar
        Calendar now = Calendar.getInstance();
        // Months from the selected date to now: a date two months back gives 2, a date three
        // months ahead gives -3, and the same month gives 0.
        int selisih = (now.get(Calendar.YEAR) - select.getYear()) * 12 + (now.get(Calendar.MONTH) - select.getMonth());
        // Treats the third child of the calendar view as its month pager and gives it a
        // fast-scrolling horizontal layout manager.
        rcvMonth = (PageRecyclerView) calendar_view.getChildAt(2);
        manager = new SpeedScrollLinearLayoutManager(getContext(), SpeedScrollLinearLayoutManager.HORIZONTAL, false);
        manager.fastScroll();
        rcvMonth.setLayoutManager(manager);
        rcvMonth.scrollToPosition(1);
        scroll(selisih);

        now = Calendar.getInstance();
        // Shows the current month's events first; other months load through the month change
        // listener.
        setEvent(new Date(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)));
    }

    private void scroll(final int selisih) {
        // Zero ends the recursion, and each step moves selisih one closer to zero, so the number
        // of steps equals the number of months apart.
        if (selisih == 0) return;

        // step one month per delayed call until the selected month is reached
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if(selisih > 0){
                    // A positive count targets the first visible position and a negative one the
                    // position after it, one page per step.
                    rcvMonth.smoothScrollToPosition(manager.findFirstVisibleItemPosition());
                }else{
                    rcvMonth.smoothScrollToPosition(manager.findFirstVisibleItemPosition()+1);
                }



                // The next step is posted after a delay in milliseconds equal to the screen width
                // in pixels divided by five, which is 216 ms on a 1080-pixel-wide screen.
                if (selisih > 0)
                    scroll(selisih - 1);
                else
                    scroll(selisih + 1);
            }
        }, rcvMonth.getResources().getDisplayMetrics().widthPixels / 5);
    }

    private void setEvent(Date date){
        // Looks up the list for the date's year and month only; the day is ignored, so any date in
        // a month shows that month's events.
        ArrayList<HashMap<String, Object>> events = event_data.get(date.getYear()+"-"+date.getMonth());
        // With no events the list is hidden rather than emptied, so the adapter keeps its previous
        // items while they are out of view.
        if(events!=null && events.size()>0) {
            adapter.updateList(events);
            rv.setVisibility(View.VISIBLE);
        }else
            rv.setVisibility(View.GONE);
    }

    /**
     * Paints the calendar cells: days outside min..max get the divider color, Sundays and event
     * days get red text, and the selected date gets the primary color with white text.
     */
    private class CalendarAdapter extends VagueAdapter<Map<String, Map<String, Object>>> {

        int colorDivider = ResourcesCompat.getColor(getActivity().getResources(), R.color.colorDivider, null);
        int colorPrimary = ResourcesCompat.getColor(getActivity().getResources(), R.color.colorPrimary, null);

        private ArrayList<Date> events;
        private Calendar min, max;
        /**
         * A single Calendar shared by the bind calls, set to the bound day before each range
         * comparison.
         */
        private Calendar cal = Calendar.getInstance();
        private Date select;

        public CalendarAdapter(int layoutRes) {
            super(layoutRes);
        }

        public CalendarAdapter(int layoutRes, ArrayList<Date> events, Calendar min, Calendar max, Date select) {
            super(layoutRes);
            this.events = events;
            this.min = min;
            this.max = max;
            this.select = select;

            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
        }


        @Override
        public void onBindVague(View item, int year, int month, int dayOfMonth) {
            super.onBindVague(item, year, month, dayOfMonth);
        }

        @Override
        public void onBindStartOverflowDate(View item, int year, int month, int dayOfMonth) {
            super.onBindStartOverflowDate(item, year, month, dayOfMonth);
            // Overflow cells show days of the neighbouring months and are greyed only when they
            // fall outside the range.
            cal.set(year, month, dayOfMonth, 0, 0, 0);
            if (cal.before(min) || cal.after(max))
                item.setBackgroundColor(colorDivider);
        }

        @Override
        public void onBindEndOverflowDate(View item, int year, int month, int dayOfMonth) {
            super.onBindEndOverflowDate(item, year, month, dayOfMonth);
            cal.set(year, month, dayOfMonth, 0, 0, 0);
            if (cal.before(min) || cal.after(max))
                item.setBackgroundColor(colorDivider);
        }

        @Override
        public void flagToday(View item) {
            // Replaces the shared cal with the current moment; the today cell is highlighted only
            // when the selected date is today, and otherwise its background is cleared.
            cal = Calendar.getInstance();
            if(select.getYear()==cal.get(Calendar.YEAR) && select.getMonth()==cal.get(Calendar.MONTH) && select.getDayOfMonth()==cal.get(Calendar.DAY_OF_MONTH)){
                item.setBackgroundColor(colorPrimary);
                ((TextView)item.findViewById(R.id.tv_day_of_month)).setTextColor(Color.WHITE);
            }else
                item.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void flagNotToday(View item, Date date) {
            TextView textView = item.findViewById(R.id.tv_day_of_month);
            cal.set(date.getYear(), date.getMonth(), date.getDayOfMonth(), 0, 0, 0);
            if (cal.before(min) || cal.after(max))
                item.setBackgroundColor(colorDivider);

            // Red text marks both Sundays and days found in the event list; all other days get
            // black text.
            if(cal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY || events.contains(date))
                textView.setTextColor(Color.RED);
            else
                textView.setTextColor(Color.BLACK);

            // Checked last, so the selected date's colors override those set above.
            if(date.equals(select)){
                item.setBackgroundColor(colorPrimary);
                ((TextView)item.findViewById(R.id.tv_day_of_month)).setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Lists the events of the month on screen, each row showing the summary and the start date as
     * day and short month.
     */
    private class EventAdapter extends BaseAdapter<HashMap<String, Object>, EventAdapter.ViewHolder>{

        int colorPrimary = ResourcesCompat.getColor(getActivity().getResources(), R.color.colorPrimary, null);

        public EventAdapter(AdapterInvoker<HashMap<String, Object>> adapterInvoker) {
            super(adapterInvoker);
        }

        @Override
        protected boolean isInvokerAccepted(AdapterInvoker<HashMap<String, Object>> adapterInvoker) {
            return true;
        }

        @Override
        protected int getLayoutInflated() {
            return R.layout.component_event;
        }

        @Override
        protected void bindLayoutInflated(ViewHolder viewHolder, int position) {
            HashMap<String, Object> e = getCollection().get(position);
            viewHolder.event_summary.setText(Var.toString(e.get("summary"), "-"));
            // A type of "0", or a missing type, paints the date red; any other type uses the
            // primary color.
            viewHolder.event_date.setTextColor(Var.toString(e.get("type"), "0").equals("0")?Color.RED:colorPrimary);
            // Reformats date_start from yyyy-MM-dd HH:mm:ss to dd-MMM.
            viewHolder.event_date.setText(DateTime.parse(Var.toString(e.get("date_start"), ""), "yyyy-MM-dd HH:mm:ss", "dd-MMM"));
        }

        @Override
        protected ViewHolder getViewHolder(View view, int viewType) {
            return new ViewHolder(view);
        }

        private class ViewHolder extends RecyclerView.ViewHolder {

            TextView event_summary;
            TextView event_date;

            public ViewHolder(View itemView) {
                super(itemView);

                event_date = itemView.findViewById(R.id.event_date);
                event_summary = itemView.findViewById(R.id.event_summary);
            }
        }


    }
}
