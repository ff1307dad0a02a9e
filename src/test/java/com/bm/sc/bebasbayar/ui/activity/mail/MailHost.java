package com.bm.sc.bebasbayar.ui.activity.mail;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;

import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** The host's part in the mail tests, on top of AppHost. */
final class MailHost {

    private MailHost() {
    }

    /** Waits until the list shows a row with the text, and taps (or long-presses) it. */
    static void tapRow(final RecyclerView list, final String text, boolean longPress) {
        final View[] row = new View[1];
        AppHost.waitFor("row " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    View content = list.getChildAt(i).findViewById(R.id.mail_main_content);
                    if (content == null) content = list.getChildAt(i);
                    if (content.isShown() && AppHost.visibleText(content).contains(text)) row[0] = content;
                }
                return row[0] != null;
            }
        });
        if (longPress) row[0].performLongClick();
        else row[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the row with the text across the list toward its end, as a finger swipes it away. */
    static void swipeRow(RecyclerView list, String text) {
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.visibleText(list.getChildAt(i)).contains(text)) row = list.getChildAt(i);
        }
        float y = (row.getTop() + row.getBottom()) / 2f, w = list.getWidth();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {w / 10, w / 5, w * 9 / 10, w * 9 / 10};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], xs[i], y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the app's toast (its own layout) last shown. */
    static String toast() {
        if (ShadowToast.getLatestToast() == null) return "";
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }
}
