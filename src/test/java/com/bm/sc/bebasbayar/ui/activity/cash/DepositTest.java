/*
 * Exercises three deposit channels of the wallet hub's top-up screen. A bank-transfer ticket for
 * 50000 is created, checked against the server's latest ticket and the active-deposit count, and
 * opened from its banner. A virtual-account choice shows the agent's number and ATM steps without
 * creating a ticket. A third channel creates one more ticket whose order id can be copied. The
 * server's ticket list for the agent is the reference throughout, indexed by the count taken after
 * the first ticket.
 */
package com.bm.sc.bebasbayar.ui.activity.cash;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.util.format.Locales;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Top up from the wallet hub: a bank transfer ticket created and listed, and the VA instructions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DepositTest {

    @Test
    public void bankTicketCreatedAndListedAndVaShown() {
        SpeedcashActivity wallet = CashHost.wallet();
        CashHost.tapText(wallet, "DEPOSIT E-MONEY");
        DepositActivity deposit = AppHost.follow(DepositActivity.class);

        CashHost.tapText(deposit, "Transfer Bank");
        CashHost.tapText(deposit, "Bank BCA");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.nominal)).setText("50000");
        CashHost.tapText(deposit, "Deposit");
        CashHost.waitText(deposit, "8730-0123-45");

        List<Map<String, Object>> tickets = AppHost.server().accounts.depositTickets.get("BB0001");
        // The count is taken after the bank ticket exists, so index count - 1 is that ticket and
        // index count is the next one created.
        int count = tickets.size();
        Map<String, Object> ticket = tickets.get(count - 1);
        String note = (String) ticket.get("keterangan");
        // The stored amount is formatted text, so only its start "Rp 50." is checked.
        assertTrue(note, note.contains("BCA 8730012345") && ticket.get("nominal").toString().startsWith("Rp 50."));
        String shown = CashHost.shown(deposit);
        assertTrue(shown, shown.contains(ticket.get("nominal").toString()));

        CashHost.tapText(deposit, "OK");
        // The banner's number must equal the ticket count taken above.
        CashHost.waitText(deposit, "Anda Memiliki Deposit Aktif (" + count + ")");
        AppHost.tap(deposit, R.id.ticket_info_container);
        CashHost.waitText(deposit, "Deposit via BCA");
        ShadowDialog.getLatestDialog().dismiss();

        // A virtual account needs no call: its number comes from the login's bank list.
        Accounts.Account me = CashHost.account("BB0001");
        CashHost.tapText(deposit, "Transfer 24 Jam");
        CashHost.tapText(deposit, "Bank BRI VA - Virtual Account BRI");
        CashHost.waitText(deposit, Locales.formatCreditCard(me.va("bri"), "-"));
        ShadowDialog.getLatestDialog().findViewById(R.id.container_instruction_atm_name).performClick();
        CashHost.waitText(deposit, "Masukkan nomor " + me.va("bri"));
        // Choosing the virtual account added no ticket.
        assertEquals(count, tickets.size());
        ShadowDialog.getLatestDialog().dismiss();

        // Fastpay: the copy button copies the order id the ticket shows.
        CashHost.tapText(deposit, "Fastpay");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.nominal)).setText("50000");
        CashHost.tapText(deposit, "Deposit");
        // The list taken earlier is polled until it grows, instead of waiting a fixed time.
        AppHost.waitFor("the Fastpay ticket", () -> tickets.size() > count);
        // The order id is the ticket's id_deposit with "DEP" replaced by "88"; DEP123 becomes
        // 88123.
        String order = tickets.get(count).get("id_deposit").toString().replace("DEP", "88");
        // The screen shows the order id grouped with dashes, while the clipboard must get it
        // without them.
        CashHost.waitText(deposit, Locales.formatCreditCard(order, "-"));
        ShadowDialog.getLatestDialog().findViewById(R.id.fdt_nominal_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) deposit.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(order, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
