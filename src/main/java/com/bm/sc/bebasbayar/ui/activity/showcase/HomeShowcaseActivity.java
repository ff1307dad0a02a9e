/*
 * Shows four image slides in an AppIntro pager, each an IntroImageFragment built from a drawable
 * bundle. Skip, Done and a confirmed back press all end in introDone, which calls
 * ShowcaseHelper.disableHomeShowcase and then finishes the activity.
 */
package com.bm.sc.bebasbayar.ui.activity.showcase;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.ShowcaseHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.ui.fragment.intro.IntroImageFragment;
import com.github.paolorotolo.appintro.AppIntro;

public class HomeShowcaseActivity extends AppIntro {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides appear in the order they are added. Each fragment receives its drawable through
        // the bundle returned by getBundle.
        addSlide(IntroImageFragment.instantiate(getApplicationContext(), IntroImageFragment.class.getName(), IntroImageFragment.getBundle(R.drawable.bb_showcase_home_1)));
        addSlide(IntroImageFragment.instantiate(getApplicationContext(), IntroImageFragment.class.getName(), IntroImageFragment.getBundle(R.drawable.bb_showcase_home_2)));
        addSlide(IntroImageFragment.instantiate(getApplicationContext(), IntroImageFragment.class.getName(), IntroImageFragment.getBundle(R.drawable.bb_showcase_home_3)));
        addSlide(IntroImageFragment.instantiate(getApplicationContext(), IntroImageFragment.class.getName(), IntroImageFragment.getBundle(R.drawable.bb_showcase_home_4)));

        // The skip button and the progress button give the user the two exits that AppIntro
        // reports through onSkipPressed and onDonePressed.
        showSkipButton(true);
        setProgressButtonEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Back does not close the showcase directly. Only a true answer from the confirmation
        // dialog calls introDone, and any other answer leaves the current slide showing.
        Affinity.confirm(this, getString(R.string.title_confirm), getString(R.string.splash_show_case_skip), new BBCallback<Boolean>() {
            @Override
            public void do_callback(int result_code, Boolean result_data) {
                if (result_data) {
                    introDone();
                }
            }
        });
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // The AppIntro handler runs first, then the same exit path that a confirmed back press
        // uses.
        super.onSkipPressed(currentFragment);
        introDone();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        introDone();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    /**
     * The single exit point for every way of leaving, so the helper call always happens before
     * finish.
     */
    private void introDone() {
        ShowcaseHelper.disableHomeShowcase(this);
        finish();
    }
}
