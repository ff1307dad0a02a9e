/*
 * Draws a filled oval or rounded rectangle in one colour and centres a short text on it with a
 * separate paint. A Builder collects size, text colour, font size, bold and upper-casing settings.
 * The same object serves as both the shape step and the config step, so beginConfig and endConfig
 * only switch the interface the caller sees. Each build call passes the builder's current settings
 * to the constructor, which copies them, so later changes to the builder leave drawables already
 * built as they are.
 */
package com.bm.sc.bebasbayar.ui.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

import java.util.Arrays;

/**
 * A filled shape (circle or rounded rectangle) with a short text centred on it, used as a letter
 * badge. Built through builder(), optionally configured between beginConfig() and endConfig():
 * <pre>TextDrawable.builder().beginConfig().fontSize(20).bold().endConfig().buildRound("AB", color)</pre>
 * Without a width and height the drawable takes the bounds it is given.
 */
public class TextDrawable extends ShapeDrawable {

    /**
     * Separate from getPaint(), which fills the shape; this paint draws only the text.
     */
    private final Paint textPaint;
    private final String text;
    /**
     * -1 (the builder default) means no fixed size: draw uses the bounds, and the intrinsic size
     * getters report -1, which Drawable treats as having no intrinsic size.
     */
    private final int width;
    private final int height;
    private final int fontSize;

    private TextDrawable(Builder builder, Shape shape, String text, int color) {
        super(shape);
        this.width = builder.width;
        this.height = builder.height;
        this.fontSize = builder.fontSize;
        // Upper-casing uses the default locale; a null text becomes "" and draws nothing visible.
        this.text = text == null ? "" : (builder.toUpperCase ? text.toUpperCase() : text);

        getPaint().setColor(color);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(builder.textColor);
        textPaint.setFakeBoldText(builder.bold);
        textPaint.setTypeface(builder.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        int w = width < 0 ? r.width() : width;
        int h = height < 0 ? r.height() : height;
        // The translate lets the text be placed relative to the bounds' top-left corner; restoring
        // to the saved count undoes it, so later drawing on the same canvas is not shifted.
        int save = canvas.save();
        canvas.translate(r.left, r.top);
        // With no font size set, an 80x60 area gets 60 / 2 = 30 px text.
        textPaint.setTextSize(fontSize < 0 ? Math.min(w, h) / 2f : fontSize);
        // ascent is negative, so this moves the baseline down by half the glyph height: with h =
        // 100, ascent -37 and descent 10, y = 50 + 13.5 = 63.5. The glyphs are then centred
        // vertically, while Align.CENTER at w / 2 centres them horizontally.
        float y = h / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, w / 2f, y, textPaint);
        canvas.restoreToCount(save);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    public interface IConfigBuilder {
        IConfigBuilder width(int width);

        IConfigBuilder height(int height);

        IConfigBuilder textColor(int color);

        /**
         * Text size in pixels; by default half the smaller side.
         */
        IConfigBuilder fontSize(int size);

        IConfigBuilder bold();

        IConfigBuilder toUpperCase();

        IShapeBuilder endConfig();
    }

    public interface IShapeBuilder {
        IConfigBuilder beginConfig();

        TextDrawable buildRound(String text, int color);

        /**
         * radius is the corner radius in pixels.
         */
        TextDrawable buildRoundRect(String text, int color, int radius);
    }

    /**
     * Defaults are white text sized to the bounds, normal weight and the text as given.
     */
    private static class Builder implements IConfigBuilder, IShapeBuilder {
        private int width = -1;
        private int height = -1;
        private int textColor = Color.WHITE;
        private int fontSize = -1;
        private boolean bold = false;
        private boolean toUpperCase = false;

        @Override
        public IConfigBuilder width(int width) {
            this.width = width;
            return this;
        }

        @Override
        public IConfigBuilder height(int height) {
            this.height = height;
            return this;
        }

        @Override
        public IConfigBuilder textColor(int color) {
            this.textColor = color;
            return this;
        }

        @Override
        public IConfigBuilder fontSize(int size) {
            this.fontSize = size;
            return this;
        }

        @Override
        public IConfigBuilder bold() {
            this.bold = true;
            return this;
        }

        @Override
        public IConfigBuilder toUpperCase() {
            this.toUpperCase = true;
            return this;
        }

        @Override
        public IShapeBuilder endConfig() {
            return this;
        }

        @Override
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, new OvalShape(), text, color);
        }

        @Override
        public TextDrawable buildRoundRect(String text, int color, int radius) {
            // RoundRectShape takes an x and a y radius for each of the four corners, so all eight
            // get the same value; null inset and inner radii give a solid shape.
            float[] radii = new float[8];
            Arrays.fill(radii, radius);
            return new TextDrawable(this, new RoundRectShape(radii, null, null), text, color);
        }
    }
}
