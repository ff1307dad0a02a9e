/*
 * Shows a user's community invite after a credentialed request returns an affiliate code. It
 * displays a landing link carrying that code and a QR code of a Play Store link with the code as
 * referrer, plus buttons to copy, share or open the link list. onViewCreated stores the arguments
 * first, because fetchLinkAffiliate sends id_outlet, and every click target is wired only inside
 * the success callback. On a failed or empty reply the dialog closes instead. onClick reads the
 * link back from the displayed text view rather than from a field.
 */
package com.bm.sc.bebasbayar.ui.fragment.account;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.ArrayList;

public class FragmentKomunitas extends BaseDialogFragment {


    private String url_landing;
    private String id_outlet;

    @Override
    protected int getLayoutResource() {
        return R.layout.component_detail_affiliasi_empty;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        url_landing = getArguments().getString("url_landing");
        id_outlet = getArguments().getString("id_outlet");
        TextView tv_downline_count = (TextView) view.findViewById(R.id.downline_count);
        tv_downline_count.setText(getArguments().getString("count"));

        fetchLinkAffiliate(new BBCallback<APIMessageWrapper>() {
            @Override
            public void do_callback(int flag, APIMessageWrapper data) {
                // This runs only after afterProcess has accepted the reply; the invoice font from
                // assets styles the link in bold.
                Typeface face = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_invoice));

                TextView invite_link = (TextView) view.findViewById(R.id.invite_link);
                invite_link.setTypeface(face, Typeface.BOLD);

                // The cast relies on afterProcess calling back only when "data" is an ArrayList.
                // afterProcess also calls back only when that list is not empty, so get(0) is safe.
                ArrayList<String> items = (ArrayList<String>) data.getItem("data");
                // With a first item of "ABC", the link reads url_landing followed by "?b=ABC"; the
                // item is appended without URL encoding.
                invite_link.setText(url_landing + "?b=" + items.get(0));

                View btn_conf_copy = view.findViewById(R.id.invite_link_copy);
                btn_conf_copy.setOnClickListener(FragmentKomunitas.this);

                View btn_conf_share = view.findViewById(R.id.invite_link_share);
                btn_conf_share.setOnClickListener(FragmentKomunitas.this);

                View btn_comm_empty = view.findViewById(R.id.comm_empty_btn);
                btn_comm_empty.setOnClickListener(FragmentKomunitas.this);

                View btn_conf_view = view.findViewById(R.id.comm_show_link);
                btn_conf_view.setOnClickListener(FragmentKomunitas.this);

                //qr code
                int width = getActivity().getResources().getDisplayMetrics().widthPixels;
                width = width * 3 / 5;
                if (width > 800) {
                    width = 800;
                }
                ImageView image_qrcode = (ImageView) view.findViewById(R.id.qr_code_img);
                com.google.zxing.Writer writer = new MultiFormatWriter();
                try {
                    // Unlike the landing link, this URL uses the code directly as the whole
                    // referrer value.
                    String urlString = "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName() + "&referrer=" + items.get(0);
                    BitMatrix hintMap = writer.encode(urlString, com.google.zxing.BarcodeFormat.QR_CODE, width, width);
                    image_qrcode.setImageBitmap(new BarcodeEncoder().createBitmap(hintMap));
                } catch (WriterException e) {
                    // A failed encode leaves the image empty, while the link and buttons remain
                    // usable.
                    Log.e("QRCode", "fail create qr code", e);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.invite_link_copy) {
            // Copy and share both take the text that the fetch callback put into invite_link.
            View root_view = getRootView();
            TextView invite_link = (TextView) root_view.findViewById(R.id.invite_link);
            Affinity.copy(getActivity(), invite_link.getText().toString());
        } else if (v.getId() == R.id.invite_link_share || v.getId() == R.id.comm_empty_btn) {
            View root_view = getRootView();
            TextView invite_link = (TextView) root_view.findViewById(R.id.invite_link);
            Affinity.send_general(getActivity(), invite_link.getText().toString(), getString(R.string.app_name), "Pilih tujuan share");
        } else if (v.getId() == R.id.comm_show_link) {
            // FragmentShareLink gets only the outlet id and the landing URL, with no count.
            FragmentShareLink fragmentShareLink = new FragmentShareLink();
            fragmentShareLink.setArguments(fragmentShareLink.setupDefaultBundle(id_outlet, url_landing));
            fragmentShareLink.show(getFragmentManager(), "share_link");
        } else {
            super.onClick(v);
        }
    }

    /**
     * Sends a credentialed GET with the outlet id, showing a non-cancelable progress. The callback
     * runs only on an OK reply whose data is a non-empty list. Otherwise an info message is shown and this
     * dialog closes.
     */
    private void fetchLinkAffiliate(final BBCallback<APIMessageWrapper> cb) {
        APIMessageWrapper wrapper = new APIMessageWrapper();
        // The outlet id travels as the "id" item of the request message.
        wrapper.setItem("id", id_outlet);

        MessageComposer msg = new MessageComposer(2, "merchants/linkafiliasi");
        msg.setRequest_method("GET");

        msg.setData_type(2);
        msg.setIs_show_progress(true);
        msg.setIs_credential(true);
        msg.setIs_cancelable(false);
        msg.setIs_encrypted(false);
        msg.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {

            }

            @Override
            public void afterProcess(BaseMessage data) {
                APIMessageWrapper wrapper = new APIMessageWrapper(data);
                if (wrapper.isOK() && wrapper.getItem("data") instanceof ArrayList && !((ArrayList) wrapper.getItem("data")).isEmpty()) {
                    // A null cb still takes this branch: nothing runs and the dialog stays open
                    // without a link.
                    if (cb != null) cb.do_callback(0, wrapper);
                } else {
                    Affinity.info(getActivity(), false, "Gagal mengambil data komunitas Anda, silahkan ulangi beberapa saat lagi.");
                    dismiss();
                }
            }

            @Override
            public void backgroundProcess(long current, long max, boolean isdownload) {

            }
        });
        MessageSender sender = new MessageSender(getActivity(), msg);
        sender.setRequestMessage(wrapper);
        sender.execute();
    }

    @Override
    public Bundle setupDefaultBundle(Object... args) {
        Bundle bundle = new Bundle();
        // Adds a fixed "title:tag" entry ahead of the same three String arguments FragmentInvite
        // takes; fewer than three throws ArrayIndexOutOfBoundsException.
        bundle.putString("title:tag", "Info Komunitas");
        bundle.putString("id_outlet", (String) args[0]);
        bundle.putString("url_landing", (String) args[1]);
        bundle.putString("count", (String) args[2]);
        return bundle;
    }
}
