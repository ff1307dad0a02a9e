/*
 * Shows one promotion as a FlexibleAdapter list item by reusing the voucher card layout. The coin
 * and redeem views are hidden and the points text is used for the promo title. Only the title and
 * image are drawn; the id, link, content lines and end date are only stored and exposed through
 * the getters.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.Date;
import java.util.List;

public class PromoEntity extends AbstractFlexibleItem<PromoEntity.ViewHolder> {
    public String getUrl_image() {
        return url_image;
    }

    public void setUrl_image(String url_image) {
        this.url_image = url_image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl_link() {
        return url_link;
    }

    public void setUrl_link(String url_link) {
        this.url_link = url_link;
    }

    public String[] getContent() {
        return content;
    }

    public void setContent(String[] content) {
        this.content = content;
    }

    public Date getEnd_published() {
        return end_published;
    }

    public void setEnd_published(Date end_published) {
        this.end_published = end_published;
    }

    public String getId() {
        return id;
    }

    private String url_image, title, url_link;
    private final String id;
    private Date end_published;
    private String[] content;
    public PromoEntity(String id) {
        this.id = id;
    }
    /**
     * Runs once per inflated view, so the hidden views and the margin change stay in place for
     * every later bind of that holder.
     */
    public class ViewHolder extends FlexibleViewHolder {
        ImageView img;
        TextView title;
        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            view.findViewById(R.id.coin).setVisibility(View.GONE);
            view.findViewById(R.id.vcr_redeem).setVisibility(View.GONE);
            img = (ImageView) view.findViewById(R.id.vcr_img);
            title = (TextView) view.findViewById(R.id.vcr_poin);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
            // Sets the bottom margin equal to the top margin and leaves left, top and right
            // unchanged.
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.topMargin);
            title.setLayoutParams(params);
        }
    }
    /**
     * Returns false for every argument, so no two promos count as equal, and neither does a promo
     * compared with itself.
     */
    @Override
    public boolean equals(Object obj) {
        return false;
    }

    @Override
    public PromoEntity.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new PromoEntity.ViewHolder(view, adapter);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.component_voucher_3;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, PromoEntity.ViewHolder holder, int position, List<Object> payloads) {
        // The color is set on every bind because holders are reused between items.
        holder.title.setTextColor(ContextCompat.getColor(holder.title.getContext(), R.color.Black));
        holder.title.setText(title);
        // Requests the image at the ImageView's current pixel size and shows the error drawable as
        // the placeholder while loading. Glide caches both the source and the resized data on
        // disk.
        Glide.with(holder.img.getContext()).load(url_image)
                .apply(new RequestOptions()
                        .override(holder.img.getWidth(), holder.img.getHeight())
                        .placeholder(R.drawable.bb_info_error_image)
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(holder.img);
    }
}
