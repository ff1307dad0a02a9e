/*
 * Final intro page with two checkboxes and a done button. Pressing done reports both checked
 * states to the listener as a boolean array.
 */
package com.bm.sc.bebasbayar.ui.fragment.intro;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;

import com.bm.sc.bebasbayar.R;

public class IntroEndFragment extends BaseIntroFragment implements View.OnClickListener {

    private CheckBox intro_show_case_login, intro_show_case_home;

    public IntroEndFragment() {
    }

    @Override
    protected void initIntro(View view, @Nullable Bundle savedInstanceState) {
        intro_show_case_login = view.findViewById(R.id.intro_show_case_login);
        intro_show_case_home = view.findViewById(R.id.intro_show_case_home);
        view.findViewById(R.id.btn_done).setOnClickListener(this);
    }

    @Override
    protected int getIntroLayout() {
        return R.layout.fragment_intro_end;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_done) {
            if (getIntroListener() != null) {
                // The extra is a boolean array: the login checkbox first, then the home checkbox.
                getIntroListener().afterIntroFragmentStarted(IntroEndFragment.this,
                        new boolean[]{intro_show_case_login.isChecked(), intro_show_case_home.isChecked()});
            }
        }
    }

}
