// Stand-in for the MaterialShowcaseView library (uk.co.deanwild, not served here): an overlay added to
// the activity's decor view that dims the screen around its target, shows the content text and a
// dismiss text beside it, and reports when it is dismissed.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The text sits in a vertical LinearLayout holding tv_title, tv_content and tv_dismiss (the app's
 * ids of those names, when it has them), below the target when the target is in the upper half of
 * the screen and above it otherwise.
 */
public class MaterialShowcaseView extends FrameLayout implements View.OnClickListener {

    interface DismissListener {
        void onShowcaseDismissed(MaterialShowcaseView view);
    }

    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LinearLayout contentBox;
    private final TextView titleView, contentView, dismissView;
    private final Rect targetRect = new Rect();
    private final float density;

    private View target;
    private int maskColour = Color.parseColor("#dd335075");
    private boolean rectangle = false;
    private boolean dismissOnTouch = false;
    private long delay = 0;
    private DismissListener dismissListener;
    private boolean dismissed = false;

    public MaterialShowcaseView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        setClickable(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        contentBox = new LinearLayout(context);
        contentBox.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (24 * density);
        contentBox.setPadding(pad, pad / 2, pad, pad / 2);
        titleView = newText(context, "tv_title", 20);
        titleView.setVisibility(GONE);
        contentView = newText(context, "tv_content", 16);
        dismissView = newText(context, "tv_dismiss", 16);
        dismissView.setOnClickListener(this);
        dismissView.setVisibility(GONE);
        addView(contentBox, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    private TextView newText(Context context, String idName, int sizeSp) {
        TextView tv = new TextView(context);
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        tv.setId(id != 0 ? id : View.generateViewId());
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(sizeSp);
        contentBox.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return tv;
    }

    void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Adds the overlay to the activity's decor view after the delay, unless the activity is
     * finishing by then.
     */
    void show(final Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        Runnable adder = new Runnable() {
            @Override
            public void run() {
                // The overlay is added straight to the decor view with no fade-in, unlike the
                // library, which animates it in.
                if (activity.isFinishing() || getParent() != null || dismissed) return;
                ((ViewGroup) activity.getWindow().getDecorView()).addView(MaterialShowcaseView.this,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        };
        if (delay > 0) activity.getWindow().getDecorView().postDelayed(adder, delay);
        else adder.run();
    }

    void hide() {
        if (dismissed) return;
        dismissed = true;
        // The overlay is removed at once with no fade-out, unlike the library, which fades it out
        // before detaching it.
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        if (dismissListener != null) dismissListener.onShowcaseDismissed(this);
    }

    @Override
    public void onClick(View v) {
        hide();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) hide();
        return true;
    }

    private void updateTargetRect() {
        targetRect.setEmpty();
        if (target == null || !target.isShown()) return;
        int[] t = new int[2], me = new int[2];
        target.getLocationInWindow(t);
        getLocationInWindow(me);
        int pad = (int) (8 * density);
        targetRect.set(t[0] - me[0] - pad, t[1] - me[1] - pad,
                t[0] - me[0] + target.getWidth() + pad, t[1] - me[1] + target.getHeight() + pad);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        updateTargetRect();
        LayoutParams lp = (LayoutParams) contentBox.getLayoutParams();
        int height = bottom - top;
        int margin;
        if (targetRect.isEmpty()) margin = (height - contentBox.getMeasuredHeight()) / 2;
        else if (targetRect.centerY() < height / 2) margin = targetRect.bottom;
        else margin = targetRect.top - contentBox.getMeasuredHeight();
        lp.topMargin = Math.max(0, margin);
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(maskColour);
        if (!targetRect.isEmpty()) {
            if (rectangle) {
                canvas.drawRect(new RectF(targetRect), clearPaint);
            } else {
                float radius = Math.max(targetRect.width(), targetRect.height()) / 2f;
                canvas.drawCircle(targetRect.exactCenterX(), targetRect.exactCenterY(), radius, clearPaint);
            }
        }
        canvas.restoreToCount(save);
        super.onDraw(canvas);
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setContentText(int resId) {
            view.contentView.setText(resId);
            return this;
        }

        public Builder setDismissText(int resId) {
            view.dismissView.setText(resId);
            view.dismissView.setVisibility(VISIBLE);
            return this;
        }

        public Builder setDismissTextColor(int colour) {
            view.dismissView.setTextColor(colour);
            return this;
        }

        public Builder setContentTextColor(int colour) {
            view.contentView.setTextColor(colour);
            view.titleView.setTextColor(colour);
            return this;
        }

        public Builder setMaskColour(int colour) {
            view.maskColour = colour;
            return this;
        }

        public Builder setDelay(int delayMillis) {
            view.delay = delayMillis;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder withRectangleShape() {
            return withRectangleShape(false);
        }

        /**
         * A rectangle around the target instead of a circle (fullWidth is not kept apart here).
         */
        public Builder withRectangleShape(boolean fullWidth) {
            view.rectangle = true;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
