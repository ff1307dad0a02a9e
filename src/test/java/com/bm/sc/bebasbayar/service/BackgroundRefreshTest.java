package com.bm.sc.bebasbayar.service;

import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.util.format.Locales;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.Accounts;

import static com.bm.sc.bebasbayar.ui.activity.HomeHost.runService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 11: the background refresh after login (BBTemporaryDataService) and the FCM id sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshTest {

    @Test
    public void refreshFillsTheCachesAndTheServerKnowsTheDevice() {
        final HomeActivitySC home = AppHost.login("BB0001", "123456");
        final Accounts.Account agent = AppHost.server().accounts.find("BB0001");
        runService(BBFirebaseSenderService.class);
        runService(BBTemporaryDataService.class);

        final DataSession data = new DataSession(home);
        final String[] keys = {"prop:temp:maskapai", "prop:temp:route", "prop:temp:maskapai:config",
                "prop:temp:route:favorit", "prop:temp:route:domestik", "prop:temp:station",
                "prop:temp:comm:group:map", "prop:temp:comm:product:map", "prop:temp:pulsa:new",
                "prop:temp:game:new", "prop:temp:ad:pm", "prop:temp:calendar:event:data"};
        AppHost.waitFor("the background refresh", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String key : keys) if (data.retrieve(key).isEmpty()) return false;
                return new AppSession(home).retrieve("prop:app:newmail").equals(String.valueOf(agent.unread()));
            }
        });
        assertTrue(data.retrieve("prop:temp:route:domestik").contains("CGK"));
        assertTrue(data.retrieve("prop:temp:calendar:event:data").contains("Libur nasional"));
        // Quick news: balance and unread mail of the account on the server, shown on home.
        assertEquals(Locales.money(String.valueOf(agent.balance)), ((TextView) home.findViewById(R.id.sc_balance)).getText().toString());
        // The FCM id (none without Play services here) was registered for the agent.
        assertTrue(AppHost.server().seen().contains("api/gcm/register"));
        assertEquals(new com.bm.sc.bebasbayar.setting.session.FirebaseSession(home).getRegistrationId(), agent.fcmId);
    }
}
