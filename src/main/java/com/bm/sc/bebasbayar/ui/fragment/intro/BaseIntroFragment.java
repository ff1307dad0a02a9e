/*
 * Base for intro pages: each subclass supplies its layout through getIntroLayout and its setup
 * through initIntro. onCreateView inflates that layout, and onViewCreated keeps the root view and
 * calls initIntro. A host may set an IntroListener, which subclasses notify through
 * afterIntroFragmentStarted with a page-specific extra.
 */
package com.bm.sc.bebasbayar.ui.fragment.intro;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseIntroFragment extends Fragment {

    public interface IntroListener {
        void afterIntroFragmentStarted(BaseIntroFragment introFragment, Object extra);
    }

    protected View rootView;
    /**
     * May be null; subclasses check it before notifying.
     */
    private IntroListener introListener;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getIntroLayout(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stored before initIntro runs, so subclasses can reach the root view later, for example
        // after a permission result.
        this.rootView = view;
        initIntro(rootView, savedInstanceState);
    }

    public IntroListener getIntroListener() {
        return introListener;
    }

    public void setIntroListener(IntroListener introListener) {
        this.introListener = introListener;
    }

    @LayoutRes
    protected abstract int getIntroLayout();

    protected abstract void initIntro(View view, @Nullable Bundle savedInstanceState);


}
