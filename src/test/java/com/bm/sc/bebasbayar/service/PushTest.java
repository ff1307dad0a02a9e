/*
 * Hands data messages to BBFirebaseListenerService as Firebase would and checks the outcome for
 * each display type. Outcomes include notifications in the shadow NotificationManager, the intent
 * a tap starts, the FCMPopupActivity content, and changes to the session or the screen. push
 * delivers a message and idles the main looper, tap reads the intent behind a notification, and
 * openPopup launches the popup with that intent and completes its page load by hand. The push's
 * mid is the notification id the helpers look up.
 */
package com.bm.sc.bebasbayar.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.MainActivityLogin;
import com.bm.sc.bebasbayar.ui.activity.FCMPopupActivity;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.bebasbayar.ui.activity.cash.DepositActivity;
import com.bm.sc.bebasbayar.ui.activity.mail.NotificationActivity;
import com.bm.sc.util.format.Locales;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.bm.sc.bebasbayar.ui.activity.HomeHost.runService;
import static com.bm.sc.bebasbayar.ui.activity.HomeHost.started;
import static com.bm.sc.bebasbayar.ui.activity.HomeHost.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push delivered to BBFirebaseListenerService, for each display type FirebaseProcessor handles. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Firebase's part: hands a push with this data to the app's listener service. */
    private static void push(String... keyValues) {
        // Arguments alternate between key and value; an odd count would throw on the missing
        // value.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        // setupService creates the service and calls onCreate before the message is handed over.
        Robolectric.setupService(BBFirebaseListenerService.class)
                .onMessageReceived(new RemoteMessage.Builder("app@gcm").setData(data).build());
        // Runs the work the service posted to the main thread, so notifications and screen updates
        // exist before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Notification notification(int id) {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The user taps the notification: the intent it starts. */
    private static Intent tap(int id) {
        // The PendingIntent's saved intent is the one Android would start when the notification is
        // tapped.
        return shadowOf(notification(id).contentIntent).getSavedIntent();
    }

    private static FCMPopupActivity openPopup(int id) {
        FCMPopupActivity popup = AppHost.launch(FCMPopupActivity.class, tap(id));
        WebView web = popup.findViewById(R.id.fcmp_content);
        // Robolectric's WebView loads nothing, so the page-finished callback is fired here by hand
        // to let the popup carry on as it would after a real load.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank"); // the WebView engine's part
        return popup;
    }

    private static String html(FCMPopupActivity popup) {
        // The popup shows the message through loadDataWithBaseURL, so the last data passed there
        // is the raw message HTML.
        return shadowOf((WebView) popup.findViewById(R.id.fcmp_content)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void popupShowsTheMessageAndItsDismissOpensNext() {
        AppHost.login("BB0001", "123456");
        // The next value, /mailbox/notifikasi, becomes the dismiss target without its leading
        // slash, as the command extra below shows.
        push("display", "popup", "title", "Info Agen", "message", "<b>Bonus</b> masuk", "mid", "41", "next", "/mailbox/notifikasi");
        FCMPopupActivity popup = openPopup(41);
        assertEquals("Info Agen", ((TextView) popup.findViewById(R.id.fcmp_title)).getText().toString());
        assertEquals("<b>Bonus</b> masuk", html(popup));
        AppHost.tap(popup, R.id.fcmp_dismiss);
        assertEquals("mailbox/notifikasi", started(NotificationActivity.class).getStringExtra("command"));
    }

    @Test
    public void flashClosesItselfAfterTenSeconds() {
        AppHost.start();
        // A flash push needs no login; the app only has to have reached the login screen.
        push("display", "flash", "title", "Kilat", "message", "Promo 1 jam", "mid", "42");
        FCMPopupActivity popup = openPopup(42);
        assertFalse(popup.isFinishing());
        // Advancing the main looper's clock by 11 seconds runs the popup's delayed close, which is
        // due at ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void importantStaysInTheTray() {
        AppHost.start();
        push("display", "important", "title", "Penting", "message", "Perubahan tarif", "mid", "43");
        // FLAG_NO_CLEAR keeps the notification from being cleared from the tray, and tapping it
        // still opens the popup with the message.
        assertNotEquals(0, notification(43).flags & Notification.FLAG_NO_CLEAR);
        assertEquals("Perubahan tarif", html(openPopup(43)));
    }

    @Test
    public void pageOpensTheNamedScreen() {
        AppHost.login("BB0001", "123456");
        push("display", "page", "title", "Deposit", "message", "Isi saldo", "mid", "44", "next", "/pages/deposit");
        // Tapping a page push goes straight to the named screen, DepositActivity for
        // pages/deposit, instead of the popup.
        Intent intent = tap(44);
        assertEquals(DepositActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("pages/deposit", intent.getStringExtra("command"));
    }

    @Test
    public void menuChangesThePrivilegesOnScreen() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        // For the menu type the message is the new privilege list, and it is stored as is.
        push("display", "menu", "message", "3003:103");
        assertEquals("3003:103", new AppSession(home).retrieve("prop:app:privilege"));
        // Pulsa (4022) is no longer allowed: its grid cell is greyed out.
        assertFalse(waitText(home.findViewById(R.id.dashboard_container), home.getString(R.string.app_pulsa_reg)).isEnabled());
    }

    @Test
    public void balanceAndUnreadMailUpdateTheScreen() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        // The balance type carries the amount in message and the unread count in unread_mail. Both
        // are stored, and the balance is shown as formatted by Locales.money.
        push("display", "balance", "message", "2500000", "unread_mail", "7");
        assertEquals(Locales.money("2500000"), ((TextView) home.findViewById(R.id.sc_balance)).getText().toString());
        assertEquals("2500000", new AppSession(home).retrieve("prop:app:balance"));
        assertEquals("7", new AppSession(home).retrieve("prop:app:newmail"));
    }

    /** Also the logout: Affinity.logout clears both sessions, re-sends the FCM id, returns to login. */
    @Test
    public void logoutCommandEndsTheSession() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        DataSession data = new DataSession(home);
        // Login filled the bank catalogue, so clearing it below can be seen.
        assertFalse(data.retrieve("prop:temp:bank").isEmpty());
        // Records the number of registrations before this test's two sends.
        int sent = Collections.frequency(AppHost.server().seen(), "api/gcm/register");
        // Sends the FCM id once while the agent is still logged in.
        runService(BBFirebaseSenderService.class);
        // A menu push with command logout ends the session instead of changing privileges.
        push("display", "menu", "command", "logout");
        assertFalse(new AppSession(home).isSessionValid());
        assertEquals("", new AppSession(home).retrieve("prop:app:balance"));
        assertEquals("", data.retrieve("prop:temp:bank"));
        // The logout returned the app to the login screen.
        started(MainActivityLogin.class);
        // The sender runs again after logout, so the server should count exactly two registrations
        // more than the baseline.
        runService(BBFirebaseSenderService.class);
        AppHost.waitFor("FCM id sent at login and at logout",
                () -> Collections.frequency(AppHost.server().seen(), "api/gcm/register") == sent + 2);
    }
}
