/*
 * Drives the train booking flow through TrainHost and AppHost, then checks both the screens and
 * the booking record that the test server keeps, read through TrainHost.booking. Each test starts
 * from TrainHost.book or a fresh search, so no test relies on another test's screens. The tests
 * cover the passenger data stored on a booking and offered again from the passenger history, the
 * checks the adult passenger dialog makes before saving, and resuming a booking from the search
 * form. They also cover changing seats on an overnight train and a voucher that lowers the amount
 * paid.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import standin.Trains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Passengers and booking, the booking screen resumed, seats changed (on an overnight train), a voucher. */
@RunWith(RobolectricTestRunner.class)
public class KeretaBookingTest {

    /**
     * Reads the text of the TextView with this id; the cast fails if the id belongs to another
     * kind of view.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void passengersAndBooking() {
        KeretaBookingActivity screen = TrainHost.book();

        Trains.Booking b = TrainHost.booking(screen);
        assertEquals("BOOKED", b.status);
        assertEquals("Budi Santoso", b.adults.get(0)[0]);
        assertEquals("3273015505900002", b.adults.get(1)[1]);
        assertEquals("Sari Santoso", b.infants.get(0)[0]);
        // The record's total is 2 × 120.000 for the adults plus 12.000 for the infant, 252.000;
        // the total shown on the screen below is 259.500, which is 7.500 higher.
        assertEquals(2 * 120000 + 12000, b.total);
        assertEquals(2, b.seats.size());
        String shown = AppHost.visibleText(screen.getWindow().getDecorView());
        assertTrue(shown, shown.contains("FAJAR NUSANTARA\nEkonomi - Subklas: Q"));
        // Each seat entry is read as car name, car number, row and column, so a seat [EKO, 2, 12,
        // A] is shown as "Ekonomi 2 - 12A".
        assertTrue(shown, shown.contains("Budi Santoso\nID - 3171010101800001\nEkonomi " + b.seats.get(0)[1] + " - "
                + b.seats.get(0)[2] + b.seats.get(0)[3]));
        assertEquals("Rp 259.500", text(screen, R.id.price_total));
        assertEquals("Rp 1.000", text(screen, R.id.cashback_price));

        // The next booking offers the passengers from the history, titled by their KTP number.
        screen.onBackPressed();
        // Leaving an unpaid booking asks for confirmation first; once it is confirmed, the test
        // follows the app to the search form.
        TrainHost.confirm("Konfirmasi Pindah Halaman");
        KeretaScheduleActivity schedules = TrainHost.search(AppHost.follow(KeretaActivity.class), "Yogyakarta (YK)", 1, 0);
        TrainHost.chooseTrain(schedules, "SENJA KENCANA", "Eksekutif");
        KeretaFormActivity form = AppHost.follow(KeretaFormActivity.class);
        // The first adult slot's dialog must be open before its history button is tapped, because
        // the history list is a child fragment of that dialog.
        openAdult(form, 0).findViewById(R.id.passenger_history).performClick();
        Fragment tab = form.getSupportFragmentManager().findFragmentByTag("AdultTab");
        AppHost.waitForText(TrainHost.fragment(tab.getChildFragmentManager(), "passenger_history_option").getView(),
                "Ny. Rina Wulandari");
    }

    @Test
    public void passengerChecks() {
        // The count is taken before any attempt, so the last assertion can show that the refused
        // forms created no booking.
        int bookings = Trains.bookings(AppHost.server()).size();
        KeretaScheduleActivity schedules = TrainHost.search(TrainHost.openTrain(false), "Yogyakarta (YK)", 2, 0);
        TrainHost.chooseTrain(schedules, "MALAM MANDIRI", "Ekonomi");
        KeretaFormActivity form = AppHost.follow(KeretaFormActivity.class);
        // The overnight train arrives at 04:45 the next day, and the form prints that day without
        // a leading zero.
        assertEquals("04:45\n" + tomorrow("d MMM"), text(form, R.id.tf_arv_time));
        AppHost.tap(form, R.id.btn_book);
        // Booking with empty passenger slots is refused before any passenger dialog is filled.
        assertTrue(TrainHost.dialogText(), TrainHost.dialogText().contains("Mohon lengkapi data penumpang!"));

        View tab = openAdult(form, 0);
        // Each submit reuses the same dialog view. A refused entry keeps the dialog shown and
        // yields the warning text; a valid entry closes it and yields "".
        assertEquals("Nama Lengkap hanya boleh berisi huruf.", submit(tab, "Budi 2", "3171", "081311112222"));
        assertEquals("Nomor Handphone tidak valid.", submit(tab, "Budi", "3171", "0813"));
        assertEquals("", submit(tab, "Budi", "3171", "081311112222"));
        // The second adult is refused because identity number 3171 was already saved for the first
        // adult.
        assertEquals("Nomor Identitas 3171 sudah dipakai penumpang lain.", submit(openAdult(form, 1), "Ani", "3171", "081311113333"));
        assertEquals(bookings, Trains.bookings(AppHost.server()).size());
    }

    /**
     * Taps the passenger slot at this index in the panel, lets the main looper run, and returns
     * the view of the "AdultTab" dialog that opens.
     */
    private static View openAdult(KeretaFormActivity form, int index) {
        ((android.view.ViewGroup) form.findViewById(R.id.train_passenger_panel)).getChildAt(index).performClick();
        TrainHost.idle();
        return TrainHost.fragment(form.getSupportFragmentManager(), "AdultTab").getView();
    }

    /** Fills the adult dialog and saves; returns the message shown ("" when the dialog closed). */
    private static String submit(View tab, String name, String id, String phone) {
        ((EditText) tab.findViewById(R.id.input_name)).setText(name);
        ((EditText) tab.findViewById(R.id.input_no_identitas)).setText(id);
        ((EditText) tab.findViewById(R.id.input_handphone)).setText(phone);
        tab.findViewById(R.id.btn_submit).performClick();
        TrainHost.idle();
        // The warning dialog's title and button text are stripped, so only the message itself is
        // compared.
        return tab.isShown() ? TrainHost.dialogText().replace("Peringatan\n", "").replace("\nOk", "").trim() : "";
    }

    @Test
    public void resumeTheBookingFromTheSearchForm() {
        KeretaBookingActivity first = TrainHost.book();
        String code = text(first, R.id.booking_code);
        first.onBackPressed();
        TrainHost.confirm("Konfirmasi Pindah Halaman");
        KeretaActivity form = AppHost.follow(KeretaActivity.class);

        // The search form offers the last booking; tapping it reopens the same booking code with
        // its stored passengers and prices.
        AppHost.tap(form, R.id.train_retrieve_data);
        KeretaBookingActivity screen = AppHost.follow(KeretaBookingActivity.class);
        assertEquals(code, text(screen, R.id.booking_code));
        assertEquals("2x Dewasa", text(screen, R.id.label_price_adult));
        assertEquals("Rp 240.000", text(screen, R.id.price_adult));
        assertEquals("1x Bayi", text(screen, R.id.label_price_infant));
        assertEquals("Rp 12.000", text(screen, R.id.price_infant));
        String shown = AppHost.visibleText(screen.getWindow().getDecorView());
        Trains.Booking b = TrainHost.booking(screen);
        assertTrue(shown, shown.contains("Sari Santoso\nTanggal lahir " + b.infants.get(0)[1]));
        assertEquals("BOOKED", b.status);
    }

    /** The next day, as the schedule card shows an overnight train's arrival. */
    private static String tomorrow(String pattern) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        // The Indonesian locale gives month abbreviations that match the text the screens show.
        return new SimpleDateFormat(pattern, new Locale("id", "ID")).format(day.getTime());
    }

    @Test
    public void changeSeats() {
        KeretaBookingActivity screen = TrainHost.book("MALAM MANDIRI");
        // The booking screen pads the day to two digits, unlike the form checked in
        // passengerChecks.
        assertEquals("04:45\n" + tomorrow("dd MMM"), text(screen, R.id.tf_arv_time));
        AppHost.tap(screen, R.id.booking_seat_change);
        KeretaSeatActivity seats = AppHost.follow(KeretaSeatActivity.class);
        assertEquals(View.VISIBLE, seats.findViewById(R.id.seat_header_economy).getVisibility());

        AppHost.tapText(seats, "EKO-2");
        // Only two seats are allowed because the booking holds two adults. The third tap, on 13C,
        // raises the limit warning and is not kept, as the seats asserted after saving show.
        tapSeat(seats, 12, R.id.cske_colA);
        tapSeat(seats, 12, R.id.cske_colB);
        tapSeat(seats, 13, R.id.cske_colC);
        assertTrue(TrainHost.dialogText(), TrainHost.dialogText().contains("Jumlah kursi melebihi batas max (2)"));
        AppHost.tap(seats, R.id.btn_save);
        TrainHost.confirm("berhasil diubah");
        // Hands the seat screen's result back to the booking screen, which then shows the new
        // seats.
        TrainHost.deliverResult(screen, seats);

        Trains.Booking b = TrainHost.booking(screen);
        assertEquals("EKO-2 12A", b.seats.get(0)[0] + "-" + b.seats.get(0)[1] + " " + b.seats.get(0)[2] + b.seats.get(0)[3]);
        assertEquals("12B", b.seats.get(1)[2] + b.seats.get(1)[3]);
        String shown = AppHost.visibleText(screen.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Budi Santoso\nID - 3171010101800001\nEkonomi 2 - 12A"));
        assertTrue(shown, shown.contains("Ekonomi 2 - 12B"));
    }

    private static void tapSeat(KeretaSeatActivity seats, int row, int column) {
        RecyclerView rows = seats.findViewById(R.id.seat_recycler);
        // The row is scrolled into view first because its adapter position, row - 1 (position 11
        // for row 12), has no view holder until it is laid out.
        rows.scrollToPosition(row - 1);
        TrainHost.idle();
        rows.findViewHolderForAdapterPosition(row - 1).itemView.findViewById(column).performClick();
        TrainHost.idle();
    }

    @Test
    public void voucherLowersThePayment() {
        KeretaBookingActivity screen = TrainHost.book();
        long before = AppHost.server().accounts.find("BB0001").balance;
        AppHost.tap(screen, R.id.btn_train_voucher);
        AppHost.waitFor("the voucher box", () -> screen.findViewById(R.id.field_voucher) != null
                && screen.findViewById(R.id.field_voucher).isShown());
        ((EditText) screen.findViewById(R.id.field_voucher)).setText("KAIHEMAT");
        AppHost.tap(screen, R.id.btn_popup);
        // The voucher KAIHEMAT takes 10.000 off, so the total drops from 259.500 to 249.500.
        TrainHost.confirm("potongan Rp 10.000");
        assertEquals("Rp 10.000", text(screen, R.id.price_voucher));
        assertEquals("Rp 249.500", text(screen, R.id.price_total_after_voucher));

        AppHost.tap(screen, R.id.btn_pay);
        TrainHost.confirm("Voucher KAIHEMAT");
        // Only the reduced amount, 249.500, is taken from the agent's balance.
        assertEquals(before - 249500, AppHost.server().accounts.find("BB0001").balance);
        assertEquals("PAID", TrainHost.booking(screen).status);
    }
}
