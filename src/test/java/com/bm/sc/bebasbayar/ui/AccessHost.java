package com.bm.sc.bebasbayar.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** The host's part in the start/login/registration tests: dialogs, option lists, sign-in results. */
final class AccessHost {
    private AccessHost() {
    }

    /** Waits for an info dialog (Affinity.info) and returns its message. */
    static String dialogText() {
        AppHost.waitFor("an info dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.txt_example) != null;
            }
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_example)).getText().toString().trim();
    }

    /** The title of the latest dialog (a SweetAlert dialog of Affinity.info/confirm). */
    static String dialogTitle() {
        dialogText();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString();
    }

    /** Picks the first entry of the option list (OptionListFragment) the activity shows. */
    static void pickFirstOption(final FragmentActivity activity) {
        final Fragment[] list = new Fragment[1];
        AppHost.waitFor("the option list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                list[0] = find(activity.getSupportFragmentManager().getFragments());
                return list[0] != null;
            }
        });
        RecyclerView rec = list[0].getView().findViewById(R.id.fo_recycler_container);
        rec.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rec.layout(0, 0, 1080, 1920);
        rec.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment find(java.util.List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof OptionListFragment && f.getView() != null) return f;
            Fragment child = f.isAdded() ? find(f.getChildFragmentManager().getFragments()) : null;
            if (child != null) return child;
        }
        return null;
    }

    /**
     * What Google's sign-in screen hands back to startActivityForResult: the signed-in account
     * (built from the library's own stored-account JSON form).
     */
    static Intent googleSignIn(String id, String email, String name) throws Exception {
        String json = "{\"id\":\"" + id + "\",\"email\":\"" + email + "\",\"displayName\":\"" + name + "\","
                + "\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\","
                + "\"obfuscatedIdentifier\":\"" + id + "\",\"grantedScopes\":[\"email\",\"profile\"]}";
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(json));
    }

    /** What the Facebook app's login screen hands back (see LoginManager): the user's profile. */
    static Intent facebookSignIn(String id, String email, String name) {
        return new Intent().putExtra("id", id).putExtra("email", email).putExtra("name", name)
                .putExtra("picture", AppHost.server().url() + "/web/img/fb-" + id + ".jpg");
    }

    /** Hands the result back to the screen that the activity last started for a result (a sign-in screen). */
    static void handBack(Activity activity, Intent result) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
