package com.bm.sc.bebasbayar.ui.activity.cash;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import java.util.concurrent.Callable;

import standin.Accounts;

import static org.robolectric.Shadows.shadowOf;

/** The cash area's part of the host: the way from the login to the wallet hub, and taps on shown text. */
final class CashHost {
    private CashHost() {
    }

    /** Logs the demo agent in and opens the wallet hub from the home screen's balance panel. */
    static SpeedcashActivity wallet() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        AppHost.tap(home, R.id.sc_detail);
        return AppHost.follow(SpeedcashActivity.class);
    }

    /** Logs the demo agent in, opens the side menu of the home screen, and taps a group and its entry. */
    static void menu(String group, String entry) {
        final HomeActivitySC home = AppHost.login("BB0001", "123456");
        final String title = group;
        waitFor(home, "side menu " + group, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (!home.getDrawer().isDrawerOpen(android.support.v4.view.GravityCompat.START)) {
                    home.getDrawer().openDrawer(android.support.v4.view.GravityCompat.START, false);
                }
                return shown(home).contains(title);
            }
        });
        tapText(home, group);
        if (entry != null) tapText(home, entry);
    }

    /** Logs the demo agent in and taps an entry of the home grid's "Lainnya" (more) menu. */
    static void more(String entry) {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        tapText(home, "Lainnya");
        tapText(home, entry);
    }

    /** Hands the result an activity finished with back to the activity that started it, as Android does. */
    static void result(Activity caller, Activity callee) {
        org.robolectric.shadows.ShadowActivity done = shadowOf(callee);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(started.intent, done.getResultCode(), done.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The QR jobs talk to the RabbitMQ broker of the config (127.0.0.1:5672, started by .ci/run);
     * fails at once, saying so, when none listens.
     */
    static void requireBroker() {
        try (java.net.Socket s = new java.net.Socket()) {
            s.connect(new java.net.InetSocketAddress("127.0.0.1", 5672), 2000);
        } catch (java.io.IOException e) {
            throw new AssertionError("no RabbitMQ broker on 127.0.0.1:5672 (.ci/run installs and starts rabbitmq-server)", e);
        }
    }

    /** The camera's part: the scanner view reads this text, as if a QR code showing it was in front of the camera. */
    static void scan(com.journeyapps.barcodescanner.DecoratedBarcodeView scanner, String text) throws Exception {
        java.lang.reflect.Field f = com.journeyapps.barcodescanner.BarcodeView.class.getDeclaredField("callback");
        f.setAccessible(true);
        com.journeyapps.barcodescanner.BarcodeCallback callback = (com.journeyapps.barcodescanner.BarcodeCallback) f.get(scanner.getBarcodeView());
        callback.barcodeResult(new com.journeyapps.barcodescanner.BarcodeResult(
                new com.google.zxing.Result(text, null, null, com.google.zxing.BarcodeFormat.QR_CODE), null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another agent's app sends a transfer (MP message SCTI on host 7) to the stand-in server. */
    static void transferAs(String id, String pin, String to, long amount) throws java.io.IOException {
        String body = "{\"msg_type\":\"TRX\",\"processing_code\":\"SCTI\",\"outlet_id\":\"" + id + "\",\"pin\":\"" + pin
                + "\",\"includes\":{\"product_code\":\"SCTI\"},\"additional_datas\":[\"" + to + "\",\"" + amount + "\",\"\"]}";
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(AppHost.server().url() + "/mp2").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(body.getBytes("UTF-8"));
        String reply = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        if (!reply.contains("\"response_code\":\"00\"")) throw new AssertionError(reply);
    }

    /** 1250000 -> "Rp 1.250.000", as Locales.money shows it. */
    static String rp(long v) {
        return "Rp " + Accounts.rupiah(v).replace(",00", "");
    }

    static Accounts.Account account(String id) {
        return AppHost.server().accounts.find(id);
    }

    /** Waits until a shown view (in a dialog, or in the activity's window with its sheets) reads this text, and taps it. */
    static void tapText(final Activity activity, final String text) {
        final View[] found = new View[1];
        waitFor(activity, "text " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (View root : roots(activity)) {
                    if ((found[0] = find(root, text)) != null) return true;
                }
                return false;
            }
        });
        View v = found[0];
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the activity's window shows this text somewhere. */
    static void waitText(final Activity activity, final String text) {
        waitFor(activity, "text " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(activity).contains(text);
            }
        });
    }

    /** AppHost.waitFor, telling on a time-out what the screen shows and the server's last calls. */
    static void waitFor(Activity activity, String what, Callable<Boolean> condition) {
        try {
            AppHost.waitFor(what, condition);
        } catch (AssertionError e) {
            java.util.List<String> seen = AppHost.server().seen();
            throw new AssertionError(e.getMessage() + "; shown:\n" + shown(activity) + "calls: "
                    + seen.subList(Math.max(0, seen.size() - 8), seen.size()), e);
        }
    }

    /** The text shown by the activity's window and by the dialogs over it. */
    static String shown(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (View root : roots(activity)) text.append(AppHost.visibleText(root));
        return text.toString().replace('\u00a0', ' ');
    }

    /** The activity's shown dialogs' windows, latest first, then the activity's window. */
    private static java.util.List<View> roots(Activity activity) {
        java.util.List<View> l = new java.util.ArrayList<>();
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.content.Context c = d.getContext();
            while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) {
                c = ((android.content.ContextWrapper) c).getBaseContext();
            }
            if (d.isShowing() && c == activity) l.add(0, d.getWindow().getDecorView());
        }
        l.add(activity.getWindow().getDecorView());
        return l;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }
}
