/*
 * Shows notification channels as a list where each row shows whether that channel is on or off. A
 * static map turns channel codes into display string resources. toggleNotification flips an
 * entity's flag and redraws the list. getCollection exposes the same live list, so callers read
 * back whatever the user changed. Rows reuse a shared product-row layout, with the parts that
 * don't apply hidden.
 */
package com.bm.sc.bebasbayar.adapter;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.util.android.ViewTagger;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationPreferenceAdapter extends android.widget.BaseAdapter {

    /**
     * Keys are channel codes (EMAIL, SMS, IM, GCM) and values are string resource ids for their
     * labels.
     */
    private static final HashMap<String, Integer> NOTIF_MAP = new HashMap<>();

    static {
        NOTIF_MAP.put("EMAIL", R.string.detail_notification_email);
        NOTIF_MAP.put("SMS", R.string.detail_notification_sms);
        NOTIF_MAP.put("IM", R.string.detail_notification_im);
        NOTIF_MAP.put("GCM", R.string.detail_notification_gcm);
    }

    private final ArrayList<ProdukListEntity> collection = new ArrayList<>();
    private Integer colorGreen;
    private Integer colorRed;

    public void updateList(ArrayList<ProdukListEntity> listEntities) {
        collection.clear();
        collection.addAll(listEntities);
        notifyDataSetChanged();
    }

    /**
     * The entity is changed in place, so the new state is visible through getCollection without
     * any copy.
     */
    public void toggleNotification(int position) {
        ProdukListEntity entity = getItem(position);
        boolean value;
        value = !entity.is_enabled();
        entity.setIs_enabled(value);
        notifyDataSetChanged();
    }

    public static int getNotificationTextRes(String type) {
        // An unknown or null type finds no map entry and falls back to the default notification
        // label.
        return Var.toInt(NOTIF_MAP.get(type), R.string.detail_notification_default);
    }

    /**
     * Returns the adapter's own list, not a copy; changes made to it skip notifyDataSetChanged.
     */
    public ArrayList<ProdukListEntity> getCollection() {
        return collection;
    }

    @Override
    public int getCount() {
        return collection.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public ProdukListEntity getItem(int position) {
        return collection.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row stores its holder under a ViewTagger key, and recycled rows fetch it back
        // instead of looking up the child views again.
        if (convertView == null) {
            convertView = View.inflate(viewGroup.getContext(), R.layout.component_list_product, null);
            holder = new ViewHolder(convertView);
            ViewTagger.setTag(convertView, R.id.adapter_view_attach, holder);
        } else {
            holder = (ViewHolder) ViewTagger.getTag(convertView, R.id.adapter_view_attach);
        }
        Resources resources = viewGroup.getContext().getResources();
        // Both colours are resolved once, from the first parent's resources, and then cached for
        // later rows.
        if (colorRed == null) {
            colorRed = ResourcesCompat.getColor(resources, R.color.colorButtonDanger, null);
        }
        if (colorGreen == null) {
            colorGreen = ResourcesCompat.getColor(resources, R.color.colorButtonSuccess, null);
        }
        ProdukListEntity entity = getItem(position);
        holder.clp_name.setText(entity.getName());
        holder.clp_sub_name.setText(entity.getSubname());

        holder.clp_cursor.setImageResource(entity.is_enabled() ? R.drawable.ic_notifications_active_black_36dp : R.drawable.ic_notifications_off_black_36dp);
        // SRC_ATOP tints the bell icon green when the channel is enabled and red when it is off,
        // keeping the icon's shape.
        holder.clp_cursor.setColorFilter(entity.is_enabled() ? colorGreen : colorRed, PorterDuff.Mode.SRC_ATOP);

        return convertView;
    }

    public static class ViewHolder {
        public ImageView clp_cursor;
        public TextView clp_name;
        public TextView clp_sub_name;

        public ViewHolder(View view) {
            clp_cursor = (ImageView) view.findViewById(R.id.clp_cursor);
            clp_name = (TextView) view.findViewById(R.id.clp_name);
            clp_sub_name = (TextView) view.findViewById(R.id.clp_sub_name);

            // The price and drawable parts of the shared layout don't apply here, so they are
            // hidden when present; the padding values are raw pixels.
            View clp_drawable = view.findViewById(R.id.clp_drawable);
            if (clp_drawable != null) clp_drawable.setVisibility(View.GONE);

            View clp_price = view.findViewById(R.id.clp_price);
            if (clp_price != null) clp_price.setVisibility(View.GONE);

            View clp_labels = view.findViewById(R.id.clp_labels);
            if (clp_labels != null) clp_labels.setPadding(8, 8, 8, 8);
        }
    }
}
