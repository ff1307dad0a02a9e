/*
 * Tests ReportingActivity against the test server. Transactions are written directly into the
 * server's Accounts, or sent as raw MP messages, and must then be found in the transaction report,
 * narrowed by search and reprinted. Paid tickets open their booking screens instead of a receipt.
 * Date ranges that break the rules must raise an alert and send no report request. Static helpers
 * wait on the server's request log, drive the date picker and read the alert and the reprint
 * dialog. The receipt and waitForRows helpers are package-visible for other tests in this package.
 */
package com.bm.sc.bebasbayar.ui.activity.info;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.bebasbayar.ui.activity.ticket.BookingDetailActivity;
import com.bm.sc.bebasbayar.ui.activity.ticket.FlightHost;
import com.bm.sc.bebasbayar.ui.activity.ticket.KeretaBookingActivity;
import com.bm.sc.util.format.DateTime;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import standin.Accounts;
import standin.Flights;
import standin.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reports for a date range (ReportingActivity). */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

    /** A credit purchase the agent made is listed in the transaction report, found by search, and reprinted. */
    @Test
    public void transactionListedAndReprinted() {
        AppHost.ensureBalance("BB0001");
        Accounts accounts = AppHost.server().accounts;
        // Built from the clock so that only this run's transaction matches the search. "0812" plus
        // the first eight digits of nanoTime gives a twelve-digit number.
        String phone = "0812" + String.valueOf(System.nanoTime()).substring(0, 8);
        // Written straight into the server's accounts with an amount of 10700, so the receipt must
        // show a total of Rp 10.700,00.
        Accounts.Trx trx = accounts.debit(accounts.find("BB0001"), "S10", phone, 10700, 0, "Telkomsel 10.000 ke " + phone);

        HomeActivitySC home = AppHost.login("BB0001", "123456");
        InfoHost.sideMenu(home, "Laporan", "Laporan Transaksi");
        ReportingActivity report = AppHost.follow(ReportingActivity.class);
        RecyclerView rows = (RecyclerView) report.findViewById(R.id.report_recycler_container);
        AppHost.waitForText(rows, "Telkomsel 10.000 ke " + phone);
        // The search drops the "0812" prefix, and the list must then narrow to exactly one row
        // with status "Sukses".
        report.setSearchText(phone.substring(4));
        waitForRows(rows, "Sukses", 1);
        InfoHost.tapRow(rows, "Telkomsel 10.000");

        // Non-breaking spaces are turned into plain spaces so that the column-aligned labels can
        // be matched as typed.
        String shown = AppHost.visibleText(receipt(report)).replace('\u00a0', ' ');
        assertTrue(shown, shown.contains("NO. REF     : " + trx.id) && shown.contains("ID PELANGGAN: " + phone)
                && shown.contains("TOTAL       : Rp 10.700,00"));
    }

    /** Reprinting a paid ticket opens its booking, not a receipt: a train one (row "Kereta Api", whose e-ticket is saved) and a flight. */
    @Test
    public void ticketReprintsOpenBookings() throws Exception {
        AppHost.ensureBalance("BB0001");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        // Books a train seat with a raw MP message, setting slots of additional_datas by index.
        // The booking code is read from index 1 of the reply's additional_datas.
        List<?> booked = (List<?>) mp("NKAIBOOK", 10, "GMR", 11, "BD", 12, DateTime.format(day.getTime(), "yyyyMMdd"), 15, "7",
                17, "Q", 18, "1", 20, "0", 21, "Rina Wati", 23, "081299990000", 24, "3171010101900002", 53, "081299990000")
                .get("additional_datas");
        String code = (String) booked.get(1);
        // The payment reply must carry response code "00" before the booking is looked for in the
        // report.
        assertEquals("00", mp("NKAIPAY", 55, code).get("response_code"));

        HomeActivitySC home = AppHost.login("BB0001", "123456");
        InfoHost.sideMenu(home, "Laporan", "Laporan Transaksi");
        ReportingActivity report = AppHost.follow(ReportingActivity.class);
        RecyclerView rows = (RecyclerView) report.findViewById(R.id.report_recycler_container);
        AppHost.waitForText(rows, code);
        report.setSearchText(code);
        waitForRows(rows, "Sukses", 1);
        // Tapping the row labelled "Kereta Api" opens KeretaBookingActivity, not a receipt dialog.
        InfoHost.tapRow(rows, "Kereta Api");
        KeretaBookingActivity booking = AppHost.follow(KeretaBookingActivity.class);
        String shown = AppHost.visibleText(booking.getWindow().getDecorView());
        assertTrue(shown, shown.contains(code) && shown.contains("Rina Wati"));
        AppHost.tap(booking, R.id.booking_save);
        // Saving starts a download intent. Its "file:name:tag" extra names the PDF inside the
        // external Downloads folder.
        Intent save = FlightHost.startedDownload();
        File file = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/" + save.getStringExtra("file:name:tag"));
        // The Downloads folder is created before FlightHost.run executes the intent and writes the
        // file.
        file.getParentFile().mkdirs();
        FlightHost.run(save);
        AppHost.waitFor("the saved e-ticket", () -> file.length() > 0);
        // Reading the bytes as UTF-8 text is enough to check for the PDF header and the plain
        // strings it contains.
        String pdf = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("E-TIKET KERETA API") && pdf.contains("Kode booking: " + code));

        Flights flights = Flights.of(AppHost.server());
        // The flight is booked and paid on the server while the report is already open, so the
        // list loaded earlier cannot contain it.
        Flights.Booking flight = flights.pay(flights.book("BB0001", "QG 682", "CGK", "DPS",
                DateTime.format(day.getTime(), "yyyy-MM-dd"), "Sari Dewi").code);
        // Tapping search asks for the report again, which picks up the flight paid after the first
        // load.
        AppHost.tap(report, R.id.btn_search);
        AppHost.waitForText(rows, flight.code);
        report.setSearchText(flight.code);
        waitForRows(rows, "Sukses", 1);
        // The "Pesawat Citilink" row opens BookingDetailActivity, which shows the passenger once
        // it has loaded.
        InfoHost.tapRow(rows, "Pesawat Citilink");
        BookingDetailActivity detail = AppHost.follow(BookingDetailActivity.class);
        AppHost.waitForText(detail.getWindow().getDecorView(), "Sari Dewi");
        assertTrue(AppHost.visibleText(detail.getWindow().getDecorView()).contains(flight.code));
    }

    /** An MP message of the train stand-in sent as the app sends it (product TKAI, the demo agent), and its reply. */
    private static Map<?, ?> mp(String code, Object... slots) throws Exception {
        // Starts with 96 empty slots, and each pair in slots sets one of them. For example, the
        // pair (10, "GMR") puts "GMR" at index 10. An odd-length slots array throws on its last
        // pair, and an index of 96 or more throws too.
        List<Object> adds = new ArrayList<>(Collections.nCopies(96, (Object) ""));
        for (int i = 0; i < slots.length; i += 2) adds.set((Integer) slots[i], slots[i + 1]);
        String body = Json.write(Json.map("msg_type", "TRX", "processing_code", code, "outlet_id", "BB0001", "pin", "123456",
                "includes", Json.map("product_code", "TKAI"), "additional_datas", adds));
        // Posted straight to the server's /mp endpoint, so the app plays no part in the booking.
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server().url() + "/mp").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        // The "\\A" delimiter makes Scanner return the whole reply body as one token.
        return (Map<?, ?>) Json.parse(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** The range checks: an end before the start, and more than 31 days, are refused without a request. */
    @Test
    public void dateChecks() {
        // reports(0) returns at once with the current count. It is taken before login so that the
        // screen's own first request can be awaited.
        int before = reports(0);
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        // Opening the report through the MUTASI SALDO shortcut sends one report request on start.
        AppHost.tapText(home, "MUTASI SALDO");
        ReportingActivity report = AppHost.follow(ReportingActivity.class);
        // asked is the count after the screen's first request has been answered; later refused
        // searches must leave it unchanged.
        int asked = reports(before + 1);

        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // A start of today and an end of yesterday must be refused with error_date_end.
        pick(report, R.id.input_date_start, "date_start_picker", today);
        pick(report, R.id.input_date_end, "date_end_picker", yesterday);
        AppHost.tap(report, R.id.btn_search);
        assertEquals(report.getString(R.string.error_date_end), alert());

        Calendar start = Calendar.getInstance();
        // A start 32 days back is over the limit, so the alert must show error_date_range
        // formatted with 31.
        start.add(Calendar.DAY_OF_MONTH, -32);
        pick(report, R.id.input_date_start, "date_start_picker", start);
        pick(report, R.id.input_date_end, "date_end_picker", today);
        AppHost.tap(report, R.id.btn_search);
        assertEquals(report.getString(R.string.error_date_range, 31), alert());
        // Neither refused search sent a request.
        assertEquals(asked, reports(0));

        // Moving the start one day later, to 31 days before today, must be accepted and send
        // exactly one more request.
        start.add(Calendar.DAY_OF_MONTH, 1);
        pick(report, R.id.input_date_start, "date_start_picker", start);
        AppHost.tap(report, R.id.btn_search);
        reports(asked + 1);
        // The field ends with the picked date in dd-MMMM-yyyy form, whatever label comes before
        // it.
        assertTrue(((TextView) report.findViewById(R.id.input_date_start)).getText().toString()
                .endsWith(DateTime.format(start.getTime(), "dd-MMMM-yyyy")));
    }

    /** Waits until the server has answered at least n report requests (in this run), and returns how many. */
    private static int reports(final int n) {
        AppHost.waitFor(n + " report requests", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Counts the answered report requests in the server's log, using the "mp#:REPMERC"
                // entry.
                return Collections.frequency(AppHost.server().seen(), "mp#:REPMERC") >= n;
            }
        });
        // Idling the main looper lets the UI handle the answered request before the caller goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
        return Collections.frequency(AppHost.server().seen(), "mp#:REPMERC");
    }

    /** Taps the date field, picks the day in the picker and confirms it, as the user does. */
    private static void pick(ReportingActivity report, int field, String tag, Calendar day) {
        AppHost.tap(report, field);
        DatePickerDialog picker = (DatePickerDialog) report.getFragmentManager().findFragmentByTag(tag);
        // The day is set and then confirmed with the picker's OK button, so the activity receives
        // the date as it would from a user.
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the alert shown, closed as the user does. */
    private static String alert() {
        // A one-element array lets the anonymous Callable hand the view it found back to this
        // method.
        final TextView[] text = new TextView[1];
        AppHost.waitFor("an alert", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // Only a dialog that is showing counts, so an earlier dismissed alert is never
                // read again.
                text[0] = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.txt_example);
                return text[0] != null && text[0].getText().length() > 0;
            }
        });
        // The alert is closed before returning, so the caller's next tap is not blocked by it. Its
        // text is still read from the view kept above.
        InfoHost.confirmAlert();
        return text[0].getText().toString().trim();
    }

    /** The receipt dialog (StrukFragment) the activity shows under the tag "CetakUlang", once it is up. */
    static View receipt(final AppCompatActivity activity) {
        AppHost.waitFor("the receipt", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag("CetakUlang");
                // Both the fragment and its view must exist, because the fragment can be found
                // before its view has been created.
                return f != null && f.getView() != null;
            }
        });
        return activity.getSupportFragmentManager().findFragmentByTag("CetakUlang").getView();
    }

    /** Waits until the list shows this many rows with the status text. */
    static void waitForRows(final RecyclerView rows, final String status, final int n) {
        AppHost.waitFor(n + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Counts the rows by splitting on the status as a whole line, and the leading
                // newline lets the first line match too. For example, "\nA\nSukses\nB\nSukses\n"
                // splits into "\nA", "B" and "", which is 3 parts and so passes for n = 2. The -1
                // limit keeps the trailing empty part.
                return ("\n" + AppHost.visibleText(rows)).split("\n" + status + "\n", -1).length == n + 1;
            }
        });
    }
}
