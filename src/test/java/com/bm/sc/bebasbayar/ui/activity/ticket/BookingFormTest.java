/*
 * Searches flights through FlightHost, picks an Air Asia fare and fills the passenger form. It
 * checks that passenger dialogs prefill from the owner's name and from passenger history, and that
 * a child's birth date is required. It then checks that the new booking reaches the Flights store
 * with the right passenger fields and price, and that paying from the balance issues it. Dialog
 * fragments are found by their tags, AdultTab and ChildTab. FlightHost.idle follows each click
 * that opens or closes a dialog, so the next lookup sees the result.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.fragment.pesawat.AdultPassengerTab;
import com.bm.sc.bebasbayar.ui.fragment.pesawat.ChildBabyPassengerTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Flights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Passengers and booking of a flight, the booking view, and its payment from the balance. */
@RunWith(RobolectricTestRunner.class)
public class BookingFormTest {

    /** The buyer is offered as the first adult also when the owner's name is one hyphenated word. */
    @Test
    public void buyerWithHyphenatedNameAsPassenger() {
        PesawatScheduleActivity schedule = FlightHost.search(1, 0);
        RecyclerView list = (RecyclerView) schedule.findViewById(R.id.plane_schedule_container);
        FlightHost.row(list, "Air Asia").findViewById(R.id.cps_price).performClick();
        PesawatFormActivity form = AppHost.follow(PesawatFormActivity.class);
        // Writes the owner name into the session after the form is open, so the buyer button reads
        // the new value.
        new com.bm.sc.bebasbayar.setting.session.AppSession(form).store("prop:app:ownername", "Jean-Luc");
        // The hyphen must not split the name: the whole of "Jean-Luc" is expected as the first
        // name.
        form.findViewById(R.id.plane_buyer_insert).performClick();
        FlightHost.idle();
        View adultForm = FlightHost.dialog(form, "AdultTab");
        assertEquals("Jean-Luc", ((EditText) adultForm.findViewById(R.id.input_first_name)).getText().toString());
    }

    @Test
    public void bookFlightAndPay() {
        // Books earlier under the same name so that the passenger history offers Sari Dewi. The
        // first passenger's title is set to MRS, which the history option below shows as "Ny.".
        FlightHost.flights().book("BB0001", "QG 682", "CGK", "SUB", BookingDetailTest.inDays(20), "Sari Dewi").pax.get(0)[1] = "MRS";
        PesawatScheduleActivity schedule = FlightHost.search(1, 1);
        RecyclerView list = (RecyclerView) schedule.findViewById(R.id.plane_schedule_container);
        FlightHost.row(list, "Air Asia").findViewById(R.id.cps_price).performClick();

        PesawatFormActivity form = AppHost.follow(PesawatFormActivity.class);
        // Waiting for the adult fare ensures the form has its prices before any passengers are
        // added.
        AppHost.waitForText(form.findViewById(R.id.plane_ticket_price), "Rp640.000");
        RecyclerView passengers = (RecyclerView) form.findViewById(R.id.plane_passenger_recycler);
        FlightHost.row(passengers, "Penumpang Dewasa 1").findViewById(R.id.cp_add).performClick();
        FlightHost.idle();
        AdultPassengerTab adult = (AdultPassengerTab) form.getSupportFragmentManager().findFragmentByTag("AdultTab");
        View adultForm = FlightHost.dialog(form, "AdultTab");
        adultForm.findViewById(R.id.passenger_history).performClick();
        // The history entry fills the title, last name and birth date, and MRS appears in the form
        // as Nyonya.
        FlightHost.choose(adult, "passenger_history_option", "Ny. Sari Dewi");
        assertEquals("Nyonya", ((EditText) adultForm.findViewById(R.id.input_title)).getText().toString());
        assertEquals("Dewi", ((EditText) adultForm.findViewById(R.id.input_last_name)).getText().toString());
        assertEquals("17-08-1985", ((EditText) adultForm.findViewById(R.id.input_tgl_lahir)).getText().toString());
        adultForm.findViewById(R.id.btn_submit).performClick();
        FlightHost.idle();

        FlightHost.row(passengers, "Penumpang Anak 1").findViewById(R.id.cp_add).performClick();
        FlightHost.idle();
        ChildBabyPassengerTab child = (ChildBabyPassengerTab) form.getSupportFragmentManager().findFragmentByTag("ChildTab");
        View childForm = FlightHost.dialog(form, "ChildTab");
        childForm.findViewById(R.id.input_title).performClick();
        FlightHost.choose(child, "title_option", "Tuan");
        ((EditText) childForm.findViewById(R.id.input_first_name)).setText("Rafi");
        ((EditText) childForm.findViewById(R.id.input_last_name)).setText("Agen");
        // The birth date opens on today, which is no child's: the form stays open.
        childForm.findViewById(R.id.btn_submit).performClick();
        // The first submit fails because the date is still today's. Confirming dismisses the error
        // and leaves the form open.
        FlightHost.confirm("Tanggal Lahir harus diisi.");
        // The month is zero-based, as in DatePickerDialog, so 2 is March. The date becomes 10
        // March 2016, later stored as 2016-03-10.
        child.onDateSet(null, 2016, 2, 10);
        childForm.findViewById(R.id.btn_submit).performClick();
        FlightHost.idle();
        String rows = FlightHost.rows(passengers);
        PesawatSearchTest.assertOrder(rows, "Ny. Sari Dewi", "Tn. Rafi Agen");

        int booked = FlightHost.flights().bookings("BB0001").size();
        AppHost.tap(form, R.id.btn_book);
        BookingDetailActivity view = AppHost.follow(BookingDetailActivity.class);
        List<Flights.Booking> all = FlightHost.flights().bookings("BB0001");
        assertEquals(booked + 1, all.size());
        Flights.Booking b = all.get(all.size() - 1);
        assertEquals("TPQZ", b.carrier);
        // Fields 1 to 4 of each pax array are title, first name, last name and birth date. The
        // child titled Tuan is stored as MSTR.
        assertEquals("MRS Sari Dewi 1985-08-17|MSTR Rafi Agen 2016-03-10",
                String.join(" ", Arrays.copyOfRange(b.pax.get(0), 1, 5)) + "|" + String.join(" ", Arrays.copyOfRange(b.pax.get(1), 1, 5)));
        // The adult and child fares give 640000 + 480000 = 1120000. The total shown later,
        // Rp1.135.000, is 15000 higher.
        assertEquals(640000 + 480000, b.price);
        // No price-change dialog may appear between booking and the detail screen.
        assertTrue(!FlightHost.shownDialogs().contains("perubahan harga"));

        AppHost.waitForText(view.findViewById(R.id.booking_code), b.code);
        String shown = AppHost.visibleText(view.getWindow().getDecorView());
        PesawatSearchTest.assertOrder(shown, "Kode Booking", b.code, "Batas Akhir Pembayaran: " + b.deadline,
                "Air Asia QZ7510", "Jakarta (CGK)", "Denpasar (DPS)", "Penumpang Dewasa 1", "Ny. Sari Dewi",
                "Penumpang Anak 1", "Tn. Rafi Agen", "Tanggal lahir: 10 Maret 2016", "1x Dewasa", "1x Anak", "Rp1.135.000");

        FlightHost.topUp(2000000);
        long before = FlightHost.balance();
        AppHost.tap(view, R.id.btn_pay);
        FlightHost.confirm("Pembayaran booking " + b.code + " berhasil");
        // The balance falls by the shown total, 1135000, not by b.price.
        assertEquals(1135000, before - FlightHost.balance());
        assertEquals("ISSUED", b.state);
        AppHost.waitForText(view.findViewById(R.id.booking_panel_paid), "Cetak E-Tiket");
        assertTrue(!view.findViewById(R.id.booking_panel_unpaid).isShown());
        // The wait ends once the store's last recorded call is a SEARCH for the booking's carrier
        // and no dialog is still showing.
        final List<String> calls = FlightHost.flights().calls;
        AppHost.waitFor("the paid booking", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return calls.get(calls.size() - 1).equals("SEARCH TPQZ") && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // the total row is relabelled as paid and keeps its amount
        AppHost.waitForText(view.findViewById(R.id.layout_price_total), "Total Terbayar\nRp1.135.000");

        AppHost.tap(view, R.id.btn_cetak_etiket);
        Intent download = FlightHost.startedDownload();
        // The message argument prints the URL if the check fails. Slashes in the path appear
        // encoded as %2F.
        assertTrue(download.getStringExtra("url:tag"), download.getStringExtra("url:tag").contains("tiket%2Fpesawat%2F" + b.reff));
    }
}
