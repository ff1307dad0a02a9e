// Stand-in for the calendar library com.sch.calendar (not served here): a month calendar. Its children
// are the month title (0), the weekday row (1) and the PageRecyclerView (2) that pages the months
// sideways; it reports the month turned to and the day tapped.
package com.sch.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sch.calendar.adapter.VagueAdapter;
import com.sch.calendar.entity.Date;
import com.sch.calendar.listener.OnDateClickedListener;
import com.sch.calendar.listener.OnMonthChangedListener;
import com.sch.calendar.recyclerview.PageRecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Page 0 is the month before the current one, page 1 the current month, then ten years of
 * months after it. A page shows six weeks starting on Sunday.
 */
public class CalendarView extends LinearLayout {

    private static final int MONTHS_AHEAD = 120;
    private static final String[] WEEK_DAYS = {"Min", "Sen", "Sel", "Rab", "Kam", "Jum", "Sab"};

    private final TextView titleView;
    private final PageRecyclerView monthPager;
    private final int baseYear, baseMonth;
    private SimpleDateFormat titleFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
    private VagueAdapter<?> vagueAdapter;
    private OnMonthChangedListener monthChangedListener;
    private OnDateClickedListener dateClickedListener;
    private int currentPage = 1;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        Calendar now = Calendar.getInstance();
        baseYear = now.get(Calendar.YEAR);
        baseMonth = now.get(Calendar.MONTH);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(pad, pad, pad, pad);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout weekBar = new LinearLayout(context);
        for (String day : WEEK_DAYS) {
            TextView tv = new TextView(context);
            tv.setText(day);
            tv.setGravity(Gravity.CENTER);
            weekBar.addView(tv, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(weekBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        monthPager = new PageRecyclerView(context);
        monthPager.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        monthPager.setAdapter(new MonthAdapter());
        new PagerSnapHelper().attachToRecyclerView(monthPager);
        monthPager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) onPageSettled();
            }
        });
        addView(monthPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        monthPager.scrollToPosition(currentPage);
        updateTitle();
    }

    public void setCanDrag(boolean canDrag) {
        monthPager.setCanDrag(canDrag);
    }

    /**
     * Kept for the callers; the month view has one fixed size here.
     */
    public void setScaleEnable(boolean scaleEnable) {
    }

    public void setTitleFormat(String pattern, Locale locale) {
        titleFormat = new SimpleDateFormat(pattern, locale);
        updateTitle();
    }

    public void setVagueAdapter(VagueAdapter<?> adapter) {
        vagueAdapter = adapter;
        monthPager.getAdapter().notifyDataSetChanged();
    }

    public void setOnMonthChangedListener(OnMonthChangedListener listener) {
        monthChangedListener = listener;
    }

    public void setOnDateClickedListener(OnDateClickedListener listener) {
        dateClickedListener = listener;
    }

    private Calendar monthOf(int page) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(baseYear, baseMonth, 1);
        c.add(Calendar.MONTH, page - 1);
        return c;
    }

    private void updateTitle() {
        titleView.setText(titleFormat.format(monthOf(currentPage).getTime()));
    }

    /**
     * The page whose middle is nearest the middle of the pager becomes the current month.
     */
    private void onPageSettled() {
        int center = monthPager.getWidth() / 2, best = -1, bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < monthPager.getChildCount(); i++) {
            View child = monthPager.getChildAt(i);
            int distance = Math.abs((child.getLeft() + child.getRight()) / 2 - center);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = monthPager.getChildAdapterPosition(child);
            }
        }
        if (best < 0 || best == currentPage) return;
        currentPage = best;
        updateTitle();
        Calendar month = monthOf(currentPage);
        if (monthChangedListener != null)
            monthChangedListener.onMonthChanged(new Date(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1));
    }

    private View makeCell(ViewGroup row, final int year, final int month, final int day, int place, boolean today) {
        View cell;
        if (vagueAdapter != null) {
            cell = LayoutInflater.from(getContext()).inflate(vagueAdapter.getLayoutRes(), row, false);
        } else {
            TextView tv = new TextView(getContext());
            tv.setGravity(Gravity.CENTER);
            cell = tv;
        }
        ViewGroup.LayoutParams inflated = cell.getLayoutParams();
        cell.setLayoutParams(new LayoutParams(0, inflated != null ? inflated.height : ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (vagueAdapter == null) {
            ((TextView) cell).setText(String.valueOf(day));
            if (place != 0) cell.setAlpha(0.4f);
        } else {
            vagueAdapter.onBindVague(cell, year, month, day);
            if (place < 0) vagueAdapter.onBindStartOverflowDate(cell, year, month, day);
            else if (place > 0) vagueAdapter.onBindEndOverflowDate(cell, year, month, day);
            else if (today) vagueAdapter.flagToday(cell);
            else vagueAdapter.flagNotToday(cell, new Date(year, month, day));
        }
        if (place == 0) {
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dateClickedListener != null) dateClickedListener.onDateClicked(v, year, month, day);
                }
            });
        }
        return cell;
    }

    private class MonthAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return MONTHS_AHEAD + 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout page = new LinearLayout(parent.getContext());
            page.setOrientation(VERTICAL);
            page.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(page) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LinearLayout page = (LinearLayout) holder.itemView;
            page.removeAllViews();
            Calendar month = monthOf(position);
            int shownMonth = month.get(Calendar.MONTH);
            Calendar now = Calendar.getInstance();
            Calendar day = (Calendar) month.clone();
            day.add(Calendar.DATE, -(day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
            for (int week = 0; week < 6; week++) {
                LinearLayout row = new LinearLayout(getContext());
                for (int i = 0; i < 7; i++) {
                    int y = day.get(Calendar.YEAR), m = day.get(Calendar.MONTH), d = day.get(Calendar.DAY_OF_MONTH);
                    int place = m == shownMonth ? 0 : (day.before(month) ? -1 : 1);
                    boolean today = y == now.get(Calendar.YEAR) && m == now.get(Calendar.MONTH) && d == now.get(Calendar.DAY_OF_MONTH);
                    row.addView(makeCell(row, y, m, d, place, today));
                    day.add(Calendar.DATE, 1);
                }
                page.addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }
}
