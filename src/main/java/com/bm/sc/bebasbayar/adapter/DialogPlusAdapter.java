/*
 * Backs a dialog's option list with a ListView-style adapter, showing each DialogPlusOption's
 * text, icon and optional subtext in an inflated row. Rows are recycled: the holder built for a
 * new row is stored on the view and fetched again when that view comes back as convertView.
 */
package com.bm.sc.bebasbayar.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.DialogPlusOption;
import com.bm.sc.util.android.ViewTagger;

import java.util.ArrayList;

public class DialogPlusAdapter extends android.widget.BaseAdapter {
    private Activity activity;
    private final ArrayList<DialogPlusOption> collection;

    public DialogPlusAdapter(Activity activity, ArrayList<DialogPlusOption> collection) {
        this.activity = activity;
        this.collection = collection;
    }

    @Override
    public int getCount() {
        return collection.size();
    }

    @Override
    public Object getItem(int position) {
        return collection.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.component_dialog_plus_content, null);
            holder = new ViewHolder(convertView);
            // The holder is kept under R.id.adapter_view_attach so a reused view skips the
            // findViewById lookups.
            ViewTagger.setTag(convertView, R.id.adapter_view_attach, holder);
        } else
            holder = ((ViewHolder) ViewTagger.getTag(convertView, R.id.adapter_view_attach));
        final DialogPlusOption option = ((DialogPlusOption) getItem(position));
        holder.text.setText(option.getText());
        holder.drawable.setImageResource(option.getRes_id());
        // Recycling makes the else branch needed: without clearing and hiding, a row reused for an
        // option with no subtext would show the previous option's subtext.
        if (option.getSubtext() != null) {
            holder.subtext.setText(option.getSubtext());
            holder.subtext.setVisibility(View.VISIBLE);
        } else {
            holder.subtext.setText("");
            holder.subtext.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class ViewHolder {
        TextView text, subtext;
        ImageView drawable;

        public ViewHolder(View root) {
            text = (TextView) root.findViewById(R.id.cdp_text);
            subtext = (TextView) root.findViewById(R.id.cdp_subtext);
            drawable = (ImageView) root.findViewById(R.id.cdp_drawable);
        }
    }
}
