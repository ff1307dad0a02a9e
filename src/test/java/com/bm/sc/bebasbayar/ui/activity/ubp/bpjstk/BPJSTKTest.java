/*
 * Exercises the BPJS Ketenagakerjaan screens against AppHost.server(). A known NIK leads to its
 * payment codes, and an unknown one leads to registration, where the contribution is computed and
 * the participant stored with an unpaid code. Paying a listed code charges agent BB0001, and the
 * register form's city list must follow the chosen province.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp.bpjstk;

import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.Bpjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** BPJS Ketenagakerjaan: check a NIK, register a participant, pay a code. */
@RunWith(RobolectricTestRunner.class)
public class BPJSTKTest {
    /** the participant the stand-in server knows from the start */
    private static final String NIK = "3273010101850001";

    /**
     * The balance of agent BB0001 as the server holds it, read directly from the account store.
     */
    private static long balance() {
        return AppHost.server().accounts.find("BB0001").balance;
    }

    /**
     * Waits until the RecyclerView has laid out at least one row, then returns it; rows are read
     * through its attached children.
     */
    private static RecyclerView codeList(final BPJSTKInquiryActivity list) {
        final RecyclerView rows = list.findViewById(R.id.bpjs_recycler_container);
        AppHost.waitFor("the payment codes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getChildCount() > 0;
            }
        });
        return rows;
    }

    /** An e-KTP number of the wrong form is refused; a registered NIK lists its codes, paid or not. */
    @Test
    public void checkNikListsPaymentCodes() {
        BPJSTKActivity screen = BpjsHost.open();
        // An eight-digit number gets the format message, which must show and is then confirmed.
        BpjsHost.checkNik(screen, "32730101");
        BpjsHost.confirm("Format nomor KTP Elektronik tidak sesuai");

        BpjsHost.checkNik(screen, NIK);
        RecyclerView rows = codeList(AppHost.follow(BPJSTKInquiryActivity.class));
        Bpjs.Participant p = Bpjs.participants(AppHost.server()).get(NIK);
        // There is one row per code the server holds, compared in the map's iteration order; each
        // row starts with the code and its paid status.
        assertEquals(p.codes.size(), rows.getChildCount());
        int i = 0;
        for (Bpjs.Code c : p.codes.values()) {
            String row = AppHost.visibleText(rows.getChildAt(i++));
            assertTrue(row, row.startsWith(c.code + "\n" + (c.paid ? "Lunas" : "Belum Lunas")));
        }
    }

    /** NIK not registered (reply 01), identity check, contribution computed, registered, code to pay. */
    @Test
    public void registerNewParticipant() {
        String nik = "3273014506920003";
        BPJSTKActivity screen = BpjsHost.open();
        BpjsHost.checkNik(screen, nik);
        // After this reply, the name, birth date and phone fields of the same screen are filled
        // in.
        BpjsHost.confirm("No KTP Belum terdaftar");
        ((EditText) screen.findViewById(R.id.bpjs_field_name)).setText("SITI AMINAH");
        // Months count from zero, so 1992, 5, 5 is 5 June 1992, stored later as 05-06-1992.
        screen.onDateSet(null, 1992, 5, 5);
        ((EditText) screen.findViewById(R.id.bpjs_field_nohp)).setText("081298765432");
        AppHost.tap(screen, R.id.bpjs_reg_button);

        BPJSTKRegisterActivity form = AppHost.follow(BPJSTKRegisterActivity.class);
        // The birthplace comes already filled in; the test does not type it.
        assertEquals("BANDUNG", BpjsHost.text(form, R.id.bpjs_field_tempat_lahir));
        ((EditText) form.findViewById(R.id.bpjs_field_salary)).setText("2000000");
        ((EditText) form.findViewById(R.id.bpjs_field_pekerjaan)).setText("Pedagang");
        AppHost.tap(form, R.id.bpjs_field_lokasi_kerja);
        // Option lists open as fragments found by tag; the work location uses the same
        // bpjs_kabupaten list as the city.
        AppHost.tapText(BpjsHost.fragment(form, "bpjs_kabupaten"), "KOTA BANDUNG");
        // All three programs are ticked, since each one adds to the total computed next.
        for (int id : new int[]{R.id.bpjs_program_jkk, R.id.bpjs_program_jkm, R.id.bpjs_program_jht}) {
            ((CheckBox) form.findViewById(id)).setChecked(true);
        }
        AppHost.tap(form, R.id.bpjs_field_periode);
        AppHost.tapText(BpjsHost.fragment(form, "bpjs_field_periode"), "3 Bulan");
        // Asks for the contribution; waitText returns the total once it shows.
        AppHost.tap(form, R.id.bpjs_iuran_button);
        // 3 months of Rp 2.000.000: JKK 1% 60.000, JKM 3 x 6.800, JHT 2% 120.000, fee 2.500
        assertEquals("Rp 202.900", BpjsHost.waitText(form, R.id.bpjs_price_total).replace('\u00a0', ' '));

        // the time pickers write HH:mm into these fields
        ((EditText) form.findViewById(R.id.bpjs_field_awal_kerja)).setText("08:00");
        ((EditText) form.findViewById(R.id.bpjs_field_akhir_kerja)).setText("16:00");
        ((EditText) form.findViewById(R.id.bpjs_field_email)).setText("siti@contoh.id");
        ((EditText) form.findViewById(R.id.bpjs_field_kode_sms)).setText(Bpjs.SMS_CODE);
        // Province comes before city, since the city list follows the province; the branch office
        // is picked last.
        AppHost.tap(form, R.id.bpjs_field_propinsi);
        AppHost.tapText(BpjsHost.fragment(form, "bpjs_provinsi"), "JAWA BARAT");
        AppHost.tap(form, R.id.bpjs_field_kota);
        AppHost.tapText(BpjsHost.fragment(form, "bpjs_kabupaten"), "KOTA BANDUNG");
        AppHost.tap(form, R.id.bpjs_field_kanca);
        AppHost.tapText(BpjsHost.fragment(form, "bpjs_kantor_cabang"), "KANTOR CABANG BANDUNG SUNIARAJA");
        // Registration, with the SMS code from Bpjs.SMS_CODE, leads to the pay screen.
        AppHost.tap(form, R.id.bpjs_reg_button);

        BPJSTKPayActivity pay = AppHost.follow(BPJSTKPayActivity.class);
        // The server now holds the participant, with the birth date in day-month-year form.
        Bpjs.Participant p = Bpjs.participants(AppHost.server()).get(nik);
        assertNotNull("registered on the server", p);
        assertEquals("SITI AMINAH", p.name);
        assertEquals("05-06-1992", p.birth);
        String code = BpjsHost.text(pay, R.id.bpjs_inq_kode_iuran);
        // The code shown on the pay screen is the new participant's code, and it is still unpaid.
        assertFalse(p.codes.get(code).paid);
        assertEquals("SITI AMINAH", BpjsHost.text(pay, R.id.bpjs_field_name));
        assertEquals("Rp 202.900", BpjsHost.text(pay, R.id.bpjs_price_total).replace('\u00a0', ' '));
    }

    /** The tapped unpaid row's code is inquired and paid; the balance is charged; the receipt shows. */
    @Test
    public void payCodeFromList() {
        BpjsHost.checkNik(BpjsHost.open(), NIK);
        RecyclerView rows = codeList(AppHost.follow(BPJSTKInquiryActivity.class));
        // Finds the first unpaid code and its row index; if there is none, i ends at the code
        // count and the next check fails.
        Bpjs.Code unpaid = null;
        int i = 0;
        for (Bpjs.Code c : Bpjs.participants(AppHost.server()).get(NIK).codes.values()) {
            if (!c.paid) {
                unpaid = c;
                break;
            }
            i++;
        }
        // The test requires the unpaid row not to be the last one shown.
        assertTrue("a row before the last", i < rows.getChildCount() - 1);
        rows.getChildAt(i).findViewById(R.id.btn_payment).performClick();

        BPJSTKPayActivity pay = AppHost.follow(BPJSTKPayActivity.class);
        assertEquals(unpaid.code, BpjsHost.text(pay, R.id.bpjs_inq_kode_iuran));
        assertEquals("BUDI SANTOSO", BpjsHost.text(pay, R.id.bpjs_field_name));
        // Read just before paying, so only this payment counts.
        long before = balance();
        AppHost.tap(pay, R.id.btn_payment);

        BPJSTKInvoiceActivity receipt = AppHost.follow(BPJSTKInvoiceActivity.class);
        assertTrue(BpjsHost.text(receipt, R.id.bpjs_invoice_desc).contains("berhasil"));
        assertEquals(unpaid.code, BpjsHost.text(receipt, R.id.bpjs_inq_kode_iuran));
        // The payment marks as paid the same Code object that the server holds.
        assertTrue(unpaid.paid);
        // The charge is the code's total plus its admin fee.
        assertEquals(before - unpaid.total() - unpaid.admin, balance());
    }

    /** The city list follows the province chosen (a second province does not show the first one's cities). */
    @Test
    public void cityListFollowsProvince() {
        BPJSTKActivity screen = BpjsHost.open();
        BpjsHost.checkNik(screen, "3174015203950004");
        BpjsHost.confirm("No KTP Belum terdaftar");
        ((EditText) screen.findViewById(R.id.bpjs_field_name)).setText("RINA");
        screen.onDateSet(null, 1995, 2, 12);
        ((EditText) screen.findViewById(R.id.bpjs_field_nohp)).setText("081211112222");
        AppHost.tap(screen, R.id.bpjs_reg_button);

        BPJSTKRegisterActivity form = AppHost.follow(BPJSTKRegisterActivity.class);
        AppHost.tap(form, R.id.bpjs_field_propinsi);
        AppHost.tapText(BpjsHost.fragment(form, "bpjs_provinsi"), "DKI JAKARTA");
        AppHost.tap(form, R.id.bpjs_field_kota);
        AppHost.tapText(BpjsHost.fragment(form, "bpjs_kabupaten"), "KOTA JAKARTA SELATAN");
        // Changing the province after a city was picked must reload the city list.
        AppHost.tap(form, R.id.bpjs_field_propinsi);
        AppHost.tapText(BpjsHost.fragment(form, "bpjs_provinsi"), "JAWA BARAT");
        AppHost.tap(form, R.id.bpjs_field_kota);
        String cities = AppHost.visibleText(BpjsHost.fragment(form, "bpjs_kabupaten"));
        // The Jawa Barat list must hold Bandung and drop the Jakarta city chosen before.
        assertTrue(cities, cities.contains("KOTA BANDUNG") && !cities.contains("KOTA JAKARTA SELATAN"));
    }
}
