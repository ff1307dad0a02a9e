/*
 * Builds an alternate home screen with the base toolbar, a two-tab pager of dashboard and shopping
 * fragments, and a scroll-to-top button driven by the content's scroll position. onCreate wires
 * the pager, tab strip and scroll listener. onScrollChange shows the button once scrolling passes
 * one screen height, and clicking it scrolls the content back to the top. Back first returns from
 * the shopping tab; when the activity really finishes, it may launch RateShareActivity,
 * rate-limited through a timestamp in the data session.
 */
package com.bm.sc.bebasbayar.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.astuetz.PagerSlidingTabStrip;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.ShowcaseHelper;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.home.BelanjaFragment;
import com.bm.sc.bebasbayar.ui.fragment.home.DashboardFragment;
import com.bm.sc.bebasbayar.ui.widget.AspectViewPager;
import com.bm.sc.util.common.Var;

public class HomeActivitySC extends BaseActivity  implements NestedScrollView.OnScrollChangeListener{

    /**
     * ViewAdapter.instantiateItem replaces this with the instance the pager shows, so
     * privileged-content updates reach the dashboard on screen.
     */
    private DashboardFragment dashboardFragment;
    private AspectViewPager home_pager;
    private BelanjaFragment belanjaFragment;

    private NestedScrollView content;
    private ImageView scroll_top;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }
        // The base toolbar stays in use here and gets the menu icon as its navigation icon.
        getToolbar().setNavigationIcon(R.drawable.ic_menu_white_36dp);
        if ("BBMAXIPAY".equals("BEBASBAYAR")) getToolbar().setLogo(R.drawable.bb_logo_horizontal_washed);
        else getToolbar().setTitle(getString(R.string.app_name));

        dashboardFragment = new DashboardFragment();
        belanjaFragment = new BelanjaFragment();
        ViewAdapter home_adapter = new ViewAdapter(getSupportFragmentManager());
        home_pager = (AspectViewPager) findViewById(R.id.home_pager);
        home_pager.setAdapter(home_adapter);
        home_pager.setCurrentItem(0);

        PagerSlidingTabStrip home_tab_strip = (PagerSlidingTabStrip) findViewById(R.id.home_tab_strip);
        home_tab_strip.setViewPager(home_pager);

        scroll_top = (ImageView) findViewById(R.id.scroll_top);
        scroll_top.setOnClickListener(this);

        // Registering here makes onScrollChange control the visibility of scroll_top.
        content = (NestedScrollView) findViewById(R.id.content);
        content.setOnScrollChangeListener(this);

        hideKeyboard();

        // The showcase runs 300 ms later through a handler on the current thread, not inside
        // onCreate itself.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ShowcaseHelper.homeShowCase(HomeActivitySC.this);
            }
        }, 300);

    }


    @Override
    public void onClick(View view) {
        if (view.getId()==R.id.scroll_top){
            content.scrollTo(0,0);
        }else super.onClick(view);
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_home_sc;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean menuCreator = super.onCreateOptionsMenu(menu);

        getMenuItem(R.id.menu_item_new_mail).setVisible(true);

        return menuCreator;
    }

    @Override
    public void onBackPressed() {
        // On the shopping tab, back only returns to the dashboard tab.
        if (home_pager.getCurrentItem()==1) home_pager.setCurrentItem(0);
        else {
            super.onBackPressed();
            // Leaving the home screen shows the share screen, at most once per exitshare timing (days).
            long now = System.currentTimeMillis();
            long last = Var.toLong(dataSession.retrieve(DataSession.PROPERTY_SHARE_LAST_SHOWN), 0L);
            // isFinishing confirms the base handler actually closed the activity. The timing is in
            // days, e.g. 3 days is 259,200,000 ms, and a never-stored timestamp of 0 passes at
            // once.
            if (isFinishing() && now - last >= Var.toLong(configSession.retrieveMap("prop:conf:exitshare", "timing"), 0L) * 86400000L) {
                // The time is stored before the launch, so the share screen stays hidden until the
                // window elapses again.
                dataSession.store(DataSession.PROPERTY_SHARE_LAST_SHOWN, String.valueOf(now));
                Affinity.launch(this, RateShareActivity.class);
            }
        }
    }


    @Override
    public void updatePrivilegedContent() {
        super.updatePrivilegedContent();
        if (dashboardFragment != null) {
            dashboardFragment.updatePrivilegedContent();
        }
    }

    /**
     * Two fixed pages. The fields are updated to the instances the pager really shows, including restored ones.
     */
    private class ViewAdapter extends FragmentPagerAdapter {

        private ViewAdapter(FragmentManager fm) { super(fm); }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the fragment the manager already holds for this position when
            // one exists, such as after a restore.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position==0) dashboardFragment = (DashboardFragment) fragment;
            else belanjaFragment = (BelanjaFragment) fragment;
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            if (position==0) return dashboardFragment;
            else return belanjaFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position==0) return "Beranda";
            else return "Belanja";
        }
    }

    @Override
    public void onScrollChange(NestedScrollView nestedScrollView, int i, int j, int i1, int i2) {
        // The threshold is one screen height: on a 1920 px tall screen, a scrollY of 2000 shows
        // the button and 1500 hides it.
        int threshold = getResources().getDisplayMetrics().heightPixels;
        scroll_top.setVisibility((nestedScrollView.getScrollY() > threshold)? View.VISIBLE : View.GONE);
    }
}
