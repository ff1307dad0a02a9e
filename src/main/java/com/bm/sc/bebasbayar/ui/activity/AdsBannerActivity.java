/*
 * Shows a full-screen ad banner whose image URL arrives in the launching intent's extras, loaded
 * through Glide with placeholder and error drawables. A tap on the image opens the landing URL
 * from the same extras through Affinity.open_url. A tap on either the image or the dismiss view
 * then closes the activity. Callers must use the public key constants when building the intent.
 * The base context is wrapped by Calligraphy so its font handling applies to this screen.
 */
package com.bm.sc.bebasbayar.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.ui.widget.AspectImageView;
import com.bm.sc.util.common.Var;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AdsBannerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Extra keys a caller sets on the launching intent; onCreate reads the image key and onClick
     * reads the landing key.
     */
    public static final String URL_IMAGE_TAG = "url:image:tag";
    public static final String URL_LANDING_TAG = "url:landing:tag";
    public static final String URL_QRCODE_TAG = "url:qr:tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads_banner);

        final AspectImageView styleImageView = (AspectImageView)findViewById(R.id.ads_image);

        Bundle bundle = getIntent().getExtras();
        //set url image ads
        if(bundle != null) {
            // A fixed image URL is passed to Var.toString as the fallback for this extra.
            String url_image = Var.toString(bundle.getString(URL_IMAGE_TAG),"https://payapp.example/logo.png");
            // The placeholder shows while loading, the error drawable shows if the load fails, and
            // DiskCacheStrategy.ALL lets Glide keep the image in its disk cache.
            RequestOptions options = new RequestOptions().placeholder(R.drawable.bb_banner_gift).override(styleImageView.getWidth(), styleImageView.getHeight()).error(R.drawable.bb_info_error_image).diskCacheStrategy(DiskCacheStrategy.ALL);

            Glide.with(this)
                    .load(url_image)
                    .apply(options)
                    .into(styleImageView);
        }

        // The image and the dismiss view both route to onClick below.
        styleImageView.setOnClickListener(this);
        findViewById(R.id.ads_dismiss).setOnClickListener(this);
        return ;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = getIntent().getExtras();
        // Only the image opens the landing page. Every click, including dismiss or an image tap
        // with no extras, still reaches finish.
        if(v.getId() == R.id.ads_image) {
            if(bundle != null) {
                String url_landing = Var.toString(bundle.getString(URL_LANDING_TAG),"http://payapp.example/");
                Affinity.open_url(this,url_landing);
            }
        }

        this.finish();
    }
}
