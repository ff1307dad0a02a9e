/*
 * Opens the live chat from the home toolbar and checks that its web view loaded the server's live
 * chat page and that the page holds the disconnect element. It then ends the chat through back and
 * a confirmation. The menu item may not exist right after login, so the test polls for it before
 * clicking. It also polls for the dialog fragment tagged "BebasBayar" to appear and, later, to be
 * removed. Leaving the app between confirming and that removal checks that the dialog still closes
 * while the activity is in the background.
 */
package com.bm.sc.bebasbayar.ui.activity.mail;

import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.bebasbayar.ui.fragment.dialog.LiveChatFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live chat from the toolbar menu, ended through its confirmation. */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {

    @Test
    public void liveChatFromMenu() throws Exception {
        final HomeActivitySC home = AppHost.login("BB0001", "123456");
        AppHost.waitFor("the toolbar menu", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.getMenuItem(R.id.menu_item_live_chat) != null;
            }
        });
        assertTrue(home.getMenuItem(R.id.menu_item_live_chat).isVisible());
        // The shadow clicks the item as the options menu would, without touching a toolbar view.
        shadowOf(home).clickMenuItem(R.id.menu_item_live_chat);
        AppHost.waitFor("the live chat", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.getSupportFragmentManager().findFragmentByTag("BebasBayar") != null;
            }
        });
        LiveChatFragment chat = (LiveChatFragment) home.getSupportFragmentManager().findFragmentByTag("BebasBayar");
        WebView web = (WebView) chat.getView().findViewById(R.id.lc_web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(AppHost.server().url() + "/web/livechat", url);
        assertEquals("Live Chat BebasBayar", ((Toolbar) chat.getToolbarLayout()).getTitle().toString());
        // Fetches the same page over HTTP, apart from the web view, to confirm the element id that
        // the closing script refers to.
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes Scanner return the whole stream as a single token.
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(page.contains("Selamat datang!") && page.contains("id=\"info_disconnect_text\""));
        }

        // Back on the dialog asks for a confirmation instead of closing at once, and confirmDialog
        // accepts it.
        chat.getDialog().onBackPressed();
        AppHost.confirmDialog();
        // After confirming, the web view has evaluated script that refers to the disconnect
        // element, while the fragment is still attached.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("info_disconnect_text"));
        // The user leaves the app before the chat has closed; it still closes, without a crash.
        AppHost.leaveApp();
        AppHost.waitFor("the live chat to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.getSupportFragmentManager().findFragmentByTag("BebasBayar") == null;
            }
        });
        // Brings the activity back to the foreground so the test ends with it resumed.
        AppHost.bringBack(home);
    }
}
