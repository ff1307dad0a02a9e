package com.bm.sc.bebasbayar.ui.activity.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.BaseActivity;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.Accounts;

import static org.robolectric.Shadows.shadowOf;

/** The user's part on the account screens: the side menu, dialogs, lists and results between screens. */
final class AccountHost {

    private AccountHost() {
    }

    /** A new agent under the upline (as a downline registration makes it), its data complete. */
    static Accounts.Account newAgent(String name, String upline) {
        String phone = "0813" + (10000000 + System.nanoTime() % 90000000);
        Accounts.Account a = AppHost.server().accounts.register(name, phone, "", upline);
        a.dataComplete = true;
        return a;
    }

    /** Opens the side menu, expands the group and taps the entry (item null: taps the group itself). */
    static void sideMenu(BaseActivity activity, String group, String item) {
        activity.getDrawer().openDrawer(GravityCompat.START);
        ExpandableListView list = find(activity.findViewById(R.id.bb_drawer_wrapper), ExpandableListView.class);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View gv = adapter.getGroupView(g, false, null, list);
            TextView title = gv.findViewById(R.id.drawer_list_group);
            if (title == null || !group.contentEquals(title.getText())) continue;
            if (item == null) {
                gv.findViewById(R.id.drawer_list_group_root).performClick();
                idle();
                return;
            }
            list.expandGroup(g);
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View cv = adapter.getChildView(g, c, c == adapter.getChildrenCount(g) - 1, null, list);
                if (item.contentEquals(((TextView) cv.findViewById(R.id.drawer_list_item)).getText())) {
                    cv.findViewById(R.id.drawer_list_item_root).performClick();
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no side menu entry " + group + " / " + item);
    }

    /** Waits until the activity's window shows the text. */
    static void waitText(final Activity activity, final String text) {
        AppHost.waitFor("text \"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.visibleText(activity.getWindow().getDecorView()).contains(text);
            }
        });
    }

    /** Waits for a shown dialog whose text holds this, and returns all its text. */
    static String dialogText(final String text) {
        AppHost.waitFor("a dialog with \"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && AppHost.visibleText(d.getWindow().getDecorView()).contains(text);
            }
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

    /** Waits until the activity shows a view with this id, and taps it. */
    static void tap(final Activity activity, final int id) {
        AppHost.waitFor("view " + activity.getResources().getResourceEntryName(id), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = activity.findViewById(id);
                return view != null && view.isShown();
            }
        });
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps the view showing exactly this text (or the nearest parent that takes taps). */
    static void tapText(final View root, final String text) {
        AppHost.waitFor("\"" + text + "\" shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return withText(root, text) != null;
            }
        });
        View v = withText(root, text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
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

    /** Taps the text in the latest dialog (a picker or a sheet shown as a Dialog). */
    static void tapInDialog(String text) {
        dialogText(text);
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** The list row (child of a RecyclerView) that shows the text. */
    static View rowOf(View root, String text) {
        View v = withText(root, text);
        while (!(v.getParent() instanceof android.support.v7.widget.RecyclerView)) v = (View) v.getParent();
        return v;
    }

    static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = withText(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T f = find(g.getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Android's part when a screen opened for a result finishes: hands its result to the caller. */
    static void result(Activity caller, final Activity finished) {
        AppHost.waitFor(finished.getClass().getSimpleName() + " to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return finished.isFinishing();
            }
        });
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    /** Waits until the app asks Android for an activity with this action for a result (gallery, camera, contacts). */
    static Intent startedForResult(final Activity caller, final String action) {
        final Intent[] found = new Intent[1];
        AppHost.waitFor("an activity for " + action, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowActivity.IntentForResult i; (i = shadowOf(caller).getNextStartedActivityForResult()) != null; ) {
                    if (action.equals(i.intent.getAction())) found[0] = i.intent;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * Runs the main looper for a moment. Not idle(): with an endless animation on screen (the reward
     * chest shakes until opened) every frame schedules the next one and idle() never returns.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
