/*
 * Drives the lock screen: a helper logs in, leaves the app and brings the home screen back, which
 * must open LockActivity with key:page naming that screen. Another helper presses keypad buttons
 * by their label. The tests check that a wrong PIN keeps the app locked with the field cleared,
 * that the right PIN unlocks and finishes the lock screen, and that logging out from it clears the
 * session.
 */
package com.bm.sc.bebasbayar.ui;

import android.widget.Button;
import android.widget.EditText;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The lock screen. Home pressed while logged in locks the app; brought back, the screen in
 * front opens the lock screen (extra key:page), which returns to it.
 */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    /**
     * Leaving and bringing back the logged-in home screen is what triggers the lock; follow
     * returns the LockActivity that was started.
     */
    static LockActivity lock(HomeActivitySC home) {
        AppHost.leaveApp();
        AppHost.bringBack(home);
        return AppHost.follow(LockActivity.class);
    }

    /** Taps the keypad buttons (android:onClick handlers) with these labels. */
    static void press(LockActivity lock, String... labels) {
        for (String label : labels) {
            ArrayList<android.view.View> found = new ArrayList<>();
            // findViewsWithText also returns views whose text merely contains the label, ignoring
            // case, so the next check keeps only buttons whose text equals it.
            lock.getWindow().getDecorView().findViewsWithText(found, label, android.view.View.FIND_VIEWS_WITH_TEXT);
            for (android.view.View v : found) {
                if (v instanceof Button && ((Button) v).getText().toString().equals(label)) v.performClick();
            }
        }
    }

    @Test
    public void unlockWithStoredPin() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        AppSession session = new AppSession(home);
        LockActivity lock = lock(home);
        assertTrue(session.isLocked());
        assertEquals("HomeActivitySC", lock.getIntent().getStringExtra("key:page"));

        // The stored PIN reversed, so it must be refused.
        press(lock, "6", "5", "4", "3", "2", "1", "Buka");
        assertEquals("PIN tidak sesuai !", AccessHost.dialogText());
        AppHost.confirmDialog();
        // After the refusal the PIN field is emptied, and the screen stays open and locked.
        assertEquals("", ((EditText) lock.findViewById(R.id.lock_pass)).getText().toString());
        assertTrue(session.isLocked());
        assertFalse(lock.isFinishing());

        // The right PIN unlocks the session and finishes the lock screen, returning to the page it
        // came from.
        press(lock, "1", "2", "3", "4", "5", "6", "7", "Buka");
        assertFalse(session.isLocked());
        assertTrue(lock.isFinishing());
    }

    @Test
    public void logoutFromLockClearsSession() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        LockActivity lock = lock(home);
        // "Keluar" asks for confirmation first, so the dialog must be confirmed before the login
        // screen follows.
        press(lock, "Keluar");
        AppHost.confirmDialog();
        MainActivityLogin login = AppHost.follow(MainActivityLogin.class);
        AppSession session = new AppSession(login);
        assertFalse(session.isSessionValid());
        assertFalse(session.isLocked());
        // The stored balance is reset to an empty string along with the session.
        assertEquals("", session.retrieve("prop:app:balance"));
    }
}
