/*
 * Builds a dialog that lets a user invite others. It derives a Play Store link whose referrer
 * carries an outlet id, shows that link as a list row and as a QR code, and opens share, zoom and
 * contact-picker flows. onCreate reads the owner name from the app session. onViewCreated then
 * sets up the collapsing toolbar, builds link_playstore and bitmap_qr, and wires the click targets
 * to this fragment. onClick, the LinkEntity rows and the zoomed QR dialog all read link_playstore,
 * so it must be set in onViewCreated before any of them run. On newer Android, contact access goes
 * through a confirm dialog, then a permission request, then onRequestPermissionsResult.
 */
package com.bm.sc.bebasbayar.ui.fragment.account;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.format.Mapper;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentInvite extends BaseDialogFragment {

    /**
     * Play Store URL with an encoded referrer, built once in onViewCreated and reused for sharing,
     * the zoomed QR dialog and the list row.
     */
    private String link_playstore;
    /**
     * Holds the link rows; this fragment is passed as the adapter's listener argument.
     */
    private FlexibleAdapter<LinkEntity> adapter;
    /**
     * QR image of link_playstore; it is replaced by a 1000 by 1000 version the first time the
     * share button finds it narrower than that.
     */
    private Bitmap bitmap_qr;
    private String username;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSession appSession = new AppSession(getActivity());
        username = appSession.retrieve("prop:app:ownername");
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_invite;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //intilize toolbar
        getToolbarLayout().setVisibility(View.GONE);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.drawable.toolbar_gradient_detail_product);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            toolbar.setTitle("Ajak Temanmu Segera");
            // The navigation arrow closes this dialog instead of navigating the activity.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        final View head_layout = view.findViewById(R.id.head_layout);
        AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is zero when expanded and goes negative while collapsing, and its
                // magnitude equals the total scroll range only when fully collapsed. With a range
                // of 300, an offset of -300 hides the header and -299 shows it again.
                if (Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange() == 0) {
                    //  Collapsed
                    head_layout.setVisibility(View.INVISIBLE);
                } else {
                    //Expanded
                    head_layout.setVisibility(View.VISIBLE);
                }
            }
        });
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.bb_toolbar_product_title);
        collapsingToolbarLayout.setContentScrimColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
        collapsingToolbarLayout.setTitle("Ajak Temanmu Segera");

        // Arguments come from setupDefaultBundle; the outlet id read here may be replaced below by
        // the configured master id.
        String id_outlet = getArguments().getString("id_outlet");
        TextView tv_downline_count = (TextView) view.findViewById(R.id.downline_count);
        tv_downline_count.setText("Teman Anda : " + getArguments().getString("count"));

        RecyclerView rv_details = (RecyclerView) view.findViewById(R.id.rv_links);
        rv_details.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The list starts empty; the Play Store row is added once the link has been built.
        adapter = new FlexibleAdapter<>(new ArrayList<LinkEntity>(), this);
        rv_details.setAdapter(adapter);

        ConfigSession configSession = new ConfigSession(view.getContext());
        String conf_invite_1level = configSession.retrieveMap("prop:conf:custom:config", "1levelinvite");
        // When the custom config entry "1levelinvite" is exactly "1", the referrer uses the master
        // id stored in config instead of the outlet id from the arguments.
        boolean conf_enable_1level = conf_invite_1level.equals("1");
        if (conf_enable_1level) {
            id_outlet = configSession.retrieve("prop:conf:app:master:id");
        }

        //1. set url link playstore
        Map<String, String> tags = new HashMap<String, String>();
        // The same id goes into the source tag and into the content text, so it appears twice in
        // the referrer.
        tags.put("utm_source", id_outlet);
        tags.put("utm_medium", "android");
        tags.put("utm_content", "registrasi%20dengan%20upline%20" + id_outlet);
        tags.put("utm_campaign", "BBMAXIPAY");
        // The whole tag query string becomes the value of the single referrer parameter,
        // URL-encoded so its own '&' and '=' stay inside that parameter; URLEncoder also turns
        // each '%' into '%25'.
        link_playstore = "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName() + "&referrer=";
        try {
            link_playstore += URLEncoder.encode(Mapper.mapToQueryString(tags), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // This fallback encodes with the platform default charset.
            link_playstore += URLEncoder.encode(Mapper.mapToQueryString(tags));
        }
        // The row shows the full link on a fixed background colour.
        adapter.addItem(new LinkEntity("Link Play Store", link_playstore, Color.parseColor("#0B63B8")));

        //2. qr code
        ImageView image_qrcode = (ImageView) view.findViewById(R.id.img_qr);
        try {
            // If the image view has not been measured yet, its width reads 0 and the request
            // becomes 10 by 10. ZXing's QR writer never returns a matrix smaller than the code
            // plus its quiet zone, so an image still results.
            int width = image_qrcode.getWidth();
            width += 10;
            com.google.zxing.Writer writer = new MultiFormatWriter();
            BitMatrix hintMap = writer.encode(link_playstore, com.google.zxing.BarcodeFormat.QR_CODE, width, width);
            bitmap_qr = new BarcodeEncoder().createBitmap(hintMap);

            // The share button and the image get click listeners only after a bitmap was made, so
            // a click on them always finds bitmap_qr set.
            View share_qr = view.findViewById(R.id.btn_share2);
            share_qr.setOnClickListener(this);

            image_qrcode.setImageBitmap(bitmap_qr);
            image_qrcode.setOnClickListener(this);
        } catch (WriterException e) {
            // On failure the link row is still shown; only the QR image and the share button are
            // left without click listeners.
            if (ApiConfig.isLoggable()) Log.e("QRCode", "fail create qr code", e);
            Affinity.toast(getActivity(), "Terjadi kesalahan dalam proses, mohon ulangi beberapa saat lagi.");
        }

        // Both the zoom icon and the QR image open the full-size QR dialog from onClick.
        View zoom_link = view.findViewById(R.id.ic_zoom);
        zoom_link.setOnClickListener(this);

        View invite_friend = view.findViewById(R.id.invite_friend);
        invite_friend.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_share2) {
            try {
                // The bitmap is upscaled only once: one under 1000 px wide is re-encoded at 1000
                // by 1000 and kept in bitmap_qr, so later shares skip this step.
                if (bitmap_qr.getWidth() < 1000) {
                    com.google.zxing.Writer writer = new MultiFormatWriter();
                    BitMatrix hintMap = writer.encode(link_playstore, com.google.zxing.BarcodeFormat.QR_CODE, 1000, 1000);
                    bitmap_qr = new BarcodeEncoder().createBitmap(hintMap);
                }

                // The share carries the QR bitmap together with the link text.
                Affinity.send_image(getActivity(),
                        bitmap_qr,
                        getString(R.string.app_name),
                        "Pilih tujuan share",
                        link_playstore);
            } catch (WriterException e) {
                if (ApiConfig.isLoggable()) Log.e("SHARE_IMG", e.getMessage(), e);
                Affinity.toast(getActivity(), "Terjadi kesalahan dalam proses, mohon ulangi beberapa saat lagi.");
            }
        } else if (v.getId() == R.id.ic_zoom || v.getId() == R.id.img_qr) {
            // FragmentQrCode builds its own 1000 by 1000 image from the link passed to it as
            // "content".
            FragmentQrCode fragmentQrCode = new FragmentQrCode();
            fragmentQrCode.setArguments(fragmentQrCode.setupDefaultBundle(link_playstore));
            fragmentQrCode.show(getActivity().getSupportFragmentManager(), "Gunakan Kode QR");
        } else if (v.getId() == R.id.invite_friend) {
            FragmentContact fragmentContact = new FragmentContact();
            // Below Android 6, READ_CONTACTS is granted at install time, so the contact dialog
            // opens directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Affinity.isPermissionGranted(getActivity(), Manifest.permission.READ_CONTACTS)) {
                    fragmentContact.show(getActivity().getSupportFragmentManager(), "");
                } else {
                    // The user is asked first, and only a confirmed answer triggers the system
                    // permission request, whose result arrives in onRequestPermissionsResult.
                    Affinity.confirm(getActivity(), getString(R.string.title_confirm), getString(R.string.transaction_contact_permission), new BBCallback<Boolean>() {
                        @Override
                        public void do_callback(int flag, Boolean value) {
                            if (value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 11674);
                            } else {
                                Affinity.info(getActivity(),
                                        false,
                                        getString(R.string.transaction_contact_permission_denied));
                            }
                        }
                    });
                }
            } else {
                fragmentContact.show(getActivity().getSupportFragmentManager(), "");
            }
        } else {
            // Click ids not handled here go to the parent handler.
            super.onClick(v);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The contact dialog opens when the result carries the request code used in onClick and
        // the permission was granted.
        if (requestCode == 11674) {
            // An empty grantResults, as from an interrupted request, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FragmentContact fragmentContact = new FragmentContact();
                fragmentContact.show(getActivity().getSupportFragmentManager(), "");
            } else {
                Affinity.info(getActivity(),
                        false,
                        getString(R.string.transaction_contact_permission_denied));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public Bundle setupDefaultBundle(Object... args) {
        // Expects three Strings in order: outlet id, landing URL, invite count. Fewer arguments
        // throw ArrayIndexOutOfBoundsException, and a non-String throws ClassCastException.
        Bundle bundle = new Bundle();
        bundle.putString("id_outlet", (String) args[0]);
        bundle.putString("url_landing", (String) args[1]);
        bundle.putString("count", (String) args[2]);
        return bundle;
    }

    /**
     * Row holder for component_share_link, caching the title, link and share views that LinkEntity
     * binds.
     */
    private class LinkViewHolder extends FlexibleViewHolder {

        TextView title;
        TextView link;
        View share;

        public LinkViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            title = (TextView) view.findViewById(R.id.title);
            link = (TextView) view.findViewById(R.id.link);
            share = view.findViewById(R.id.share);
        }
    }

    /**
     * One list row: a titled link with a background colour, where the entity itself handles clicks
     * on its link and share views.
     */
    private class LinkEntity extends AbstractFlexibleItem<LinkViewHolder> implements View.OnClickListener {

        String link;
        String title;
        int color;

        LinkEntity(String link, int color) {
            this.link = link;
            this.color = color;
        }

        LinkEntity(String title, String link, int color) {
            this(link, color);
            this.title = title;
        }

        @Override
        public int hashCode() {
            // Equality and hash use only the link and the colour, so two rows that differ only in
            // title count as equal.
            return link.hashCode() + color;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof LinkEntity) {
                LinkEntity pl = (LinkEntity) o;
                return (pl.link.equals(link) && pl.color == color);
            }
            return false;
        }

        @Override
        public LinkViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            return new LinkViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, LinkViewHolder holder, int position, List<Object> payloads) {
            // Listeners are bound to this entity on every bind, so a recycled holder always acts
            // on the link of the row it currently shows.
            holder.link.setText(link);
            holder.title.setText(title);
            holder.link.setOnClickListener(this);
            holder.share.setOnClickListener(this);
            // A new drawable on each bind fills the whole row with this entity's colour.
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(color);
            Compat.setBackground(holder.itemView, gradientDrawable);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.component_share_link;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.link) {
                // Tapping the link text opens it as a URL; the share icon passes it to
                // Affinity.send_general with the app name and a prompt string.
                Affinity.open_url(v.getContext(), link);
            } else if (v.getId() == R.id.share) {
                Affinity.send_general( getActivity(), link, getString(R.string.app_name), "Pilih tujuan share");
            }
        }

    }
}
