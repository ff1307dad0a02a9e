/*
 * Pays bookings through the Flights store, then checks the refund flow from the booking list and
 * the refund status list. The first test asks for a refund for one of two passengers and checks
 * the minimum reason length, the request recorded in the store and the list row afterwards. The
 * second seeds two refund requests directly, sets one to status "2", and checks that the status
 * list shows the newer request first, with each request's carrier names and status text.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.Flights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A refund asked for one passenger of a paid booking, and the refund requests with their status. */
@RunWith(RobolectricTestRunner.class)
public class BookingRefundTest {

    @Test
    public void refundForOnePassenger() {
        // 1,500,000 covers paying for the two-passenger booking below.
        FlightHost.topUp(1500000);
        Flights.Booking b = FlightHost.flights().pay(FlightHost.flights().book("BB0001", "QZ 7510", "CGK", "DPS",
                BookingDetailTest.inDays(10), "Sari Dewi", "Andi Wijaya").code);
        BookingSearchActivity search = FlightHost.open("Daftar Booking Pesawat", BookingSearchActivity.class);
        AppHost.tap(search, R.id.btn_search);
        RecyclerView list = (RecyclerView) search.findViewById(R.id.abs_search_data);
        FlightHost.row(list, b.code).findViewById(R.id.btn_refund).performClick();

        BookingRefundActivity refund = AppHost.follow(BookingRefundActivity.class);
        assertEquals(b.code, ((TextView) refund.findViewById(R.id.refund_text_bookcode)).getText().toString());
        // The email appears after the screen opens, so the test waits for it.
        AppHost.waitForText(refund.findViewById(R.id.refund_text_email), "demo.agen@contoh.co.id");
        RecyclerView passengers = (RecyclerView) refund.findViewById(R.id.refund_list_passenger);
        // Only waits for Sari's row. That row stays unticked, so only Andi is refunded.
        FlightHost.row(passengers, "Sari");
        ((CheckBox) FlightHost.row(passengers, "Andi").findViewById(R.id.ccb_checkbox)).setChecked(true);
        EditText reason = (EditText) refund.findViewById(R.id.refund_field_reason);
        // "Batal" has 5 characters, under the minimum of 10, so the send is rejected with the
        // prompt confirmed below.
        reason.setText("Batal");
        AppHost.tap(refund, R.id.btn_send);
        FlightHost.confirm("Harap isi alasan Anda melakukan refund (Min 10 karakter)");
        reason.setText("Jadwal kerja berubah mendadak");
        AppHost.tap(refund, R.id.btn_send);
        FlightHost.confirm("Refund tiket berhasil");
        AppHost.waitForText(refund.findViewById(R.id.refund_panel_result), "Andi (Refund)");

        List<Flights.Refund> requests = FlightHost.flights().refunds("BB0001");
        Flights.Refund r = requests.get(requests.size() - 1);
        // The new request has status 0, the booking's TPQZ carrier code, and only Andi among its
        // passengers.
        assertEquals(b.code + " TPQZ [Andi] Jadwal kerja berubah mendadak 0",
                r.code + " " + r.carrier + " " + r.passengers + " " + r.note + " " + r.status);

        AppHost.tap(refund, R.id.btn_back);
        // After the refund screen's result is returned, the row reads as issued with a refund
        // requested, and it loses its refund button.
        AppHost.returnResult(refund, search);
        AppHost.waitForText(list, "Tiket Terbit, REFUND DIAJUKAN");
        assertTrue(!FlightHost.row(list, b.code).findViewById(R.id.btn_refund).isShown());
    }

    @Test
    public void refundRequestsWithTheirStatus() {
        FlightHost.topUp(1500000);
        Flights flights = FlightHost.flights();
        Flights.Booking first = flights.pay(flights.book("BB0001", "GA 404", "CGK", "DPS", BookingDetailTest.inDays(8), "Sari Dewi").code);
        Flights.Booking second = flights.pay(flights.book("BB0001", "ID 6502", "CGK", "SUB", BookingDetailTest.inDays(9), "Budi Santoso").code);
        flights.refund(first.code, "Sakit, tidak jadi berangkat", "Sari");
        flights.refund(second.code, "Salah memilih tanggal", "Budi");
        // Only the first request changes: "2" shows as Selesai, and the untouched second request
        // shows as Belum Diproses.
        flights.setRefundStatus(first.code, "2");

        RefundListActivity status = FlightHost.open("Status Refund", RefundListActivity.class);
        RecyclerView list = (RecyclerView) status.findViewById(R.id.refund_list_data);
        // The second request, made later, is listed first. Each heading joins the booking code
        // with the carrier's display names.
        PesawatSearchTest.assertOrder(FlightHost.rows(list),
                second.code + " - Lion Air, Wings Air, atau Batik Air", "Salah memilih tanggal", "Belum Diproses",
                first.code + " - Garuda Indonesia", "Sakit, tidak jadi berangkat", "Selesai");
    }
}
