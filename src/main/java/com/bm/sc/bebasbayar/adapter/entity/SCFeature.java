/*
 * Shows one feature shortcut as a FlexibleAdapter list item with an icon and a name. When given a
 * handler class, tapping the item opens that class through Affinity.launch from the hosting
 * Activity. Without a handler the tap goes to the holder's own listener.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class SCFeature extends AbstractFlexibleItem<SCFeature.SCFeatureViewHolder> {

    private String name;
    private int resId;
    private Class handler;

    /**
     * Without a handler, binding restores the holder's own default click listener.
     */
    public SCFeature(String name, int resId) {
        this(name, resId, null);
    }

    public SCFeature(String name, int resId, Class handler) {
        this.name = name;
        this.resId = resId;
        this.handler = handler;
    }

    @Override
    public boolean equals(Object o) {
        // Returns false for every argument, even the item itself.
        return false;
    }

    @Override
    public int hashCode() {
        // Depends only on the icon resource, so features that share an icon share a hash code.
        return resId;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.component_scfeature;
    }

    @Override
    public SCFeatureViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> flexibleAdapter) {
        return new SCFeatureViewHolder(view, flexibleAdapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> flexibleAdapter, SCFeatureViewHolder holder, int position, List<Object> payloads) {
        holder.scf_icon.setImageResource(resId);
        holder.scf_name.setText(name);
        // The listener is set on every bind because holders are reused across features.
        if (handler != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Throws ClassCastException if the view's context is not an Activity.
                    Activity activity = (Activity) v.getContext();
                    Affinity.launch(activity, handler);
                }
            });
        } else {
            // Replacing the listener matters when this holder last showed a feature that had a
            // handler.
            holder.itemView.setOnClickListener(holder);
        }
    }


    /**
     * Static nested class, so holders keep no reference to an item. The views are looked up once
     * here and filled on each bind.
     */
    static class SCFeatureViewHolder extends FlexibleViewHolder {

        private ImageView scf_icon;
        private TextView scf_name;

        SCFeatureViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            scf_icon = (ImageView) view.findViewById(R.id.scf_icon);
            scf_name = (TextView) view.findViewById(R.id.scf_name);
        }
    }
}
