/*
 * Checks the ways a payment is refused without charging the agent: PLN form checks that stop
 * before any server call, a phone number that is too short, a credit card amount over the balance
 * that leads to the deposit screen, and a PIN changed on the server after login.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.PaymentActivity;
import com.bm.sc.bebasbayar.ui.activity.cash.DepositActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** What refuses a bill: the form's own checks, a balance short of the bill (deposit offered), a PIN changed since the login. */
@RunWith(RobolectricTestRunner.class)
public class RefusalTest {

    @Test
    public void formChecksShowTheirMessages() {
        PLNActivity pln = UbpHost.open("PLN", PLNActivity.class);
        UbpHost.closeGuide(pln);
        // Server calls are counted now; the form checks must add none.
        int calls = AppHost.server().seen().size();

        // The checks come in a fixed order: product, then customer id, then amount, with each
        // field filled in to reach the next message.
        UbpHost.tap(pln, R.id.btn_inquiry);
        UbpHost.waitDialog("Produk PLN harus diisi.");
        UbpHost.tap(pln, R.id.input_product_code);
        UbpHost.tapText(pln, "PLN Prabayar");
        UbpHost.tap(pln, R.id.btn_inquiry);
        UbpHost.waitDialog("ID Pelanggan/Nomor Registrasi harus diisi.");
        UbpHost.type(pln, R.id.input_idpel, "543210987654");
        UbpHost.tap(pln, R.id.btn_inquiry);
        UbpHost.waitDialog("Nominal harus diisi.");
        assertEquals(calls, AppHost.server().seen().size());
    }

    @Test
    public void phoneNumberTooShortIsNotPaid() {
        PulsaActivity pulsa = UbpHost.open("Pulsa", PulsaActivity.class);
        long before = UbpHost.balance();
        UbpHost.closeGuide(pulsa);
        // Seven digits, one short of the eight the message asks for.
        UbpHost.type(pulsa, R.id.pulsa_field_nohp, "0812345");
        UbpHost.tapInRow(pulsa, "Telkomsel 10.000 (S10)", R.id.btn_buy);
        UbpHost.tap(pulsa, R.id.btn_pay);
        UbpHost.waitDialog("Nomor handphone minimal 8 digit");
        assertEquals(before, UbpHost.balance());
    }

    @Test
    public void shortBalanceOffersADeposit() {
        CCActivity cc = UbpHost.open("Kartu Kredit", CCActivity.class);
        long before = UbpHost.balance();
        UbpHost.closeGuide(cc);
        UbpHost.tapText(cc, "Kartu Kredit BNI");
        UbpHost.type(cc, R.id.input_idpel, "5264221100998877");
        // One rupiah more than the balance, so the bill cannot be covered.
        UbpHost.type(cc, R.id.input_nominal, String.valueOf(before + 1));
        UbpHost.tap(cc, R.id.btn_inquiry);
        UbpHost.pay(cc, UbpHost.follow(cc, PaymentActivity.class));

        UbpHost.waitDialog("Saldo Tidak Cukup");
        // Confirming the dialog requests DepositActivity, which is found among the started
        // activities.
        AppHost.confirmDialog();
        assertNotNull(UbpHost.started(DepositActivity.class));
        assertEquals(before, UbpHost.balance());
    }

    @Test
    public void pinChangedSinceLoginIsRefused() {
        TelkomActivity telkom = UbpHost.open("Telepon Rumah", TelkomActivity.class);
        long before = UbpHost.balance();
        UbpHost.closeGuide(telkom);
        UbpHost.type(telkom, R.id.input_idpel, "0315550777");
        UbpHost.tap(telkom, R.id.btn_inquiry);
        PaymentActivity confirm = UbpHost.follow(telkom, PaymentActivity.class);
        String pin = UbpHost.account().pin;
        // The server account's PIN changes while the app keeps the one from login; the finally
        // block puts the old PIN back even when the wait fails.
        UbpHost.account().pin = "246810";
        try {
            UbpHost.pay(telkom, confirm);
            UbpHost.waitDialog("PIN yang Anda masukkan salah");
        } finally {
            UbpHost.account().pin = pin;
        }
        // The refused payment leaves the balance as it was.
        assertEquals(before, UbpHost.balance());
    }
}
