package com.bm.sc.bebasbayar.ui.activity.ubp.bpjstk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.bebasbayar.ui.activity.ubp.AsuransiActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** The user's part in the BPJS Ketenagakerjaan jobs: the menu, the NIK, the option lists, the dialogs. */
final class BpjsHost {
    private BpjsHost() {
    }

    /** Logs in, opens "Asuransi", picks the group ASURANSI KETENAGAKERJAAN and its product BPJS KETENAGAKERJAAN. */
    static BPJSTKActivity open() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        AppHost.tapText(home, home.getString(R.string.app_asuransi));
        AsuransiActivity asuransi = AppHost.follow(AsuransiActivity.class);
        AppHost.tap(asuransi, R.id.input_product_group);
        AppHost.tapText(fragment(asuransi, "asug_option"), "ASURANSI KETENAGAKERJAAN");
        AppHost.tapText(fragment(asuransi, "asu_option"), "BPJS KETENAGAKERJAAN");
        return AppHost.follow(BPJSTKActivity.class);
    }

    /** Types the NIK and taps "Periksa". */
    static void checkNik(BPJSTKActivity screen, String nik) {
        ((EditText) screen.findViewById(R.id.bpjs_field_noktp)).setText(nik);
        AppHost.tap(screen, R.id.bpjs_inq_button);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the view shows some text, and returns it. */
    static String waitText(final Activity activity, final int id) {
        AppHost.waitFor("text of " + activity.getResources().getResourceEntryName(id), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !text(activity, id).isEmpty();
            }
        });
        return text(activity, id);
    }

    /** Waits for a dialog that shows this text, taps its confirm button and returns its text. */
    static String confirm(final String expected) {
        AppHost.waitFor("a dialog with " + expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && dialogText().contains(expected);
            }
        });
        String text = dialogText();
        AppHost.confirmDialog();
        return text;
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : AppHost.visibleText(dialog.getWindow().getDecorView());
    }

    /** The view of the option dialog shown under this tag, once it shows. */
    static View fragment(final AppCompatActivity activity, final String tag) {
        AppHost.waitFor("dialog " + tag, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
                return f != null && f.getView() != null && f.getView().isShown();
            }
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

}
