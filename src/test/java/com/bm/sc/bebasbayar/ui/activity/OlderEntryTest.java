package com.bm.sc.bebasbayar.ui.activity;

import android.support.v4.app.Fragment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.MainActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.LiveChatFragment;
import com.bm.sc.bebasbayar.ui.fragment.home.ListPromoFragment;
import com.bm.sc.bebasbayar.ui.fragment.home.NewsFeedFragment;

import com.bm.sc.util.format.Locales;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.Accounts;

import static com.bm.sc.bebasbayar.ui.activity.HomeHost.tapText;
import static com.bm.sc.bebasbayar.ui.activity.HomeHost.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the older entry (MainActivity tabs, LoginFragment demo), HomeActivity with promos, the promo and news lists. */
@RunWith(RobolectricTestRunner.class)
public class OlderEntryTest {

    @Test
    public void demoEntryShowsPromosAndNews() {
        AppHost.start();
        // Nothing in the app opens the older entry; Android starts it as a launcher would.
        final MainActivity main = AppHost.launch(MainActivity.class, null);
        View tabs = main.findViewById(R.id.act_main_tab_strip);
        tapText(tabs, "Lupa PIN");
        AppHost.waitFor("reset tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView warning = main.findViewById(R.id.main_reset_warning);
                return warning.isShown() && warning.getText().toString().contains("080000000001");
            }
        });
        tapText(tabs, "Login");

        // The demo account: login/explore, a guest profile, then HomeActivity.
        AppHost.tap(main, R.id.btn_explore);
        final HomeActivity home = AppHost.follow(HomeActivity.class);
        assertTrue(AppHost.server().seen().contains("api/login/explore"));
        AppSession session = new AppSession(home);
        assertEquals("BB0000", session.retrieve("prop:app:merchantid"));
        assertEquals(Accounts.FULL_PRIVILEGE, session.retrieve("prop:app:privilege"));
        assertEquals("Saldo SpeedCash: " + Locales.money("0"), home.getTitle().toString());

        // Promos of web/contents in the carousel after the balance panel; a promo opens its page.
        waitText(home, "DEMO");
        final ViewPager carousel = (ViewPager) ((ViewGroup) home.findViewById(R.id.home_carousel_view)).getChildAt(0);
        AppHost.waitFor("promo pages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return carousel.getAdapter().getCount() == 3;
            }
        });
        carousel.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < carousel.getChildCount(); i++) {
            View page = carousel.getChildAt(i);
            if (page.getLeft() == carousel.getScrollX() && page.hasOnClickListeners()) page.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        LiveChatFragment promo = (LiveChatFragment) home.getSupportFragmentManager().findFragmentByTag("Promo BebasBayar");
        assertEquals(AppHost.server().url() + "/web/promo/cashback-pulsa", promo.getArguments().getString("url"));

        // The promo list and the news feed (blog on host 99), hosted on this screen.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ListPromoFragment()).commitNow();
        waitText(home, "Gratis Admin Bayar PLN");
        NewsFeedFragment news = new NewsFeedFragment();
        news.show(home.getSupportFragmentManager(), "news");
        shadowOf(Looper.getMainLooper()).idle();
        View feed = news.getRootView();
        tapText(feed, "Jadwal Pemeliharaan Sistem");
        AppHost.waitFor("news detail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment detail = home.getSupportFragmentManager().findFragmentByTag("NewsFeedDialog");
                return detail != null && detail.getView() != null;
            }
        });
        View detail = home.getSupportFragmentManager().findFragmentByTag("NewsFeedDialog").getView();
        assertEquals("Jadwal Pemeliharaan Sistem", ((TextView) detail.findViewById(R.id.newsfeed_title)).getText().toString());
        assertTrue(AppHost.server().seen().contains("blog/posts/72"));
    }
}
