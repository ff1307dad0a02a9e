/*
 * Shows the merchant's reward-point balance, the vouchers that points can buy, a count of vouchers
 * already redeemed, and a daily reward chest. onCreate wires the views and then fires four
 * independent network requests: getPoin, updateAvailableVoucher, updateMyVoucher and checkReward.
 * Their callbacks write the shared fields my_poin, reward, next_open and list_redeem_voucher and
 * refresh the views, and the replies may arrive in any order. The chest cycle runs from
 * checkReward to either a wobbling chest or a waitChest countdown shown on the chest button, then
 * to openChest once the button reads "Buka", and dismissing that dialog starts the cycle again.
 * Redeeming goes through a confirmation, an optional PIN prompt and a separate message channel,
 * then reloads the balance and the redeemed list.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.VoucherEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.MPMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.RedeemVoucherMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.cash.InvoiceHelpFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.RewardPointDetailDialog;
import com.bm.sc.bebasbayar.ui.fragment.dialog.VoucherRedeemListDialog;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Locales;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class RewardPointActivity extends BaseActivity implements AdapterInvoker<VoucherEntity> {

    /**
     * my_poin is the balance from the last getPoin reply, set to 0 when that reply is not OK.
     * reward is the number of chest points waiting to be claimed: onCreate seeds it from the
     * session cache and checkReward replaces it.
     */
    private int my_poin=0, reward=0;
    /**
     * b_open_chest serves as both the countdown display and the open button. onClick only opens
     * the chest when its text equals "buka", ignoring case, so clicks during the countdown do
     * nothing.
     */
    private TextView vcr_poin_label, b_open_chest;
    /**
     * This row is made visible only when the last successful redeemed-voucher reload found at
     * least one voucher. Clicking it opens the list of redeemed codes.
     */
    private View vm_my_voucher_more;
    private Button vm_my_voucher_count;
    private VoucherAdapter adapter;

    /**
     * Parsed from the server's next_chance value by checkReward, and used as the countdown target
     * when no reward is available.
     */
    private Date next_open = null;
    /**
     * Countdown state that waitChest sets and each timer tick decrements. Only the one tick chain
     * kept alive by waitChest mutates it.
     */
    private long hours=0, minutes=0, seconds=0;
    /**
     * Handler is created while the activity is constructed, so it posts to the main looper.
     * onDestroy clears it so no tick touches the views after the activity is gone.
     */
    private final Handler chest_timer = new Handler();

    /**
     * Cleared and refilled by updateMyVoucher, then handed to VoucherRedeemListDialog when the row
     * is clicked.
     */
    private ArrayList<VoucherEntity> list_redeem_voucher = new ArrayList<>();

    @Override
    protected String getClassSimpleName() {
        return "rewardpoint";
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_reward2;
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    /**
     * Lets VoucherAdapter reach this activity as a context, for example for the PIN prompt.
     */
    @Override
    public Activity getInvokerActivity() {
        return this;
    }

    @Override
    protected void onDestroy() {
        // Removing the pending ticks before super.onDestroy stops the countdown chain from
        // rescheduling itself after the views are released.
        chest_timer.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base toolbar is hidden because this layout brings its own toolbar inside a
        // collapsing toolbar, which is installed as the action bar below.
        getToolbar().setVisibility(View.GONE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.drawable.toolbar_gradient_detail_product);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            toolbar.setTitle("Reward Poin");
        }

        CollapsingToolbarLayout ctl = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        ctl.setCollapsedTitleTextAppearance(R.style.bb_toolbar_product_title);
        ctl.setContentScrimColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));

        ctl.setTitle("Reward Poin");
        vcr_poin_label = (TextView)findViewById(R.id.vcr_poin_label);
        vcr_poin_label.setOnClickListener(this);
        vm_my_voucher_more = findViewById(R.id.vm_my_voucher_more);
        vm_my_voucher_more.setOnClickListener(this);
        vm_my_voucher_count = (Button)findViewById(R.id.vm_my_voucher_count);
        b_open_chest = (TextView)findViewById(R.id.b_open_chest);
        b_open_chest.setOnClickListener(this);

        RecyclerView rv_reward= (RecyclerView) findViewById(R.id.rv_reward);
        rv_reward.setLayoutManager(new SmoothScrollLinearLayoutManager(this));
        rv_reward.setNestedScrollingEnabled(false);
        adapter = new VoucherAdapter(this);
        rv_reward.setAdapter(adapter);

        // The chest image has no action of its own; onClick forwards it to the chest button only
        // while that button is shown.
        findViewById(R.id.ic_peti).setOnClickListener(this);

        // The cached value lets openChest show the earned points even before checkReward replies.
        // Var.toInt falls back to 0 on an unparsable value.
        if (!appSession.retrieve("prop:app:merchant:point:reward:available").isEmpty())
            reward = Var.toInt(appSession.retrieve("prop:app:merchant:point:reward:available"), 0);

        // All four calls only start requests. getPoin's reply triggers another
        // updateAvailableVoucher, so the available list can load twice on start.
        getPoin();
        updateAvailableVoucher();
        updateMyVoucher(null);
        checkReward();
    }

    /**
     * Wobbles the chest forever by chaining one-second rotations whose direction alternates with
     * the parity of can. For example, can 0 rotates from -10 to 10 degrees and can 1 from 10 to
     * -10, each about the view's centre. Every end starts the next step with can+1, so the chain
     * only stops if the view's animation is replaced or cleared.
     */
    private void rotateChest(final View v, final int can) {
        final int pos = can%2;
        RotateAnimation rotate = new RotateAnimation((pos==0? -10:10),(pos==0? 10:-10),
                v.getWidth()/2f, v.getHeight()/2f
        );
        rotate.setDuration(1000);
        rotate.setInterpolator(this, android.R.interpolator.accelerate_decelerate);
        rotate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rotateChest(v, can+1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        v.startAnimation(rotate);
    }

    /**
     * Asks merchant/point/generate whether a chest reward is available, sending the outlet id as
     * an unencrypted POST. preProcess hides the chest button until the reply decides whether it
     * shows.
     */
    private void checkReward() {
        final APIMessageWrapper message = new APIMessageWrapper();
        message.setItem("id_outlet", appSession.retrieve("prop:app:merchantid"));

        MessageComposer msg = new MessageComposer(2, "merchant/point/generate");
        msg.setRequest_method("POST");
        msg.setData_type(2);
        msg.setIs_encrypted(false);
        msg.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                b_open_chest.setVisibility(View.GONE);
            }

            @Override
            public void afterProcess(BaseMessage response) {
                try {
                    APIMessageWrapper wrapper = new APIMessageWrapper(response);
                    HashMap<String, Object> data = (HashMap<String, Object>) wrapper.getItem("data");
                    // next_open is parsed before isOK is checked, so the countdown target is taken
                    // from the reply even when no reward is granted.
                    next_open = DateTime.parse(Var.toString(data.get("next_chance"), ""), "yyyy-MM-dd HH:mm:ss");
                    // On success the reward is cached in the session, the chest starts wobbling
                    // and the button is shown with whatever text it already holds.
                    if (wrapper.isOK()) {
                        reward = Var.toInt(data.get("point"), 0);
                        appSession.store("prop:app:merchant:point:reward:available", ""+reward);
                        rotateChest(findViewById(R.id.ic_peti), 0);
                        b_open_chest.setVisibility(View.VISIBLE);
                    }

                    // When the reply is not OK, reward keeps its earlier value (the cached or
                    // previous one), so the countdown starts only if that value is below 1. Any
                    // exception from casting or parsing the reply is swallowed, leaving the button
                    // hidden.
                    if (reward<1) waitChest(next_open);
                } catch (Exception e) {
                }
            }

            @Override
            public void backgroundProcess(long now_percent, long max_percent, boolean unknown_percent) {

            }
        });

        MessageSender sender = new MessageSender(this, msg);
        sender.setRequestMessage(message);
        sender.execute();
    }


    // Counts down to the target time on the chest button, then shows "Buka"
    private void waitChest(final Date target) {
        Date now = new Date();
        // The difference is split into whole hours, minutes and seconds, dropping the fraction.
        // For example, 11,107,500 ms gives hours 3, minutes 185-180=5 and seconds
        // 11107-10800-300=7. A target already in the past gives values of 0 or less, so the first
        // tick shows "Buka".
        long epoch = target.getTime()-now.getTime();
        hours = TimeUnit.MILLISECONDS.toHours(epoch);
        minutes = TimeUnit.MILLISECONDS.toMinutes(epoch)-TimeUnit.HOURS.toMinutes(hours);
        seconds = TimeUnit.MILLISECONDS.toSeconds(epoch)-TimeUnit.HOURS.toSeconds(hours)-TimeUnit.MINUTES.toSeconds(minutes);
        final Handler timer = chest_timer;
        timer.removeCallbacksAndMessages(null);
        // Every call replaces any earlier chain with its own one-second chain, which reads and
        // writes the hours, minutes and seconds fields. The first tick runs one second after the call.
        timer.postDelayed(new TimerTask() {
            @Override
            public void run() {
                // Each tick decrements before displaying, borrowing from minutes and then hours.
                // Starting from 3:05:07, the first text shown after one second is "3:05:06".
                if (seconds>0) seconds--;
                else if (minutes>0) {
                    minutes--;
                    seconds = 59;
                } else if (hours>0) {
                    hours--;
                    minutes = 59;
                    seconds = 59;
                } else {
                    // The chain ends here, because no further post is made, and the "Buka" text is
                    // what onClick accepts to open the chest.
                    setTime("Buka");
                    return;
                }

                // The hours part is left out once hours reaches 0, and minutes and seconds are
                // zero-padded to two digits. For example, 1h 5m 9s shows "1:05:09", and 0h 0m 42s
                // shows "00:42".
                setTime((hours>0? hours+":":"")+(minutes==0? "00" : (minutes<10? "0"+minutes : minutes))+":"+(seconds<10? "0"+seconds : seconds));

                // Reposting this same runnable keeps one chain alive. waitChest clears it before
                // starting a new one, and onDestroy clears it too.
                timer.postDelayed(this, 1000);
            }

            void setTime(final String txt)  {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A countdown tick makes the button visible again even after checkReward's
                        // preProcess has hidden it.
                        if (!b_open_chest.isShown()) b_open_chest.setVisibility(View.VISIBLE);
                        b_open_chest.setText(txt);
                    }
                });
            }
        }, 1000);
    }

    /**
     * Builds the centred reward dialog and fills its numbers right after create. It shows the
     * dialog only after a 300 ms delay posted on a new main-thread Handler.
     */
    private void openChest() {
        final DialogPlus pop = DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(View.inflate(this, R.layout.component_chest_reward, null)))
                .setGravity(Gravity.CENTER)
                .setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialog) {
                        // Dismissing the dialog refreshes the balance and clears the cached
                        // reward, so a later onCreate does not reuse it.
                        getPoin();

                        appSession.remove("prop:app:merchant:point:reward:available");
                        Calendar midnight = Calendar.getInstance();
                        // Zeroing the time fields and adding one day gives the start of tomorrow
                        // in the device's time zone. At 21:30, for example, the countdown starts
                        // at 2 hours 30 minutes.
                        midnight.set(Calendar.HOUR_OF_DAY,0);
                        midnight.set(Calendar.MINUTE,0);
                        midnight.set(Calendar.SECOND,0);
                        midnight.set(Calendar.MILLISECOND,0);
                        midnight.add(Calendar.DATE,1);
                        waitChest(midnight.getTime());
                        // checkReward runs after the local countdown. If the server reports no
                        // reward, its next_chance reply restarts the countdown with the server's
                        // target, and waitChest replaces the local chain.
                        checkReward();
                    }
                })
                .create();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pop.show();
            }
        }, 300);

        // Both values are computed locally, not read from the server. With my_poin 1200 and reward
        // 50, the dialog shows 50 earned and 1250 in total.
        View content = pop.getHolderView();
        ((TextView)content.findViewById(R.id.poin_earned)).setText(""+reward);
        ((TextView)content.findViewById(R.id.poin_added)).setText(""+(reward+my_poin));
        content.findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pop.dismiss();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The help item is looked up in the menu that the base class builds in
        // super.onCreateOptionsMenu.
        boolean result = super.onCreateOptionsMenu(menu);

        MenuItem menu_item_help = menu.findItem(R.id.menu_item_help);
        menu_item_help.setVisible(true);
        menu_item_help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                new InvoiceHelpFragment().show(getSupportFragmentManager(), "Cara pakai Poin BebasBayar");
                return true;
            }
        });

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // DetailVoucherActivity is started with this request code from the adapter. On return the
        // balance and redeemed list are reloaded whatever resultCode it gives, since a voucher may
        // have been redeemed there.
        if (requestCode== DetailVoucherActivity.LISTEN_CODE_DETAIL_VOUCHER){
            getPoin();
            updateMyVoucher(null);
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vcr_poin_label:
                RewardPointDetailDialog poin_detail = new RewardPointDetailDialog();
                // The dialog receives the balance as it stood at the last getPoin reply.
                poin_detail.setArguments(poin_detail.setupDefaultBundle(my_poin));
                poin_detail.show(getSupportFragmentManager(), "Informasi Poin");
                break;
            case R.id.vm_my_voucher_more:
                VoucherRedeemListDialog mDialogFragment = new VoucherRedeemListDialog();
                mDialogFragment.setArguments(mDialogFragment.setupDefaultBundle("Kode Voucher", list_redeem_voucher));
                mDialogFragment.show(getSupportFragmentManager(), "Kode Voucher");
                break;
            case R.id.b_open_chest:
                if (((TextView)v).getText().toString().toLowerCase().equals("buka")) {
                    openChest();
                }
                break;
            case R.id.ic_peti:
                // performClick routes into the b_open_chest case, so the chest only opens when the
                // button's text reads "buka".
                if (b_open_chest.isShown()) {
                    b_open_chest.performClick();
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Used for both the balance label and each voucher's cost, so the two are formatted alike.
     */
    @NonNull
    private String formatPoint(int poin_val) {
        return Locales.money(poin_val * 1d, "#,###,###", "");
    }

    /**
     * Reads the balance from reward-point/get-point with a progress indicator. Every reply, OK or
     * not, then refreshes the label and reloads the available vouchers.
     */
    private void getPoin()  {
        final APIMessageWrapper message = new APIMessageWrapper();
        message.setItem("id_outlet", appSession.retrieve("prop:app:merchantid"));

        MessageComposer msg = new MessageComposer(2, "reward-point/get-point");
        msg.setIs_show_progress(true);
        msg.setIs_encrypted(false);
        msg.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {

            }

            @Override
            public void afterProcess(BaseMessage result) {
                APIMessageWrapper messageWrapper = new APIMessageWrapper(result);
                if (messageWrapper.isOK()) {
                    // The balance is taken from the raw result's data item, with Var.toInt falling
                    // back to 0 when it is missing or not numeric.
                    my_poin = Var.toInt(result.getItem("data"), 0);
                } else my_poin = 0;
                vcr_poin_label.setText(getString(R.string.reward_count_poin, formatPoint(my_poin)));
                updateAvailableVoucher();
            }

            @Override
            public void backgroundProcess(long now_percent, long max_percent, boolean unknown_percent) {

            }

        });

        MessageSender sender = new MessageSender(this, msg);
        sender.setRequestMessage(message);
        sender.execute();
    }

    /**
     * Asks for confirmation with the voucher's point cost and caption. Only a positive answer
     * sends the redeem request.
     */
    private void redeem(final VoucherEntity voucher) {
        Affinity.confirm(this, getString(R.string.title_confirm_voucher), getString(R.string.confirm_redeem, ""+voucher.getPoin(), voucher.getCaption()), new BBCallback<Boolean>() {
            @Override
            public void do_callback(int code, Boolean action) {
                if (action) {
                    // The redeem request carries the merchant id, the PIN stored in the session
                    // and the voucher code. The adapter prompts for a PIN first when none is
                    // stored.
                    RedeemVoucherMessage message = new RedeemVoucherMessage(appSession.retrieve("prop:app:merchantid")
                            , appSession.retrieve("prop:app:merchantpin")
                            , voucher.getCode());

                    // Type 1 with an empty path and data type 1 sends this through a different
                    // channel from the API calls elsewhere in this class. It cannot be cancelled
                    // by the user once sent.
                    MessageComposer msg = new MessageComposer(1, "");
                    msg.setRequest_method("POST");
                    msg.setIs_cancelable(false);
                    msg.setData_type(1);
                    msg.setMessageProcess(new MessageProcess() {
                        @Override
                        public void preProcess() {

                        }

                        @Override
                        public void afterProcess(BaseMessage result) {
                            MPMessageWrapper wrapper = new MPMessageWrapper(result);
                            String mpcode = wrapper.getAdditional_datas().size() > 1 ? wrapper.getAdditional_datas().get(1) : null;
                            if (wrapper.isOK()) {
                                Affinity.info(RewardPointActivity.this, R.drawable.ic_bb_reward, "Penukaran Poin Sukses",  "Gunakan voucher yang telah Anda tukar dengan memasukkan kode voucher pada saat akan melakukan pembayaran"
                                        , new BBCallback<Boolean>() {
                                            @Override
                                            public void do_callback(int code, Boolean response) {
                                                // After a successful redeem, the balance and the
                                                // redeemed list are reloaded and the list opened, so
                                                // the new voucher code is shown right away.
                                                getPoin();
                                                updateMyVoucher(new BBCallback() {
                                                    @Override
                                                    public void do_callback(int code, Object response) {
                                                        vm_my_voucher_more.performClick();
                                                    }
                                                });
                                            }
                                        });
                            } else {
                                // On failure the server's description is shown, and the balance
                                // and lists are left as they were.
                                Affinity.info(RewardPointActivity.this, false, wrapper.getMessageDescription());
                            }
                        }

                        @Override
                        public void backgroundProcess(long now_percent, long max_percent, boolean unknown_percent) {

                        }

                    });

                    MessageSender sender = new MessageSender(RewardPointActivity.this, msg);
                    sender.setRequestMessage(message);
                    sender.execute();
                }
            }
        });
    }

    @Override
    public void adapterResult(BaseAdapter source, VoucherEntity product, int responseCode) {
    }

    /**
     * Binds the redeemable vouchers. The row and its redeem button share this listener, which
     * tells them apart by view id and finds the voucher through the position stored in the tag.
     */
    private class VoucherAdapter extends BaseAdapter<VoucherEntity, VoucherViewHolder> implements View.OnClickListener {

        private VoucherAdapter(AdapterInvoker<VoucherEntity> invoker) {
            super(invoker);
        }

        @Override
        protected boolean isInvokerAccepted(AdapterInvoker<VoucherEntity> invoker) {
            return true;
        }

        @Override
        protected int getLayoutInflated() {
            return R.layout.component_voucher_3;
        }

        @Override
        protected VoucherViewHolder getViewHolder(View view, int viewType) {
            return new VoucherViewHolder(view);
        }

        @Override
        protected void bindLayoutInflated(VoucherViewHolder holder, int position) {
            final VoucherEntity voucher = getItem(position);

            // Glide loads the voucher image at the view's current size, with the same group icon
            // used as placeholder and on error. DiskCacheStrategy.ALL caches both the source and
            // the resized image.
            Glide.with(holder.vcr_img.getContext())
                    .load(voucher.getImage())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.ic_vcr_group)
                            .override(holder.vcr_img.getWidth(), holder.vcr_img.getHeight())
                            .error(R.drawable.ic_vcr_group)
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(holder.vcr_img);

            holder.vcr_poin.setText(getString(R.string.reward_count_poin, formatPoint(voucher.getPoin())));
            // The adapter position is stored at bind time so onClick can look the voucher up with
            // getItem.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(this);

            holder.vcr_redeem.setTag(position);
            holder.vcr_redeem.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            final int pos = (int)v.getTag();

            if (v.getId()==R.id.vcr_redeem) {
                // redeem reads the PIN from the session, so when none is stored the PIN prompt
                // runs first and its callback then starts the redeem.
                if (appSession.retrieve("prop:app:merchantpin").isEmpty()) {
                    Affinity.promptPIN(invoker.getInvokerActivity(), new BBCallback<String>() {
                        @Override
                        public void do_callback(int code, String response) {
                            redeem(getItem(pos));
                        }
                    }, "");
                } else redeem(getItem(pos));
            } else {
                // Opening the detail screen with the voucher as a parcelable. Its result returns
                // to onActivityResult through LISTEN_CODE_DETAIL_VOUCHER.
                Bundle toSend = new Bundle();
                toSend.putParcelable("voucher", getItem(pos));
                Affinity.listen(RewardPointActivity.this, DetailVoucherActivity.class, DetailVoucherActivity.LISTEN_CODE_DETAIL_VOUCHER, toSend);
            }
        }

        @Override
        protected int getLayoutEmpty() {
            return R.layout.layout_reward_empty;
        }
    }

    /**
     * Looks up each row's child views once, when the row is inflated.
     */
    private class VoucherViewHolder extends RecyclerView.ViewHolder {

        protected ImageView vcr_img;
        protected TextView vcr_code, vcr_poin, vcr_redeem;

        public VoucherViewHolder(View view) {
            super(view);
            vcr_img = (ImageView)view.findViewById(R.id.vcr_img);
            vcr_poin = (TextView) view.findViewById(R.id.vcr_poin);
            vcr_redeem = (TextView) view.findViewById(R.id.vcr_redeem);
            vcr_code = (TextView) view.findViewById(R.id.vcr_code);
        }
    }

    /**
     * Loads the redeemable vouchers from reward-point/get-vouchers without a progress dialog.
     * preProcess puts the adapter into its loading state until the reply arrives.
     */
    private void updateAvailableVoucher() {
        final APIMessageWrapper message = new APIMessageWrapper();
        message.setItem("id_outlet", appSession.retrieve("prop:app:merchantid"));

        MessageComposer msg = new MessageComposer(2, "reward-point/get-vouchers");
        msg.setIs_show_progress(false);
        msg.setIs_encrypted(false);
        msg.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                adapter.setLoadingState(true);
            }

            @Override
            public void afterProcess(BaseMessage result) {
                ArrayList<VoucherEntity> vouchers = new ArrayList<>();
                // Success is judged by the raw rc item equal to "00". Any other reply replaces the
                // list with an empty one.
                if (result.getItem("rc")!=null && result.getItem("rc").equals("00")) {
                    ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>)result.getItem("data");
                    for (HashMap<String, Object> item : data) {
                        VoucherEntity voucher = new VoucherEntity();
                        voucher.setCaption(Var.toString(item.get("caption"), ""));
                        voucher.setImage(Var.toString(item.get("image"), ""));
                        // Strings are cast directly and may be null. Numbers go through Var.toInt
                        // with 0 as the fallback, so a missing point value shows as a cost of 0.
                        voucher.setType((String) item.get("type"));
                        voucher.setPoin(Var.toInt(item.get("point"), 0));
                        voucher.setDescription((String) item.get("description"));
                        voucher.setInstruction((String) item.get("instruction"));
                        voucher.setSk((String) item.get("sk"));
                        voucher.setRate(Var.toInt(item.get("rate"), 0));
                        voucher.setRateSubmitted(Var.toInt(item.get("rate_submitted"), 0));
                        voucher.setProducts((List) item.get("products"));
                        voucher.setCode((String) item.get("code"));
                        voucher.setDate_expired((String)item.get("expired"));
                        // Marking these as not purchased distinguishes them from the redeemed
                        // vouchers, which updateMyVoucher marks as purchased.
                        voucher.setPurchased(false);

                        vouchers.add(voucher);
                    }

                    adapter.updateList(vouchers);
                } else {
                    adapter.updateList(new ArrayList<VoucherEntity>());
                }
            }

            @Override
            public void backgroundProcess(long now_percent, long max_percent, boolean unknown_percent) {

            }
        });

        MessageSender sender = new MessageSender(this, msg);
        sender.setRequestMessage(message);
        sender.execute();
    }

    /**
     * Reloads the redeemed vouchers. post_callback runs only after a successful reload, so after a
     * redeem the code list opens only when this reload succeeds.
     */
    private void updateMyVoucher(final BBCallback post_callback) {
        final APIMessageWrapper message = new APIMessageWrapper();
        message.setItem("id_outlet", appSession.retrieve("prop:app:merchantid"));

        MessageComposer msg = new MessageComposer(2, "reward-point/get-redeemed-vouchers");
        msg.setIs_show_progress(false);
        msg.setIs_encrypted(false);
        msg.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {

            }

            @Override
            public void afterProcess(BaseMessage response) {
                APIMessageWrapper wrapper = new APIMessageWrapper(response);
                // The list is cleared before the status check, so a failed reply leaves it empty
                // while the row's visibility and count keep their previous values.
                list_redeem_voucher.clear();
                if (wrapper.isOK()) {
                    for (HashMap<String, Object> voucher :  wrapper.getData()) {
                        VoucherEntity vcr = new VoucherEntity();
                        vcr.setCaption(Var.toString(voucher.get("caption"), ""));
                        vcr.setImage(Var.toString(voucher.get("image"), ""));
                        vcr.setType((String) voucher.get("type"));
                        vcr.setPoin(Var.toInt(voucher.get("point"), 0));
                        vcr.setDescription((String) voucher.get("description"));
                        vcr.setInstruction((String) voucher.get("instruction"));
                        vcr.setSk((String) voucher.get("sk"));
                        vcr.setRate(Var.toInt(voucher.get("rate"), 0));
                        vcr.setRateSubmitted(Var.toInt(voucher.get("rate_submitted"), 0));
                        vcr.setProducts((List) voucher.get("products"));
                        vcr.setRated(Var.toInt(voucher.get("rated"), 0));
                        // For redeemed vouchers the code comes from redeem_code, and kode_voucher
                        // and menu_page are read as well. These fields are not read for the
                        // available list.
                        vcr.setCode((String) voucher.get("redeem_code"));
                        vcr.setKode_voucher((String)voucher.get("kode_voucher"));
                        vcr.setMenu_page((String)voucher.get("menu_page"));
                        vcr.setPurchased(true);
                        vcr.setPurchased(true);

                        list_redeem_voucher.add(vcr);
                    }
                    // The row is hidden when nothing has been redeemed, and the count shows the
                    // list size.
                    vm_my_voucher_more.setVisibility(list_redeem_voucher.size()>0? View.VISIBLE : View.GONE);
                    vm_my_voucher_count.setText(""+list_redeem_voucher.size());
                    if (post_callback != null) post_callback.do_callback(0, null);
                }
            }

            @Override
            public void backgroundProcess(long now_percent, long max_percent, boolean unknown_percent) {

            }
        });

        MessageSender sender = new MessageSender(this, msg);
        sender.setRequestMessage(message);
        sender.execute();
    }
}
