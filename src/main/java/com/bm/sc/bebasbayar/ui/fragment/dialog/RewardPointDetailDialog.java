/*
 * Shows the reward point balance passed in the arguments, plus two rows: one opens the point
 * mutation history, the other an explanation popup. setupDefaultBundle writes the "poin" count and
 * the title, and onViewCreated reads them back. This fragment is the click listener for both rows;
 * clicks on other views go to the base class.
 */
package com.bm.sc.bebasbayar.ui.fragment.dialog;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.account.PointMutationFragment;

public class RewardPointDetailDialog extends BaseDialogFragment {
    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_reward_detail;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView iv_arrow = view.findViewById(R.id.rd_history_arrow);
        // SRC_ATOP tints the opaque pixels of the arrow icon with the accent colour and keeps its
        // shape; both arrows get the same tint.
        iv_arrow.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorAccent, null), PorterDuff.Mode.SRC_ATOP);

        iv_arrow = view.findViewById(R.id.rd_howto_arrow);
        iv_arrow.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorAccent, null), PorterDuff.Mode.SRC_ATOP);

        // Stays 0 when there are no arguments or the key is missing, so the counter shows "0"
        // rather than nothing.
        int poin = 0;
        if (getArguments() != null)
            poin = getArguments().getInt("poin", 0);
        TextView tv = view.findViewById(R.id.detail_poin_count);
        // Concatenating with "" produces a String, so setText does not treat the int as a string
        // resource id.
        tv.setText("" + poin);

        view.findViewById(R.id.rd_layout_history).setOnClickListener(this);
        view.findViewById(R.id.rd_layout_howto).setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rd_layout_history) {
            DialogFragment dialog = new PointMutationFragment();
            dialog.show(getActivity().getSupportFragmentManager(), "Daftar Mutasi Poin");
        } else if (view.getId() == R.id.rd_layout_howto) {
            DialogFragment dialog = new RewardPointPopup();
            // The popup gets its bundle from its own setupDefaultBundle (an empty title) before it
            // is shown, the same way this dialog is built.
            dialog.setArguments(((RewardPointPopup) dialog).setupDefaultBundle());
            dialog.show(getActivity().getSupportFragmentManager(), "Popup Detail Poin");

        } else super.onClick(view);
    }

    @Override
    public Bundle setupDefaultBundle(Object... args) {
        Bundle args_ = new Bundle();
        // args[0] must be an Integer, because it is cast and unboxed. For example,
        // setupDefaultBundle(25) stores poin=25.
        args_.putInt("poin", (int) args[0]);
        Log.e("PointDetail", "" + args_.getInt("poin"));
        args_.putString("title:tag", "Informasi Poin");

        return args_;
    }
}
