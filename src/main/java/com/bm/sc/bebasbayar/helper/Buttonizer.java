package com.bm.sc.bebasbayar.helper;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.util.android.ViewTagger;
import com.bm.sc.util.common.Var;

/**
 * Shows a button as busy or disabled by lowering its alpha by 0.5 and keeping the previous alpha
 * and title in view tags, so that reset can restore them.
 */
public class Buttonizer {

    private final static float ALPHA_DECREMENT = 0.5f; // alpha decrement of disabled view. ENABLED - ALPHA_DECREMENT = DISABLED

    private final static int TITLE_TAGGER = R.id.buttonizer_tag_title;  // used to save the title
    private final static int BG_TAGGER = R.id.buttonizer_tag_bg;        // used to save the alpha value of the background

    public static void loading(Button button) {
        loading(button, "loading...");
    }

    public static void loading(ImageButton button) {

        Float alpha = ViewCompat.getAlpha(button);
        ViewTagger.setTag(button, BG_TAGGER, alpha);

        // For example, an alpha of 1.0 becomes 0.5.
        alpha -= ALPHA_DECREMENT;

        ViewCompat.setAlpha(button, alpha);
        button.setEnabled(false);
    }

    public static void loading(Button button, String loading_text) {

        // Note, everytime this function is fired, in fact it re-save the new text of the button to TITLE_TAGGER,
        // there vulnerable of saving the wrong value it you use-it more than once.

        String current_button_title = button.getText().toString();
        Float alpha = ViewCompat.getAlpha(button);

        ViewTagger.setTag(button, TITLE_TAGGER, current_button_title);
        ViewTagger.setTag(button, BG_TAGGER, alpha);

        alpha -= ALPHA_DECREMENT;   //fade the bg

        // decrease the alpha
        ViewCompat.setAlpha(button, alpha);
        button.setText(loading_text);
        button.setEnabled(false);
    }

    public static void disable(Button button) {

        disable_view(button);
    }

    public static void disable(ImageButton button) {

        disable_view(button);
    }

    /**
     * Only the alpha is tagged here, not the title, so reset(Button) after this keeps the current
     * text unless an earlier loading call left a title tag.
     */
    private static void disable_view(View view) {

        Float alpha = ViewCompat.getAlpha(view);
        ViewTagger.setTag(view, BG_TAGGER, alpha);

        alpha -= ALPHA_DECREMENT; //fade the bg

        // decrease the alpha
        ViewCompat.setAlpha(view, alpha);
        view.setEnabled(false);
    }

    /**
     * The title is restored only if a non-empty String was tagged, and the alpha only if a Float
     * was. The button is always enabled, even if it was never marked as loading.
     */
    public static void reset(Button button) {

        // get the original text of the button from TITLE_TAGGER
        Object title_holder = ViewTagger.getTag(button, TITLE_TAGGER);

        String title = "";
        if (title_holder instanceof String && (title = Var.toString(title_holder, "")).isEmpty() == false)
            button.setText(title);  // set the original title back

        // retrieve the alpha value from BG_TAGGER
        Object alpha_holder = ViewTagger.getTag(button, BG_TAGGER);
        Float alpha;
        if (alpha_holder instanceof Float) {
            alpha = (Float) alpha_holder;

            // set alpha value
            ViewCompat.setAlpha(button, alpha);
        }
        button.setEnabled(true);
    }

    public static void reset(ImageButton button) {

        // retrieve the alpha value from BG_TAGGER
        Object alphaHolder = ViewTagger.getTag(button, BG_TAGGER);
        Float alpha;

        if (alphaHolder instanceof Float) {
            alpha = (Float) alphaHolder;

            // set alpha value
            ViewCompat.setAlpha(button, alpha);
        }

        button.setEnabled(true);
    }
}
