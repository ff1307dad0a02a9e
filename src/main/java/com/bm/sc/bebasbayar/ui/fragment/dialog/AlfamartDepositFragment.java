/*
 * Shows the Alfamart deposit steps in a dialog: it sets the toolbar title, fills five labels with
 * HTML-formatted instruction strings, and makes the end line of the last timeline marker
 * transparent. The third step is formatted with the phone number stored in the app session.
 */
package com.bm.sc.bebasbayar.ui.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.android.Compat;
import com.github.vipulasri.timelineview.TimelineView;

/**
 * Deposit Instructions (Alfamart)
 *
 */
public class AlfamartDepositFragment extends BaseDialogFragment {

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_deposit_alfamart;
    }

    @Override
    public Bundle setupDefaultBundle(Object... settings) {
        // No settings are read, so callers get no argument bundle for this dialog.
        return null;
    }

    /**
     * Each label is rendered through Compat.Html_fromHtml, so the string resources may carry
     * markup. Only step three takes a format argument: the value stored under
     * "prop:app:handphone". The final marker's end line gets a transparent color and a width of 0,
     * so no connector is drawn below the last step.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The parent's view setup runs first; the toolbar and labels are then changed in the view
        // it produced.
        super.onViewCreated(view, savedInstanceState);
        ((Toolbar) getToolbarLayout()).setTitle("Deposit Alfamart");
        ((TextView) view.findViewById(R.id.alfa_inst_label_1)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_alfa_1)));
        ((TextView) view.findViewById(R.id.alfa_inst_label_2)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_alfa_2)));
        ((TextView) view.findViewById(R.id.alfa_inst_label_3)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_alfa_3, new AppSession(getActivity()).retrieve("prop:app:handphone"))));
        ((TextView) view.findViewById(R.id.alfa_inst_label_4)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_alfa_4)));
        ((TextView) view.findViewById(R.id.alfa_inst_label_5)).setText(Compat.Html_fromHtml(getString(R.string.deposit_instruction_alfa_5)));
        ((TimelineView) view.findViewById(R.id.tl_alfa_inst_last)).setEndLine(ResourcesCompat.getColor(getActivity().getResources(), R.color.colorTransparent, null), 0);
    }

}
