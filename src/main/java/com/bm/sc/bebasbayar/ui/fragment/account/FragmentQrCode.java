/*
 * Shows a full-size QR code for the text passed in as "content", encoding it at 1000 by 1000
 * pixels when the view is created.
 */
package com.bm.sc.bebasbayar.ui.fragment.account;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

public class FragmentQrCode extends BaseDialogFragment {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getToolbarLayout().setBackgroundResource(R.drawable.toolbat_gradient_primary);

        // Any exception, including a missing bundle or content that ZXing rejects, is caught and
        // reported with a toast, leaving the image empty.
        try {
            String content = getArguments().getString("content");
            BitMatrix hintMap = new MultiFormatWriter().encode(content, com.google.zxing.BarcodeFormat.QR_CODE, 1000, 1000);
            Bitmap bmp = new BarcodeEncoder().createBitmap(hintMap);

            ImageView image_qrcode = (ImageView) view.findViewById(R.id.img_qr);
            image_qrcode.setImageBitmap(bmp);
        } catch (Exception e) {
            e.printStackTrace();
            Affinity.toast(getActivity(), "Terjadi kesalahan dalam proses, mohon ulangi beberapa saat lagi.");
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_qr_code;
    }

    @Override
    public Bundle setupDefaultBundle(Object... args) {
        // Returns null when there is no argument or the first one is null; other values are stored
        // through String.valueOf, so the number 5 becomes "5".
        if (args.length > 0 && args[0] != null) {
            Bundle b = new Bundle();
            b.putString("content", String.valueOf(args[0]));
            return b;
        }
        return null;
    }
}
