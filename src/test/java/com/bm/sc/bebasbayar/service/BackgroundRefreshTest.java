/*
 * Takes the app through start and login against the test server, runs the Firebase register and
 * sender services and the temporary-data service by hand, and waits for their results. The first
 * test checks the DataSession caches, the unread count and balance on the home screen, and the FCM
 * id the server recorded. The second makes the station route fail during the refresh and checks
 * that opening the train screen fetches the stations again.
 */
package com.bm.sc.bebasbayar.service;

import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ShadowGoogleApiAvailability;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.setting.session.FirebaseSession;
import com.bm.sc.bebasbayar.ui.MainActivityLogin;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.bebasbayar.ui.activity.ticket.KeretaActivity;
import com.bm.sc.util.format.Locales;

import org.junit.Test;
import org.junit.runner.RunWith;
import java.util.Collections;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;
import standin.StandInServer;

import static com.bm.sc.bebasbayar.ui.activity.HomeHost.runService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The background refresh after login (BBTemporaryDataService) and the FCM id sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshTest {

    @Test
    public void refreshFillsTheCachesAndTheServerKnowsTheDevice() {
        // Installs the Play services shadow before the start so the availability check passes.
        ShadowGoogleApiAvailability.install();
        MainActivityLogin login = AppHost.start();
        runService(BBFirebaseRegisterService.class); // started by the splash once Play services checked out
        HomeActivitySC home = AppHost.login(login, "BB0001", "123456");
        Accounts.Account agent = AppHost.server().accounts.find("BB0001");
        // The extra notification means only a fetch made after login can store a newmail value
        // equal to the new count.
        agent.unreadNotifications++; // a notification arrives after the login
        runService(BBFirebaseSenderService.class);
        runService(BBTemporaryDataService.class);

        DataSession data = new DataSession(home);
        String[] keys = {"maskapai", "route", "maskapai:config", "route:favorit", "route:domestik", "station",
                "comm:group:map", "comm:product:map", "pulsa:new", "game:new", "ad:pm", "calendar:event:data"};
        // Polls until every listed cache key is non-empty and the stored unread count matches the
        // server's, because the services answer asynchronously.
        AppHost.waitFor("the background refresh", () -> {
            for (String key : keys) if (data.retrieve("prop:temp:" + key).isEmpty()) return false;
            return new AppSession(home).retrieve("prop:app:newmail").equals(String.valueOf(agent.unread()));
        });
        // Puts the account's unread count back to its value from before the test.
        agent.unreadNotifications--;
        assertTrue(data.retrieve("prop:temp:route:domestik").contains("CGK"));
        assertTrue(data.retrieve("prop:temp:calendar:event:data").contains("Libur nasional"));
        // Quick news (the unread count above) also brings the server's balance to the home screen.
        assertEquals(Locales.money(String.valueOf(agent.balance)), ((TextView) home.findViewById(R.id.sc_balance)).getText().toString());
        // The FCM token the register service stored is registered for the agent.
        String fcmId = new FirebaseSession(home).getRegistrationId();
        assertFalse(fcmId.isEmpty());
        // The server records the id asynchronously, so this waits until the account's fcmId equals
        // the stored registration id.
        AppHost.waitFor("gcm/register of " + fcmId, () -> fcmId.equals(agent.fcmId));
    }

    @Test
    public void aFailedStationFetchIsFetchedAgainByTheTrainScreen() {
        StandInServer server = AppHost.server();
        // Keeps the current handler so it can be put back later.
        StandInServer.Handler stations = server.route("mp2/stations");
        // Every station request now gets HTTP 500 with an empty JSON object.
        server.route("mp2/stations", r -> StandInServer.Reply.json(500, Collections.emptyMap()));
        HomeActivitySC home;
        try {
            home = AppHost.login(AppHost.start(), "BB0001", "123456");
            runService(BBTemporaryDataService.class);
            // A one-element array is a mutable holder the lambda can write to; it records when the
            // failed request was first seen.
            long[] served = {0};
            // Waits until the server has seen the station request and then one second more, giving
            // the app time to handle the 500 before the cache is checked.
            AppHost.waitFor("the failed station fetch", () -> {
                if (served[0] == 0 && server.seen().contains("mp2/stations")) served[0] = System.currentTimeMillis();
                return served[0] > 0 && System.currentTimeMillis() > served[0] + 1000;
            });
        } finally {
            // Restored in finally so the handler returns even if login or the wait fails, and so
            // the train screen's own fetch gets a normal answer.
            server.route("mp2/stations", stations);
        }
        // The failed fetch left the station cache empty.
        assertTrue(new DataSession(home).retrieve("prop:temp:station").isEmpty());
        AppHost.tapText(home, home.getString(R.string.app_kereta));
        AppHost.follow(KeretaActivity.class);
        // The train screen fetched the list again and cached it.
        AppHost.waitFor("the station list", () -> new DataSession(home).retrieve("prop:temp:station").contains("Gambir"));
    }
}
