/*
 * Hosts the entry screens as three swipeable tabs (register, login, reset PIN) under an image
 * carousel built from configuration. onCreate builds the fragments and wires each back to this
 * activity through EntryPoinInterface, so they can call setRegistrationDetail or openResetFragment
 * to switch tabs. The carousel reads its image list and an optional registration-guide index from
 * ConfigSession. Half a second after setup, the starting tab is picked from the intent and a
 * showcase guide is started.
 */
package com.bm.sc.bebasbayar.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.astuetz.PagerSlidingTabStrip;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.ShowcaseHelper;
import com.bm.sc.bebasbayar.iface.EntryPoinInterface;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.ui.fragment.LoginFragment;
import com.bm.sc.bebasbayar.ui.fragment.RegisterFragment;
import com.bm.sc.bebasbayar.ui.fragment.ResetFragment;
import com.bm.sc.bebasbayar.ui.widget.AspectViewPager;
import com.bm.sc.util.common.Var;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageClickListener;
import com.synnapps.carouselview.ImageListener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SuperActivity implements EntryPoinInterface {
    /**
     * Tab indexes; getItem, getPageTitle and the range check on the intent extra all rely on these
     * values being 0, 1 and 2.
     */
    public static final int POS_REG=0;
    public static final int POS_LOGIN=1;
    public static final int POS_RESET=2;
    public static final String POSITION_TAG="pos:tag";
    private AspectViewPager aspectViewPager;
    private LoginFragment fr_login;
    private ResetFragment fr_reset;
    private RegisterFragment fr_daftar;
    private ConfigSession configSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fr_login=new LoginFragment();
        fr_login.setEntryPoinInterface(this);
        fr_reset=new ResetFragment();
        fr_reset.setEntryPoinInterface(this);
        fr_daftar=new RegisterFragment();
        fr_daftar.setEntryPoinInterface(this);
        configSession=new ConfigSession(this);

        DisplayMetrics display=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);

        // A missing or unparsable index gives -1, which the click handler treats as no guide
        // slide.
        final int reg_guide_index=Var.toInt(configSession.retrieve("prop:conf:app:reg:guide:index"),-1);
        // Copied into a list so carousel positions can index it; its size sets the page count
        // below.
        final List<String> list_start_carousel=new ArrayList<>(configSession.retrieveSet("prop:conf:list:start:carousel"));
        final RequestManager requestManager = Glide.with(this);

        CarouselView carouselView=findViewById(R.id.act_main_carousel);
        ViewGroup.LayoutParams layoutParams = carouselView.getLayoutParams();
        // The carousel height is two fifths of the screen width, so a 1080-pixel-wide display
        // gives 1080*2/5 = 432 pixels.
        layoutParams.height=display.widthPixels*2/5;
        carouselView.setIndicatorMarginVertical(2);
        carouselView.setImageListener(new ImageListener() {
            @Override
            public void setImageForPosition(int position, ImageView imageView) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                String imageUrl = list_start_carousel.get(position);
                RequestBuilder<?> requestBuilder;
                // The URL's file extension decides whether the image is decoded as an animated GIF
                // or as a still bitmap.
                if(MimeTypeMap.getFileExtensionFromUrl(imageUrl).equalsIgnoreCase("gif")){
                    requestBuilder = requestManager.asGif();
                }else{
                    requestBuilder = requestManager.asBitmap();
                }
                requestBuilder.load(imageUrl)
                        .apply(new RequestOptions()
                                .override(imageView.getWidth(), imageView.getHeight())
                                .placeholder(R.drawable.bb_info_loading_image)
                                .error(R.drawable.bb_info_error_image)
                                .diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(imageView);
            }
        });
        carouselView.setImageClickListener(new ImageClickListener() {
            @Override
            public void onClick(int position) {
                // Only the slide at the configured guide index reacts to a tap, and it opens the
                // "regguide" URL from the "prop:conf:url" map.
                if(position==reg_guide_index && reg_guide_index>=0){
                    Affinity.open_url(MainActivity.this,configSession.retrieveMap("prop:conf:url","regguide"));
                }
            }
        });
        carouselView.setPageCount(list_start_carousel.size());

        MainPagerAdapter mainPagerAdapter=new MainPagerAdapter(getSupportFragmentManager());

        aspectViewPager=findViewById(R.id.act_main_view_pager);
        aspectViewPager.setAdapter(mainPagerAdapter);

        PagerSlidingTabStrip psts=findViewById(R.id.act_main_tab_strip);
        psts.setViewPager(aspectViewPager);
        // Tab selection and the showcase are delayed 500 ms, after the pager and tab strip are
        // attached.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    // A missing extra defaults to login, and any value outside 0..2 is also
                    // replaced with login.
                    int pos = extras.getInt(POSITION_TAG,POS_LOGIN);
                    if(pos<POS_REG || pos>POS_RESET){
                        pos=POS_LOGIN;
                    }
                    aspectViewPager.setCurrentItem(pos);
                }else{
                    aspectViewPager.setCurrentItem(POS_LOGIN);
                }

                ShowcaseHelper.mainShowCase(MainActivity.this);
            }
        },500);
    }

    @Override
    public void setRegistrationDetail(String username, String password) {
        aspectViewPager.setCurrentItem(POS_LOGIN);
        fr_login.setRegistrationDetail(username,password);
    }

    @Override
    public void openResetFragment() {
        aspectViewPager.setCurrentItem(POS_RESET);
    }

    @Override
    protected int getContentResource() {
        return R.layout.activity_main;
    }


    private class MainPagerAdapter extends FragmentPagerAdapter {

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * After recreation, FragmentPagerAdapter can hand back fragments restored by the
         * FragmentManager rather than ones from getItem. The fields are therefore repointed at the
         * live instances and the callback is reattached, so calls such as setRegistrationDetail
         * reach the visible fragment.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment=(Fragment) super.instantiateItem(container, position);
            if(fragment instanceof LoginFragment){
                fr_login=(LoginFragment) fragment;
                fr_login.setEntryPoinInterface(MainActivity.this);
            }else if(fragment instanceof ResetFragment){
                fr_reset=(ResetFragment) fragment;
                fr_reset.setEntryPoinInterface(MainActivity.this);
            }else if(fragment instanceof RegisterFragment){
                fr_daftar=(RegisterFragment) fragment;
                fr_daftar.setEntryPoinInterface(MainActivity.this);
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than login or reset, including POS_REG, yields the register
            // fragment.
            if(position==POS_LOGIN){
                return fr_login;
            }else if(position==POS_RESET){
                return fr_reset;
            }else{
                return fr_daftar;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Generate title based on item position
            switch (position) {
                case POS_LOGIN:
                    return "Login";
                case POS_RESET:
                    return "Lupa PIN";
                case POS_REG:
                    return "Daftar";
                default:
                    return "Halaman " + position;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

    }

    @Override
    protected int getToolbarIconResource() {
        return R.mipmap.ic_launcher;
    }

    @Override
    protected int getMenuResource() {
        return R.menu.awal;
    }

}
