/*
 * Drives registration on the test server's account store. One path runs through
 * MainActivityRegister, opened from the login screen, and its result is handed back to the login
 * screen. A second test steps through the form's validation messages in order, and a third uses
 * the older MainActivity tab with its agreement checkbox. Phones come from System.nanoTime, so
 * each run registers a number the store has not seen, and accounts are then looked up by that
 * phone.
 */
package com.bm.sc.bebasbayar.ui;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration (MainActivityRegister from the login screen, and the older RegisterFragment). */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * "0813" followed by the last eight decimal digits of nanoTime, zero-padded, so a nanoTime
     * ending in 00012345 gives "081300012345".
     */
    static String newPhone() {
        return String.format("0813%08d", System.nanoTime() % 100000000L);
    }

    /**
     * Fills an EditText of the activity by view id.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void registerHandsNewIdBackToLogin() {
        MainActivityLogin login = AppHost.start();
        AppHost.tap(login, R.id.main_footer_action);
        MainActivityRegister reg = AppHost.follow(MainActivityRegister.class);
        // short fields: the body fits one RSA block, so it goes out encrypted
        String phone = String.format("0813%05d", System.nanoTime() % 100000L);
        type(reg, R.id.input_name, "Ani");
        type(reg, R.id.input_handphone, phone);
        type(reg, R.id.input_email, "a@b.id");
        type(reg, R.id.input_nominal, "50000");
        // The bank field opens an option list, and its first entry is picked.
        AppHost.tap(reg, R.id.input_bank);
        AccessHost.pickFirstOption(reg);
        AppHost.tap(reg, R.id.btn_register);

        // The success dialog appears once the server has created the account, so the account is
        // looked up after it.
        String info = AccessHost.dialogText();
        Accounts.Account made = AppHost.server().accounts.find(phone);
        assertNotNull("account created on the server", made);
        assertEquals("Ani", made.owner);
        assertEquals("a@b.id", made.email);
        assertTrue(info, info.startsWith("Pendaftaran berhasil. ID Agen Anda " + made.id));
        // The account's first history entry carries the deposit amount typed in the form.
        assertEquals(50000L, AppHost.server().accounts.history(made).get(0).amount);
        AppHost.confirmDialog();
        // Confirming the success dialog finishes the register screen.
        assertTrue(reg.isFinishing());

        // The test delivers the register screen's result to the login screen itself, using the
        // register request code.
        shadowOf(login).callOnActivityResult(MainActivityLogin.RESULT_CODE_REGISTER,
                shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        // The login screen prefills the user id with the registered phone and shows the new agent
        // id.
        assertEquals(phone, ((EditText) login.findViewById(R.id.input_userid)).getText().toString());
        TextView invoice = login.findViewById(R.id.main_text_invoice);
        assertEquals(View.VISIBLE, invoice.getVisibility());
        assertTrue(invoice.getText().toString().contains("ID Agen: " + made.id));
    }

    /** The form's checks, in order, each with its message; nothing is sent while one fails. */
    @Test
    public void formChecks() {
        MainActivityLogin login = AppHost.start();
        AppHost.tap(login, R.id.main_footer_action);
        MainActivityRegister reg = AppHost.follow(MainActivityRegister.class);
        int before = AppHost.server().accounts.all().size();
        // Columns are name, phone, email and the expected message. Each row fixes the previous
        // fault, and the nominal stays empty so the fourth row fails on it.
        String[][] steps = {
                {"1 Budi", "", "", "Nama tidak sesuai format"},
                {"Budi", "12345", "", "Nomor HP tidak sesuai format"},
                {"Budi", newPhone(), "budi@", "Email tidak sesuai format"},
                {"Budi", newPhone(), "", "Silahkan masukkan nominal untuk deposit Anda!"},
        };
        for (String[] s : steps) {
            type(reg, R.id.input_name, s[0]);
            type(reg, R.id.input_handphone, s[1]);
            type(reg, R.id.input_email, s[2]);
            // Each tap must stop at the expected message, which is confirmed before the next row.
            AppHost.tap(reg, R.id.btn_register);
            assertEquals(s[3], AccessHost.dialogText());
            AppHost.confirmDialog();
        }
        // With the nominal filled, only the bank choice is missing.
        type(reg, R.id.input_nominal, "50000");
        AppHost.tap(reg, R.id.btn_register);
        assertEquals("Silahkan pilih bank untuk deposit Anda!", AccessHost.dialogText());
        // The account count is unchanged, so no failing step reached the server.
        assertEquals(before, AppHost.server().accounts.all().size());
    }

    /** The older entry (MainActivity, which no screen starts): its Daftar tab checks the agreement first. */
    @Test
    public void olderRegisterFragment() {
        AppHost.start();
        // MainActivity is launched directly, after start() has brought up the app.
        MainActivity main = AppHost.launch(MainActivity.class, null);
        // The tabs appear asynchronously, so the test waits for the agreement checkbox before
        // using the form.
        AppHost.waitFor("the tabs", () -> main.findViewById(R.id.main_agreement) != null);
        View form = main.getWindow().getDecorView();
        String phone = newPhone();
        ((EditText) form.findViewById(R.id.input_name)).setText("Siti Aminah");
        ((EditText) form.findViewById(R.id.input_handphone)).setText(phone);
        ((EditText) form.findViewById(R.id.input_nominal)).setText("75000");
        // Without the agreement ticked, registering only shows the agreement message.
        form.findViewById(R.id.btn_register).performClick();
        assertEquals("Silakan setujui syarat dan ketentuan pendaftaran", AccessHost.dialogText());
        AppHost.confirmDialog();
        ((android.widget.CheckBox) form.findViewById(R.id.main_agreement)).setChecked(true);
        form.findViewById(R.id.input_bank).performClick();
        AccessHost.pickFirstOption(main);
        form.findViewById(R.id.btn_register).performClick();
        // After ticking the agreement and picking a bank, the same button registers.
        assertTrue(AccessHost.dialogText().startsWith("Pendaftaran berhasil."));
        Accounts.Account made = AppHost.server().accounts.find(phone);
        assertEquals("Siti Aminah", made.owner);
        // handed to the Login tab (EntryPoinInterface.setRegistrationDetail)
        assertEquals(phone, ((EditText) form.findViewById(R.id.input_userid)).getText().toString());
    }
}
