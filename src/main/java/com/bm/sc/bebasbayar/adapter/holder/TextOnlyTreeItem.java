/*
 * Shows one numbered text line in a tree: a rounded-rectangle badge with the index and a period,
 * then the text, both in the node's color.
 */
package com.bm.sc.bebasbayar.adapter.holder;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.ui.widget.TextDrawable;
import com.unnamed.b.atv.model.TreeNode;

public class TextOnlyTreeItem extends TreeNode.BaseNodeViewHolder<TextOnlyTreeItem.IndexedText> {

    public TextOnlyTreeItem(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, IndexedText value) {
        // The badge uses corner radius 10 and the same color as the text.
        final Drawable number = TextDrawable.builder().buildRoundRect(String.valueOf(value.index) + ". ", value.color, 10);

        final TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setText(value.text);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(value.color);
        tv.setCompoundDrawablesWithIntrinsicBounds(number, null, null, null);
        // setTextSize with a plain float uses scaled pixels, so 14 follows the user's font scale.
        tv.setTextSize(14);

        return tv;
    }

    /**
     * Value carried by each TreeNode; SearchTreeItemHolder numbers these from 1.
     */
    public static class IndexedText {
        int index;
        String text;
        int color;

        public IndexedText(int index, String text, int color) {
            this.index = index;
            this.text = text;
            this.color = color;
        }
    }
}
