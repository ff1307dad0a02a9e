package com.bm.sc.bebasbayar.ui.activity.ubp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.bebasbayar.ui.activity.PaymentActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import standin.Accounts;

import static org.robolectric.Shadows.shadowOf;

/**
 * The user's part in the bill and purchase tests: opens a menu of the home grid after the login,
 * types, taps what shows a text, picks from the option lists, answers PaymentActivity, and reads
 * what the screen shows (dialogs included).
 */
final class UbpHost {
    static final String AGENT = "BB0001";

    private UbpHost() {
    }

    static long balance() {
        return account().balance;
    }

    /** 989300 -> "989.300", as the screens show amounts. */
    static String money(long v) {
        return String.format(java.util.Locale.US, "%,d", v).replace(',', '.');
    }

    static List<Accounts.Trx> history() {
        return AppHost.server().accounts.history(account());
    }

    static Accounts.Account account() {
        return AppHost.server().accounts.find(AGENT);
    }

    /** Logs in, taps the home grid item with this title ("Lainnya" first when it is not in the main grid). */
    static <T extends Activity> T open(String title, Class<T> type) {
        AppHost.ensureBalance(AGENT);
        HomeActivitySC home = AppHost.login(AGENT, "123456");
        View root = home.getWindow().getDecorView();
        AppHost.waitFor("the home grid", () -> find(root, "Lainnya") != null);
        if (find(root, title) == null) {
            tapText(home, "Lainnya");
            AppHost.waitFor("menu " + title, () -> find(root, title) != null);
        }
        tapText(home, title);
        return AppHost.follow(type);
    }

    /** Taps "OK" on the first-use guide over a transaction screen, as a new user does. */
    static void closeGuide(Activity activity) {
        View root = activity.getWindow().getDecorView();
        waitFor(activity, "the guide", () -> guide(root) != null);
        find(guide(root), activity.getString(R.string.btn_ok)).performClick();
        idle();
    }

    private static View guide(View root) {
        return first(root, v -> v instanceof uk.co.deanwild.materialshowcaseview.MaterialShowcaseView);
    }


    static void type(Activity activity, int id, String text) {
        waitFor(activity, "field " + activity.getResources().getResourceEntryName(id), () -> activity.findViewById(id) != null);
        EditText field = activity.findViewById(id);
        field.requestFocus();
        field.setText(text);
        idle();
    }

    /** Taps what shows this text, in the activity or a dialog over it. */
    static void tapText(Activity activity, String text) {
        waitFor(activity, "\"" + text + "\" on screen", () -> findAnywhere(activity, text) != null);
        View v = up(findAnywhere(activity, text), x -> x.hasOnClickListeners() || x.getParent() instanceof android.widget.AdapterView);
        if (v.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        idle();
    }

    /** Taps the view with this id in the list row that shows the text. */
    static void tapInRow(Activity activity, String text, int id) {
        waitFor(activity, "row \"" + text + "\"", () -> findAnywhere(activity, text) != null);
        up(findAnywhere(activity, text), x -> x.findViewById(id) != null).findViewById(id).performClick();
        idle();
    }

    /** The view or its first ancestor that passes the test. */
    private static View up(View v, Predicate<View> test) {
        while (!test.test(v)) v = (View) v.getParent();
        return v;
    }

    static void tap(Activity activity, int id) {
        AppHost.tap(activity, id);
    }

    /** Taps "OK" on the date picker opened under this tag (today's date). */
    @SuppressWarnings("deprecation")
    static void confirmDate(Activity activity, String tag) {
        waitFor(activity, "date picker " + tag, () -> {
            android.app.DialogFragment f = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        android.app.DialogFragment f = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        f.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        idle();
    }

    /** Waits until the screen (or a dialog over it) shows the text. */
    static void waitText(Activity activity, String text) {
        waitFor(activity, "\"" + text + "\"", () -> screen(activity).contains(text));
    }

    /** What the user sees on the activity and the dialogs over it, one text a line. */
    static String screen(Activity activity) {
        StringBuilder b = new StringBuilder(AppHost.visibleText(activity.getWindow().getDecorView()));
        for (View root : dialogRoots(activity)) b.append(AppHost.visibleText(root));
        return b.toString().replace('\u00a0', ' ').replaceAll(" +", " ");
    }

    /** The text of the latest app dialog. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : AppHost.visibleText(d.getWindow().getDecorView()).replace('\u00a0', ' ');
    }

    static void waitDialog(String text) {
        AppHost.waitFor("a dialog \"" + text + "\"", () -> dialogText().contains(text));
    }

    /** Taps "Bayar" on PaymentActivity and hands its result back to the caller, as Android does. */
    static void pay(Activity caller, PaymentActivity payment) {
        AppHost.tap(payment, R.id.btn_payment);
        shadowOf(caller).receiveResult(payment.getIntent(), shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        idle();
    }

    /** AppHost.waitFor; a timeout tells what the screen showed and the last server calls. */
    static void waitFor(Activity activity, String what, Callable<Boolean> condition) {
        try {
            AppHost.waitFor(what, condition);
        } catch (AssertionError e) {
            List<String> seen = AppHost.server().seen();
            throw new AssertionError(e.getMessage() + "\n-- screen:\n" + screen(activity) + "\n-- dialog: " + dialogText()
                    + "\n-- calls: " + seen.subList(Math.max(0, seen.size() - 8), seen.size()), e.getCause());
        }
    }

    /** Taps "Periksa", checks the confirm screen shows each text, taps "Bayar", returns the receipt's text. */
    static String inquireAndPay(Activity form, String... confirmShows) {
        return screen(inquireAndPayTo(form, confirmShows));
    }

    static PaymentActivity inquireAndPayTo(Activity form, String... confirmShows) {
        tap(form, R.id.btn_inquiry);
        PaymentActivity confirm = follow(form, PaymentActivity.class);
        String shown = screen(confirm);
        for (String text : confirmShows) {
            if (!shown.contains(text)) throw new AssertionError("the confirm screen lacks \"" + text + "\":\n" + shown);
        }
        pay(form, confirm);
        return follow(form, PaymentActivity.class);
    }

    /** A paid bill: logged by the server, taken from the balance, its total and reff on the receipt. */
    static Accounts.Trx paid(long before, String receipt, String product, String customer) {
        List<Accounts.Trx> log = history();
        Accounts.Trx t = log.get(log.size() - 1);
        if (!t.product.equals(product) || !t.customer.equals(customer)) {
            throw new AssertionError("last transaction is " + t.toMap());
        }
        if (before - balance() != t.amount + t.fee) throw new AssertionError("balance " + before + " -> " + balance() + " for " + t.toMap());
        if (!receipt.contains("TOTAL BAYAR : Rp " + money(t.amount + t.fee)) || !receipt.contains("NO. REF : " + t.id)) {
            throw new AssertionError("the receipt does not show " + t.toMap() + ":\n" + receipt);
        }
        return t;
    }

    /** AppHost.follow; a timeout tells what the screen it was started from shows. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        try {
            return AppHost.follow(type);
        } catch (AssertionError e) {
            waitFor(from, e.getMessage(), () -> false);
            throw e;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's request to start an activity of this class, if any. */
    static Intent started(Class<?> type) {
        Intent i;
        while ((i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }

    private static View findAnywhere(Activity activity, String text) {
        for (View root : dialogRoots(activity)) {
            View v = find(root, text);
            if (v != null) return v;
        }
        return find(activity.getWindow().getDecorView(), text);
    }

    private static List<View> dialogRoots(Activity activity) {
        List<View> roots = new ArrayList<>();
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                        && ((DialogFragment) f).getDialog().isShowing()) {
                    roots.add(((DialogFragment) f).getDialog().getWindow().getDecorView());
                }
            }
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.getOwnerActivity() == activity) roots.add(d.getWindow().getDecorView());
        return roots;
    }

    /** The shown TextView with this text (spaces normalised). */
    static View find(View root, String text) {
        return first(root, v -> v instanceof TextView
                && ((TextView) v).getText().toString().replace('\u00a0', ' ').trim().equals(text));
    }

    private static View first(View view, Predicate<View> test) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (test.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View v = first(((ViewGroup) view).getChildAt(i), test);
            if (v != null) return v;
        }
        return null;
    }
}
