/*
 * Shows a static explanation of how reward points are earned, with a white toolbar, a close icon
 * and a link. The link opens a web page in whichever app handles ACTION_VIEW. The toolbar view
 * from the base class is cast to Toolbar, so the base layout must supply one.
 */
package com.bm.sc.bebasbayar.ui.fragment.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.android.Compat;

public class RewardPointPopup extends BaseDialogFragment {
    @Override
    protected int getLayoutResource() {
        return R.layout.popup_reward_point;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        getToolbarLayout().setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.White, null));
        ((Toolbar) getToolbarLayout()).setNavigationIcon(R.drawable.ic_close_black_24dp);
        TextView tv = view.findViewById(R.id.prp_content);
        // The text contains HTML: the span colours the point amount and <br> breaks the line. It
        // therefore goes through the HTML conversion instead of plain setText.
        tv.setText(Compat.Html_fromHtml("Setiap transaksi yang dilakukan lewat aplikasi DompetKita tanpa nominal minimum akan mendapatkan <span style=\"color: #FFA500;\">1 poin</span>.<br>Kumpulkan terus poin DompetKita dengan cara meningkatkan transaksi. Segera tukarkan voucher dan nikmati potongan harga yang diberikan."));
        view.findViewById(R.id.prp_learnmore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://www.dompetkita.example/cara-mendapatkan-poin.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // If no installed app handles the view intent, startActivity throws
                // ActivityNotFoundException.
                startActivity(intent);
            }
        });
    }

    @Override
    public Bundle setupDefaultBundle(Object... args) {
        Bundle args_ = new Bundle();
        // The empty title leaves the toolbar without text. The reward detail dialog builds this
        // popup's arguments with this method.
        args_.putString("title:tag", "");

        return args_;
    }
}
