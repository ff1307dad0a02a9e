/*
 * Walks from a schedule list moved three days on into the detail screen of a one-stop flight, and
 * back. The detail screen must print the route, the long-form date and both legs in order. It must
 * show no price and hide its main action until the fare check runs. After the check it shows the
 * fare, reveals the action, and returns a result that prices the matching row in the list.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.util.format.DateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The details of a transit flight after the date was changed on the list, with its fare check. */
@RunWith(RobolectricTestRunner.class)
public class PesawatInfoTest {

    @Test
    public void detailsOfFlightOnChangedDate() {
        final PesawatScheduleActivity schedule = FlightHost.search(1, 0);
        // The day returned here is what the detail screen must print in the weekday, day, month,
        // year form checked below.
        Calendar day = FlightHost.searchThreeDaysLater(schedule);
        RecyclerView list = (RecyclerView) schedule.findViewById(R.id.plane_schedule_container);
        View transit = FlightHost.row(list, "1 Transit\nCGK - 13:30");
        transit.findViewById(R.id.cps_main).performClick();

        PesawatInfoActivity info = AppHost.follow(PesawatInfoActivity.class);
        assertEquals("Jakarta (CGK) - Denpasar (DPS)", ((TextView) info.findViewById(R.id.plane_info_route)).getText().toString());
        assertEquals(DateTime.format(day.getTime(), "EEEE, dd MMMM yyyy"), ((TextView) info.findViewById(R.id.plane_info_date)).getText().toString());
        String legs = AppHost.visibleText(info.findViewById(R.id.plane_flight_route));
        PesawatSearchTest.assertOrder(legs, "GA310", "13:30", "Jakarta (CGK)", "14:50", "Surabaya (SUB)",
                "GA345", "Transit di Surabaya (SUB)", "15:50", "Surabaya (SUB)", "17:10", "Denpasar (DPS)");
        // With no fare yet, the price reads as a dash and the main action is hidden; both change
        // only after the fare check below.
        assertEquals("-", ((TextView) info.findViewById(R.id.plane_info_price)).getText().toString());
        assertTrue(!info.findViewById(R.id.plane_info_action).isShown());

        int before = FlightHost.flights().calls.size();
        AppHost.tap(info, R.id.plane_info_action_2);
        AppHost.waitForText(info.findViewById(R.id.plane_info_price), "Rp 1.450.000/org");
        assertTrue(info.findViewById(R.id.plane_info_action).isShown());
        assertEquals("FARE TPGA", FlightHost.flights().calls.get(before));

        AppHost.tap(info, R.id.plane_info_action_3);
        // Hands the detail screen's result back to the schedule by hand, which must then show the
        // checked fare on the transit row.
        AppHost.returnResult(info, schedule);
        assertTrue(AppHost.visibleText(FlightHost.row(list, "Rp 1.450.000/org")).contains("1 Transit"));
    }
}
