package com.bm.sc.bebasbayar.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Edit text for ids and numbers that may be shown in groups, such as "5123-4567-8901" or
 * "0812 3456 789". getValue gives the text without those separators; letters are kept, so
 * alphanumeric user ids come back whole.
 */
public class SerialEditText extends AbstractFormattedEditText {

    public SerialEditText(Context context) {
        super(context);
    }

    public SerialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SerialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    void init() {
        // Nothing to set up: the text is kept as typed or set.
    }

    /**
     * The text with group separators (spaces and dashes) removed.
     */
    @Override
    public String getValue() {
        return getText() == null ? "" : getText().toString().replaceAll("[\\s\\-]", "");
    }
}
