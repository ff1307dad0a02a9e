// Stand-in for the NewtonCradleLoading library (com.victor.loading, not served here): a loading view
// drawing five balls on strings whose end balls swing while started.
package com.victor.loading.newton;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class NewtonCradleLoading extends View {

    private static final int BALLS = 5;
    private final Paint ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private ValueAnimator swing;
    private float phase = 0f;

    public NewtonCradleLoading(Context context) {
        this(context, null);
    }

    public NewtonCradleLoading(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewtonCradleLoading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        ballPaint.setColor(Color.DKGRAY);
        stringPaint.setColor(Color.LTGRAY);
        stringPaint.setStrokeWidth(density);
    }

    public void setLoadingColor(int color) {
        ballPaint.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        stringPaint.setColor(color);
        invalidate();
    }

    /**
     * Starting a started cradle does nothing.
     */
    public void start() {
        if (swing != null) return;
        swing = ValueAnimator.ofFloat(0f, 1f);
        swing.setDuration(1200);
        swing.setRepeatCount(ValueAnimator.INFINITE);
        swing.setInterpolator(new LinearInterpolator());
        swing.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        swing.start();
    }

    public void stop() {
        if (swing != null) {
            swing.cancel();
            swing = null;
        }
        phase = 0f;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (80 * density), widthMeasureSpec), resolveSize((int) (48 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth() / (BALLS * 2f), getHeight() / 3f);
        float length = getHeight() - r;
        float left = (getWidth() - BALLS * 2 * r) / 2f + r;
        // first half of the phase the left ball swings out and back, second half the right ball
        double swingAngle = Math.sin(phase * 2 * Math.PI) * Math.toRadians(35);
        for (int i = 0; i < BALLS; i++) {
            float topX = left + i * 2 * r;
            double a = 0;
            if (i == 0 && swingAngle < 0) a = swingAngle;
            if (i == BALLS - 1 && swingAngle > 0) a = swingAngle;
            float x = topX + (float) (Math.sin(a) * length);
            float y = (float) (Math.cos(a) * length);
            canvas.drawLine(topX, 0, x, y, stringPaint);
            canvas.drawCircle(x, y, r, ballPaint);
        }
    }
}
