/*
 * Wraps Android calls whose availability depends on the SDK level; most methods check
 * Build.VERSION.SDK_INT on each call and fall back to an older equivalent on earlier releases.
 * Only generateViewId keeps state, in a shared AtomicInteger counter. The HTML helpers go through
 * Html_fromHtml, which parses with line-break flags on API 24 and later and with the legacy parser
 * before that. Html_decode runs that parse twice.
 */
package com.bm.sc.util.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicInteger;

public class Compat {
    @SuppressLint("NewApi")
    public static int generateViewId() {
        // Below API 17 ids come from the shared counter. The value read before the increment is
        // returned, so with the counter starting at 1 the first ids are 1, 2, 3.
        if (Build.VERSION.SDK_INT < 17) {
            for (;;) {
                final int result = sNextGeneratedId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                // If another thread moved the counter since the get, the swap fails and the loop
                // reads again, so two callers cannot both take the same value. For result
                // 0x00FFFFFF the stored next value becomes 1, while 0x00FFFFFF is still returned.
                if (sNextGeneratedId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }
    }

    public static void setImageTintMode(ImageView imageView, @Nullable PorterDuff.Mode tintMode)
    {
        // Before API 21 ImageView has no tint-mode setter. The drawable is wrapped with
        // DrawableCompat, the mode is set on the wrapper, and the wrapper is put back on the view
        // so the mode applies when it draws.
        if (Build.VERSION.SDK_INT >= 21) {
            imageView.setImageTintMode(tintMode);
        } else {
            Drawable wrapped = DrawableCompat.wrap(imageView.getDrawable());
            DrawableCompat.setTintMode(wrapped, tintMode);
            imageView.setImageDrawable(wrapped);
        }
    }

    /**
     * Parses twice so that escaped markup is decoded as well. For example, "&amp;lt;b&amp;gt;"
     * gives the text "&lt;b&gt;" after the first pass and "<b>" after the second.
     */
    public static Spanned Html_decode(String s)
    {
        return Html_fromHtml(Html_fromHtml(s).toString());
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Spanned Html_decode_uN(String s, int flags)
    {
        // Same two-pass decode as Html_decode, but with caller-chosen flags on both passes; needs
        // API 24.
        return Html.fromHtml(Html.fromHtml(s, flags).toString(), flags);
    }

    private static Spanned Html_decode_lN(String s)
    {
        return Html_fromHtml_lN(Html_fromHtml_lN(s).toString());
    }

    public static Spanned Html_fromHtml(String source)
    {
        // On API 24 and later, each flag makes the named block elements end with one line break
        // instead of the legacy mode's two.
        if (Build.VERSION.SDK_INT >= 24) {
            return Html_fromHtml_uN(source, Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV | Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE);
        }
        return Html_fromHtml_lN(source);
    }

    public static Spanned Html_fromHtml(String source, Html.ImageGetter imageGetter) {
        if (Build.VERSION.SDK_INT >= 24) {
            // Same version split as the single-argument overload. The image getter resolves img
            // sources, and the null tag handler leaves unknown tags uninterpreted.
            return Html_fromHtml_uN(source, Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV | Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE, imageGetter);
        } else {
            return Html_fromHtml_lN(source, imageGetter);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Spanned Html_fromHtml_uN(String source, int separate_block_element)
    {
        return Html.fromHtml(source, separate_block_element);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Spanned Html_fromHtml_uN(String source, int separate_block_element, Html.ImageGetter imageGetter)
    {
        return Html.fromHtml(source, separate_block_element, imageGetter, null);
    }

    @SuppressWarnings("deprecation")
    private static Spanned Html_fromHtml_lN(String source)
    {
        return Html.fromHtml(source);
    }

    @SuppressWarnings("deprecation")
    private static Spanned Html_fromHtml_lN(String source, Html.ImageGetter imageGetter)
    {
        return Html.fromHtml(source, imageGetter, null);
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(View v, Drawable drawable)
    {
        if (Build.VERSION.SDK_INT >= 16) {
            setBackground_p16(v, drawable);
        } else {
            setBackground_l16(v, drawable);
        }
    }

    @TargetApi(16)
    private static void setBackground_p16(View v, Drawable drawable)
    {
        v.setBackground(drawable);
    }

    private static void setBackground_l16(View v, Drawable drawable)
    {
        v.setBackgroundDrawable(drawable);
    }

    public static void LayoutParam_setMarginStart(ViewGroup.MarginLayoutParams marginLayoutParams, int marginStart)
    {
        // Before API 17 there are no start or end margins, so start is written to leftMargin, as
        // in a left-to-right layout, and end likewise goes to rightMargin below.
        if (Build.VERSION.SDK_INT >= 17) {
            marginLayoutParams.setMarginStart(marginStart);
        } else {
            marginLayoutParams.leftMargin = marginStart;
        }
    }

    public static void LayoutParam_setMarginEnd(ViewGroup.MarginLayoutParams marginLayoutParams, int marginEnd)
    {
        if (Build.VERSION.SDK_INT >= 17) {
            marginLayoutParams.setMarginEnd(marginEnd);
        } else {
            marginLayoutParams.rightMargin = marginEnd;
        }
    }

    // Static Fields
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Throws a NullPointerException with no message for null and otherwise returns the argument,
     * so it can wrap an expression inline.
     */
    public static <T> T Objects_requireNonNull(T object) {
        if (object == null) {
            throw new NullPointerException();
        }

        return object;
    }
}
