// Stand-in for the AVLoadingIndicatorView library (com.wang.avi, not served here): a loading view that
// spins a ring of dots while shown; smoothToShow/smoothToHide fade it in and out.
package com.wang.avi;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class AVLoadingIndicatorView extends View {

    private static final int DOTS = 8;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int defaultSize;
    private ValueAnimator spinner;
    private float angle = 0f;

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attrs reach only View here, so indicatorName and indicatorColor set in XML have no
     * effect and every instance draws the same white ring of dots. The library draws the named
     * indicator in the given colour.
     */
    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        defaultSize = (int) (40 * context.getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    public void smoothToShow() {
        setAlpha(0f);
        setVisibility(VISIBLE);
        animate().alpha(1f).setDuration(200).setListener(null);
    }

    public void smoothToHide() {
        animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
                setAlpha(1f);
            }
        });
    }

    private void updateSpinner() {
        boolean spin = isAttachedToWindow() && getVisibility() == VISIBLE;
        if (spin && spinner == null) {
            spinner = ValueAnimator.ofFloat(0f, 360f);
            spinner.setDuration(1000);
            spinner.setRepeatCount(ValueAnimator.INFINITE);
            spinner.setInterpolator(new LinearInterpolator());
            spinner.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    angle = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            spinner.start();
        } else if (!spin && spinner != null) {
            spinner.cancel();
            spinner = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateSpinner();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        updateSpinner();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        updateSpinner();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        float dot = radius / 5f;
        canvas.save();
        canvas.rotate(angle, cx, cy);
        for (int i = 0; i < DOTS; i++) {
            paint.setAlpha(255 * (i + 1) / DOTS);
            canvas.drawCircle(cx, cy - radius + dot, dot, paint);
            canvas.rotate(360f / DOTS, cx, cy);
        }
        canvas.restore();
    }
}
