/*
 * Image view that sizes its height to keep the drawable's aspect ratio at whatever width it is
 * given.
 */
package com.bm.sc.bebasbayar.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class AspectImageView extends AppCompatImageView {
    public AspectImageView(Context context) {
        super(context);
    }

    public AspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = this.getDrawable();

        if (d != null) {
            // keep the drawable's aspect ratio at the measured width
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The math is integer, and it multiplies before dividing: a 200x100 drawable at width
            // 400 gives 100*400/200 = 200.
            int height = d.getIntrinsicHeight() * width / d.getIntrinsicWidth();
            this.setMeasuredDimension(width, height);
        } else {
            // With no drawable, the normal ImageView measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
