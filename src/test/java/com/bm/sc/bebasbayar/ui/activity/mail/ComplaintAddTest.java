/*
 * Logs in as member BB0001, opens the complaint box from the side menu, writes a complaint from a
 * template row and submits it, then checks the message at the support desk and the row in the
 * sender's list. The Mail handle is taken from the server before login so the test can read the
 * desk's inbox directly. BBMailSender must run before the inbox can hold the message. The
 * composer's result must be handed back to the box before its list is checked.
 */
package com.bm.sc.bebasbayar.ui.activity.mail;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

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

/** A complaint written from a template, in the sender's sent tab and the support desk's inbox. */
@RunWith(RobolectricTestRunner.class)
public class ComplaintAddTest {

    @Test
    public void complaintFromTemplate() {
        final Mail mail = Mail.of(AppHost.server());
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        AppHost.sideMenu(home, "Kotak Pesan", "Pesan Komplain");
        ComplaintActivity box = AppHost.follow(ComplaintActivity.class);
        AppHost.tap(box, R.id.mail_compose_fab);
        ComplaintAddActivity add = AppHost.follow(ComplaintAddActivity.class);

        RecyclerView templates = (RecyclerView) add.findViewById(R.id.mail_content_placeholders);
        // Tapping the template row fills the body text. The false asks for a plain tap, not a long
        // press, and tapRow first waits until the row is shown.
        MailHost.tapRow(templates, "SALDO BELUM MASUK", false);
        EditText text = (EditText) add.findViewById(R.id.input_text);
        assertEquals("Deposit saya belum masuk ke saldo", text.getText().toString());
        ((EditText) add.findViewById(R.id.input_subject)).setText("Deposit tanggal 17");
        AppHost.tap(add, R.id.btn_submit);
        // Submitting only queues the complaint. Running the sender service is what delivers it, so
        // without this the wait below would not end.
        AppHost.runServices(BBMailSender.class);
        AppHost.waitFor("the complaint at the support desk", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Mail.Entry> inbox = mail.box(Mail.CS, "inbox");
                // Only the newest inbox entry is compared, so an older complaint with another
                // subject keeps the wait going.
                return !inbox.isEmpty() && inbox.get(0).m.subject.equals("Deposit tanggal 17");
            }
        });
        Mail.Message sent = mail.box(Mail.CS, "inbox").get(0).m;
        assertEquals("BB0001", sent.from);
        assertEquals(Mail.COMPLAINT, sent.type);
        assertEquals("Deposit saya belum masuk ke saldo", sent.content);

        // Hands the composer's result back to the box; only then is its list expected to show the
        // new complaint.
        AppHost.returnResult(add, box);
        RecyclerView list = (RecyclerView) box.findViewById(R.id.mail_recycler_container);
        AppHost.waitForText(list, "Deposit tanggal 17");
        // The first row names the support desk as the other party, not the sender.
        assertEquals("CS BebasBayar", ((TextView) list.getChildAt(0).findViewById(R.id.mail_cell_name)).getText().toString());
    }
}
