/*
 * Checks that a flight listed without a price gets one from its fare-check button: it searches for
 * one adult, taps that row's check, waits for the priced text, and confirms the first call logged
 * after the tap was the fare request.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The fare check of a flight listed without a price. */
@RunWith(RobolectricTestRunner.class)
public class PesawatFareTest {

    @Test
    public void fareCheckPricesTheRow() {
        PesawatScheduleActivity schedule = FlightHost.search(1, 0);
        // The log size is taken before the tap, so the entry at this index is the first call the
        // tap sends, whatever the search logged earlier.
        int before = FlightHost.flights().calls.size();
        RecyclerView list = (RecyclerView) schedule.findViewById(R.id.plane_schedule_container);
        View garuda = FlightHost.row(list, "Cek Harga");
        assertTrue(AppHost.visibleText(garuda).contains("Garuda Indonesia"));
        garuda.findViewById(R.id.cps_check_price).performClick();
        AppHost.waitForText(list, "Rp 1.250.000/org");
        assertEquals("FARE TPGA", FlightHost.flights().calls.get(before));
        assertTrue(AppHost.visibleText(FlightHost.row(list, "Rp 1.250.000/org")).contains("CGK - 06:00"));
    }
}
