/*
 * Logs in as an agent, reads the unread count the server holds for that login, then polls the home
 * toolbar until the new-mail item's badge counter is on screen and checks its text and visibility.
 */
package com.bm.sc.bebasbayar.ui;

import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * The home screen's toolbar shows the unread mail count the server sends, on the mail item's
 * badge (the action view component_menu_badge).
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarBadgeTest {

    @Test
    public void homeToolbarShowsTheUnreadMailCount() {
        final HomeActivitySC home = AppHost.login("BB0001", "123456");
        final String unread = String.valueOf(AppHost.server().accounts.lastLogin.unread());
        // A one-element array lets the anonymous Callable hand the found TextView back out, since
        // captured locals must be effectively final.
        final TextView[] counter = new TextView[1];
        AppHost.waitFor("the mail badge", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MenuItem mail = home.getToolbar().getMenu().findItem(R.id.menu_item_new_mail);
                // The item or its action view may not exist yet while the toolbar menu is still
                // being built; returning false makes waitFor poll again instead of failing.
                if (mail == null || !mail.isVisible() || mail.getActionView() == null) return false;
                counter[0] = mail.getActionView().findViewById(R.id.mail_new_counter);
                // isShown also needs every ancestor to be visible, so the wait only ends once the
                // badge is really on screen.
                return counter[0].isShown();
            }
        });
        // Compared as strings: an unread count of 3 must read "3".
        assertEquals(unread, counter[0].getText().toString());
        assertEquals(View.VISIBLE, counter[0].getVisibility());
    }
}
