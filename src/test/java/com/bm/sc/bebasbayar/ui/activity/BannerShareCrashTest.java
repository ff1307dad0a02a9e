/*
 * Drives four flows end to end through AppHost: closing the shop showcase and then the promo
 * banner, leaving home through the rate/share screen, an uncaught exception reaching the app's
 * crash handler, and logging out from the error screen. Each test plays both the user (taps, Back)
 * and Android (running requested services, following started activities, replaying a scheduled
 * alarm). The crash helper installs a SecurityManager and the app's handler for the length of one
 * thread's death, then restores the host's handler and removes the manager in finally, so later
 * tests run without them.
 */
package com.bm.sc.bebasbayar.ui.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.service.BBBannerPromosi;
import com.bm.sc.bebasbayar.service.BBErrorSender;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.ErrorActivity;
import com.bm.sc.bebasbayar.ui.IntroActivity;
import com.bm.sc.bebasbayar.ui.activity.education.BelanjaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.security.Permission;
import java.util.Map;

import static com.bm.sc.bebasbayar.ui.activity.HomeHost.runService;
import static com.bm.sc.bebasbayar.ui.activity.HomeHost.started;
import static com.bm.sc.bebasbayar.ui.activity.HomeHost.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The promo banner, the rate/share screen on leaving home, the crash report and the error screen. */
@RunWith(RobolectricTestRunner.class)
public class BannerShareCrashTest {

    @Test
    public void shopShowcaseDismissShowsThePromoBanner() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        AppHost.tap(home, R.id.btn_show_all);
        BelanjaActivity shop = AppHost.follow(BelanjaActivity.class);
        tapText(shop, shop.getString(R.string.btn_next));
        // The dismissal only asks for BBBannerPromosi; the banner activity is started only after
        // runService runs that request.
        runService(BBBannerPromosi.class);
        AdsBannerActivity banner = AppHost.follow(AdsBannerActivity.class);
        String landing = AppHost.server().url() + "/web/";
        // The image URL is built from the server's base URL, so it depends on where AppHost's
        // server listens.
        assertEquals(landing + "img/banner_401.png", banner.getIntent().getStringExtra(AdsBannerActivity.URL_IMAGE_TAG));
        AppHost.tap(banner, R.id.ads_image);
        // The image tap hands the promo page to another activity and finishes the banner.
        assertEquals(landing + "promo/ajak-teman", shadowOf(banner).getNextStartedActivity().getDataString());
        assertTrue(banner.isFinishing());
        // seen() lists the paths the server was asked for, showing the banner content came from
        // api/web/contents.
        assertTrue(AppHost.server().seen().contains("api/web/contents"));
    }

    @Test
    public void backOnHomeSharesTheAgentsLinkOncePerPeriod() throws Exception {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        home.onBackPressed();
        RateShareActivity rate = AppHost.follow(RateShareActivity.class);
        // The agent's commission is shown as rupiah with a dot thousands separator, e.g. 10000 as
        // "Rp 10.000".
        assertEquals("Rp 10.000", ((TextView) rate.findViewById(R.id.rasha_commission)).getText().toString());
        AppHost.tap(rate, R.id.rasha_share_fb);
        String link = AppHost.server().url() + "/web/daftar?ref=BB0001";
        // The whole referral link is URL-encoded into the sharer's u parameter, so ":" becomes
        // "%3A", "?" becomes "%3F" and "=" becomes "%3D".
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + URLEncoder.encode(link, "UTF-8"),
                shadowOf(rate).getNextStartedActivity().getDataString());
        AppHost.tap(rate, R.id.rasha_share_wa);
        // The WhatsApp tap starts no activity here; it ends in the app's own toast layout, whose
        // text view is read by id.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals("Tidak dapat mengirim tautan melalui Whatsapp", toast.getText().toString());
        AppHost.tap(rate, R.id.rasha_dismiss);
        // Dismissing hands RESULT_OK back to the home screen that opened the share screen.
        assertEquals(Activity.RESULT_OK, shadowOf(rate).getResultCode());

        // Started again within the config's timing (7 days), Back leaves the home screen alone.
        AppHost.launch(IntroActivity.class, null);
        // The intro's dialog is confirmed, after which the home screen opens again with the
        // session kept.
        AppHost.confirmDialog();
        HomeActivitySC again = AppHost.follow(HomeActivitySC.class);
        again.onBackPressed();
        assertTrue(again.isFinishing());
        // Drains every start request of the second home screen; none may be RateShareActivity,
        // since the share screen was already shown within the period.
        for (Intent i; (i = shadowOf(again).getNextStartedActivity()) != null; ) {
            assertNotEquals(RateShareActivity.class.getName(), i.getComponent().getClassName());
        }
    }

    @Test
    public void crashIsReportedAndTheAppStartsAgain() throws Exception {
        // BBApplication's own handler, installed as the default one before AppHost puts in its own.
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        AppHost.tap(home, R.id.btn_show_all);
        BelanjaActivity shop = AppHost.follow(BelanjaActivity.class);
        // The report count before the crash gives the index of the new report, even if earlier
        // tests left reports behind.
        int before = AppHost.server().accounts.crashes.size();
        // The handler asks for exit status 2; crash returns that status because the exit itself is
        // blocked.
        assertEquals(2, crash(appHandler, new IllegalStateException("tes")));

        // The handler stored the report and asked for BBErrorSender; running it sends the report
        // to the server.
        runService(BBErrorSender.class);
        AppHost.waitFor("crash report", () -> AppHost.server().accounts.crashes.size() > before);
        Map<String, Object> report = AppHost.server().accounts.crashes.get(before);
        assertEquals("BB0001", report.get("client_id_outlet"));
        // The subject names the activity in front at the crash (the shop screen) and the exception
        // message.
        assertEquals("Error From: " + BelanjaActivity.class.getName() + "\nEx: tes", report.get("error_subject"));
        String trace = (String) report.get("error_description");
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: tes\n"));
        assertTrue(shop.isFinishing());
        // Android's part: the alarm the handler set starts the app again.
        AlarmManager alarms = (AlarmManager) shop.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped to the intent it was made from, which must target
        // IntroActivity.
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(IntroActivity.class.getName(), relaunch.getComponent().getClassName());
        // Starting the intro with that intent shows the common error toast.
        AppHost.launch(IntroActivity.class, relaunch);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals(shop.getString(R.string.error_app_common), toast.getText().toString());
    }

    /**
     * A thread of the app dies of the error and the JVM hands it to the app's handler, as Android
     * does; the end of the process that the handler asks for is held off. Returns the exit status asked for.
     */
    private static int crash(Thread.UncaughtExceptionHandler appHandler, RuntimeException error) throws InterruptedException {
        // The host's own handler is kept so it can be put back once the crash has been handled.
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        // -1 stays if the handler never asks for an exit.
        int[] exit = {-1};
        // The empty checkPermission allows everything else, including the setSecurityManager(null)
        // in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                // Throwing stops System.exit from ending the JVM; the exception only unwinds the
                // crashing thread.
                throw new SecurityException("exit " + status);
            }
        });
        // The new thread has no handler of its own, so the JVM passes its uncaught error to this
        // default handler.
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
        try {
            Thread thread = new Thread(() -> {
                throw error;
            });
            thread.start();
            // join waits until the handler has run, so exit[0] is set before it is read.
            thread.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(host);
            System.setSecurityManager(null);
        }
        return exit[0];
    }

    @Test
    public void errorScreenLogsOut() {
        AppHost.login("BB0001", "123456");
        ErrorActivity error = AppHost.launch(ErrorActivity.class, null);
        AppHost.tap(error, R.id.error_logout);
        AppHost.confirmDialog();
        // Logging out from the error screen ends the session; started then waits for the intro to
        // be requested.
        assertFalse(new AppSession(error).isSessionValid());
        started(IntroActivity.class);
    }
}
