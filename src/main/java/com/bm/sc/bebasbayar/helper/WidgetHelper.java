package com.bm.sc.bebasbayar.helper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.ui.widget.AbstractFormattedEditText;
import com.bm.sc.util.android.ViewTagger;
import com.bm.sc.util.common.Var;

/**
 * WidgetHelper
 * Class untuk simplifikasi method manipulasi widget
 */
public final class WidgetHelper {

    /**
     * Mengatur product id untuk view, dimaksudkan untuk support
     * proses pemilihan produk melalui kategori
     *
     * @param view       {@link View}
     * @param product_id {@link String}
     */
    public static void setProductIdTag (final View view, final String product_id, final CharSequence display) {
        ViewTagger.setTag (view, R.id.product_id, product_id);

        // show the display text on the widget
        if (view instanceof AbstractFormattedEditText) {
            ((AbstractFormattedEditText) view).setText (display);
        } else if (view instanceof TextView) {
            ((TextView) view).setText (display);
        }
    }

    /**
     * Mengatur icon produk pada view, dimaksudkan untuk support
     * proses pemilihan produk melalui kategori
     *
     * @param view {@link View}
     * @param item {@link ProdukListEntity}
     */
    public static void setProductIdDrawable (final TextView view, final ProdukListEntity item) {
        Drawable resource = null;

        //////////////////////////////////////////////////////////////////////////////////////////
        // 01. Set Drawable
        //////////////////////////////////////////////////////////////////////////////////////////
        if (item.getDrawable_res () != null) {
            resource = ContextCompat.getDrawable (view.getContext (), item.getDrawable_res ());
        } else if (item.getDrawable () != null) {
            resource = item.getDrawable ();
        }

        if (resource != null) {
            setProductIdDrawable (view, resource);
        }
    }

    public static void setProductIdDrawable (final ImageView view, final ProdukListEntity item) {
        // A resource id takes priority. If neither is set, the image is left as it was.
        if (item.getDrawable_res () != null) {
            view.setImageResource (item.getDrawable_res ());
        } else if (item.getDrawable () != null) {
            view.setImageDrawable (item.getDrawable ());
        }
    }

    /**
     * Mengatur icon produk pada view, dimaksudkan untuk support
     * proses pemilihan produk melalui kategori
     *
     * @param view {@link View}
     * @param resource {@link Drawable}
     */
    public static void setProductIdDrawable (final TextView view, final Drawable resource) {
        Resources resources = view.getContext ().getResources ();
        // The drawable must be a BitmapDrawable, or this cast throws ClassCastException.
        Bitmap icon = ((BitmapDrawable) resource).getBitmap ();

        int icon_width = resource.getIntrinsicWidth ();
        int icon_height = resource.getIntrinsicHeight ();
        int icon_size = (int) resources.getDimension (R.dimen.bb_icon_small);
        // The width is scaled to keep the aspect ratio at the target height. For example, a
        // 200×100 icon with a 48 px size becomes 96×48.
        int icon_width_resized = (int) ((double) (icon_width * icon_size) / (double) icon_height);

        // resize icon
        icon = Bitmap.createScaledBitmap (icon, icon_width_resized, icon_size, true);

        // create bitmap drawable from resized icon
        BitmapDrawable final_icon = new BitmapDrawable (resources, icon);

        // finalize icon set
        Drawable[] drawables = view.getCompoundDrawables ();
        // Only the left drawable is replaced. The top, right and bottom drawables stay as they
        // were.
        view.setCompoundDrawablesWithIntrinsicBounds (final_icon, drawables[1], drawables[2], drawables[3]);
    }

    /**
     * Remove product id tag from view
     *
     * @param view {@link View}
     */
    public static void removeProductIdTag (final View view) {
        ViewTagger.removeTag (view, R.id.product_id);

        // clear the displayed text
        if (view instanceof AbstractFormattedEditText) {
            ((AbstractFormattedEditText) view).clearText ();
        } else if (view instanceof TextView) {
            ((TextView) view).setText ("");
        }
    }

    /**
     * Mendapatkan product id yang disisipkan pada view
     * Dimaksudkan untuk support proses pemilihan produk melalui kategori
     *
     * @param view {@link View}
     */
    public static String getProductIdTag (final View view) {
        // An empty string stands for "no product selected" here.
        return getProductIdTag (view, "");
    }

    /**
     * Mendapatkan product id yang disisipkan pada view
     * Dimaksudkan untuk support proses pemilihan produk melalui kategori
     *
     * @param view {@link View}
     */
    public static String getProductIdTag (final View view, final String default_value) {
        return Var.toString (ViewTagger.getTag (view, R.id.product_id), default_value);
    }

    public static void setReadonly (final View view, final boolean state, final boolean is_focusable) {
        // set transparency
        view.setAlpha (state ? 0.25f : 1f);

        // Focusable mode only blocks focus and leaves the view enabled, so clicks still fire.
        // Otherwise the view is disabled. Each branch leaves the other property unchanged.
        if (is_focusable) {
            // set focusable
            view.setFocusable (!state);
            view.setFocusableInTouchMode (!state);
        } else {
            view.setEnabled (!state);
        }
    }
}
