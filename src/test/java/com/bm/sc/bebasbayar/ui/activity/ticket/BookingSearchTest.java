/*
 * Books a Lion Air flight five days ahead in the Flights store, finds it in the booking list with
 * the default search, pays it from the list's payment box, then checks the balance and the
 * refreshed row. After payment the search fields hold the booking's code and airline. The row then
 * offers a refund instead of payment.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.util.format.DateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.concurrent.Callable;

import standin.Flights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Bookings by booking date, paid from the list, then found again by code. */
@RunWith(RobolectricTestRunner.class)
public class BookingSearchTest {

    @Test
    public void bookingsByDatePaidFromTheList() {
        // The departure day is kept as a Calendar so the same date can be formatted as yyyy-MM-dd
        // for the store and as dd-MM-yyyy for the list.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 5);
        final Flights.Booking b = FlightHost.flights().book("BB0001", "JT 34", "CGK", "DPS",
                DateTime.format(day.getTime(), "yyyy-MM-dd"), "Budi Santoso");
        final BookingSearchActivity search = FlightHost.open("Daftar Booking Pesawat", BookingSearchActivity.class);
        AppHost.tap(search, R.id.btn_search);
        RecyclerView list = (RecyclerView) search.findViewById(R.id.abs_search_data);
        View row = FlightHost.row(list, b.code);
        String day5 = DateTime.format(day.getTime(), "dd-MM-yyyy");
        // The list shows the price with a space after Rp, unlike the detail screen.
        PesawatSearchTest.assertOrder(AppHost.visibleText(row), "Menunggu Pembayaran", "CGK", day5 + " 05:40",
                "DPS", day5 + " 07:30", "Rp 710.000");
        // An unpaid booking offers no refund.
        assertTrue(!row.findViewById(R.id.btn_refund).isShown());

        FlightHost.topUp(1000000);
        long before = FlightHost.balance();
        row.findViewById(R.id.btn_payment).performClick();
        AppHost.waitFor("the payment box", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The whole decor view is searched, and the wait lasts until the box names the
                // booking and its single passenger.
                return AppHost.visibleText(search.getWindow().getDecorView()).contains("Kode booking " + b.code + ", 1 pax");
            }
        });
        search.getWindow().getDecorView().findViewById(R.id.btn_pay).performClick();
        FlightHost.confirm("Pembayaran booking " + b.code + " berhasil");
        // The deduction equals the fare shown in the row, 710000.
        assertEquals(710000, before - FlightHost.balance());

        assertEquals(b.code, ((EditText) search.findViewById(R.id.input_book_code)).getText().toString());
        assertEquals("Lion Air", ((EditText) search.findViewById(R.id.input_plane)).getText().toString());
        AppHost.waitForText(list, "Tiket Terbit");
        // The row is looked up again after the list refreshes, and the fresh view is the one
        // checked.
        row = FlightHost.row(list, b.code);
        assertTrue(row.findViewById(R.id.btn_refund).isShown() && !row.findViewById(R.id.btn_payment).isShown());
    }
}
