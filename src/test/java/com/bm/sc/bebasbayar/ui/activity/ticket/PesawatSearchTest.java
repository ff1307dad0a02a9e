/*
 * Drives the flight search form and the schedule it opens. The main test picks a destination
 * through the searchable route picker and searches for two adults. It waits for the control bar,
 * then checks the title, the subtitle, the merged row order, the logged availability requests and
 * the transit filter. Other tests cover the form's rejections, a filter that must be reset on a
 * later day whose fares all exceed it, and a date picked while the calendar still scrolls.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.Req;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The flight search form, one availability request per carrier, merged, sorted and filtered. */
@RunWith(RobolectricTestRunner.class)
public class PesawatSearchTest {

    @Test
    public void searchMergesCarriersSortsAndFilters() {
        // Calls logged earlier are skipped later by sublisting from this index, so only this
        // search's requests are counted.
        final int before = FlightHost.flights().calls.size();
        PesawatActivity form = FlightHost.open("Tiket Pesawat", PesawatActivity.class);
        AppHost.waitForText(form.findViewById(R.id.input_origin), "Jakarta (CGK)");

        AppHost.tap(form, R.id.input_destination);
        View picker = FlightHost.dialog(form, "route_option");
        ((EditText) picker.findViewById(R.id.fo_recycler_search)).setText("makassar");
        FlightHost.row((RecyclerView) picker.findViewById(R.id.recycler_view), "Makassar (UPG)").performClick();
        FlightHost.idle();
        assertEquals("Makassar (UPG)", ((EditText) form.findViewById(R.id.input_destination)).getText().toString());
        ((Spinner) form.findViewById(R.id.input_passenger_adult)).setSelection(1);
        AppHost.tap(form, R.id.btn_search);

        final PesawatScheduleActivity schedule = AppHost.follow(PesawatScheduleActivity.class);
        // Rows are read only after the control bar shows, the point this test treats as all
        // availability replies merged.
        AppHost.waitFor("every carrier", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return schedule.findViewById(R.id.plane_control).isShown();
            }
        });
        assertEquals("Jakarta (CGK) - Makassar (UPG)", schedule.getTitle().toString());
        // Adult spinner position 1 gives two passengers, so the subtitle ends with ", 2
        // penumpang".
        assertTrue(schedule.getSupportActionBar().getSubtitle().toString().endsWith(", 2 penumpang"));
        RecyclerView list = (RecyclerView) schedule.findViewById(R.id.plane_schedule_container);
        String rows = FlightHost.rows(list);
        // priced flights by price, then the ones that need a fare check
        assertOrder(rows, "Air Asia", "Rp 640.000/org", "Lion Air", "Rp 695.000/org", "Sriwijaya", "1 Transit",
                "Citilink", "Batik Air", "Rp 845.000/org", "Garuda Indonesia");
        // Makassar's clock is an hour ahead of Jakarta's: 07:15 to 09:00 takes 45 minutes.
        assertTrue(rows, rows.contains("Citilink\n0j 45m - Langsung\nCGK - 07:15\nUPG - 09:00\n"));
        // Keeps only AVAIL calls and strips the six-character "AVAIL " prefix, so "AVAIL TPGA" is
        // stored as "TPGA".
        List<String> asked = new ArrayList<>();
        for (String call : FlightHost.flights().calls.subList(before, FlightHost.flights().calls.size())) {
            if (call.startsWith("AVAIL ")) asked.add(call.substring(6));
        }
        // Eleven availability calls in all, duplicates counted, with each of the seven listed
        // codes among them in any order.
        assertEquals(11, asked.size());
        assertTrue(asked.containsAll(java.util.Arrays.asList("TPGA", "TPQG", "TPJT", "TPQZ", "TPSJ", "TPXN", "TPTN")));

        AppHost.tap(schedule, R.id.plane_control_filter);
        View filter = FlightHost.dialog(schedule, "filter_plane");
        ((CheckBox) filter.findViewById(R.id.fpsf_transite_1)).setChecked(false);
        // With the one-transit box unchecked, applying must drop the transit row and the row
        // checked absent below, leaving four rows in their earlier relative order.
        filter.findViewById(R.id.btn_search).performClick();
        FlightHost.idle();
        rows = FlightHost.rows(list);
        assertOrder(rows, "Air Asia", "Lion Air", "Citilink", "Batik Air");
        assertTrue(rows, !rows.contains("Transit") && !rows.contains("Garuda"));
    }

    /**
     * Three rejections in turn: the same airport at both ends, too many passengers, and more
     * infants than adults. Each error dialog is waited for and confirmed before the next step.
     */
    @Test
    public void searchFormChecks() {
        PesawatActivity form = FlightHost.open("Tiket Pesawat", PesawatActivity.class);
        AppHost.waitForText(form.findViewById(R.id.input_origin), "Jakarta (CGK)");
        // The swap moves the default destination into the origin, so choosing that airport as
        // destination next makes both ends equal.
        AppHost.tap(form, R.id.plane_route_swap);
        assertEquals("Denpasar (DPS)", ((EditText) form.findViewById(R.id.input_origin)).getText().toString());
        AppHost.tap(form, R.id.input_destination);
        FlightHost.row((RecyclerView) FlightHost.dialog(form, "route_option").findViewById(R.id.recycler_view), "Denpasar (DPS)").performClick();
        FlightHost.idle();
        AppHost.tap(form, R.id.btn_search);
        FlightHost.confirm(form.getString(R.string.plane_err_same_airport));

        // Swapping back and choosing the other airport as origin leaves distinct ends, so only the
        // passenger count can fail next.
        AppHost.tap(form, R.id.plane_route_swap);
        AppHost.tap(form, R.id.input_origin);
        FlightHost.row((RecyclerView) FlightHost.dialog(form, "route_option").findViewById(R.id.recycler_view), "Jakarta (CGK)").performClick();
        FlightHost.idle();
        ((Spinner) form.findViewById(R.id.input_passenger_adult)).setSelection(3);
        ((Spinner) form.findViewById(R.id.input_passenger_child)).setSelection(3);
        // Position 3 on the adult spinner means four adults, by the same offset that made position
        // 1 two passengers above. With the children added, the total exceeds six.
        AppHost.tap(form, R.id.btn_search);
        FlightHost.confirm("Jumlah penumpang paling banyak 6.");

        ((Spinner) form.findViewById(R.id.input_passenger_adult)).setSelection(0);
        ((Spinner) form.findViewById(R.id.input_passenger_child)).setSelection(0);
        ((Spinner) form.findViewById(R.id.input_passenger_baby)).setSelection(2);
        // One adult at position 0 against the infant spinner at position 2 must trip the check
        // that adults are not fewer than infants.
        AppHost.tap(form, R.id.btn_search);
        FlightHost.confirm(form.getString(R.string.plane_err_pax_less_adult));
    }

    /** The filter kept from today's fares, which the fares of a later day all exceed, is reset there. */
    @Test
    public void filterOfCheaperDayResetOnLaterDay() {
        // The current handler is kept so the wrapper can delegate to it, and so the finally block
        // can put it back for later use of the same server.
        final StandInServer.Handler flights = AppHost.server().route("mp#RESTIKET");
        final String today = BookingDetailTest.inDays(0);
        AppHost.server().mp("RESTIKET", new StandInServer.Handler() {
            @Override
            public Object handle(Req r) throws Exception {
                // The normal reply is built first, then altered. For AVAIL requests whose field 14
                // is not today's string, field 47 gets a 1 inserted after each ";Y;9;" not
                // followed by "0;". So a fare shown as Rp 640.000 today is expected as Rp
                // 1.640.000 on the later day.
                Map<String, Object> reply = (Map<String, Object>) flights.handle(r);
                // every fare after today is a million dearer
                if (r.add(8).equals("AVAIL") && !r.add(14).equals(today))
                    Req.addOf(reply).set(47, Req.addOf(reply).get(47).replaceAll(";Y;9;(?!0;)", ";Y;9;1"));
                return reply;
            }
        });
        try {
            // The filter is opened and applied unchanged on today's fares, then the list moves
            // three days on, where every fare is dearer than that filter kept.
            final PesawatScheduleActivity schedule = FlightHost.search(1, 0);
            AppHost.tap(schedule, R.id.plane_control_filter);
            FlightHost.dialog(schedule, "filter_plane").findViewById(R.id.btn_search).performClick();
            FlightHost.searchThreeDaysLater(schedule);
            AppHost.tap(schedule, R.id.plane_control_filter);
            View filter = FlightHost.dialog(schedule, "filter_plane");
            ((Toolbar) filter.findViewById(R.id.frame_toolbar2)).getMenu().performIdentifierAction(R.id.menu_reset, 0);
            filter.findViewById(R.id.btn_search).performClick();
            String rows = FlightHost.rows((RecyclerView) schedule.findViewById(R.id.plane_schedule_container));
            assertOrder(rows, "Air Asia", "Rp 1.640.000/org", "Batik Air", "Rp 1.845.000/org");
        } finally {
            AppHost.server().mp("RESTIKET", flights);
        }
    }

    /** A day is picked while the calendar still steps toward the distant month picked before. */
    @Test
    public void dateChosenWhileCalendarStillScrolls() {
        PesawatActivity form = FlightHost.open("Tiket Pesawat", PesawatActivity.class);
        AppHost.waitForText(form.findViewById(R.id.input_origin), "Jakarta (CGK)");
        // Picking a day six months out starts the calendar stepping toward that month; the next
        // pick, tomorrow, comes before it settles.
        Calendar far = Calendar.getInstance();
        far.add(Calendar.MONTH, 6);
        AppHost.tap(form, R.id.plane_date_holder);
        FlightHost.pickDate(FlightHost.dialog(form, "TAG"), far);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        AppHost.tap(form, R.id.plane_date_holder);
        FlightHost.pickDate(FlightHost.dialog(form, "TAG"), day);
        // Three seconds of main-looper time let the pending scroll finish; the field must still
        // show tomorrow's day, not a day from the far month.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(String.valueOf(day.get(Calendar.DATE)), ((TextView) form.findViewById(R.id.plane_date)).getText().toString());
    }

    /**
     * Fails unless every part occurs in order, each search starting just past the previous match.
     * So "A","B" passes on "xAyB" but fails on "xByA", and an empty part list always passes.
     */
    static void assertOrder(String text, String... parts) {
        int at = 0;
        for (String p : parts) {
            int found = text.indexOf(p, at);
            assertTrue("\"" + p + "\" after position " + at + " in:\n" + text, found >= 0);
            at = found + p.length();
        }
    }
}
