package com.bm.sc.bebasbayar.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/** Area 1 helpers on top of AppHost: what the app asks Android to start, and what the user sees and taps. */
public final class HomeHost {

    private HomeHost() {
    }

    private static ShadowApplication app() {
        return shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    /** Waits until the app asks to start an activity of this class; returns that intent (not started). */
    public static Intent started(Class<?> type) {
        Intent[] next = new Intent[1];
        AppHost.waitFor("start of " + type.getSimpleName(), () -> {
            for (Intent i; next[0] == null && (i = app().getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) next[0] = i;
            }
            return next[0] != null;
        });
        return next[0];
    }

    /** Android's part: runs the next start of this IntentService that the app asked for. */
    public static void runService(Class<? extends IntentService> type) {
        Intent[] next = new Intent[1];
        AppHost.waitFor("start of " + type.getSimpleName(), () -> {
            for (Intent i; next[0] == null && (i = app().getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(type.getName())) next[0] = i;
            }
            return next[0] != null;
        });
        Robolectric.buildIntentService(type, next[0]).create().handleIntent();
    }

    private static View find(View root, Predicate<View> test) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (test.test(root) && root.isShown()) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    private static View waitFind(View root, String what, Predicate<View> test) {
        AppHost.waitFor(what, () -> find(root, test) != null);
        return find(root, test);
    }

    /** Waits until the view shows a TextView with exactly this text. */
    public static TextView waitText(View root, String text) {
        return (TextView) waitFind(root, "text \"" + text + "\"",
                v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    public static TextView waitText(Activity activity, String text) {
        return waitText(activity.getWindow().getDecorView(), text);
    }

    /** Taps the shown text as a user does: the nearest view around it that takes clicks. */
    public static void tapText(View root, String text) {
        View v = waitText(root, text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void tapText(Activity activity, String text) {
        tapText(activity.getWindow().getDecorView(), text);
    }

    /** A shown view with this id in the window (bottom sheets included), once there is one. */
    public static View shown(Activity activity, int id) {
        return waitFind(activity.getWindow().getDecorView(), "view " + activity.getResources().getResourceEntryName(id),
                v -> v.getId() == id);
    }

    /** The display's part: draws a frame at the current clock (view animations and the side menu's slide advance). */
    public static void drawFrame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        try {
            Field info = View.class.getDeclaredField("mAttachInfo");
            info.setAccessible(true);
            Object attachInfo = info.get(root);
            Field time = attachInfo.getClass().getDeclaredField("mDrawingTime");
            time.setAccessible(true);
            time.setLong(attachInfo, SystemClock.uptimeMillis());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888)));
    }

    /** Closes the bottom sheet (DialogPlus) in front with a tap outside it, and lets it slide away. */
    public static void dismissSheet(Activity activity) {
        int id = com.orhanobut.dialogplus.R.id.dialogplus_outmost_container;
        shown(activity, id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppHost.waitFor("sheet closed", () -> {
            drawFrame(activity);
            return find(activity.getWindow().getDecorView(), v -> v.getId() == id) == null;
        });
    }
}
