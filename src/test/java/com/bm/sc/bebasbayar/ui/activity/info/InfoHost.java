package com.bm.sc.bebasbayar.ui.activity.info;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.BaseActivity;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** The host's part in the information tests, on top of AppHost. */
final class InfoHost {

    private InfoHost() {
    }

    /** Opens the side menu, taps the group (it expands or opens) and then its item, as the user does. */
    static void sideMenu(BaseActivity activity, String group, String item) {
        AppHost.sideMenu(activity, group, item);
    }

    /** Waits until the list shows a row whose text has `text` (a line of its own), and taps it. */
    static void tapRow(final RecyclerView list, final String text) {
        final View[] row = new View[1];
        AppHost.waitFor("row " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                row[0] = null;
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (("\n" + AppHost.visibleText(list.getChildAt(i))).contains("\n" + text + "\n")) row[0] = list.getChildAt(i);
                }
                return row[0] != null;
            }
        });
        row[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the view no longer shows the text. */
    static void waitForGone(final View view, final String text) {
        AppHost.waitFor("no text " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !AppHost.visibleText(view).contains(text);
            }
        });
    }

    /** Waits for a SweetAlert dialog (the app's alerts) and taps its confirm button. */
    static void confirmAlert() {
        AppHost.waitFor("an alert", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(cn.pedant.SweetAlert.R.id.confirm_button) != null;
            }
        });
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the app's toast (its own layout) last shown. */
    static String toast() {
        if (ShadowToast.getLatestToast() == null) return "";
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Waits for a file whose name ends with `suffix` in the public Downloads folder and returns its text. */
    static String downloaded(final String suffix) {
        final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        final File[] found = new File[1];
        AppHost.waitFor("file *" + suffix, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                File[] files = dir.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    if (files[i].getName().endsWith(suffix) && files[i].length() > 0) found[0] = files[i];
                }
                return found[0] != null;
            }
        });
        try {
            return new String(Files.readAllBytes(found[0].toPath()), "UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the row of the app's option list (DialogPlus) that shows this text. */
    static void tapOption(final Activity activity, final String text) {
        AppHost.tapOption(activity, text);
    }

}
