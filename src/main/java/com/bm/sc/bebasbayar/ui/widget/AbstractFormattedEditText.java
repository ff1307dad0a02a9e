/*
 * Base for edit texts whose subclasses set themselves up in init, which every constructor calls,
 * and report their content through getValue.
 */
package com.bm.sc.bebasbayar.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public abstract class AbstractFormattedEditText extends AppCompatEditText {

    public AbstractFormattedEditText(Context context) {
        super(context);
        init();
    }

    public AbstractFormattedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AbstractFormattedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Runs inside the superclass constructor, before a subclass's own field initializers, so it
     * cannot rely on those fields being set.
     */
    abstract void init();

    public abstract String getValue();

    public void clearText() {
        this.setText("");
    }
}
