/*
 * Horizontal three-step progress bar made of three equal-width cells for the left, middle and
 * right steps, each inflated from the same icon-and-text layout. init reads optional XML
 * attributes for the icons, texts and starting step, adds the cells, then applies those values
 * through the same setters callers use. setCurrent_position marks one step as current: its icon
 * and text show at full opacity with the bold font, while the other two drop to half opacity with
 * the regular font. The setters work on view fields assigned in init, so init must run first.
 */
package com.bm.sc.bebasbayar.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntDef;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.util.common.Var;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class DCStepper extends LinearLayout {

    /**
     * Text and icon views of the three cells, assigned in init and updated by the setters.
     */
    private TextView stepper_left_text, stepper_middle_text, stepper_right_text;
    private ImageView stepper_left_icon, stepper_middle_icon, stepper_right_icon;

    /**
     * Starts as -1, which equals LEFT.
     */
    @StepPosition
    private int current_position = -1;

    public static final int LEFT = -1;
    public static final int MIDDLE = 0;
    public static final int RIGHT = 1;

    /**
     * Limits annotated ints to the three positions for lint checks; at runtime any int still
     * passes.
     */
    @IntDef({LEFT, MIDDLE, RIGHT})
    public @interface StepPosition {
    }

    @StepPosition
    public int getCurrent_position() {
        return current_position;
    }

    /**
     * Each cell is checked against the new value separately, so a value outside LEFT, MIDDLE and
     * RIGHT leaves all three dimmed and in the regular font.
     */
    public void setCurrent_position(@StepPosition int current_position) {
        this.current_position = current_position;
        ViewCompat.setAlpha(stepper_left_icon, current_position == LEFT ? 1 : 0.5f);
        ViewCompat.setAlpha(stepper_left_text, current_position == LEFT ? 1 : 0.5f);
        CalligraphyUtils.applyFontToTextView(getContext(), stepper_left_text, getContext().getString(current_position == LEFT ? R.string.font_bold : R.string.font_reguler));
        ViewCompat.setAlpha(stepper_middle_icon, current_position == MIDDLE ? 1 : 0.5f);
        ViewCompat.setAlpha(stepper_middle_text, current_position == MIDDLE ? 1 : 0.5f);
        CalligraphyUtils.applyFontToTextView(getContext(), stepper_middle_text, getContext().getString(current_position == MIDDLE ? R.string.font_bold : R.string.font_reguler));
        ViewCompat.setAlpha(stepper_right_icon, current_position == RIGHT ? 1 : 0.5f);
        ViewCompat.setAlpha(stepper_right_text, current_position == RIGHT ? 1 : 0.5f);
        CalligraphyUtils.applyFontToTextView(getContext(), stepper_right_text, getContext().getString(current_position == RIGHT ? R.string.font_bold : R.string.font_reguler));
    }

    /**
     * Positions other than the three constants are ignored.
     */
    public void setStepperIcon(@StepPosition int position, @DrawableRes int icon) {
        if (position == LEFT) {
            stepper_left_icon.setImageResource(icon);
        } else if (position == MIDDLE) {
            stepper_middle_icon.setImageResource(icon);
        } else if (position == RIGHT) {
            stepper_right_icon.setImageResource(icon);
        }
    }

    public void setStepperText(@StepPosition int position, String text) {
        if (position == LEFT) {
            stepper_left_text.setText(text);
        } else if (position == MIDDLE) {
            stepper_middle_text.setText(text);
        } else if (position == RIGHT) {
            stepper_right_text.setText(text);
        }
    }

    /**
     * Null attributes make init use its defaults: the washed launcher icon, no text and step -1.
     */
    public DCStepper(Context context) {
        super(context);
        init(null);
    }

    public DCStepper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // The dimension is cut to whole pixels and applied only on the outer edges of the left and
        // right cells.
        int padding = (int) getResources().getDimension(R.dimen.bb_padding);
        // With a weight sum of 3 and a weight of 1 per cell, each cell gets a third of the width.
        setWeightSum(3f);
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.color.colorAccent);
        int stepper_number = -1;
        int stepper_left_icon = R.drawable.ic_launcher_washed;
        String stepper_left_text = null;
        int stepper_middle_icon = R.drawable.ic_launcher_washed;
        String stepper_middle_text = null;
        int stepper_right_icon = R.drawable.ic_launcher_washed;
        String stepper_right_text = null;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DCStepper);
            // A missing stepper_number keeps -1, so the left step starts as current.
            stepper_number = a.getInt(R.styleable.DCStepper_stepper_number, -1);
            stepper_left_icon = a.getResourceId(R.styleable.DCStepper_stepper_left_icon, R.drawable.ic_launcher_washed);
            stepper_middle_icon = a.getResourceId(R.styleable.DCStepper_stepper_middle_icon, R.drawable.ic_launcher_washed);
            stepper_right_icon = a.getResourceId(R.styleable.DCStepper_stepper_right_icon, R.drawable.ic_launcher_washed);
            // getString gives null when the attribute is absent; that null goes to Var.toString
            // together with "-" below.
            stepper_left_text = a.getString(R.styleable.DCStepper_stepper_left_text);
            stepper_middle_text = a.getString(R.styleable.DCStepper_stepper_middle_text);
            stepper_right_text = a.getString(R.styleable.DCStepper_stepper_right_text);
            // Returns the TypedArray to the framework; it must not be read after this call.
            a.recycle();
        }
        // Inflated without a parent, so any layout params on widget_stepper's root are dropped and
        // the params built below apply instead.
        View left = inflate(getContext(), R.layout.widget_stepper, null);
        left.setPadding(padding, 0, 0, 0);
        this.stepper_left_icon = (ImageView) left.findViewById(R.id.stepper_icon);
        this.stepper_left_text = (TextView) left.findViewById(R.id.stepper_text);
        View middle = inflate(getContext(), R.layout.widget_stepper, null);
        this.stepper_middle_icon = (ImageView) middle.findViewById(R.id.stepper_icon);
        this.stepper_middle_text = (TextView) middle.findViewById(R.id.stepper_text);
        View right = inflate(getContext(), R.layout.widget_stepper, null);
        right.setPadding(0, 0, padding, 0);
        this.stepper_right_icon = (ImageView) right.findViewById(R.id.stepper_icon);
        this.stepper_right_text = (TextView) right.findViewById(R.id.stepper_text);

        // A zero width combined with weight lets the weights alone divide the row.
        LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1f;
        params.gravity = Gravity.CENTER;
        addView(left, params);
        addView(middle, params);
        addView(right, params);
        // Runs only after the view fields above are set, since these setters dereference them.
        setStepperIcon(LEFT, stepper_left_icon);
        setStepperText(LEFT, Var.toString(stepper_left_text, "-"));
        setStepperIcon(MIDDLE, stepper_middle_icon);
        setStepperText(MIDDLE, Var.toString(stepper_middle_text, "-"));
        setStepperIcon(RIGHT, stepper_right_icon);
        setStepperText(RIGHT, Var.toString(stepper_right_text, "-"));
        // Applied last, so the highlight covers the icons and texts just set.
        setCurrent_position(stepper_number);
    }
}
