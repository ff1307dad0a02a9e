package com.bm.sc.bebasbayar;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.GravityCompat;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.IntroActivity;
import com.bm.sc.bebasbayar.ui.MainActivityLogin;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.Accounts;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: starts the stand-in server, points the app at it, grants what a
 * user grants, runs the main looper while the app waits on the network, and starts the activities
 * that the app asks Android to start.
 */
public final class AppHost {
    private static StandInServer server;
    private static volatile Throwable crash;
    private static volatile Object crashedApp;
    /** The screens started by launch (a started screen stays started when the app opens the next). */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    private AppHost() {
    }

    public static StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start(0);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        System.setProperty("bb.server.url", server.url());
        System.setProperty("bb.server.key", server.publicKey());
        return server;
    }

    public static void grantPermissions() {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        app.grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_CONTACTS", "android.permission.CAMERA");
    }

    /** Runs the main looper (and its clock) until the condition holds, or fails after 20 s. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (crash != null && crashedApp == RuntimeEnvironment.getApplication()) {
                    throw new AssertionError("the app crashed", crash);
                }
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // A crash on a background thread fails the test where it waits, instead of ending the JVM
        // through the app's own handler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // Kept with the app it happened in, so that the next test's app starts clean.
                crashedApp = RuntimeEnvironment.getApplication();
                crash = e;
            }
        });
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        screens.add(controller);
        return controller.setup().get();
    }

    /**
     * Android's part when no screen of the app is visible any more (Home pressed, or another app
     * in front): every started screen of the app stops.
     */
    public static void leaveApp() {
        for (ActivityController<?> c : screens) {
            Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(c.get());
            if (stage == Stage.RESUMED) c.pause();
            if (stage == Stage.RESUMED || stage == Stage.PAUSED || stage == Stage.STARTED) c.stop();
        }
    }

    /** The user brings the app back: the screen that was in front starts and resumes again. */
    public static void bringBack(Activity activity) {
        for (ActivityController<?> c : screens) {
            if (c.get() == activity) c.restart().resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app asks to start an activity of the given class, and starts it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(final Class<T> type) {
        final ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        final Intent[] next = new Intent[1];
        waitFor("start of " + type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent;
                while ((intent = app.getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                        next[0] = intent;
                        return true;
                    }
                }
                return false;
            }
        });
        return launch(type, next[0]);
    }

    /**
     * The app's start with no session, as Android runs it: the launcher IntroActivity (splash, the
     * Play services warning the user confirms, config from the server, the intro slides swiped
     * to "done"), up to the login screen it opens.
     */
    public static MainActivityLogin start() {
        settle();
        screens.clear();
        server();
        grantPermissions();
        IntroActivity intro = launch(IntroActivity.class, null);
        // The Play services warning shows only where the host has none (ShadowGoogleApiAvailability).
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(intro) != ConnectionResult.SUCCESS) confirmDialog();
        ViewPager pager = intro.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        tap(intro, R.id.btn_done);
        return follow(MainActivityLogin.class);
    }

    /**
     * Lets the app's own background tasks that the previous test's app left running end first (at
     * most 10 s): a crash of theirs (their activity is gone) is not this app's.
     */
    private static void settle() {
        try {
            for (int i = 0; i < 500 && appTaskRunning(); i++) {
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        crash = null;
    }

    private static boolean appTaskRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (!thread.getKey().getName().startsWith("AsyncTask")) continue;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.bm.sc.")) return true;
            }
        }
        return false;
    }

    /**
     * Logs the demo agent in as a user does (login screen, id and PIN, "Masuk") against the
     * stand-in server, and returns the home screen the app opens.
     */
    public static HomeActivitySC login(String id, String pin) {
        return login(start(), id, pin);
    }

    /** Logs in on the login screen that start() reached. */
    public static HomeActivitySC login(MainActivityLogin login, String id, String pin) {
        ((EditText) login.findViewById(R.id.input_userid)).setText(id);
        ((EditText) login.findViewById(R.id.input_userpass)).setText(pin);
        tap(login, R.id.btn_login);
        return follow(HomeActivitySC.class);
    }

    /**
     * Opens the side menu, taps the group (it expands or opens) and then its item (none when
     * null), as the user does.
     */
    public static void sideMenu(BaseActivity activity, String group, String item) {
        activity.getDrawer().openDrawer(GravityCompat.START);
        ListView list = findList(activity.findViewById(R.id.bb_drawer_wrapper));
        tapInList(list, group);
        if (item != null) tapInList(list, item);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    /** Scrolls the list until a row shows the text, and taps that row. */
    private static void tapInList(final ListView list, final String text) {
        final View[] row = new View[1];
        waitFor("side menu row " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (visibleText(list.getChildAt(i)).contains(text + "\n")) row[0] = list.getChildAt(i);
                }
                if (row[0] == null && list.getChildCount() > 0) {
                    list.setSelection(Math.min(list.getCount() - 1, list.getLastVisiblePosition() + 1));
                }
                return row[0] != null;
            }
        });
        row[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view (or its nearest clickable parent) that shows exactly this text, as a user does. */
    public static void tapText(Activity activity, String text) {
        tapText(activity.getWindow().getDecorView(), text);
    }

    public static void tapText(final View root, final String text) {
        waitFor("text " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return clickable(root, text) != null;
            }
        });
        clickable(root, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view (or its nearest clickable parent) that shows exactly this text, or null. */
    public static View clickable(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) return v;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = clickable(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row of the app's option list (DialogPlus) that shows this text. */
    public static void tapOption(final Activity activity, final String text) {
        final AdapterView<?>[] list = new AdapterView<?>[1];
        final View[] row = new View[1];
        waitFor("option " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findOption(activity.getWindow().getDecorView(), text, list, row);
            }
        });
        list[0].performItemClick(row[0], list[0].getPositionForView(row[0]), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean findOption(View view, String text, AdapterView<?>[] list, View[] row) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) view;
            for (int i = 0; i < av.getChildCount(); i++) {
                if (visibleText(av.getChildAt(i)).startsWith(text + "\n")) {
                    list[0] = av;
                    row[0] = av.getChildAt(i);
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findOption(((ViewGroup) view).getChildAt(i), text, list, row)) return true;
            }
        }
        return false;
    }

    /**
     * The server (and the demo agent's balance) is shared by every test of the run: the agent has
     * made a deposit before, so that payments are not refused for the balance.
     */
    public static void ensureBalance(String id) {
        Accounts.Account account = server().accounts.find(id);
        if (account.balance < 2000000) server().accounts.credit(account, "DEPOSIT", "BCA", 5000000, "Deposit saldo");
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    public static void returnResult(final Activity finished, Activity caller) {
        waitFor(finished.getLocalClassName() + " to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return finished.isFinishing();
            }
        });
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the intents of this IntentService that the app started, as the host does, and returns
     * how many (the other services' starts are dropped).
     */
    public static <T extends IntentService> int runServices(Class<T> type) {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        int n = 0;
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(type, intent).create().handleIntent();
                n++;
            }
        }
        return n;
    }

    /** Waits until the view shows the text. */
    public static void waitForText(final View view, final String text) {
        waitFor("text " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return visibleText(view).contains(text);
            }
        });
    }

    /** The text of the dialog shown last ("" when none is showing). */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : visibleText(dialog.getWindow().getDecorView());
    }

    /** Waits for the app's dialog and taps its confirm button, as the user does. */
    public static void confirmDialog() {
        waitFor("a dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing();
            }
        });
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the activity shows a view with this id, and taps it. */
    public static void tap(final Activity activity, final int id) {
        waitFor("view " + activity.getResources().getResourceEntryName(id), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = activity.findViewById(id);
                return view != null && view.isShown();
            }
        });
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window into a PNG. */
    public static void saveScreen(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The text of every shown TextView (buttons and fields included), one a line. */
    public static String visibleText(View view) {
        StringBuilder text = new StringBuilder();
        collectText(view, text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            if (shown.length() == 0) shown = ((TextView) view).getHint();
            if (shown != null && shown.length() > 0) text.append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), text);
        }
    }
}
