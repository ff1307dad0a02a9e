/*
 * Builds one styled text from an ordered list of parts: display walks the list, appends each
 * part's text to a SpannableStringBuilder and covers exactly that part's characters with one span
 * per non-default setting, then sets the result as the view's text. Parts are made through
 * Piece.Builder, whose values are copied into a Piece where only the text can later be replaced.
 * Adding a part or changing its text shows only once display runs again.
 */
package com.bm.sc.bebasbayar.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A TextView whose text is a row of pieces, each with its own colour, size and style. Pieces are
 * added with addPiece and shown by display(); a piece's text can be changed later through
 * getPiece(i).setText followed by display().
 */
public class BabushkaText extends AppCompatTextView {

    private final List<Piece> pieces = new ArrayList<>();

    public BabushkaText(Context context) {
        super(context);
    }

    public BabushkaText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BabushkaText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addPiece(Piece piece) {
        pieces.add(piece);
    }

    public Piece getPiece(int index) {
        // An index out of range gives null instead of throwing, so callers must check; with two
        // pieces, getPiece(2) returns null.
        if (index < 0 || index >= pieces.size()) return null;
        return pieces.get(index);
    }

    /**
     * Joins the pieces into the shown text.
     */
    public void display() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (Piece piece : pieces) {
            // start and end bracket only the text just appended; pieces "Rp" and "10.000" get the
            // ranges 0 to 2 and 2 to 8.
            int start = builder.length();
            builder.append(piece.text);
            int end = builder.length();
            // An empty piece adds no characters, so it is skipped and gets no spans.
            if (start == end) continue;

            // Spans are set only for values that differ from the Builder defaults, and
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps each span from growing over the next piece's text
            // appended at its end.
            if (piece.textColor != null)
                builder.setSpan(new ForegroundColorSpan(piece.textColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (piece.backgroundColor != null)
                builder.setSpan(new BackgroundColorSpan(piece.backgroundColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (piece.textSizeRelative != 1f)
                builder.setSpan(new RelativeSizeSpan(piece.textSizeRelative), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (piece.style != Typeface.NORMAL)
                builder.setSpan(new StyleSpan(piece.style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (piece.superscript)
                builder.setSpan(new SuperscriptSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (piece.subscript)
                builder.setSpan(new SubscriptSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The builder is made fresh on every call, so a text changed through setText is picked up
        // and spans from an earlier call are not carried over.
        setText(builder);
    }

    /**
     * One styled part of the text.
     */
    public static class Piece {
        private String text;
        /**
         * The colours are boxed so that null can mean unset while any int, 0 included, stays a
         * valid chosen colour.
         */
        private final Integer textColor;
        private final Integer backgroundColor;
        private final float textSizeRelative;
        private final int style;
        private final boolean superscript;
        private final boolean subscript;

        private Piece(Builder builder) {
            this.text = builder.text;
            this.textColor = builder.textColor;
            this.backgroundColor = builder.backgroundColor;
            this.textSizeRelative = builder.textSizeRelative;
            this.style = builder.style;
            this.superscript = builder.superscript;
            this.subscript = builder.subscript;
        }

        public String getText() {
            return text;
        }

        /**
         * Takes effect on the next display().
         */
        public void setText(String text) {
            // Null becomes an empty string, as in the Builder, so getText never returns null and
            // display skips the piece.
            this.text = text == null ? "" : text;
        }

        public static class Builder {
            private final String text;
            private Integer textColor = null;
            private Integer backgroundColor = null;
            private float textSizeRelative = 1f;
            private int style = Typeface.NORMAL;
            private boolean superscript = false;
            private boolean subscript = false;

            public Builder(String text) {
                this.text = text == null ? "" : text;
            }

            public Builder textColor(int color) {
                this.textColor = color;
                return this;
            }

            public Builder backgroundColor(int color) {
                this.backgroundColor = color;
                return this;
            }

            /**
             * A factor of the view's text size, e.g. 0.8f.
             */
            public Builder textSizeRelative(float size) {
                this.textSizeRelative = size;
                return this;
            }

            /**
             * A Typeface style such as Typeface.BOLD.
             */
            public Builder style(int style) {
                this.style = style;
                return this;
            }

            public Builder superscript() {
                this.superscript = true;
                return this;
            }

            public Builder subscript() {
                this.subscript = true;
                return this;
            }

            /**
             * The Piece copies the builder's current values, so changing the builder afterwards
             * does not alter pieces already built.
             */
            public Piece build() {
                return new Piece(this);
            }
        }
    }
}
