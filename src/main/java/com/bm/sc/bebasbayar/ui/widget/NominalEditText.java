/*
 * Number field that rewrites its own text after every edit. The watcher keeps only the digits,
 * formats them with Locales.money, writes the result back and then calls each registered listener.
 * The isEditing flag marks that rewrite so the edit it causes is skipped. getValue reads the plain
 * digits back out of the formatted text.
 */
package com.bm.sc.bebasbayar.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;

import java.util.ArrayList;
import java.util.List;

public class NominalEditText extends AbstractFormattedEditText
{
    private boolean isEditing = false;
    private List<OnTextChangedListener> listeners;

    public NominalEditText(Context context) {
        super(context);
    }

    public NominalEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NominalEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public String getValue()
    {
        // Every non-digit is dropped, for example "1.500" gives "1500", and an empty field gives
        // "".
        return getText().toString().replaceAll("[^\\d]", "");
    }

    @Override
    void init()
    {
        listeners = new ArrayList<>();
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Only digits and '.' can be typed, and the watcher strips the '.' again on the next
        // rewrite.
        setKeyListener(DigitsKeyListener.getInstance("0123456789."));

        addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                // s.replace below fires this watcher again, and the flag turns that nested call
                // into a no-op so the formatting does not recurse.
                if(!isEditing()){
                    setEditing(true);

                    String content = Locales.money(Var.toInt(s.toString().replaceAll("[^\\d]", ""), 0), "");
                    s.replace(0, s.length(), content);
                    // Listeners run while the flag is still set, so any text they change is not
                    // reformatted.
                    for(OnTextChangedListener listener : listeners)
                        listener.onTextChanged(NominalEditText.this, s);

                    setEditing(false);
                }
            }
        });
    }

    public boolean isEditing() {
        return isEditing;
    }

    public void setEditing(boolean editing) {
        this.isEditing = editing;
    }

    public void addOnTextChangedListener(OnTextChangedListener listener){
        listeners.add(listener);
    }

    public interface OnTextChangedListener
    {
        void onTextChanged(NominalEditText editText, Editable s);
    }
}
