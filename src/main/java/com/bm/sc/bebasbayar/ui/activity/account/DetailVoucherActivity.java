/*
 * Shows one voucher, received as a parcelable "voucher" from saved state or the launching intent,
 * under a collapsing toolbar titled with its caption, with a backdrop image and three tabs of
 * description, terms and usage text. onCreate must read the voucher first, because the toolbar
 * title and initUI both dereference it. A purchased voucher shows its code with a copy button; an
 * unpurchased one shows its point price and a redeem button. Redeeming asks for confirmation, asks
 * for a PIN if the session holds none, then sends a POST request and, on success, sets result 1
 * and finishes.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.VoucherEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.mp.ApiMpMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.MPMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.RedeemVoucherMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.widget.AspectViewPager;
import com.bm.sc.util.android.Compat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class DetailVoucherActivity extends BaseActivity implements View.OnClickListener {

    public static int LISTEN_CODE_DETAIL_VOUCHER = 1611;
    private VoucherEntity voucher;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        // Saved state wins over the intent extra. The screen needs a voucher from one of the two:
        // if neither holds one, the field stays null and the caption lookup below throws a
        // NullPointerException.
        if (savedInstanceState != null && savedInstanceState.getParcelable("voucher") != null) {
            this.voucher = savedInstanceState.getParcelable("voucher");
        } else if (getIntent().getParcelableExtra("voucher") != null) {
            this.voucher = getIntent().getParcelableExtra("voucher");
        }

        // The base toolbar is hidden and the layout's own R.id.toolbar becomes the action bar
        // instead, with the detail gradient as its background.
        getToolbar().setVisibility(View.GONE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.drawable.toolbar_gradient_detail_product);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Up navigation just finishes without setting a result, so the caller gets the default
            // cancelled result.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.bb_toolbar_product_title);
        collapsingToolbarLayout.setContentScrimColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent, null));

        // The caption is set both as the collapsing layout's title and as the activity title.
        collapsingToolbarLayout.setTitle(this.voucher.getCaption());
        setTitle(this.voucher.getCaption());

        initUI ();
    }

    @Override
    protected String getClassSimpleName () {
        return "detailvoucher";
    }

    @Override
    protected String getWikiNameSpace () { return null; }

    @Override
    public boolean isEligibleForFavorit () {
        return false;
    }

    @Override
    protected int getLayoutResource () {
        return R.layout.activity_detail_voucher;
    }

    private void initUI () {
        ImageView ivBackdrop = (ImageView) findViewById(R.id.dv_image);
        // A failed image load shows ic_vcr_group. The target size comes from the view's current
        // width and height, and the image is disk-cached in every form.
        Glide.with(this).load(this.voucher.getImage())
                .apply(new RequestOptions()
                        .error(R.drawable.ic_vcr_group)
                        .override(ivBackdrop.getWidth(), ivBackdrop.getHeight())
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(ivBackdrop);
        ((TextView) findViewById(R.id.dv_name)).setText(this.voucher.getCaption());

        // A purchased voucher hides the redeem button and price and shows its voucher code, which
        // the copy button can copy.
        if (this.voucher.isPurchased()) {
            findViewById(R.id.dv_redeem).setVisibility(View.GONE);
            findViewById(R.id.dv_layout_price).setVisibility(View.GONE);

            ((EditText)findViewById(R.id.dv_kode_voucher)).setText(this.voucher.getKode_voucher());
            findViewById(R.id.dv_copy).setOnClickListener(this);
        } else {
            // An unpurchased voucher hides the code block and shows the price; for example, a poin
            // of 500 reads "500 Poin".
            findViewById(R.id.layout_kode_voucher).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.dv_price_label)).setText(this.voucher.getPoin() + " Poin");
        }

        // The listener is attached in both branches, but for purchased vouchers the button is
        // already GONE and so cannot be clicked.
        findViewById(R.id.dv_redeem).setOnClickListener(this);

        AspectViewPager viewPager = (AspectViewPager) findViewById(R.id.dv_view_pager);
        viewPager.setAdapter(new VoucherPagerAdapter(this, this.voucher));

        ((PagerSlidingTabStrip) findViewById(R.id.dv_tab)).setViewPager(viewPager);
    }

    /**
     * The class is static, so it holds no hidden reference to the outer activity; it receives the
     * activity explicitly for inflating pages and the voucher for their text.
     */
    private static class VoucherPagerAdapter extends PagerAdapter {

        private Activity act;
        private VoucherEntity voucher;

        VoucherPagerAdapter (Activity act, VoucherEntity voucher) {
            this.act = act;
            this.voucher = voucher;
        }

        @Override
        public int getCount () {
            // Fixed at three pages, matching the cases 0 to 2 in getPageTitle and instantiateItem;
            // the "Halaman" default title is never reached with this count.
            return 3;
        }

        @Override
        public boolean isViewFromObject (@NonNull View view, @NonNull Object object) {
            // Each page's key object is its own root View, which instantiateItem returns and
            // destroyItem removes.
            return view == object;
        }

        @Override
        public void destroyItem (@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle (int position) {
            switch (position) {
                case 0:
                    return "Deskripsi";
                case 1:
                    return "SK";
                case 2:
                    return "Cara Pakai";
                default:
                    return "Halaman " + position;
            }
        }

        @NonNull
        @Override
        public Object instantiateItem (@NonNull ViewGroup container, int position) {
            // Starts empty so that any position outside 0 to 2 would render blank text.
            String strContent = "";
            switch (position) {
                case 0:
                    // An empty field falls back to a placeholder; a null field would throw here,
                    // because isEmpty is called on it directly.
                    strContent = this.voucher.getDescription().isEmpty() ? "Deskripsi voucher" : this.voucher.getDescription();
                    break;
                case 1:
                    strContent = this.voucher.getSk().isEmpty() ? "Syarat dan ketentuan voucher" : this.voucher.getSk();
                    break;
                case 2:
                    strContent = this.voucher.getInstruction().isEmpty() ? "Cara menggunakan voucher" : this.voucher.getInstruction();
                    break;
            }

            // The page is inflated without attaching it, then added to the container by hand,
            // because PagerAdapter expects instantiateItem to add the page and destroyItem to
            // remove it.
            View view = LayoutInflater.from(this.act).inflate(R.layout.component_text_view, container, false);

            TextView textView = view.findViewById(R.id.txt_example);
            textView.setGravity(Gravity.START | Gravity.FILL_VERTICAL);
            // The page text is parsed as HTML through Compat, so markup in the voucher fields
            // renders as formatting.
            textView.setText(Compat.Html_fromHtml(strContent));

            container.addView(view);

            return view;
        }
    }

    @Override
    public void onClick (View v) {
        if (v.getId() == R.id.dv_redeem) {
            // The confirmation message is filled with the point cost as a string and the voucher
            // caption.
            Affinity.confirm(this
                    , getString(R.string.title_confirm_voucher)
                    , getString(R.string.confirm_redeem, this.voucher.getPoin()+"", this.voucher.getCaption())
                    , new BBCallback<Boolean>() {
                @Override
                public void do_callback(int item, Boolean result) {
                    if (result) {
                        // An empty stored merchant PIN means none has been saved, so the user is
                        // prompted before redeeming.
                        final String savedMPIN = appSession.retrieve("prop:app:merchantpin");

                        if (savedMPIN.isEmpty()) {
                            // The entered PIN is saved to the session first, because redeemVoucher
                            // reads it back from the session, not from this callback.
                            Affinity.promptPIN(DetailVoucherActivity.this
                                    , new BBCallback<String>() {
                                        @Override
                                        public void do_callback(int item, String result) {
                                            appSession.store("prop:app:merchantpin", result);

                                            redeemVoucher();
                                        }
                                    }
                                    , "");
                        } else {
                            redeemVoucher();
                        }
                    }
                }
            });
        } else if (v.getId() == R.id.dv_copy) {
            // Copies the voucher code and confirms with a message that quotes the code.
            Affinity.copy(this, this.voucher.getKode_voucher(), "Kode Voucher " + this.voucher.getKode_voucher() + " tersalin");
        } else {
            // Any other view id goes to BaseActivity's handler.
            super.onClick(v);
        }
    }

    private void redeemVoucher () {
        // The request carries the session's merchant id and PIN and the voucher's getCode value,
        // not the kode_voucher shown to purchasers.
        RedeemVoucherMessage message = new RedeemVoucherMessage(appSession.retrieve("prop:app:merchantid"),
                appSession.retrieve("prop:app:merchantpin"),
                this.voucher.getCode());

        MessageComposer msgComposer = new MessageComposer(1, "");
        msgComposer.setRequest_method("POST");
        // The POST is not cancelable, so the user cannot abort a redeem once it is sent.
        msgComposer.setIs_cancelable(false);
        msgComposer.setData_type(1);
        msgComposer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess () {}

            @Override
            public void backgroundProcess (long done, long total, boolean is_uploading) {}

            @Override
            public void afterProcess (BaseMessage baseMessage) {
                // The raw response is wrapped twice so that isOK and getItem can read it.
                ApiMpMessageWrapper data = new ApiMpMessageWrapper(new MPMessageWrapper(baseMessage));

                if (data.isOK()) {
                    Affinity.info(DetailVoucherActivity.this, 1
                            , getString(R.string.title_info), "Berhasil redeem voucher"
                            , new BBCallback<Boolean>() {
                        @Override
                        public void do_callback(int item, Boolean result) {
                            // Result 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK (-1), so a
                            // caller must test for 1 to detect a successful redeem.
                            setResult(1);
                            finish();
                        }
                    });
                } else {
                    // On failure the server's "description" item is shown and the screen stays
                    // open.
                    Affinity.info(DetailVoucherActivity.this, false, data.getItem("description").toString());
                }
            }
        });

        MessageSender msg = new MessageSender(this, msgComposer);
        msg.setRequestMessage(message);
        msg.execute();
    }
}
