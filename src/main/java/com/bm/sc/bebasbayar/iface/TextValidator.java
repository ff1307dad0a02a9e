/*
 * Binds one EditText at construction; is_valid runs the subclass's check_validity on that stored
 * field on every call.
 */
package com.bm.sc.bebasbayar.iface;

import android.widget.EditText;

public abstract class TextValidator {
    private EditText editText = null;
    public TextValidator(EditText pEditText) {
        this.editText = pEditText;
    }
    public boolean is_valid() {
        return check_validity(editText);
    }
    public abstract boolean check_validity(EditText pEditText);
}
