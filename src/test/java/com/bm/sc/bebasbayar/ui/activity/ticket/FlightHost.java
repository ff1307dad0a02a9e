package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.service.BBDownloadManager;
import com.bm.sc.bebasbayar.service.BBTemporaryDataService;
import com.bm.sc.bebasbayar.ui.activity.HomeHost;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.concurrent.Callable;

import standin.Flights;

import static org.robolectric.Shadows.shadowOf;

/** The host's part in the flight tests, on top of AppHost. */
public final class FlightHost {

    private FlightHost() {
    }

    static Flights flights() {
        return Flights.of(AppHost.server());
    }

    /** Logs the demo agent in and opens an entry of the side menu's "Tiket" group. */
    static <T extends Activity> T open(String item, Class<T> screen) {
        final HomeActivitySC home = AppHost.login("BB0001", "123456");
        // Android runs the background refresh the login starts (airports and routes), and a user
        // is slower than it.
        HomeHost.runService(BBTemporaryDataService.class);
        AppHost.waitFor("the background refresh of the routes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DataSession data = new DataSession(home);
                return !data.retrieve("prop:temp:route").isEmpty() && !data.retrieve("prop:temp:route:domestik").isEmpty();
            }
        });
        sideMenu(home, "Tiket", item);
        return AppHost.follow(screen);
    }

    /**
     * Opens the flight form (its favourite route CGK - DPS, today), sets the passengers, searches
     * and waits until every carrier has answered.
     */
    static PesawatScheduleActivity search(int adults, int children) {
        PesawatActivity form = open("Tiket Pesawat", PesawatActivity.class);
        AppHost.waitForText(form.findViewById(R.id.input_origin), "Jakarta (CGK)");
        ((android.widget.Spinner) form.findViewById(R.id.input_passenger_adult)).setSelection(adults - 1);
        ((android.widget.Spinner) form.findViewById(R.id.input_passenger_child)).setSelection(children);
        AppHost.tap(form, R.id.btn_search);
        final PesawatScheduleActivity schedule = AppHost.follow(PesawatScheduleActivity.class);
        AppHost.waitFor("every carrier", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return schedule.findViewById(R.id.plane_control).isShown();
            }
        });
        return schedule;
    }

    /** The demo agent's balance on the server. */
    static long balance() {
        return AppHost.server().accounts.find("BB0001").balance;
    }

    /** The demo agent tops up its balance (a deposit outside the app). */
    static void topUp(long amount) {
        AppHost.server().accounts.credit(AppHost.server().accounts.find("BB0001"), "DEPOSIT", "BB0001", amount, "Deposit uji tiket pesawat");
    }

    /** Waits for a dialog fragment shown by another fragment under the tag, and taps the row with the text. */
    static void choose(final Fragment parent, final String tag, String text) {
        AppHost.waitFor("option list " + tag, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = parent.getChildFragmentManager().findFragmentByTag(tag);
                return f != null && f.getView() != null;
            }
        });
        View options = parent.getChildFragmentManager().findFragmentByTag(tag).getView();
        row((RecyclerView) options.findViewById(R.id.fo_recycler_container), text).performClick();
        idle();
    }

    /** Opens the side menu, taps the group (it expands) and then its item, as the user does. */
    static void sideMenu(BaseActivity activity, String group, String item) {
        AppHost.sideMenu(activity, group, item);
    }

    static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V v = find(((ViewGroup) view).getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until a row of the list shows the text, and returns that row. */
    static View row(final RecyclerView list, final String text) {
        final View[] row = new View[1];
        AppHost.waitFor("row " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                layout(list);
                for (int i = 0; i < list.getChildCount() && row[0] == null; i++) {
                    if (AppHost.visibleText(list.getChildAt(i)).contains(text)) row[0] = list.getChildAt(i);
                }
                return row[0] != null;
            }
        });
        return row[0];
    }

    /** Lays the list out tall enough for every row (it sits in a scroll view on screen). */
    static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
    }

    /** The shown text of every row of the list, in order. */
    static String rows(RecyclerView list) {
        idle();
        layout(list);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) b.append(AppHost.visibleText(list.getChildAt(i))).append("----\n");
        return b.toString();
    }

    /** The text of every dialog shown so far. */
    static String shownDialogs() {
        StringBuilder b = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) b.append(AppHost.visibleText(d.getWindow().getDecorView()));
        return b.toString();
    }

    /** Waits for the app's message dialog with the text, and taps its button. */
    static void confirm(final String text) {
        AppHost.waitFor("dialog " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.dialogText().contains(text);
            }
        });
        AppHost.confirmDialog();
    }

    /** The view of a dialog fragment the activity shows under the tag. */
    static View dialog(final FragmentActivity activity, final String tag) {
        AppHost.waitFor("dialog " + tag, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
                return f != null && f.getView() != null;
            }
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Moves the list's search three days on through its date control, waits for the new list and returns the day. */
    static Calendar searchThreeDaysLater(final PesawatScheduleActivity schedule) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 3);
        AppHost.tap(schedule, R.id.plane_control_date);
        pickDate(dialog(schedule, "TAG"), day);
        AppHost.waitFor("the search on the new date", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return schedule.findViewById(R.id.plane_control).isShown();
            }
        });
        return day;
    }

    /** Taps the day in a CalendarFragment3 dialog (the page of its month is laid out first). */
    static void pickDate(View calendarDialog, Calendar day) {
        com.sch.calendar.CalendarView calendar = find(calendarDialog, com.sch.calendar.CalendarView.class);
        RecyclerView pager = find(calendar, RecyclerView.class);
        Calendar now = Calendar.getInstance();
        int page = 1 + (day.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12 + day.get(Calendar.MONTH) - now.get(Calendar.MONTH);
        pager.scrollToPosition(page);
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.AT_MOST));
        pager.layout(0, 0, 1080, pager.getMeasuredHeight());
        View month = pager.getLayoutManager().findViewByPosition(page);
        View cell = dayCell(month, String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
        cell.performClick();
        idle();
    }

    private static View dayCell(View view, String day) {
        if (view.hasOnClickListeners()) {
            TextView t = view.findViewById(R.id.tv_day_of_month);
            if (t != null && t.getText().toString().equals(day)) return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = dayCell(((ViewGroup) view).getChildAt(i), day);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The last BBDownloadManager intent the app started (null when none), the others dropped. */
    public static Intent startedDownload() {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        Intent last = null;
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (BBDownloadManager.class.getName().equals(intent.getComponent().getClassName())) last = intent;
        }
        return last;
    }

    /** Runs a BBDownloadManager intent, as the host runs an IntentService. */
    public static void run(Intent download) {
        Robolectric.buildIntentService(BBDownloadManager.class, download).create().handleIntent();
    }
}
