/*
 * Shows one feature option as a FlexibleAdapter list item with an icon and a title. The item is
 * greyed out and not clickable unless the feature's id appears in the privilege list stored in the
 * app session. The session value is read again on each bind, so a change to the privileges shows
 * on the next bind. An enabled item with a handler class opens it through Affinity.launch when
 * tapped.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.app.Activity;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.util.common.Var;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.Arrays;
import java.util.List;

public class SCF_OptionEntity extends AbstractFlexibleItem<SCF_OptionEntity.ViewHolder> {
    /**
     * These are the icon drawable resource, the label, the class to open on tap (which may be
     * null) and the id that is matched against the privilege list.
     */
    int resid;
    String title;
    Class handler;
    String id_fitur;

    public SCF_OptionEntity(int resid, String title, Class handler, String id_fitur) {
        this.resid = resid;
        this.title = title;
        this.handler = handler;
        this.id_fitur = id_fitur;
    }

    @Override
    public boolean equals(Object obj) {
        return false;
    }

    @Override
    public SCF_OptionEntity.ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new SCF_OptionEntity.ViewHolder(view, adapter);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.component_scfeature_options;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, SCF_OptionEntity.ViewHolder holder, int position, List<Object> payloads) {
        AppSession session = new AppSession(holder.itemView.getContext());
        // The feature is enabled only if its id is in the colon-separated privilege list
        List<String> privileges = Arrays.asList(Var.toString(session.retrieve("prop:app:privilege"), "").split(":"));
        // Matching is exact: with privileges "a:b", id "b" is enabled while "ab" is not. A null
        // id_fitur never matches, because the split yields only strings.
        boolean enabled = privileges.contains(id_fitur);

        holder.icon.setImageResource(resid);
        holder.title.setText(title);
        if (enabled) {
            // Clearing the filter and resetting the text color matter because the holder may last
            // have shown a disabled item.
            holder.icon.setColorFilter(null);
            holder.title.setTextColor(ResourcesCompat.getColor(holder.icon.getResources(), R.color.Black, null));
        } else {
            int color = ResourcesCompat.getColor(holder.icon.getResources(), R.color.colorDisable, null);
            holder.icon.setColorFilter(color);
            holder.title.setTextColor(color);
        }
        // An enabled item without a handler is drawn as active but gets no click action.
        if (handler != null && enabled) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view's context must be an Activity, or the cast throws
                    // ClassCastException on tap.
                    Affinity.launch((Activity) v.getContext(), handler);
                }
            });
        } else holder.itemView.setOnClickListener(null);
    }

    /**
     * Inner (non-static) class, so each holder keeps a reference to the enclosing item instance
     * that created it.
     */
    public class ViewHolder extends FlexibleViewHolder {
        ImageView icon;
        TextView title;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            icon = (ImageView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
        }
    }
}
