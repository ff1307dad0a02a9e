/*
 * Shows two tabs, a device fragment and a social media fragment, each built from session values:
 * the merchant id, plus the PIN and phone number for the device tab. The pager adapter is attached
 * only once a PIN is known, either at once if one is stored or after the PIN prompt returns,
 * because getItem passes the pin field into the device fragment. Activity results are forwarded to
 * every fragment of the support manager before reaching the base class.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.astuetz.PagerSlidingTabStrip;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.account.FragmentDevice;
import com.bm.sc.bebasbayar.ui.fragment.account.FragmentSosmed;
import com.bm.sc.bebasbayar.ui.widget.AspectViewPager;

import java.util.List;

public class DevicesActivity extends BaseActivity {
    /**
     * These fields are read by MainPagerAdapter.getItem, so they must be set before the adapter is
     * attached.
     */
    private String id_outlet,pin,hp;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        final MainPagerAdapter mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        final AspectViewPager viewPager = findViewById(R.id.act_poin_view_pager);

        final PagerSlidingTabStrip pagerSlidingTabStrip = findViewById(R.id.act_poin_tab_strip);

        id_outlet = appSession.retrieve("prop:app:merchantid");
        hp = appSession.retrieve("prop:app:handphone");

        // With no stored PIN, pager setup waits inside the prompt callback; until it runs, the
        // pager has no adapter and shows no tabs.
        if (appSession.retrieve("prop:app:merchantpin").isEmpty()) {
            Affinity.promptPIN(DevicesActivity.this
                    , new BBCallback<String>() {
                        @Override
                        public void do_callback(int item, String result) {
                            appSession.store("prop:app:merchantpin", result);
                            // The PIN is read back from the session after storing it, so pin holds
                            // exactly what was saved.
                            pin = appSession.retrieve("prop:app:merchantpin");
                            viewPager.setAdapter (mainPagerAdapter);
                            pagerSlidingTabStrip.setViewPager(viewPager);
                        }
                    }
                    , "");
        } else {
            pin = appSession.retrieve("prop:app:merchantpin");
            viewPager.setAdapter (mainPagerAdapter);
            pagerSlidingTabStrip.setViewPager(viewPager);
        }
    }


    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Each fragment receives every result and must check requestCode itself.
        List<Fragment> list = getSupportFragmentManager().getFragments();

        for (Fragment f : list) {
            f.onActivityResult (requestCode, resultCode, data);
        }

        super.onActivityResult (requestCode, resultCode, data);
    }

    @Override
    protected String getClassSimpleName () {
        return "device";
    }

    @Override
    protected String getWikiNameSpace () { return null; }

    @Override
    public boolean isEligibleForFavorit () {
        return false;
    }

    @Override
    protected int getLayoutResource () {
        return R.layout.layout_tab;
    }

    /**
     * This is an inner class, not a static one, so getItem can read the outer id_outlet, pin and
     * hp when each fragment is first created. FragmentPagerAdapter keeps the fragments it has
     * made, so later changes to those fields do not reach fragments that already exist.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {

        MainPagerAdapter (FragmentManager fm) {
            super (fm);
        }


        @Override
        public Fragment getItem (int position) {
            // Position 0 is the device list; every other position, which means only 1 given
            // getCount, is the social media fragment.
            if(position == 0) {
                return FragmentDevice.instance(id_outlet, pin, hp);
            }
            else
                    return FragmentSosmed.instance(id_outlet);


        }

        @Override
        public int getCount () {
            return 2;
        }

        @Override
        public CharSequence getPageTitle (int position) {
            if(position == 0)
                return "Perangkat";
            else
                return "Media Sosial";
        }
    }
}
