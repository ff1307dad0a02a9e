/*
 * Opens a mail thread from the member box and checks that its messages appear in order. It
 * downloads the root message's attachment into Downloads and checks the bytes and the completion
 * notification. It then replies with a file picked through the attach button. Running BBMailSender
 * delivers the reply, which must land in BB0002's inbox in the same thread, with its content
 * HTML-escaped and the space in the file name replaced. The tall screen qualifier gives the list
 * room to lay out more bubbles for the text checks.
 */
package com.bm.sc.bebasbayar.ui.activity.mail;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A thread in order, its attachment downloaded, a reply with a picked file. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1100dp")
public class ChatTest {

    @Test
    public void threadAttachmentAndReply() throws Exception {
        final Mail mail = Mail.of(AppHost.server());
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        AppHost.sideMenu(home, "Kotak Pesan", "Pesan Member");
        BroadcastActivity box = AppHost.follow(BroadcastActivity.class);
        MailHost.tapRow((RecyclerView) box.findViewById(R.id.mail_recycler_container), "Baik, saya pesan", false);
        ChatActivity chat = AppHost.follow(ChatActivity.class);
        RecyclerView bubbles = (RecyclerView) chat.findViewById(R.id.mail_recycler_container);
        AppHost.waitForText(bubbles, "Baik, saya pesan 10 buah.");
        // The header shows the other member and the thread's subject.
        assertEquals("BB0002", ((TextView) chat.findViewById(R.id.mail_client)).getText().toString());
        assertEquals("Stok voucher pulsa", ((TextView) chat.findViewById(R.id.mail_subject)).getText().toString());
        // (?s) lets the dots span lines. The pattern requires the root text and its attachment
        // name, then the later messages, in that order.
        assertTrue(AppHost.visibleText(bubbles).matches("(?s)Halo, apakah.*daftar_harga.txt\n.*Masih ada.*Baik, saya pesan.*"));

        // As on a device, Downloads lies in the external storage (Robolectric puts them apart).
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // The root's attachment, downloaded from the server into Downloads.
        bubbles.getChildAt(0).findViewById(R.id.chat_attachment_holder).performClick();
        // Completion is signalled by a dialog naming the downloaded file.
        AppHost.waitFor("the download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.dialogText().contains("daftar_harga.txt selesai diunduh.");
            }
        });
        File got = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "daftar_harga.txt");
        Mail.Message root = rootOf(mail);
        // The downloaded file must match the root's stored attachment byte for byte.
        assertArrayEquals(root.files.get(0).bytes, Files.readAllBytes(got.toPath()));
        // Its notification opens the file through the app's FileProvider, readable by the viewer.
        List<Notification> shown = shadowOf((NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The most recent notification is the download's, and its saved intent is the one that
        // opens the file.
        Intent open = shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
        assertEquals("content", open.getData().getScheme());
        // A content Uri plus the read-grant flag let the viewing app open the file.
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Closes the download dialog so that the reply controls can be used.
        AppHost.confirmDialog();

        // A reply with a file the user picks.
        File nota = new File(chat.getCacheDir(), "nota pesanan.txt");
        Files.write(nota.toPath(), "Nota: 10 x S50".getBytes("UTF-8"));
        AppHost.tap(chat, R.id.btn_attach);
        // The attach button starts an activity for a result. Feeding it the file's Uri plays the
        // part of the user picking that file.
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(nota)));
        assertEquals("nota pesanan.txt", ((TextView) chat.findViewById(R.id.label_attach)).getText().toString());
        ((EditText) chat.findViewById(R.id.input_content)).setText("Sudah saya kirim & cek notanya.");
        AppHost.tap(chat, R.id.btn_send);
        // The new bubble shows in the thread before BBMailSender has run.
        AppHost.waitForText(bubbles, "Sudah saya kirim & cek notanya.");
        AppHost.runServices(BBMailSender.class);
        AppHost.waitFor("the reply in BB0002's inbox", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Mail.Entry> inbox = mail.box("BB0002", "inbox");
                return !inbox.isEmpty() && inbox.get(0).m.content.startsWith("Sudah saya kirim");
            }
        });
        Mail.Message reply = mail.box("BB0002", "inbox").get(0).m;
        assertEquals("BB0001", reply.from);
        // The reply must belong to the root's thread and keep its subject.
        assertEquals(root.id, reply.rootId);
        assertEquals("Stok voucher pulsa", reply.subject);
        // The "&" typed in the reply is stored escaped as "&amp;".
        assertEquals("Sudah saya kirim &amp; cek notanya.", reply.content);
        // The space in the picked file's name is stored as an underscore, while the bytes stay the
        // same.
        assertEquals("nota_pesanan.txt", reply.files.get(0).name);
        assertEquals("Nota: 10 x S50", new String(reply.files.get(0).bytes, "UTF-8"));
    }

    /**
     * Finds the thread's root in BB0001's inbox: the message with this subject and rootId 0. If
     * there is none, the test fails with "no root".
     */
    private static Mail.Message rootOf(Mail mail) {
        for (Mail.Entry e : mail.box("BB0001", "inbox")) {
            if (e.m.subject.equals("Stok voucher pulsa") && e.m.rootId == 0) return e.m;
        }
        throw new AssertionError("no root");
    }
}
