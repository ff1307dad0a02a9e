package com.bm.sc.bebasbayar.ui.activity;

import android.os.Looper;
import android.support.v4.app.FragmentManager;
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

import standin.Accounts;

import static com.bm.sc.bebasbayar.ui.activity.HomeHost.tapText;
import static com.bm.sc.bebasbayar.ui.activity.HomeHost.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older entry (MainActivity tabs, LoginFragment's demo), HomeActivity with promos, the promo and news lists,
 * then LoginFragment's login.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderEntryTest {

    @Test
    public void demoEntryShowsPromosAndNews() {
        AppHost.start();
        // Nothing in the app opens the older entry; Android starts it as a launcher would.
        MainActivity main = AppHost.launch(MainActivity.class, null);
        View tabs = main.findViewById(R.id.act_main_tab_strip);
        tapText(tabs, "Lupa PIN");
        TextView warning = main.findViewById(R.id.main_reset_warning);
        AppHost.waitFor("reset tab", () -> warning.isShown() && warning.getText().toString().contains("080000000001"));
        tapText(tabs, "Login");

        // The demo: login/explore, a guest profile, then HomeActivity with the balance panel.
        AppHost.tap(main, R.id.btn_explore);
        HomeActivity home = AppHost.follow(HomeActivity.class);
        assertTrue(AppHost.server().seen().contains("api/login/explore"));
        AppSession session = new AppSession(home);
        assertEquals("BB0000", session.retrieve("prop:app:merchantid"));
        assertEquals(Accounts.FULL_PRIVILEGE, session.retrieve("prop:app:privilege"));
        assertEquals("Saldo SpeedCash: " + Locales.money("0"), home.getTitle().toString());
        waitText(home, "DEMO");

        // The promos of web/contents follow in the carousel; the first opens its page.
        ViewPager carousel = (ViewPager) ((ViewGroup) home.findViewById(R.id.home_carousel_view)).getChildAt(0);
        AppHost.waitFor("promo pages", () -> carousel.getAdapter().getCount() == 3);
        carousel.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < carousel.getChildCount(); i++) {
            View page = carousel.getChildAt(i);
            if (page.getLeft() == carousel.getScrollX() && page.hasOnClickListeners()) page.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fm = home.getSupportFragmentManager();
        LiveChatFragment promo = (LiveChatFragment) fm.findFragmentByTag("Promo BebasBayar");
        assertEquals(AppHost.server().url() + "/web/promo/cashback-pulsa", promo.getArguments().getString("url"));

        // No screen hosts the promo list and the news feed (blog, host 99): hosted here.
        fm.beginTransaction().add(android.R.id.content, new ListPromoFragment()).commitNow();
        waitText(home, "Gratis Admin Bayar PLN");
        NewsFeedFragment news = new NewsFeedFragment();
        news.show(fm, "news");
        shadowOf(Looper.getMainLooper()).idle();
        tapText(news.getRootView(), "Jadwal Pemeliharaan Sistem");
        AppHost.waitFor("news detail", () -> fm.findFragmentByTag("NewsFeedDialog") != null
                && fm.findFragmentByTag("NewsFeedDialog").getView() != null);
        TextView title = fm.findFragmentByTag("NewsFeedDialog").getView().findViewById(R.id.newsfeed_title);
        assertEquals("Jadwal Pemeliharaan Sistem", title.getText().toString());
        assertTrue(AppHost.server().seen().contains("blog/posts/72"));

        // The older entry's login: the account calls after it go out with the typed PIN.
        MainActivity again = AppHost.launch(MainActivity.class, null);
        ((TextView) again.findViewById(R.id.input_userid)).setText("BB0001");
        ((TextView) again.findViewById(R.id.input_userpass)).setText("123456");
        AppHost.tap(again, R.id.btn_login);
        assertEquals("BB0001", new AppSession(AppHost.follow(HomeActivity.class)).retrieve("prop:app:merchantid"));
    }
}
