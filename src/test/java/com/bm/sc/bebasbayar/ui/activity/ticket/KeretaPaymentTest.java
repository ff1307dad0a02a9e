/*
 * Books a train ticket through TrainHost, then pays for it, cancels it or downloads its e-ticket.
 * Each test checks the server's account balance and booking record alongside what the screens
 * show, and each one starts from a fresh TrainHost.book for the demo agent.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.message.ServiceMessage;
import com.bm.sc.bebasbayar.service.BBDownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import standin.Trains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pay the booking, cancel it, the e-ticket of a paid booking. */
@RunWith(RobolectricTestRunner.class)
public class KeretaPaymentTest {

    /**
     * Reads the demo agent's balance from the test server again on every call, so a value taken
     * before paying can be compared with one taken after.
     */
    private static long balance() {
        return AppHost.server().accounts.find("BB0001").balance;
    }

    /** Pays the booking on the screen; returns the receipt the app shows. */
    private static String pay(KeretaBookingActivity screen) {
        AppHost.tap(screen, R.id.btn_pay);
        // The receipt is the text of the dialog that carries the payment success message.
        return TrainHost.confirm("Pembayaran tiket kereta berhasil");
    }

    @Test
    public void payTheBooking() {
        KeretaBookingActivity screen = TrainHost.book();
        long before = balance();
        String receipt = pay(screen);

        Trains.Booking b = TrainHost.booking(screen);
        assertEquals("PAID", b.status);
        // Without a voucher, the full total of 259.500 is taken from the balance.
        assertEquals(before - 259500, balance());
        assertTrue(receipt, receipt.contains("Kode booking: " + b.code));
        assertTrue(receipt, receipt.contains("Total bayar: Rp 259.500,00"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.booking_panel_paid).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.booking_panel_unpaid).getVisibility());
        assertEquals("Lunas", ((TextView) screen.findViewById(R.id.booking_label)).getText().toString());
    }

    @Test
    public void cancelTheBooking() {
        KeretaBookingActivity screen = TrainHost.book();
        Trains.Booking b = TrainHost.booking(screen);
        AppHost.tap(screen, R.id.booking_cancel);
        View dialog = TrainHost.fragment(screen.getSupportFragmentManager(), "kereta_cancel").getView();
        dialog.findViewById(R.id.btn_submit).performClick();
        TrainHost.idle();
        // Submitting without a reason shows a warning that mentions "Alasan" and leaves the
        // booking in the BOOKED state.
        assertTrue(TrainHost.dialogText(), TrainHost.dialogText().contains("Alasan"));
        assertEquals("BOOKED", b.status);

        ((EditText) dialog.findViewById(R.id.fkc_reason)).setText("Jadwal berubah");
        dialog.findViewById(R.id.btn_submit).performClick();
        TrainHost.confirm("berhasil dibatalkan");
        KeretaActivity form = AppHost.follow(KeretaActivity.class);
        assertEquals("CANCELLED", b.status);
        assertEquals("Jadwal berubah", b.reason);
        // After the cancellation, the search form no longer offers a booking to resume.
        assertEquals(View.GONE, form.findViewById(R.id.train_retrieve_data).getVisibility());
    }

    @Test
    public void eTicketOfThePaidBooking() {
        KeretaBookingActivity screen = TrainHost.book();
        pay(screen);
        Trains.Booking b = TrainHost.booking(screen);
        AppHost.tap(screen, R.id.booking_etiket);
        AtomicReference<Intent> service = new AtomicReference<>();
        AppHost.waitFor("the download service", () -> {
            // Drains every started service intent and keeps the last one aimed at
            // BBDownloadManager, so intents for other services don't satisfy the wait.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (next.getComponent().getClassName().equals(BBDownloadManager.class.getName())) service.set(next);
            }
            return service.get() != null;
        });
        // The PDF content is carried in the intent's ServiceMessage, so its text can be checked
        // without running the download service.
        String pdf = String.valueOf(((ServiceMessage) service.get().getSerializableExtra("service:message:tag")).getData());
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("E-TIKET KERETA API") && pdf.contains("Kode booking: " + b.code));
        // The toast names the downloaded file after the booking's payment reference.
        assertEquals("Mengunduh BebasBayar - E-Tiket " + b.payReff + ".pdf", 
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
    }
}
