/*
 * Shows two image slides in an AppIntro pager, built the same way as the home showcase but with
 * login and register drawables. Skip, Done and a confirmed back press all end in introDone, which
 * calls ShowcaseHelper.disableLoginShowcase and then finishes.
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

public class LoginShowcaseActivity extends AppIntro {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The login slide comes before the register slide because they are added in that order.
        addSlide(IntroImageFragment.instantiate(getApplicationContext(), IntroImageFragment.class.getName(), IntroImageFragment.getBundle(R.drawable.bb_showcase_login)));
        addSlide(IntroImageFragment.instantiate(getApplicationContext(), IntroImageFragment.class.getName(), IntroImageFragment.getBundle(R.drawable.bb_showcase_register)));

        showSkipButton(true);
        setProgressButtonEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first. Only a true answer leaves, and anything else keeps the
        // slides open.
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
        // The superclass runs first, then the shared exit.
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
     * Shared by skip, done and the confirmed back press.
     */
    private void introDone() {
        ShowcaseHelper.disableLoginShowcase(this);
        finish();
    }
}
