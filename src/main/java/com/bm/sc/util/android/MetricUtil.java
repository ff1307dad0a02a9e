/*
 * Converts between pixels and density-independent units using the display metrics: density for dp,
 * and scaledDensity for sp, which also follows the user's font scale.
 */
package com.bm.sc.util.android;

import android.content.Context;
import android.support.annotation.DimenRes;

public class MetricUtil {
    /**
     * The int overloads treat the argument as a dimension resource id and read it in pixels first.
     * A plain number therefore needs to be passed as a float, for example 16f.
     */
    public static float dpFromPx(Context context, @DimenRes int viewSize)
    {
        return dpFromPx(context, context.getResources().getDimension(viewSize));
    }

    public static float dpFromPx(Context context, float viewSize)
    {
        return viewSize / context.getResources().getDisplayMetrics().density;
    }

    public static float spFromPx(Context context, @DimenRes int viewSize)
    {
        return spFromPx(context, context.getResources().getDimension(viewSize));
    }

    public static float spFromPx(Context context, float viewSize)
    {
        return viewSize / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static float pxFromDp(Context context, @DimenRes int viewSize)
    {
        // getDimension already returns pixels, so the resource value is returned without
        // conversion.
        return context.getResources().getDimension(viewSize);
    }

    public static float pxFromDp(Context context, float viewSize)
    {
        // With density 2.0, 10 dp gives 20 px.
        return viewSize * context.getResources().getDisplayMetrics().density;
    }

    public static float pxFromSp(Context context, @DimenRes int viewSize)
    {
        return context.getResources().getDimension(viewSize);
    }

    public static float pxFromSp(Context context, float viewSize)
    {
        return viewSize * context.getResources().getDisplayMetrics().scaledDensity;
    }
}
