// Stand-in for the material RangeBar library (com.appyvet.rangebar, not served here): a bar of ticks
// from tickStart to tickEnd every tickInterval with two pins; it holds the chosen range, lets the
// user drag the pins and reports every change.
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;

/**
 * Fewer than two ticks, or a pin value off the bar, is rejected with IllegalArgumentException.
 */
public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);
    }

    private float tickStart = 0f;
    private float tickEnd = 5f;
    private float tickInterval = 1f;
    private int leftIndex = 0;
    private int rightIndex = 5;
    private OnRangeBarChangeListener listener;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int dragging = -1;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * In this stub attrs only reach View's constructor. XML attributes for ticks and colors are
     * therefore ignored, and every bar starts at 0 to 5 in steps of 1 with fixed colors. The
     * library reads these attributes from the layout.
     */
    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        barPaint.setColor(Color.LTGRAY);
        barPaint.setStrokeWidth(2 * density);
        rangePaint.setColor(Color.parseColor("#0099CC"));
        rangePaint.setStrokeWidth(4 * density);
    }

    private static int tickCount(float start, float end, float interval) {
        if (!(interval > 0)) return 0;
        return (int) Math.floor((end - start) / interval + 1e-4) + 1;
    }

    private void setTicks(float start, float end, float interval) {
        int count = tickCount(start, end, interval);
        if (count < 2) throw new IllegalArgumentException("tickCount less than 2; invalid tickCount.");
        tickStart = start;
        tickEnd = end;
        tickInterval = interval;
        leftIndex = 0;
        rightIndex = count - 1;
        changed();
    }

    public void setTickStart(float tickStart) {
        setTicks(tickStart, tickEnd, tickInterval);
    }

    public void setTickEnd(float tickEnd) {
        setTicks(tickStart, tickEnd, tickInterval);
    }

    public void setTickInterval(float tickInterval) {
        setTicks(tickStart, tickEnd, tickInterval);
    }

    private int getTickCount() {
        return tickCount(tickStart, tickEnd, tickInterval);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Puts the pins on the ticks nearest to the two values.
     */
    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        int left = Math.round((leftPinValue - tickStart) / tickInterval);
        int right = Math.round((rightPinValue - tickStart) / tickInterval);
        setRangePinsByIndices(left, right);
    }

    /**
     * This method is private in this stub but public in the library, so callers here can set the
     * pins only by value.
     */
    private void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        int count = getTickCount();
        if (leftPinIndex < 0 || rightPinIndex >= count || leftPinIndex > rightPinIndex)
            throw new IllegalArgumentException("Pin index out of range: " + leftPinIndex + ", " + rightPinIndex);
        leftIndex = leftPinIndex;
        rightIndex = rightPinIndex;
        changed();
    }

    /**
     * The tick value as plain text: "150" rather than "150.0".
     */
    private String pinValue(int index) {
        float value = tickStart + index * tickInterval;
        if (index == getTickCount() - 1 && value > tickEnd) value = tickEnd;
        return new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
    }

    private void changed() {
        invalidate();
        if (listener != null)
            listener.onRangeChangeListener(this, leftIndex, rightIndex, pinValue(leftIndex), pinValue(rightIndex));
    }

    // ---------------------------------------------------------------- drawing and dragging

    private float pad() {
        return 16 * density;
    }

    private float xOf(int index) {
        int count = Math.max(2, getTickCount());
        return pad() + (getWidth() - 2 * pad()) * index / (count - 1);
    }

    private int indexAt(float x) {
        int count = Math.max(2, getTickCount());
        float width = getWidth() - 2 * pad();
        if (width <= 0) return 0;
        int index = Math.round((x - pad()) / width * (count - 1));
        return Math.max(0, Math.min(count - 1, index));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (48 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        canvas.drawLine(pad(), y, getWidth() - pad(), y, barPaint);
        float l = xOf(leftIndex), r = xOf(rightIndex);
        canvas.drawLine(l, y, r, y, rangePaint);
        canvas.drawCircle(l, y, 8 * density, rangePaint);
        canvas.drawCircle(r, y, 8 * density, rangePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int index = indexAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = Math.abs(event.getX() - xOf(leftIndex)) <= Math.abs(event.getX() - xOf(rightIndex)) ? 0 : 1;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (dragging == 0 && index != leftIndex && index <= rightIndex) {
                    leftIndex = index;
                    changed();
                } else if (dragging == 1 && index != rightIndex && index >= leftIndex) {
                    rightIndex = index;
                    changed();
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) dragging = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = -1;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
