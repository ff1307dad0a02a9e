/*
 * Builds the passenger rows of a ticket form as styled TextViews. The constructor resolves colors
 * and sizes once from resources. composeAdult and composeBabyChild each call composeText to make a
 * row with a round colored badge and an add icon. They then tag the row with its position and
 * passenger class so it can be identified later. composeDivider makes a thin separator line to
 * place between rows.
 */
package com.bm.sc.bebasbayar.helper;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatTextView;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.widget.TextDrawable;
import com.bm.sc.util.android.ViewTagger;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class PassengerComposer {
    /**
     * Class tags stored on each row: one each for adult, child and infant.
     */
    public static final String ADULT_SUFFIX = "ADT";
    public static final String CHILD_SUFFIX = "CHD";
    public static final String INFANT_SUFFIX = "INF";

    /**
     * The pixel sizes below are resolved from dimension resources once and shared by every row
     * this instance builds.
     */
    final Activity activity;
    final int colorHeading, adultColor;
    final int childColor, infantColor;
    final int drawableWidth, drawableHeight;
    final int minHeight;
    final int textPadding;
    final int textPaddingLarge;
    final int drawablePadding;
    /**
     * One layout params object, full width and content height, is reused for every row.
     */
    final LinearLayout.LayoutParams params;

    public PassengerComposer(Activity activity) {
        this.activity = activity;
        Resources res = activity.getResources();
        adultColor = ResourcesCompat.getColor(res, R.color.colorPlaneTicketAdult, null);
        childColor = ResourcesCompat.getColor(res, R.color.colorPlaneTicketChild, null);
        infantColor = ResourcesCompat.getColor(res, R.color.colorPlaneTicketInfant, null);
        colorHeading = ResourcesCompat.getColor(res, R.color.colorHeading, null);
        minHeight = (int) res.getDimension(R.dimen.bb_defaultTextViewHeight);
        drawableWidth = (int) res.getDimension(R.dimen.bb_icon_tiny);
        drawableHeight = (int) res.getDimension(R.dimen.bb_icon_tiny);
        textPadding = (int) res.getDimension(R.dimen.bb_padding);
        textPaddingLarge = (int) res.getDimension(R.dimen.bb_xlarge_padding);
        drawablePadding = (int) res.getDimension(R.dimen.bb_half_padding);

        params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    }

    /**
     * The badge letter is always D, whatever cls holds. cls is only the key under which data is
     * stored in the bundle tagged on the row. A null cls or null data leaves that bundle empty.
     */
    public TextView composeAdult(int pos, String cls, boolean[] data) {
        String cl = "D";
        TextView text = composeText(pos, cl, R.string.plane_ticket_adult, adultColor);
        text.setLayoutParams(params);
        text.setAllCaps(true);
        Bundle bundle = new Bundle();
        if (cls != null && data != null) bundle.putBooleanArray(cls, data);

        ViewTagger.setTag(text, R.id.ticketing_passenger_position, pos);
        ViewTagger.setTag(text, R.id.ticketing_passenger_data, bundle);
        ViewTagger.setTag(text, R.id.ticketing_passenger_class, ADULT_SUFFIX);
        return text;
    }

    public TextView composeBabyChild(int pos, boolean isChild) {
        // Child rows get badge letter A and the child color; infant rows get B and the infant
        // color. Unlike adult rows, no data bundle is tagged.
        String cl = isChild ? "A" : "B";
        TextView text;
        text = composeText(pos, cl, isChild ? R.string.plane_ticket_child : R.string.plane_ticket_baby, isChild ? childColor : infantColor);

        text.setLayoutParams(params);
        text.setAllCaps(true);

        ViewTagger.setTag(text, R.id.ticketing_passenger_position, pos);
        ViewTagger.setTag(text, R.id.ticketing_passenger_class, isChild ? CHILD_SUFFIX : INFANT_SUFFIX);
        return text;
    }

    /**
     * position is zero-based and shown one-based. Position 0 gives badge cls plus 1 (for example
     * D1) and a label made of the prefix string followed by " 1".
     */
    private TextView composeText(int position, String cls, @StringRes int prefix, int color) {
        Drawable d = ContextCompat.getDrawable(activity, R.drawable.ic_add_circle_outline_black_36dp);
        // The cast assumes the add icon resource decodes to a BitmapDrawable. The icon is scaled
        // to 50 by 50 pixels and tinted with the primary color.
        Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, false));
        int primary = ResourcesCompat.getColor(activity.getResources(), R.color.colorPrimary, null);
        drawable.setColorFilter(primary, PorterDuff.Mode.SRC_ATOP);

        TextDrawable.IShapeBuilder txtDrawableBuilder = TextDrawable.builder().beginConfig().width(drawableWidth).height(drawableHeight).endConfig();
        TextDrawable txtDrawable = txtDrawableBuilder.buildRound(cls + (position + 1), color);

        AppCompatTextView text = new AppCompatTextView(new ContextThemeWrapper(activity, R.style.form_input));
        text.setAllCaps(false);
        int index = position + 1;
        text.setText(activity.getString(prefix, index) + " " + index);
        text.setGravity(Gravity.CENTER_VERTICAL);
        // The bottom padding uses the larger value.
        text.setPadding(textPadding, textPadding, textPadding, textPaddingLarge);
        text.setMinHeight(minHeight);
        text.setFocusable(false);
        text.setTextSize(13f);
        text.setCompoundDrawablePadding(drawablePadding);
        // The numbered badge goes on the left and the add icon on the right.
        text.setCompoundDrawablesWithIntrinsicBounds(txtDrawable, null, drawable, null);
        text.setTextColor(colorHeading);
        return text;
    }

    public View composeDivider() {
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(MATCH_PARENT, (int) activity.getResources().getDimension(R.dimen.bb_divider_thickness));
        // setMargins takes pixels, so these margins are not scaled by screen density.
        dividerParams.setMargins(16, 8, 16, 8);
        View divider = new View(activity);
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundResource(R.color.colorDivider);
        return divider;
    }
}
