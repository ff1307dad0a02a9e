/*
 * Drives the member mailbox and notification screens and checks each step against the server's
 * mail store, read through Mail. Reading, trashing and deleting in the UI reach the store only
 * after BBMailSender runs, so each store check follows a runServices call and a wait. The inbox
 * test depends on seeded mails for BB0001 whose subjects and order it asserts. The notification
 * test depends on 23 seeded notifications that load 20 to a page.
 */
package com.bm.sc.bebasbayar.ui.activity.mail;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.service.BBMailSender;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.Mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The mailbox screens against the stand-in server's mail store. */
@RunWith(RobolectricTestRunner.class)
public class MailboxTest {

    /**
     * The toolbar's mail item (with the unread count) opens the member mailbox; a tapped mail is
     * read, a swiped one goes to the trash tab and stays there after a reload, and ticked ones are
     * deleted from the trash.
     */
    @Test
    public void inboxReadDeleteTrash() {
        final Mail mail = Mail.of(AppHost.server());
        // Unread counts are taken before login so that later checks are relative to them.
        final int unread = mail.unread("BB0001", false);
        int unreadAll = unread + mail.unread("BB0001", true);
        final HomeActivitySC home = AppHost.login("BB0001", "123456");
        AppHost.waitFor("the toolbar menu", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.getMenuItem(R.id.menu_item_new_mail) != null;
            }
        });
        MenuItem item = home.getMenuItem(R.id.menu_item_new_mail);
        TextView counter = (TextView) item.getActionView().findViewById(R.id.mail_new_counter);
        // The counter shows the sum of both unread counts; for example, 3 and 2 give "5".
        assertEquals(String.valueOf(unreadAll), counter.getText().toString());
        item.getActionView().performClick();
        BroadcastActivity box = AppHost.follow(BroadcastActivity.class);
        RecyclerView list = (RecyclerView) box.findViewById(R.id.mail_recycler_container);
        AppHost.waitForText(list, "Transfer sudah masuk");
        // Rows newest first, yesterday's under its own separator.
        assertTrue(AppHost.visibleText(list).matches("(?s).*Transfer sudah masuk.*Kemarin\nBB0002\nStok voucher pulsa\nBaik, saya pesan.*"));

        // Opening a mail in the chat view marks it read, but the store sees that only after the
        // sender service runs.
        MailHost.tapRow(list, "Transfer sudah masuk", false);
        ChatActivity chat = AppHost.follow(ChatActivity.class);
        AppHost.waitForText(chat.findViewById(R.id.mail_recycler_container), "sudah saya kirim");
        AppHost.runServices(BBMailSender.class);
        // Compares against the captured count, so exactly one mail must have turned read.
        AppHost.waitFor("the mail read", () -> mail.unread("BB0001", false) == unread - 1);
        // Calls onResume on home directly so its counter can show the new value while the mailbox
        // is still on top.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertEquals(String.valueOf(unreadAll - 1), counter.getText().toString());

        // The swipe runs from a tenth to nine tenths of the list width, and a confirmation follows
        // before the mail moves.
        MailHost.swipeRow(list, "Transfer sudah masuk");
        AppHost.confirmDialog();
        AppHost.runServices(BBMailSender.class);
        AppHost.waitFor("the mail in the trash", () -> inTrash(mail));
        // The trash and inbox tabs reuse the same list view, and each tab must show only its own
        // mails.
        AppHost.tap(box, R.id.mail_trash);
        AppHost.waitForText(list, "Transfer sudah masuk");
        assertFalse(AppHost.visibleText(list).contains("Stok voucher pulsa"));
        AppHost.tap(box, R.id.mail_inbox);
        AppHost.waitForText(list, "Stok voucher pulsa");
        assertFalse(AppHost.visibleText(list).contains("Transfer sudah masuk"));

        AppHost.tap(box, R.id.mail_trash);
        // A long press followed by a plain tap on the same row leaves that row ticked for the bulk
        // delete.
        MailHost.tapRow(list, "Transfer sudah masuk", true);
        MailHost.tapRow(list, "Transfer sudah masuk", false);
        AppHost.tap(box, R.id.mail_bulk_delete);
        AppHost.confirmDialog();
        AppHost.runServices(BBMailSender.class);
        AppHost.waitFor("the mail out of the trash", () -> !inTrash(mail));
        assertFalse(AppHost.visibleText(list).contains("Transfer sudah masuk"));
    }

    /**
     * Scans the member's trash in the store by subject. It returns true while any trashed entry
     * has that subject.
     */
    private static boolean inTrash(Mail mail) {
        for (Mail.Entry e : mail.box("BB0001", "trash")) if (e.m.subject.equals("Transfer sudah masuk")) return true;
        return false;
    }

    /** Notifications from the side menu: 20 a page, the next page by pulling from the bottom. */
    @Test
    public void notificationsPageByPage() throws Exception {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        AppHost.sideMenu(home, "Kotak Pesan", "Notifikasi");
        NotificationActivity box = AppHost.follow(NotificationActivity.class);
        RecyclerView list = (RecyclerView) box.findViewById(R.id.mail_recycler_container);
        AppHost.waitForText(list, "Info layanan #23");
        // The toast reports loaded count over total: 20 of 23 after the first page.
        assertEquals("20 dari 23 pesan", MailHost.toast());
        // This screen has no compose button.
        assertEquals(View.GONE, box.findViewById(R.id.mail_compose_fab).getVisibility());

        SwipyRefreshLayout swipe = (SwipyRefreshLayout) box.findViewById(R.id.mail_recycler_holder);
        assertEquals(SwipyRefreshLayoutDirection.BOTH, swipe.getDirection());
        // The listener is a private field of SwipyRefreshLayout, so reflection invokes it with
        // BOTTOM instead of simulating a pull gesture.
        Field listener = SwipyRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipyRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        // The trailing newline stops "#1" from matching "#10" to "#19", which the first page (#23
        // down to #4) already shows.
        AppHost.waitForText(list, "Info layanan #1\n");
        // 23 of 23: the second page added the last three notifications.
        assertEquals("23 dari 23 pesan", MailHost.toast());
    }
}
