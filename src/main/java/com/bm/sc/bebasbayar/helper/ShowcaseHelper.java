/*
 * Shows one-time onboarding overlays. The login and home tours are separate activities launched
 * only while a DataSession key is still empty; the disable methods store the current time under
 * that key, which keeps them from launching again. The in-screen overlays each build a single-item
 * MaterialShowcaseSequence under a fixed ID, skip it when hasFired reports that ID as already
 * shown, target the view the ShowcaseInterface returns, style it with getConfig and changeCase,
 * and start it. All but the device and QR overlays forward the dismissal back to the interface
 * with their ID.
 */
package com.bm.sc.bebasbayar.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.iface.ShowcaseInterface;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.MainActivity;
import com.bm.sc.bebasbayar.ui.activity.HomeActivity;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.bebasbayar.ui.activity.showcase.HomeShowcaseActivity;
import com.bm.sc.bebasbayar.ui.activity.showcase.LoginShowcaseActivity;
import com.bm.sc.util.android.MetricUtil;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class ShowcaseHelper {
    /**
     * Each ID names one sequence and hasFired is checked per ID, so each overlay keeps its own
     * shown state.
     */
    public static final String TRANSACTION_SHOWCASE_ID = "bb-showcase-ubp-list-id";
    public static final String BELANJA_SHOWCASE = "bb-shpwcase-shopping";
    public static final String TRAIN_CHANGE_SEAT_SHOWCASE = "bb-train-change-seat";
    public static final String AIRPLANE_SCHEDULE_SHOWCASE = "bb-airplane-schedule";

    public static final String QR_PAYMENT_SHOWCASE = "qr-payment-showcase";

    public static void disableLoginShowcase(Context context){
        DataSession dataSession = new DataSession(context);
        // The login and home tours use different keys, so disabling one leaves the other enabled.
        String key = "prop:temp:showcase:main:last:shown";
        dataSession.store(key,String.valueOf(System.currentTimeMillis()));
    }

    public static boolean isLoginShowcaseEnable(Context context){
        DataSession dataSession = new DataSession(context);
        String key = "prop:temp:showcase:main:last:shown";
        // Enabled only while nothing is stored under the key; the stored timestamp is checked only
        // for presence, never for its value.
        return dataSession.retrieve(key).isEmpty();
    }

    public static void disableHomeShowcase(Context context){
        DataSession dataSession = new DataSession(context);
        String key = "prop:temp:showcase:home:last:shown";
        dataSession.store(key,String.valueOf(System.currentTimeMillis()));
    }

    public static boolean isHomeShowcaseEnable(Context context){
        DataSession dataSession = new DataSession(context);
        String key = "prop:temp:showcase:home:last:shown";
        return dataSession.retrieve(key).isEmpty();
    }

    /**
     * Both overloads, one per home activity type, return early once the home key is set, otherwise
     * launch the home tour activity with a fade. Neither sets the key itself, so the tour keeps
     * launching on each call until disableHomeShowcase is called.
     */
    public static void homeShowCase(HomeActivitySC ctx){
        if(!isHomeShowcaseEnable(ctx))return;
        Affinity.launch(ctx, HomeShowcaseActivity.class);
        // Placed right after the launch so the fade applies to that activity transition.
        ctx.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public static void homeShowCase(HomeActivity ctx){
        if(!isHomeShowcaseEnable(ctx))return;
        Affinity.launch(ctx, HomeShowcaseActivity.class);
        ctx.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Same gating as the home tour, but on the login key and launching the login tour activity.
     */
    public static void mainShowCase(MainActivity ctx){
        if(!isLoginShowcaseEnable(ctx))return;
        Affinity.launch(ctx, LoginShowcaseActivity.class);
        ctx.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Uses the builder's default shape, since no rectangle is requested.
     */
    public static boolean transactionShowCase(ShowcaseInterface showcaseInterface){
        return transactionShowCase(showcaseInterface,false);
    }

    /**
     * Returns false without building anything when the sequence has already fired, and true once a
     * new one is started. getShowcaseInvoker supplies the Activity used for the resources, the
     * sequence and the view.
     */
    public static boolean transactionShowCase(final ShowcaseInterface showcaseInterface,boolean isRectA){
        ShowcaseConfig config = getConfig(showcaseInterface.getShowcaseInvoker());
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(showcaseInterface.getShowcaseInvoker(),TRANSACTION_SHOWCASE_ID);
        if(sequence.hasFired()) return false;
        MaterialShowcaseView.Builder builder = new MaterialShowcaseView.Builder(showcaseInterface.getShowcaseInvoker())
                .setTarget(showcaseInterface.getViewForShowCase(TRANSACTION_SHOWCASE_ID,R.string.show_case_ubp_list_id))
                .setContentText(R.string.show_case_ubp_list_id)
                .setDismissText(R.string.btn_ok)
                .setDismissTextColor(config.getDismissTextColor())
                .setMaskColour(config.getMaskColor())
                .setContentTextColor(config.getContentTextColor())
                .setDelay((int)config.getDelay())
                .setDismissOnTouch(true);
        // A rectangle is requested only when isRectA is true.
        if(isRectA){
            builder.withRectangleShape();
        }
        final MaterialShowcaseView showcaseView = builder.build();
        // Text sizes and margins are adjusted after build and before the view joins the sequence
        // and starts.
        changeCase(showcaseInterface.getShowcaseInvoker(),showcaseView,null);
        sequence.addSequenceItem(showcaseView);
        // The interface receives this overlay's ID, so one handler can tell the overlays apart.
        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {
                showcaseInterface.onShowcaseDismiss(TRANSACTION_SHOWCASE_ID,itemView,position);
            }
        });
        sequence.start();
        return true;
    }

    /**
     * Same steps as transactionShowCase, keyed by the airplane ID and always requesting a
     * rectangle.
     */
    public static boolean airplaneScheduleShowCase(final ShowcaseInterface showcaseInterface){
        ShowcaseConfig config = getConfig(showcaseInterface.getShowcaseInvoker());
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(showcaseInterface.getShowcaseInvoker(),AIRPLANE_SCHEDULE_SHOWCASE);
        if(sequence.hasFired()) return false;
        final MaterialShowcaseView showcaseView =new MaterialShowcaseView.Builder(showcaseInterface.getShowcaseInvoker())
                .setTarget(showcaseInterface.getViewForShowCase(AIRPLANE_SCHEDULE_SHOWCASE,R.string.show_case_airplane_schedule))
                .setContentText(R.string.show_case_airplane_schedule)
                .setDismissText(R.string.btn_ok)
                .setDismissTextColor(config.getDismissTextColor())
                .setMaskColour(config.getMaskColor())
                .setContentTextColor(config.getContentTextColor())
                .setDelay((int)config.getDelay())
                .setDismissOnTouch(true)
                .withRectangleShape()
                .build();
        changeCase(showcaseInterface.getShowcaseInvoker(),showcaseView,null);
        sequence.addSequenceItem(showcaseView);
        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {
                showcaseInterface.onShowcaseDismiss(AIRPLANE_SCHEDULE_SHOWCASE,itemView,position);
            }
        });
        sequence.start();
        return true;
    }

    /**
     * Same flow under the train seat ID; withRectangleShape(true) is the only builder difference
     * from the airplane overlay.
     */
    public static boolean trainChangeSeatShowCase(final ShowcaseInterface showcaseInterface){
        ShowcaseConfig config = getConfig(showcaseInterface.getShowcaseInvoker());
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(showcaseInterface.getShowcaseInvoker(),TRAIN_CHANGE_SEAT_SHOWCASE);
        if(sequence.hasFired()) return false;
        final MaterialShowcaseView showcaseView =new MaterialShowcaseView.Builder(showcaseInterface.getShowcaseInvoker())
                .setTarget(showcaseInterface.getViewForShowCase(TRAIN_CHANGE_SEAT_SHOWCASE,R.string.show_case_train_change_seat))
                .setContentText(R.string.show_case_train_change_seat)
                .setDismissText(R.string.btn_ok)
                .setDismissTextColor(config.getDismissTextColor())
                .setMaskColour(config.getMaskColor())
                .setContentTextColor(config.getContentTextColor())
                .setDelay((int)config.getDelay())
                .setDismissOnTouch(true)
                .withRectangleShape(true)
                .build();
        changeCase(showcaseInterface.getShowcaseInvoker(),showcaseView,null);
        sequence.addSequenceItem(showcaseView);
        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {
                showcaseInterface.onShowcaseDismiss(TRAIN_CHANGE_SEAT_SHOWCASE,itemView,position);
            }
        });
        sequence.start();
        return true;
    }

    /**
     * Unlike the overlays above this returns nothing, so callers can't tell whether it started;
     * its dismiss text is btn_next rather than btn_ok.
     */
    public static void belanjaShowcase(final ShowcaseInterface showcaseInterface){
        ShowcaseConfig config = getConfig(showcaseInterface.getShowcaseInvoker());
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(showcaseInterface.getShowcaseInvoker(),BELANJA_SHOWCASE);
        if(sequence.hasFired()) return ;
        final MaterialShowcaseView showcaseView =new MaterialShowcaseView.Builder(showcaseInterface.getShowcaseInvoker())
                .setTarget(showcaseInterface.getViewForShowCase(BELANJA_SHOWCASE,R.string.show_case_shopping_search))
                .setContentText(R.string.show_case_shopping_search)
                .setDismissText(R.string.btn_next)
                .setDismissTextColor(config.getDismissTextColor())
                .setMaskColour(config.getMaskColor())
                .setContentTextColor(config.getContentTextColor())
                .setDelay((int)config.getDelay())
                .setDismissOnTouch(true)
                .withRectangleShape(false)
                .build();
        changeCase(showcaseInterface.getShowcaseInvoker(),showcaseView,null);
        sequence.addSequenceItem(showcaseView);
        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {
                // When the view's context is a BaseActivity the promo is shown first; the
                // interface is told in every case.
                Context context = showcaseView.getContext();
                if (context instanceof BaseActivity) {
                    BaseActivity activity = (BaseActivity) context;
                    activity.showPromo();
                }
                showcaseInterface.onShowcaseDismiss(BELANJA_SHOWCASE,itemView,position);
            }
        });
        sequence.start();
    }


    /**
     * A single overlay with no dismiss listener, so the interface is never told when it closes;
     * its sequence ID is a literal rather than one of the constants.
     */
    public static void deviceShowcase(final ShowcaseInterface showcaseInterface) {
        ShowcaseConfig config = getConfig(showcaseInterface.getShowcaseInvoker());
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(showcaseInterface.getShowcaseInvoker(), "bb-showcase-device");
        if (sequence.hasFired()) return;
        final MaterialShowcaseView showcaseView = new MaterialShowcaseView.Builder(showcaseInterface.getShowcaseInvoker())
                .setTarget(showcaseInterface.getViewForShowCase("", R.string.show_case_device))
                .setContentText(R.string.show_case_device)
                .setDismissText(R.string.btn_ok)
                .setDismissTextColor(config.getDismissTextColor())
                .setMaskColour(config.getMaskColor())
                .setContentTextColor(config.getContentTextColor())
                .setDelay((int) config.getDelay())
                .setDismissOnTouch(true)
                .withRectangleShape(false)
                .build();
        changeCase(showcaseInterface.getShowcaseInvoker(), showcaseView, null);
        sequence.addSequenceItem(showcaseView);
        sequence.start();
    }

    /**
     * Same as deviceShowcase but under QR_PAYMENT_SHOWCASE, again without a dismiss listener.
     */
    public static void qrPaymentShowcase(final ShowcaseInterface showcaseInterface) {
        ShowcaseConfig config = getConfig(showcaseInterface.getShowcaseInvoker());
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(showcaseInterface.getShowcaseInvoker(), QR_PAYMENT_SHOWCASE);
        if (sequence.hasFired()) return;
        final MaterialShowcaseView showcaseView = new MaterialShowcaseView.Builder(showcaseInterface.getShowcaseInvoker())
                .setTarget(showcaseInterface.getViewForShowCase("", R.string.show_case_qr_payment))
                .setContentText(R.string.show_case_qr_payment)
                .setDismissText(R.string.btn_ok)
                .setDismissTextColor(config.getDismissTextColor())
                .setMaskColour(config.getMaskColor())
                .setContentTextColor(config.getContentTextColor())
                .setDelay((int) config.getDelay())
                .setDismissOnTouch(true)
                .withRectangleShape(false)
                .build();
        changeCase(showcaseInterface.getShowcaseInvoker(), showcaseView, null);
        sequence.addSequenceItem(showcaseView);
        sequence.start();
    }

    /**
     * Builds the shared colours from resources on each call; a null theme makes
     * ResourcesCompat.getColor read the plain colour value. The delay of 500 is cast to int by
     * each caller when passed to setDelay.
     */
    private static ShowcaseConfig getConfig(Activity activity){
        Resources resources = activity.getResources();
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDismissTextColor(ResourcesCompat.getColor(resources,R.color.colorButtonTextFlatLight,null));
        config.setMaskColor(ResourcesCompat.getColor(resources,R.color.colorLittleTransparent,null));
        config.setContentTextColor(ResourcesCompat.getColor(resources,R.color.colorHeadingInverse,null));
        config.setDelay(500);
        return  config;
    }
    private static String getDebugId(int i){
        return "bb-showcase-debug-"+(System.currentTimeMillis()+i);
    }

    private static void changeCase(Context ctx, MaterialShowcaseView showcaseView, @Nullable String config){
        // One size from the small text dimension goes to content, title and dismiss text;
        // TextView.setTextSize(float) reads its argument as sp, hence the conversion.
        float textSize = MetricUtil.spFromPx(ctx,R.dimen.bb_text_size_small);
        TextView tvContent = (TextView) showcaseView.findViewById(R.id.tv_content);
        // Each view is null-checked, so a layout lacking one of these IDs is skipped rather than
        // failing.
        if(tvContent!=null){
            tvContent.setTextSize(textSize);
            LinearLayout.LayoutParams params =(LinearLayout.LayoutParams)tvContent.getLayoutParams();
            // Margins are in pixels: 8 below the content and 8 above the dismiss text leave a gap
            // between them. The casts rely on both views sitting in a LinearLayout.
            params.setMargins(0,0,0,8);
        }
        TextView tvTitle = (TextView) showcaseView.findViewById(R.id.tv_title);
        if(tvTitle!=null) {
            tvTitle.setTextSize(textSize);
        }
        TextView tvDismiss = (TextView) showcaseView.findViewById(R.id.tv_dismiss);
        if(tvDismiss!=null) {
            tvDismiss.setTextSize(textSize);
            LinearLayout.LayoutParams params =(LinearLayout.LayoutParams)tvDismiss.getLayoutParams();
            params.setMargins(0,8,0,0);
        }
    }
}
