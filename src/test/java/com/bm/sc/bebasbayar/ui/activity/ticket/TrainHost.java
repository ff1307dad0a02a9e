package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.concurrent.Callable;

import standin.Trains;

import static org.robolectric.Shadows.shadowOf;

/** The user's part in the train jobs: the menu, the search form, the pickers, the passenger dialogs. */
final class TrainHost {
    private TrainHost() {
    }

    /** Logs in and taps the train menu entry (Railink: "Lainnya", then the Railink entry). */
    static KeretaActivity openTrain(boolean railink) {
        AppHost.ensureBalance("BB0001");
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        if (railink) {
            AppHost.tapText(home, "Lainnya");
            AppHost.tapText(home, home.getString(R.string.app_railink));
        } else {
            AppHost.tapText(home, home.getString(R.string.app_kereta));
        }
        final KeretaActivity form = AppHost.follow(KeretaActivity.class);
        AppHost.waitFor("the station list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return form.findViewById(R.id.train_date_holder).hasOnClickListeners();
            }
        });
        return form;
    }

    /** Fills the search form (destination from the picker, counts from the spinners) and searches. */
    static KeretaScheduleActivity search(KeretaActivity form, String destinationName, int adults, int babies) {
        if (destinationName != null) {
            AppHost.tap(form, R.id.input_destination);
            AppHost.tapText(fragment(form.getSupportFragmentManager(), "route_option").getView(), destinationName);
        }
        ((Spinner) form.findViewById(R.id.input_passenger_adult)).setSelection(adults - 1);
        ((Spinner) form.findViewById(R.id.input_passenger_baby)).setSelection(babies);
        idle();
        AppHost.tap(form, R.id.btn_search);
        return AppHost.follow(KeretaScheduleActivity.class);
    }

    /** Waits for the schedule rows and taps the row showing this train and class text. */
    static void chooseTrain(final KeretaScheduleActivity schedules, String train, String klass) {
        final RecyclerView list = schedules.findViewById(R.id.train_schedule_container);
        AppHost.waitFor("the schedules", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return schedules.findViewById(R.id.train_control).getVisibility() == View.VISIBLE && list.getChildCount() > 0;
            }
        });
        for (int i = 0; i < list.getChildCount(); i++) {
            String text = AppHost.visibleText(list.getChildAt(i));
            if (text.contains(train + "\n") && text.contains(klass)) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + train + " " + klass + " in\n" + AppHost.visibleText(list));
    }

    /** Taps an adult panel, fills the dialog (or takes the first history entry when name is null) and saves. */
    static void adult(KeretaFormActivity form, int index, String name, String id, String phone) {
        ViewGroup panels = form.findViewById(R.id.train_passenger_panel);
        panels.getChildAt(index).performClick();
        idle();
        Fragment tab = fragment(form.getSupportFragmentManager(), "AdultTab");
        View v = tab.getView();
        if (name == null) {
            history(tab);
        } else {
            ((EditText) v.findViewById(R.id.input_name)).setText(name);
            ((EditText) v.findViewById(R.id.input_no_identitas)).setText(id);
            ((EditText) v.findViewById(R.id.input_handphone)).setText(phone);
        }
        v.findViewById(R.id.btn_submit).performClick();
        idle();
    }

    /** Taps the infant panel and takes the first history entry. */
    static void infantFromHistory(KeretaFormActivity form, int adults) {
        ViewGroup panels = form.findViewById(R.id.train_passenger_panel);
        panels.getChildAt(adults).performClick();
        idle();
        Fragment tab = fragment(form.getSupportFragmentManager(), "InfantTab");
        history(tab);
        tab.getView().findViewById(R.id.btn_submit).performClick();
        idle();
    }

    /** "Riwayat": the passenger history from the server, first entry chosen. */
    static void history(Fragment tab) {
        tab.getView().findViewById(R.id.passenger_history).performClick();
        Fragment list = fragment(tab.getChildFragmentManager(), "passenger_history_option");
        final RecyclerView rv = list.getView().findViewById(R.id.fo_recycler_container);
        AppHost.waitFor("the history", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rv.getChildCount() > 0;
            }
        });
        rv.getChildAt(0).performClick();
        idle();
    }

    /**
     * From the start to the booking screen: 2 adults (one from the history) and 1 infant (from the
     * history) on FAJAR NUSANTARA, Ekonomi, Gambir - Yogyakarta, today.
     */
    static KeretaBookingActivity book() {
        return book("FAJAR NUSANTARA");
    }

    /** As book(), on this train's Ekonomi class. */
    static KeretaBookingActivity book(String train) {
        KeretaScheduleActivity schedules = search(openTrain(false), "Yogyakarta (YK)", 2, 1);
        chooseTrain(schedules, train, "Ekonomi");
        KeretaFormActivity form = AppHost.follow(KeretaFormActivity.class);
        adult(form, 0, null, null, null);
        adult(form, 1, "Rina Wulandari", "3273015505900002", "081355556666");
        infantFromHistory(form, 2);
        AppHost.tap(form, R.id.btn_book);
        confirm("Booking berhasil");
        return AppHost.follow(KeretaBookingActivity.class);
    }

    /** The booking the server keeps under the code the booking screen shows. */
    static Trains.Booking booking(KeretaBookingActivity screen) {
        String code = ((TextView) screen.findViewById(R.id.booking_code)).getText().toString();
        Trains.Booking b = Trains.bookings(AppHost.server()).get(code);
        if (b == null) throw new AssertionError("no booking " + code + " on the server");
        return b;
    }

    /** Picks a day in the calendar dialog (CalendarFragment3) shown under this tag. */
    static void pickDate(AppCompatActivity activity, String tag, Calendar day) {
        View view = fragment(activity.getSupportFragmentManager(), tag).getView();
        ViewGroup calendar = view.findViewById(R.id.calendar_view);
        RecyclerView months = (RecyclerView) calendar.getChildAt(2);
        Calendar now = Calendar.getInstance();
        int page = 1 + (day.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12 + day.get(Calendar.MONTH) - now.get(Calendar.MONTH);
        months.scrollToPosition(page);
        idle();
        View month = months.findViewHolderForAdapterPosition(page).itemView;
        View cell = AppHost.clickable(month, String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
        if (cell == null) throw new AssertionError("no day " + day.getTime());
        cell.performClick();
        idle();
    }

    /** The text of the app's latest dialog (the SweetAlert message). */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : AppHost.visibleText(dialog.getWindow().getDecorView());
    }

    /** Waits for a dialog that shows this text, and taps its confirm button. */
    static String confirm(final String expected) {
        try {
            AppHost.waitFor("a dialog with " + expected, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    Dialog d = ShadowDialog.getLatestDialog();
                    return d != null && d.isShowing() && dialogText().contains(expected);
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; the dialog shows: " + dialogText(), e);
        }
        String text = dialogText();
        AppHost.confirmDialog();
        return text;
    }

    /** Hands the result of a finished activity to the one that started it for a result. */
    static void deliverResult(Activity caller, Activity finished) {
        Intent data = shadowOf(finished).getResultIntent();
        shadowOf(caller).receiveResult(new Intent(caller, finished.getClass()), shadowOf(finished).getResultCode(), data);
        idle();
    }

    static Fragment fragment(final FragmentManager fm, final String tag) {
        AppHost.waitFor("dialog " + tag, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = fm.findFragmentByTag(tag);
                return f != null && f.getView() != null && f.getView().isShown();
            }
        });
        return fm.findFragmentByTag(tag);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
