package com.bm.sc.bebasbayar.ui.activity.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.Accounts;

import static org.robolectric.Shadows.shadowOf;

/** The user's and Android's part on the account screens: side menu, taps, dialogs, results. */
final class AccountHost {

    private AccountHost() {
    }

    /** A new agent under the upline (as a downline registration makes it), its data complete. */
    static Accounts.Account newAgent(String name, String upline) {
        Accounts.Account a = AppHost.server().accounts.register(name, "0813" + (10000000 + System.nanoTime() % 90000000), "", upline);
        a.dataComplete = true;
        return a;
    }

    static void waitText(Activity activity, String text) {
        AppHost.waitFor("text \"" + text + "\"", () -> AppHost.visibleText(activity.getWindow().getDecorView()).contains(text));
    }

    /** Waits for a shown dialog holding the text; all its text. */
    static String dialogText(String text) {
        AppHost.waitFor("a dialog with \"" + text + "\"", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && AppHost.visibleText(d.getWindow().getDecorView()).contains(text);
        });
        return AppHost.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Waits for a dialog holding the text and taps its confirm button. */
    static String confirm(String text) {
        String shown = dialogText(text);
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle();
        return shown;
    }

    static void tap(Activity activity, int id) {
        AppHost.waitFor("view " + activity.getResources().getResourceEntryName(id), () -> {
            View view = activity.findViewById(id);
            return view != null && view.isShown();
        });
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps the view showing exactly this text: its first parent that takes taps (or its list item). */
    static void tapText(View root, String text) {
        AppHost.waitFor("\"" + text + "\" shown", () -> withText(root, text) != null);
        View v = withText(root, text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int pos = list.getPositionForView(v);
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                idle();
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    static void tapInDialog(String text) {
        dialogText(text);
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** The list row (child of a RecyclerView) that shows the text. */
    static View rowOf(View root, String text) {
        View v = withText(root, text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = withText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T f = find(((ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }

    /** Android's part when a screen opened for a result finishes: hands its result to the caller. */
    static void result(Activity caller, Activity finished) {
        AppHost.waitFor(finished.getClass().getSimpleName() + " to finish", finished::isFinishing);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Waits until the app asks Android for an activity with this action for a result (gallery, camera, contacts). */
    static Intent startedForResult(Activity caller, String action) {
        Intent[] found = new Intent[1];
        AppHost.waitFor("an activity for " + action, () -> {
            for (ShadowActivity.IntentForResult i; (i = shadowOf(caller).getNextStartedActivityForResult()) != null; ) {
                if (action.equals(i.intent.getAction())) found[0] = i.intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the looper a moment; not idle(), which never returns while an endless animation runs. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
