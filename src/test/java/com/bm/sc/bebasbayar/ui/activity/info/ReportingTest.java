package com.bm.sc.bebasbayar.ui.activity.info;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.util.format.DateTime;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Callable;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 14 job 8: reports for a date range (ReportingActivity). */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

    /** A credit purchase the agent made is listed in the transaction report, found by search, and reprinted. */
    @Test
    public void transactionListedAndReprinted() {
        AppHost.ensureBalance("BB0001");
        Accounts accounts = AppHost.server().accounts;
        String phone = "0812" + String.valueOf(System.nanoTime()).substring(0, 8);
        Accounts.Trx trx = accounts.debit(accounts.find("BB0001"), "S10", phone, 10700, 0, "Telkomsel 10.000 ke " + phone);

        HomeActivitySC home = AppHost.login("BB0001", "123456");
        InfoHost.sideMenu(home, "Laporan", "Laporan Transaksi");
        ReportingActivity report = AppHost.follow(ReportingActivity.class);
        RecyclerView rows = (RecyclerView) report.findViewById(R.id.report_recycler_container);
        InfoHost.waitForText(rows, "Telkomsel 10.000 ke " + phone);
        report.setSearchText(phone.substring(4));
        waitForRows(rows, "Sukses", 1);
        InfoHost.tapRow(rows, "Telkomsel 10.000");

        String shown = AppHost.visibleText(receipt(report)).replace('\u00a0', ' ');
        assertTrue(shown, shown.contains("NO. REF     : " + trx.id) && shown.contains("ID PELANGGAN: " + phone)
                && shown.contains("TOTAL       : Rp 10.700,00"));
    }

    /** The range checks: an end before the start, and more than 31 days, are refused without a request. */
    @Test
    public void dateChecks() {
        int before = reports(0);
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        AppHost.tapText(home, "MUTASI SALDO");
        ReportingActivity report = AppHost.follow(ReportingActivity.class);
        int asked = reports(before + 1);

        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        pick(report, R.id.input_date_start, "date_start_picker", today);
        pick(report, R.id.input_date_end, "date_end_picker", yesterday);
        AppHost.tap(report, R.id.btn_search);
        assertEquals(report.getString(R.string.error_date_end), alert());

        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -32);
        pick(report, R.id.input_date_start, "date_start_picker", start);
        pick(report, R.id.input_date_end, "date_end_picker", today);
        AppHost.tap(report, R.id.btn_search);
        assertEquals(report.getString(R.string.error_date_range, 31), alert());
        assertEquals(asked, reports(0));

        start.add(Calendar.DAY_OF_MONTH, 1);
        pick(report, R.id.input_date_start, "date_start_picker", start);
        AppHost.tap(report, R.id.btn_search);
        reports(asked + 1);
        assertTrue(((TextView) report.findViewById(R.id.input_date_start)).getText().toString()
                .endsWith(DateTime.format(start.getTime(), "dd-MMMM-yyyy")));
    }

    /** Waits until the server has answered at least n report requests (in this run), and returns how many. */
    private static int reports(final int n) {
        AppHost.waitFor(n + " report requests", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Collections.frequency(AppHost.server().seen(), "mp#:REPMERC") >= n;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return Collections.frequency(AppHost.server().seen(), "mp#:REPMERC");
    }

    /** Taps the date field, picks the day in the picker and confirms it, as the user does. */
    private static void pick(ReportingActivity report, int field, String tag, Calendar day) {
        AppHost.tap(report, field);
        DatePickerDialog picker = (DatePickerDialog) report.getFragmentManager().findFragmentByTag(tag);
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the alert shown, closed as the user does. */
    private static String alert() {
        final TextView[] text = new TextView[1];
        AppHost.waitFor("an alert", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                text[0] = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.txt_example);
                return text[0] != null && text[0].getText().length() > 0;
            }
        });
        InfoHost.confirmAlert();
        return text[0].getText().toString().trim();
    }

    /** The receipt dialog (StrukFragment) the activity shows under the tag "CetakUlang", once it is up. */
    static View receipt(final AppCompatActivity activity) {
        AppHost.waitFor("the receipt", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag("CetakUlang");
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
                return ("\n" + AppHost.visibleText(rows)).split("\n" + status + "\n", -1).length == n + 1;
            }
        });
    }
}
