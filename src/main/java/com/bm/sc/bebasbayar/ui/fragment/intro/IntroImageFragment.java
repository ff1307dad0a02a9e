/*
 * Intro page showing one image. A default drawable is set at once, and when a URL is given Glide
 * loads it into the same view with that drawable as placeholder. Values come from saved state
 * first, otherwise from the arguments built by getBundle, and are saved again in
 * onSaveInstanceState. Tapping the image notifies the listener with a null extra.
 */
package com.bm.sc.bebasbayar.ui.fragment.intro;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.bm.sc.bebasbayar.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class IntroImageFragment extends BaseIntroFragment implements View.OnClickListener {

    private static final String KEY_IMG_URL="bb:key:img:url";
    private static final String KEY_IMG_DEF="bb:key:img:def";
    private static final String KEY_IMG_RES="bb:key:img:res";
    private static final String DEF_URL = "https://static.app.example/landing/logo.jpg";

    private String key_img_url;
    /**
     * These stay 0 when neither saved state nor arguments supply them.
     */
    private int key_img_res = 0, key_img_def = 0;

    public IntroImageFragment() { }

    @Override
    protected int getIntroLayout() {
        return R.layout.fragment_intro_image;
    }

    @Override
    protected void initIntro(View view, @Nullable Bundle savedInstanceState) {

        RequestManager requestManager = Glide.with(getActivity());
        ImageView imageView = view.findViewById(R.id.intro_image);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setOnClickListener(this); // used to end the intro

        // Saved state takes priority over the arguments, so values survive recreation. A missing
        // URL becomes an empty string.
        if (savedInstanceState != null) {
            key_img_url = savedInstanceState.getString(KEY_IMG_URL, "");
            key_img_def = savedInstanceState.getInt(KEY_IMG_DEF);
            key_img_res = savedInstanceState.getInt(KEY_IMG_RES);

        } else if (getArguments()!= null){
            key_img_url = getArguments().getString(KEY_IMG_URL, "");
            key_img_def = getArguments().getInt(KEY_IMG_DEF);
            key_img_res = getArguments().getInt(KEY_IMG_RES);

        }

        // With key_img_def left at 0, the view ends up with no drawable.
        imageView.setImageResource(key_img_def); // default image
        if (key_img_url != null && !key_img_url.isEmpty()) {

            // set the image dimension. enhance the image quality
            RequestOptions requestOptions;
            // Requests the image at the view's current size, shows the default drawable while
            // loading, and caches all variants on disk.
            requestOptions = new RequestOptions()
                    .override(imageView.getWidth(), imageView.getHeight())
                    .placeholder(key_img_def)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            requestManager.load(key_img_url)
                    .apply(requestOptions)
                    .into(imageView);

        }

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_IMG_URL, key_img_url);
        outState.putInt(KEY_IMG_DEF, key_img_def);
        outState.putInt(KEY_IMG_RES, key_img_res);
    }


    // used to end the intro
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.intro_image) {
            if (getIntroListener() != null) {
                getIntroListener().afterIntroFragmentStarted(IntroImageFragment.this, null);
            }
        }
    }

    /**
     * Stores the default drawable under both the default and resource keys alongside the URL.
     */
    public static Bundle getBundle(String img_url_server, int img_url_default) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_IMG_URL, img_url_server);
        bundle.putInt(KEY_IMG_DEF, img_url_default);
        bundle.putInt(KEY_IMG_RES, img_url_default);
        return bundle;
    }

    /**
     * Without a URL, initIntro skips Glide and only the drawable is shown.
     */
    public static Bundle getBundle(@DrawableRes int img_default_res) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_IMG_RES, img_default_res);
        bundle.putInt(KEY_IMG_DEF, img_default_res);
        return bundle;
    }

}
