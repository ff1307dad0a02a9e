/*
 * Builds the home screen: a collapsing app bar holds a carousel that opens with a balance panel
 * followed by promotion images, and below it a two-tab pager shows the dashboard and shopping
 * fragments. onCreate wires the views and calls getPromo. getPromo fills data_promo from a session
 * cache or from a GET request, then sets the carousel page count to the promo count plus one. The
 * carousel calls back setViewForPosition to build each page from that list. The app bar offset
 * listener and the scroll-to-top button share the appbar and content fields, so the button shows
 * only once the bar has fully collapsed, and clicking it scrolls back and re-expands the bar.
 */
package com.bm.sc.bebasbayar.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.PromoEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.ShowcaseHelper;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.PromosiMessage;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.activity.cash.InvoiceActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.LiveChatFragment;
import com.bm.sc.bebasbayar.ui.fragment.home.BelanjaFragment;
import com.bm.sc.bebasbayar.ui.fragment.home.DashboardFragment;
import com.bm.sc.bebasbayar.ui.widget.AspectViewPager;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;
import com.bm.sc.util.format.Mapper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ViewListener;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HomeActivity extends BaseActivity  implements ViewListener, AppBarLayout.OnOffsetChangedListener{

    /**
     * Created in onCreate and handed out by ViewAdapter as pager page 0; privileged-content
     * updates are forwarded to it.
     */
    private DashboardFragment dashboardFragment;

    private CarouselView carouselView;
    private AspectViewPager home_pager;
    /**
     * Balance panel for carousel page 0. It is inflated on first use and then reused, and its
     * avatar, name and balance are refilled each time the page is built.
     */
    private View initial;
    private RequestManager requestManager;
    /**
     * Prefix for promo links that are not absolute, read from config in onCreate before any promo
     * page can be clicked.
     */
    private String url_landing;

    /**
     * Promos behind carousel pages 1 and up; page n shows element n-1, so the carousel page count
     * must stay at size()+1.
     */
    private ArrayList<PromoEntity> data_promo = new ArrayList<>();

    /**
     * Looked up on the first scroll-to-top click rather than in onCreate.
     */
    private NestedScrollView content;
    private ImageView scroll_top;
    private boolean showBtop = false;
    private AppBarLayout appbar;

    private BelanjaFragment belanjaFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestManager = Glide.with(this);

        dashboardFragment = new DashboardFragment();
        belanjaFragment = new BelanjaFragment();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        carouselView = (CarouselView) findViewById(R.id.home_carousel_view);
        // Height is two fifths of the screen width, e.g. a 1080 px wide screen gives a 432 px tall
        // carousel.
        carouselView.getLayoutParams().height = (displayMetrics.widthPixels * 2 )/5;
        carouselView.setIndicatorMarginVertical(2);
        carouselView.setViewListener(this);
        // Starts with the balance panel alone until getPromo sets the count to the number of
        // promos plus one.
        carouselView.setPageCount(1);
        carouselView.setIndicatorGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        ViewAdapter home_adapter = new ViewAdapter(getSupportFragmentManager());

        home_pager = (AspectViewPager) findViewById(R.id.home_pager);
        home_pager.setAdapter(home_adapter);
        home_pager.setCurrentItem(0);

        PagerSlidingTabStrip home_tab_strip = (PagerSlidingTabStrip) findViewById(R.id.home_tab_strip);
        home_tab_strip.setViewPager(home_pager);

        // The promo click handler concatenates this value for relative links.
        url_landing = configSession.retrieveMap("prop:conf:url", "landing");

        // On a cache hit this fills data_promo and resizes the carousel right away; otherwise both
        // happen when the request returns in afterProcess.
        getPromo();

        // The base toolbar is hidden and replaced by the one inside the collapsing layout, which
        // becomes the support action bar.
        getToolbar().setVisibility(View.GONE);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.drawable.toolbar_gradient_detail_product);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
            }
            toolbar.setNavigationIcon(R.drawable.ic_menu_white_36dp);

        }

        String balance = appSession.retrieve("prop:app:balance");

        // The title shows the balance stored in the session, formatted as money.
        setTitle("Saldo SpeedCash: "+ Locales.money(balance));


        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.bb_toolbar_product_title);
        collapsingToolbarLayout.setContentScrimColor(
                ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null)
        );

        hideKeyboard();

        // The showcase runs 300 ms later through a handler on the current thread, not inside
        // onCreate itself.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ShowcaseHelper.homeShowCase(HomeActivity.this);
            }
        }, 300);

        scroll_top = (ImageView) findViewById(R.id.scroll_top);
        scroll_top.setOnClickListener(this);

        appbar = (AppBarLayout) findViewById(R.id.appbar);
        // Drives the visibility of scroll_top through onOffsetChanged.
        appbar.addOnOffsetChangedListener(this);
    }


    /**
     * The scroll-to-top button resets the content scroll and expands the app bar with animation.
     * It then hands the app bar behavior a fling whose vertical velocity is the app bar's layout
     * height. Any other click goes to the base handler.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.scroll_top) {
            if (content == null) content = (NestedScrollView) findViewById(R.id.content);
            content.scrollTo(0, 0);

            appbar.setExpanded(true, true);

            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appbar.getLayoutParams();
            AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
            // getBehavior can return null when no behavior is attached; the fling is skipped in
            // that case.
            if (behavior != null){
                behavior.onNestedFling((CoordinatorLayout) findViewById(R.id.main_layout),
                        appbar,null,0,params.height,true);

            }
        }else super.onClick(view);
    }

    @Override
    protected void hideKeyboard() {
        if (getWindow() != null) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        else if(getCurrentFocus()!=null && getSystemService(Context.INPUT_METHOD_SERVICE) != null) {
            View view = getCurrentFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        else super.hideKeyboard();
    }

    @Override
    protected String getClassSimpleName(){ return "home"; }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_home;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base menu is built first so its items exist before visibility changes here: mail is
        // shown, live chat is hidden, and the QR item is shown and opens InvoiceActivity.
        boolean menuCreator = super.onCreateOptionsMenu(menu);

        getMenuItem(R.id.menu_item_new_mail).setVisible(true);
        getMenuItem(R.id.menu_item_live_chat).setVisible(false);

        MenuItem qrCode = menu.findItem(R.id.menu_qr_code);
        qrCode.setVisible(true);
        qrCode.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Affinity.launch(HomeActivity.this, InvoiceActivity.class);
                return true;
            }
        });

        return menuCreator;
    }

    @Override
    public void onBackPressed() {
        // On the second tab, back returns to the first tab instead of leaving the screen.
        if (home_pager.getCurrentItem()==1) home_pager.setCurrentItem(0);
        else super.onBackPressed();
    }

    @Override
    public void updatePrivilegedContent() {
        super.updatePrivilegedContent();
        if (dashboardFragment != null) {
            dashboardFragment.updatePrivilegedContent();
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public View setViewForPosition(int position) {
        if (position==0) {
            if (initial == null) initial = View.inflate(this, R.layout.panel_home_balance, null);
            ImageView phb_ava_icon = (ImageView) initial.findViewById(R.id.phb_ava_icon);

            // An avatar file cached under the merchant id takes precedence over the built-in
            // drawables.
            File bb_ava = new File(getCacheDir(), "bb-avatar-" + appSession.retrieve("prop:app:merchantid"));
            if (bb_ava.exists() && bb_ava.isFile()) {
                phb_ava_icon.setImageBitmap(BitmapFactory.decodeFile(bb_ava.getPath()));
            } else {
                int ava_res = R.drawable.bb_ava_male;
                String levelId = appSession.retrieve("prop:app:level");
                String gender = appSession.retrieve("prop:app:gender");
                // Fallback avatar: gender M or F picks the matching drawable. Any other gender
                // uses the personal avatar for level 101 and the premium avatar for every other
                // level.
                switch (gender) {
                    case "M":
                        ava_res = R.drawable.bb_ava_male;
                        break;
                    case "F":
                        ava_res = R.drawable.bb_ava_female;
                        break;
                    default:
                        if (levelId.equals("101")) ava_res = R.drawable.bb_ava_personal;
                        else ava_res = R.drawable.bb_ava_premium;
                        break;
                }
                phb_ava_icon.setImageResource(ava_res);
            }
            TextView phb_ava_name = (TextView) initial.findViewById(R.id.phb_ava_name);
            phb_ava_name.setText(appSession.retrieve("prop:app:ownername").toUpperCase());

            TextView phb_ava_balance = (TextView) initial.findViewById(R.id.phb_ava_balance);
            phb_ava_balance.setText(Locales.money(appSession.retrieve("prop:app:balance")));

            return initial;
        }else{
            final PromoEntity promoEntity = data_promo.get(position-1);
            String img_name = promoEntity.getUrl_image();

            ImageView img = new ImageView(this);
            img.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Clicking a promo opens its link in a LiveChatFragment dialog, with tracking
            // parameters passed as params.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Map<String, String> referral = new HashMap<>();

                    // Campaign and content come from the promo; source and medium are fixed
                    // strings.
                    referral.put("utm_source", "BBMAXIPAY".toLowerCase() + "v1.2");
                    referral.put("utm_campaign", promoEntity.getId());
                    referral.put("utm_content", promoEntity.getTitle());
                    referral.put("utm_medium", "promo-kunjungi");

                    final String URL;
                    final Bundle bundle = new Bundle();
                    // Links starting with http are used as they are. Anything else is appended to
                    // the landing prefix and flagged lite, e.g. a link of promo/abc becomes
                    // url_landing followed by promo/abc.
                    if (promoEntity.getUrl_link().startsWith("http")) URL = promoEntity.getUrl_link();
                    else {
                        URL = url_landing +promoEntity.getUrl_link();
                        referral.put("lite", "true");
                    }

                    bundle.putString("title", "Promo BebasBayar");
                    bundle.putString("url", URL);
                    bundle.putBoolean("isShare", true);
                    // HashMap implements Serializable, so this cast succeeds for the bundle.
                    bundle.putSerializable("params", (Serializable) referral);

                    LiveChatFragment dialog = new LiveChatFragment();
                    dialog.setArguments(bundle);
                    dialog.show(getSupportFragmentManager(), "Promo BebasBayar");
                }
            });

            // The file extension decides the Glide decode: a gif extension loads as an animated
            // gif, while any other extension, or none, loads as a bitmap.
            String ext = MimeTypeMap.getFileExtensionFromUrl(img_name);
            RequestBuilder<?> requestBuilder;
            if (ext.equalsIgnoreCase("gif"))
            {
                // gif
                requestBuilder = requestManager.asGif();
            }
            else
            {
                requestBuilder = requestManager.asBitmap();
            }

            // Images are cached on disk in every form, and a loading placeholder shows until the
            // image arrives.
            RequestOptions requestOptions = new RequestOptions()
                    .override(img.getWidth(), img.getHeight())
                    .placeholder(R.drawable.bb_info_loading_image)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            requestBuilder
                    .load(img_name)
                    .apply(requestOptions)
                    .into(img);

            return img;
        }
    }

    /**
     * Uses the cached promo response when it is non-empty and younger than the
     * broadcast_news_cache_duration resource, counted in seconds; otherwise it requests published
     * promos for the merchant. For example, with a last request at 1000 s, now at 1300 s and a
     * duration of 600, the age of 300 s is below 600, so the cache is used.
     */
    private void getPromo(){

        // A stored timestamp read as 0 makes the age equal to the whole epoch time, which forces a
        // request.
        Long last_request = Var.toLong(dataSession.retrieve("prop:temp:promo:last:request"), 0L);
        long current = System.currentTimeMillis() / 1000L; // to second
        int duration = getResources().getInteger(R.integer.broadcast_news_cache_duration);

        String cache = dataSession.retrieve("prop:temp:promo:data");

        if (!cache.isEmpty() && current - last_request < duration) {
            if (ApiConfig.isLoggable()) Log.e("CONTENT PROMO HOME", "Load from Cache");

            PromosiMessage promosiMessage = new PromosiMessage(Mapper.jsonToMap(cache));
            data_promo.clear();
            // The list is rebuilt from the cached JSON, then the carousel is resized to the promos
            // plus the balance page.
            data_promo = new ArrayList<>(promosiMessage.getPackedData());
            carouselView.setPageCount(data_promo.size()+1);
            carouselView.setIndicatorGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            ArrayList<String> referral = Var.toArrayList(promosiMessage.getItem("afiliasi"));
            // The first affiliate code in the cached response is written back to the data session.
            if (!referral.isEmpty()) dataSession.store("prop:temp:referral:code:", referral.get(0));
        }else {
            PromosiMessage promosiMessage = new PromosiMessage("p_code");
            promosiMessage.setItem("is_published", "1");
            promosiMessage.setItem("outletid", new AppSession(this).retrieve("prop:app:merchantid"));

            // The request is a GET without credentials or a progress display; its response is
            // handled in afterProcess.
            MessageComposer calculator = new MessageComposer(2, promosiMessage.getPath());
            calculator.setRequest_method("GET");
            calculator.setData_type(2);
            calculator.setIs_credential(false);
            calculator.setIs_show_progress(false);
            calculator.setMessageProcess(new MessageProcess() {
                @Override
                public void preProcess() {

                }

                @Override
                public void backgroundProcess(long max, long current, boolean isReady) {

                }

                @Override
                public void afterProcess(BaseMessage message) {
                    PromosiMessage response = new PromosiMessage(message);
                    // The list is replaced before the result is checked, so a failed response
                    // leaves data_promo empty and leaves the carousel untouched.
                    data_promo = new ArrayList<>();
                    if (response.isOK()) {
                        data_promo.addAll(response.getPackedData());
                        ArrayList<String> referral = Var.toArrayList(response.getItem("afiliasi"));
                        // The response and its timestamp are cached only when the response carries
                        // at least one affiliate code; without one, the next getPromo call
                        // requests again.
                        if (!referral.isEmpty()) {
                            Long last_request = System.currentTimeMillis() / 1000L;
                            dataSession.store("prop:temp:promo:last:request", String.valueOf(last_request));
                            dataSession.store("prop:temp:promo:data", Mapper.mapToJSON(response.getMap()).toString());
                            dataSession.store("prop:temp:referral:code:", referral.get(0));
                        }

                        carouselView.setPageCount(data_promo.size() + 1);
                        carouselView.setIndicatorGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                    }

                }
            });

            // Execution starts here; afterProcess receives the response.
            MessageSender sender = new MessageSender(this, calculator);
            sender.setRequestMessage(promosiMessage);
            sender.execute();
        }

    }

    /**
     * Two fixed pages: the dashboard titled Beranda and the shopping fragment titled Belanja, both
     * the instances created in onCreate.
     */
    private class ViewAdapter extends FragmentPagerAdapter {

        private ViewAdapter(FragmentManager fm) { super(fm); }

        @Override
        public Fragment getItem(int position) {
            if (position==0) return dashboardFragment;
            else return belanjaFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position==0) return "Beranda";
            else return "Belanja";
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // The offset is 0 when the bar is fully expanded and minus the total scroll range when it
        // is fully collapsed. With a range of 500, -500 shows the button and 0 hides it, while
        // in-between offsets such as -200 leave it as it was.
        if (Math.abs(offset)==appBarLayout.getTotalScrollRange()) {
            scroll_top.setVisibility(View.VISIBLE);
        } else if (offset == 0)
        {
            scroll_top.setVisibility(View.GONE);
        }
    }
}
