/*
 * Newton's-cradle loading animation that runs only while the view is attached: it starts after
 * inflation and on attach, and stops on detach.
 */
package com.bm.sc.bebasbayar.ui.widget;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;

import com.bm.sc.bebasbayar.R;
import com.victor.loading.newton.NewtonCradleLoading;

public class NewtonCradleWrapper extends NewtonCradleLoading
{
    public NewtonCradleWrapper(Context context) {
        super(context);
    }

    public NewtonCradleWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewtonCradleWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onFinishInflate runs only when the view is inflated from XML, so a view built in code
        // keeps the library's default colours.
        setLoadingColor(ResourcesCompat.getColor(getResources(), R.color.colorSecondary, null));
        setStrokeColor(ResourcesCompat.getColor(getResources(), R.color.colorSecondaryTranslucent, null));
        start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping before the superclass detaches ends the animation before the view leaves the
        // window.
        stop();
        super.onDetachedFromWindow();
    }
}
