// Stand-in for the TimelineView library (com.github.vipulasri, not served here): a vertical timeline
// cell that draws its marker in the middle with a line above it (start line) and below it (end line).
package com.github.vipulasri.timelineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Line types: NORMAL (both lines), START (no start line), END (no end line), ONLYONE (no line).
 */
public class TimelineView extends View {

    public static final int NORMAL = 0;
    public static final int START = 1;
    public static final int END = 2;
    public static final int ONLYONE = 3;

    private final Paint startPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint endPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable marker;
    private final int markerSize;
    private final float lineWidth;
    private boolean drawStartLine = true;
    private boolean drawEndLine = true;

    public TimelineView(Context context) {
        this(context, null);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Unlike the library's view, which reads its marker, marker size, line width and line colors
     * from the XML attributes, this stub passes the AttributeSet only to View and always starts
     * from a gray 20dp marker and gray 2dp lines.
     */
    public TimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        markerSize = (int) (20 * density);
        lineWidth = 2 * density;
        startPaint.setColor(Color.GRAY);
        endPaint.setColor(Color.GRAY);
        markerPaint.setColor(Color.GRAY);
    }

    /**
     * The line type of row position in a list of total rows.
     */
    public static int getTimeLineViewType(int position, int total) {
        if (total == 1) return ONLYONE;
        if (position == 0) return START;
        if (position == total - 1) return END;
        return NORMAL;
    }

    public void initLine(int viewType) {
        drawStartLine = viewType != START && viewType != ONLYONE;
        drawEndLine = viewType != END && viewType != ONLYONE;
        invalidate();
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
        invalidate();
    }

    public void setStartLine(int color, int viewType) {
        startPaint.setColor(color);
        initLine(viewType);
    }

    public void setEndLine(int color, int viewType) {
        endPaint.setColor(color);
        initLine(viewType);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = markerSize + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(markerSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        int size = Math.min(markerSize, Math.min(w, h));
        int cx = getPaddingLeft() + w / 2;
        int cy = getPaddingTop() + h / 2;
        int top = cy - size / 2, bottom = top + size;
        if (drawStartLine) canvas.drawRect(cx - lineWidth / 2, 0, cx + lineWidth / 2, top, startPaint);
        if (drawEndLine) canvas.drawRect(cx - lineWidth / 2, bottom, cx + lineWidth / 2, getHeight(), endPaint);
        if (marker != null) {
            marker.setBounds(cx - size / 2, top, cx - size / 2 + size, bottom);
            marker.draw(canvas);
        } else {
            canvas.drawCircle(cx, cy, size / 2f, markerPaint);
        }
    }
}
