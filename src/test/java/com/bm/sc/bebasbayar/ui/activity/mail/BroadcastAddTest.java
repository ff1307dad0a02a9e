/*
 * Composes a member message from the mail box and checks that it arrives. The form is submitted
 * repeatedly, fixing one field each time, until every check passes. Running BBMailSender then
 * delivers the message. The test checks BB0002's inbox and unread counter on the Mail server, and
 * the sender's sent tab. The unread count read before login is the baseline for the increase.
 */
package com.bm.sc.bebasbayar.ui.activity.mail;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.service.BBMailSender;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import standin.Mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A message to another member, found in the sender's sent tab and the receiver's inbox. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastAddTest {

    @Test
    public void messageToMember() {
        final Mail mail = Mail.of(AppHost.server());
        // Read before anything is sent, so the check below can require exactly one more unread
        // message.
        int unread = AppHost.server().accounts.find("BB0002").unreadMessages;
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        AppHost.sideMenu(home, "Kotak Pesan", "Pesan Member");
        BroadcastActivity box = AppHost.follow(BroadcastActivity.class);
        AppHost.tap(box, R.id.mail_compose_fab);
        BroadcastAddActivity add = AppHost.follow(BroadcastAddActivity.class);

        // The form's checks, one at a time in field order.
        String[][] steps = {{"input_subject", "", "Judul harus diisi."},
                {"input_subject", "Pesanan voucher pulsa dan paket data untuk pelanggan toko bulan depan",
                        "Judul paling banyak 64 karakter."},
                {"input_subject", "Pesanan voucher", "Isi pesan harus diisi."},
                {"input_text", "Mohon kirim 5 voucher S50.", "ID tujuan harus diisi."},
                {"input_userid", "bb0002", null}};
        // Each step sets one field and submits, and the expected alert names the next check that
        // fails, in field order. The second subject is 69 characters, over the 64-character limit.
        // A null message marks the last step, which passes every check.
        for (String[] step : steps) {
            ((EditText) add.findViewById(add.getResources().getIdentifier(step[0], "id", add.getPackageName()))).setText(step[1]);
            AppHost.tap(add, R.id.btn_submit);
            // On the last step no alert is expected, so the loop ends before reading a dialog.
            if (step[2] == null) break;
            assertTrue(step[2], AppHost.dialogText().contains(step[2]));
            AppHost.confirmDialog();
        }
        // The toast only confirms the message was queued; it is sent by running BBMailSender
        // below.
        assertEquals("Pesan sedang dikirim.", MailHost.toast());
        AppHost.runServices(BBMailSender.class);
        AppHost.waitFor("the message in BB0002's inbox", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Mail.Entry> inbox = mail.box("BB0002", "inbox");
                // Waits until the first inbox entry has this subject.
                return !inbox.isEmpty() && inbox.get(0).m.subject.equals("Pesanan voucher");
            }
        });
        assertEquals("BB0001", mail.box("BB0002", "inbox").get(0).m.from);
        // The message must be stored as a member message, the Mail.TO_MEMBER type.
        assertEquals(Mail.TO_MEMBER, mail.box("BB0002", "inbox").get(0).m.type);
        assertEquals(unread + 1, AppHost.server().accounts.find("BB0002").unreadMessages);

        // Hands the compose screen's result back to the box, which then shows the sent tab with
        // the new message.
        AppHost.returnResult(add, box);
        RecyclerView list = (RecyclerView) box.findViewById(R.id.mail_recycler_container);
        AppHost.waitForText(list, "Pesanan voucher");
        assertEquals(R.id.mail_sent, box.mail_group.getCheckedRadioButtonId());
        // The first row reads the recipient, the subject and the content, one per line.
        assertEquals("BB0002\nPesanan voucher\nMohon kirim 5 voucher S50.\n", AppHost.visibleText(list.getChildAt(0)));
    }
}
