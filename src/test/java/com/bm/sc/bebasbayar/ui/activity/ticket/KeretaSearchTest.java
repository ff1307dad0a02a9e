/*
 * Checks the train search form opened from the side menu, for regular trains and for Railink, and
 * the schedule list that the search opens. The tests cover the extras the search passes on, the
 * form's own checks, a search on another date narrowed by a departure-time filter, and how a
 * sold-out class is handled. Every test goes through TrainHost.openTrain and TrainHost.search,
 * then reads the schedule list as one block of visible text.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The search form from the menu (train and Railink), the schedules, the availability of a class. */
@RunWith(RobolectricTestRunner.class)
public class KeretaSearchTest {

    private static String today() {
        // Today's date as yyyyMMdd, the same form in which the search extras carry the date.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private static String rows(KeretaScheduleActivity schedules) {
        // Joins the visible text of every schedule row, so an assertion can match a whole card by
        // its lines joined with newlines.
        return AppHost.visibleText(schedules.findViewById(R.id.train_schedule_container));
    }

    @Test
    public void searchFromTheMenuOpensTheSchedules() {
        KeretaActivity form = TrainHost.openTrain(false);
        // the preset route of the config, named from the server's station list
        assertEquals("Gambir", ((TextView) form.findViewById(R.id.input_origin)).getText().toString());

        KeretaScheduleActivity schedules = TrainHost.search(form, "Yogyakarta (YK)", 2, 1);

        Bundle extras = schedules.getIntent().getExtras();
        assertEquals("GMR", extras.getString("10"));
        assertEquals("YK", extras.getString("11"));
        // The 2 adults and 1 infant passed to search come back under "18" and "20", and "85" holds
        // their sum, 3.
        assertEquals(today(), extras.getString("12"));
        assertEquals(2, extras.getInt("18"));
        assertEquals(1, extras.getInt("20"));
        assertEquals(3, extras.getInt("85"));
        assertEquals("Gambir - Yogyakarta", schedules.getTitle().toString());
    }

    @Test
    public void searchFormChecks() {
        KeretaActivity form = TrainHost.openTrain(false);
        AppHost.tap(form, R.id.input_destination);
        AppHost.tapText(TrainHost.fragment(form.getSupportFragmentManager(), "route_option").getView(), "Gambir (GMR)");
        AppHost.tap(form, R.id.btn_search);
        // The destination was set to Gambir, which is also the origin, so the search is refused.
        assertTrue(TrainHost.dialogText(), TrainHost.dialogText().contains("Stasiun asal dan tujuan tidak boleh sama."));

        ((Spinner) form.findViewById(R.id.input_passenger_baby)).setSelection(2);
        TrainHost.idle();
        // Selecting index 2 of the infant spinner makes the infant warning visible.
        assertEquals(View.VISIBLE, form.findViewById(R.id.passenger_baby_warning).getVisibility());
    }

    @Test
    public void railinkFromTheMenuHasItsFixedRoute() {
        KeretaActivity form = TrainHost.openTrain(true);
        assertEquals("Cari tiket Railink", ((TextView) form.findViewById(R.id.train_header)).getText().toString());
        assertEquals("Medan", ((TextView) form.findViewById(R.id.input_origin)).getText().toString());
        assertEquals("Bandara Kualanamu", ((TextView) form.findViewById(R.id.input_destination)).getText().toString());
        // With no click listener on the destination, the Railink route can't be changed from this
        // form.
        assertFalse(form.findViewById(R.id.input_destination).hasOnClickListeners());

        // Null is passed as the destination because the Railink route is fixed.
        KeretaScheduleActivity schedules = TrainHost.search(form, null, 1, 0);
        TrainHost.chooseTrain(schedules, "ARS KUALANAMU PAGI", "Eksekutif");
        String rows = rows(schedules);
        // The Railink results list only Railink trains; the later SIANG run is sold out and shows
        // no price.
        assertTrue(rows, rows.contains("ARS KUALANAMU SIANG\nEksekutif - Subklas R\n12:10 - MDN\n12:47 - KNM\n0j 37m\nKursi Habis"));
        assertFalse(rows, rows.contains("FAJAR NUSANTARA"));
        KeretaFormActivity booking = AppHost.follow(KeretaFormActivity.class);
        assertEquals("R1 - ARS KUALANAMU PAGI", ((TextView) booking.findViewById(R.id.crt_train_name)).getText().toString());
    }

    @Test
    public void schedulesOfAnotherDateFilteredByDepartureTime() {
        KeretaScheduleActivity schedules = TrainHost.search(TrainHost.openTrain(false), "Yogyakarta (YK)", 1, 0);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 3);
        AppHost.tap(schedules, R.id.train_control_date);
        // The date is picked in the dialog tagged "TAG" that the date control opens. The same day,
        // as yyyyMMdd, is expected later in the booking form's extras.
        TrainHost.pickDate(schedules, "TAG", day);
        String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime());
        TrainHost.chooseTrain(schedules, "FAJAR NUSANTARA", "Eksekutif");
        String rows = rows(schedules);
        // seats of that day: 168 in Ekonomi less 10 sold, 96 in Eksekutif less 6, Bisnis sold out
        assertTrue(rows, rows.contains("FAJAR NUSANTARA\nEkonomi - Subklas Q\n06:00 - GMR\n10:15 - YK\n4j 15m\nSisa Kursi: 158\n"
                + "Rp 120.000 /org\nCashback sampai Rp. 1000"));
        assertTrue(rows, rows.contains("Eksekutif - Subklas A\n06:00 - GMR\n10:15 - YK\n4j 15m\nSisa Kursi: 90\nRp 350.000 /org\nCashback sampai Rp. 3000"));
        assertTrue(rows, rows.contains("Bisnis - Subklas C\n06:00 - GMR\n10:15 - YK\n4j 15m\nKursi Habis\nRp 250.000 /org"));
        assertTrue(rows, rows.contains("MALAM MANDIRI"));

        AppHost.tap(schedules, R.id.train_control_filter);
        View filter = TrainHost.fragment(schedules.getSupportFragmentManager(), "filter_train").getView();
        RecyclerView departure = filter.findViewById(R.id.ftsf_departure);
        // The 06.00 - 12.00 slot keeps FAJAR NUSANTARA, which leaves at 06:00, and drops SENJA
        // KENCANA and MALAM MANDIRI.
        AppHost.tapText(departure, "06.00 - 12.00");
        filter.findViewById(R.id.btn_search).performClick();
        TrainHost.idle();
        rows = rows(schedules);
        assertTrue(rows, rows.contains("FAJAR NUSANTARA") && !rows.contains("SENJA KENCANA") && !rows.contains("MALAM MANDIRI"));

        TrainHost.chooseTrain(schedules, "FAJAR NUSANTARA", "Eksekutif");
        KeretaFormActivity form = AppHost.follow(KeretaFormActivity.class);
        // This format uses the machine's default locale, unlike the Indonesian locale used
        // elsewhere, so the expected text follows that default.
        assertEquals(new SimpleDateFormat("EEEE, dd MMMM yyyy").format(day.getTime()),
                ((TextView) form.findViewById(R.id.crt_time)).getText().toString());
        assertEquals(date, form.getIntent().getExtras().getString("12"));
    }

    @Test
    public void soldOutClassIsRefusedAnotherOpensTheForm() {
        KeretaScheduleActivity schedules = TrainHost.search(TrainHost.openTrain(false), "Yogyakarta (YK)", 1, 0);
        TrainHost.chooseTrain(schedules, "FAJAR NUSANTARA", "Bisnis");
        // The first choice asks the server, which reports no seats left; the card then shows n/a
        // and no price.
        TrainHost.confirm("tidak cukup (sisa 0)");
        assertTrue(rows(schedules), rows(schedules).contains("Bisnis - Subklas C\n06:00 - GMR\n10:15 - YK\n4j 15m\nSisa Kursi: n/a\nRp - /org"));
        // The server's count of requests stays the same, which shows the second choice of the same
        // sold-out class is refused without asking the server.
        long asked = AppHost.server().seen().size();
        TrainHost.chooseTrain(schedules, "FAJAR NUSANTARA", "Bisnis");
        assertTrue(TrainHost.dialogText(), TrainHost.dialogText().contains("Jadwal tidak tersedia."));
        assertEquals(asked, AppHost.server().seen().size());

        TrainHost.chooseTrain(schedules, "SENJA KENCANA", "Ekonomi");
        KeretaFormActivity form = AppHost.follow(KeretaFormActivity.class);
        // A different train still opens the booking form, showing the train's number and name and
        // the class with its subclass.
        assertEquals("21 - SENJA KENCANA", ((TextView) form.findViewById(R.id.crt_train_name)).getText().toString());
        assertEquals("Ekonomi - Subklas: S", ((TextView) form.findViewById(R.id.crt_train_class)).getText().toString());
    }
}
