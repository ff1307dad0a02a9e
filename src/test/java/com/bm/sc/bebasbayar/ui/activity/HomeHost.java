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
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Area 1 helpers on top of AppHost: what the app asks Android to start, and taps on the text a
 * user sees.
 */
public final class HomeHost {

    private HomeHost() {
    }

    /** Waits until the app asks to start an activity of this class; returns that intent (not started). */
    public static Intent started(final Class<?> type) {
        final ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        final Intent[] next = new Intent[1];
        AppHost.waitFor("start of " + type.getSimpleName(), new Callable<Boolean>() {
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
        return next[0];
    }

    /** Android's part: runs the next start of this IntentService that the app asked for. */
    public static void runService(final Class<? extends IntentService> type) {
        final ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        final Intent[] found = new Intent[1];
        AppHost.waitFor("start of " + type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent;
                while (found[0] == null && (intent = app.getNextStartedService()) != null) {
                    if (intent.getComponent().getClassName().equals(type.getName())) found[0] = intent;
                }
                return found[0] != null;
            }
        });
        Robolectric.buildIntentService(type, found[0]).create().handleIntent();
    }

    /** Drops the activity starts asked for so far. */
    public static void clearStarted() {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        while (app.getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** The first shown TextView under root whose text is exactly this, or null. */
    public static TextView findText(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits until the view (or the activity's window) shows this text. */
    public static TextView waitText(final Activity activity, final String text) {
        return waitText(activity.getWindow().getDecorView(), text);
    }

    public static TextView waitText(final View root, final String text) {
        AppHost.waitFor("text \"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(root, text) != null;
            }
        });
        return findText(root, text);
    }

    /** Taps the shown text as a user does: the nearest view around it that takes clicks. */
    public static void tapText(Activity activity, String text) {
        tapText(activity.getWindow().getDecorView(), text);
    }

    public static void tapText(View root, String text) {
        View v = waitText(root, text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Draws one frame of the activity's window at the current clock, as the display does: view
     * animations and the side menu's slide advance while frames are drawn.
     */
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

    /** Closes the bottom sheet (DialogPlus) in front by a tap outside it, and lets it slide away. */
    public static void dismissSheet(final Activity activity) {
        final int id = com.orhanobut.dialogplus.R.id.dialogplus_outmost_container;
        View outside = shown(activity, id);
        outside.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppHost.waitFor("sheet closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                drawFrame(activity);
                return findShown(activity.getWindow().getDecorView(), id) == null;
            }
        });
    }

    /** A shown view with this id in the activity's window (dialog sheets included), once there is one. */
    public static View shown(final Activity activity, final int id) {
        AppHost.waitFor("view " + activity.getResources().getResourceEntryName(id), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findShown(activity.getWindow().getDecorView(), id) != null;
            }
        });
        return findShown(activity.getWindow().getDecorView(), id);
    }

    private static View findShown(View root, int id) {
        if (root.getId() == id && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }
}
