/*
 * Creates flight bookings directly in the Flights store and opens each one through the booking
 * list to check the detail screen. One test resends the booking SMS; the other saves the e-ticket
 * PDF of a paid booking. openFromList and inDays are also used by the other ticket tests, so
 * bookings there also get dates relative to the day the tests run.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.util.format.DateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.Callable;

import standin.Flights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A booking opened from the booking list, its SMS sent again, and the e-ticket of a paid one. */
@RunWith(RobolectricTestRunner.class)
public class BookingDetailTest {

    /**
     * Searches with the list's default filter and presses the detail button on the row with the
     * booking code. It waits until the detail screen shows that code before returning the screen.
     */
    static BookingDetailActivity openFromList(Flights.Booking b) {
        BookingSearchActivity search = FlightHost.open("Daftar Booking Pesawat", BookingSearchActivity.class);
        AppHost.tap(search, R.id.btn_search);
        FlightHost.row((RecyclerView) search.findViewById(R.id.abs_search_data), b.code).findViewById(R.id.btn_detail).performClick();
        BookingDetailActivity view = AppHost.follow(BookingDetailActivity.class);
        AppHost.waitForText(view.findViewById(R.id.booking_code), b.code);
        return view;
    }

    /**
     * Formats today plus the given days as yyyy-MM-dd, and Calendar.add rolls the month over. For
     * example, 4 days from the 28th of a 30-day month gives the 2nd of the next month.
     */
    static String inDays(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return DateTime.format(day.getTime(), "yyyy-MM-dd");
    }

    @Test
    public void bookingSmsSentAgain() {
        Flights.Booking b = FlightHost.flights().book("BB0001", "SJ 272", "CGK", "DPS", inDays(4), "Sari Dewi", "Andi Wijaya");
        BookingDetailActivity view = openFromList(b);
        // The CGK to DPS booking is expected to show as two legs via SUB, in this order, followed
        // by both passengers and the total.
        PesawatSearchTest.assertOrder(AppHost.visibleText(view.getWindow().getDecorView()),
                "Batas Akhir Pembayaran: " + b.deadline, "Sriwijaya SJ272", "11:40", "CGK", "12:55", "SUB",
                "Sriwijaya SJ585", "Transit di Surabaya (SUB)", "13:55", "SUB", "15:10", "DPS", "Tn. Sari Dewi", "Tn. Andi Wijaya",
                "2x Dewasa", "Rp1.455.000");

        AppHost.tap(view, R.id.booking_fab_sms);
        // Confirms the dialog whose message is the app's own "sent" string. The store must then
        // have counted exactly one resend.
        FlightHost.confirm(view.getString(R.string.plane_sms_sent));
        assertEquals(1, b.sms);
        // After a resend the SMS button is no longer shown.
        assertTrue(!view.findViewById(R.id.booking_fab_sms).isShown());
    }

    @Test
    public void eticketOfPaidBookingSaved() throws Exception {
        // The balance must cover paying the booking below.
        FlightHost.topUp(1000000);
        final Flights.Booking b = FlightHost.flights().pay(
                FlightHost.flights().book("BB0001", "QG 682", "CGK", "DPS", inDays(6), "Sari Dewi").code);
        BookingDetailActivity view = openFromList(b);
        assertTrue(view.findViewById(R.id.booking_panel_paid).isShown());
        AppHost.tap(view, R.id.btn_cetak_etiket);
        Intent download = FlightHost.startedDownload();
        // The file name extra carries the booking's reff, not its code.
        assertEquals("BebasBayar - E-Tiket " + b.reff + ".pdf", download.getStringExtra("file:name:tag"));

        final File file = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS
                + "/BebasBayar - E-Tiket " + b.reff + ".pdf");
        // Creates the downloads directory so the download has somewhere to write the file.
        file.getParentFile().mkdirs();
        // Runs the download intent. The file fills afterwards, which is why the test then waits
        // for a non-empty file.
        FlightHost.run(download);
        AppHost.waitFor("the e-ticket file", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return file.length() > 0;
            }
        });
        // Reading the bytes as UTF-8 is enough to find the PDF header and the plain text lines
        // checked below.
        String pdf = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.contains("Kode booking: " + b.code) && pdf.contains("QG 682 CGK DPS 07:15-09:00"));
    }
}
