/*
 * Represents one news item as nine string fields and converts it between three forms: a plain Map
 * (getMap and fromMap), an Android Parcel (writeToParcel and the Parcel constructor via CREATOR),
 * and a row in a FlexibleAdapter list. For the list form, the adapter builds a ViewHolder over the
 * layout from getLayoutRes and then calls bindViewHolder, which fills in the text and loads the
 * image with Glide. Identity is the url_link alone, so the adapter and any set treat two items
 * with the same link as the same news.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsEntity extends AbstractFlexibleItem<NewsEntity.ViewHolder>
        implements Serializable, Parcelable {
    /**
     * The Map constructor gives every field a value through Var.toString with "" as the fallback,
     * while the no-argument and title constructors leave the untouched fields null.
     */
    private String title, image, content, published, url_link, excerpt, link_attachment, image_thumb, link_self;

    /**
     * Uses the same nine keys that fromMap reads, so the map and the entity convert back and forth
     * through one key set. The map is a raw HashMap holding the field values.
     */
    public Map getMap(){
        Map r = new HashMap();
        r.put("title", this.title);
        r.put("image", this.image);
        r.put("content", this.content);
        r.put("published", this.published);
        r.put("url_link", this.url_link);
        r.put("excerpt", this.excerpt);
        r.put("link_attachment", this.link_attachment);
        r.put("image_thumb", this.image_thumb);
        r.put("link_self", this.link_self);
        return r;
    }

    public void fromMap(Map map) {
        this.title = Var.toString(map.get("title"),"");
        this.image = Var.toString(map.get("image"),"");
        this.content = Var.toString(map.get("content"),"");
        this.published = Var.toString(map.get("published"),"");
        this.url_link = Var.toString(map.get("url_link"),"");
        this.excerpt = Var.toString(map.get("excerpt"),"");
        this.link_attachment = Var.toString(map.get("link_attachment"),"");
        this.image_thumb = Var.toString(map.get("image_thumb"),"");
        this.link_self = Var.toString(map.get("link_self"),"");
    }

    public NewsEntity(Map map) {
        fromMap(map);
    }

    public NewsEntity() {

    }

    @Override
    public boolean equals(Object o) {
        // Equality rests only on url_link, with a null-safe comparison: two items whose links are
        // both null are equal. hashCode is derived from the same field, so the two stay
        // consistent.
        return o instanceof NewsEntity && (url_link == null
                ? ((NewsEntity) o).url_link == null
                : url_link.equals(((NewsEntity) o).url_link));
    }

    @Override
    public int hashCode() {
        return url_link == null ? 0 : url_link.hashCode();
    }



    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder,
                               int position, List<Object> payloads) {
        // Binds the item that the adapter holds at this position, read back from the adapter,
        // rather than this instance.
        NewsEntity item = (NewsEntity) adapter.getItem(position);

        holder.home_news_title.setText(item.getTitle());
        holder.home_news_schedule.setText(item.getPublished());
        // The excerpt is treated as HTML markup and rendered through Compat.Html_fromHtml, while
        // title and published date are set as plain text.
        holder.home_news_content.setText(Compat.Html_fromHtml(item.getExcerpt()));

        // Caches the image on disk, shows the loading drawable until it arrives and the error
        // drawable if the load fails, and asks for a bitmap sized to the ImageView's current width
        // and height.
        Glide.with(holder.home_news_image.getContext())
                .load(item.getImage())
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.bb_info_loading_image)
                        .error(R.drawable.bb_info_error_image)
                        .override(holder.home_news_image.getWidth(),
                                holder.home_news_image.getHeight()))
                .into(holder.home_news_image);
    }

    public NewsEntity(String title) {
        this.title = title;
    }

    /**
     * Reads the nine strings in exactly the order writeToParcel writes them; a field added to one
     * method must be added at the same position in the other.
     */
    protected NewsEntity(Parcel in) {
        title = in.readString();
        image = in.readString();
        content = in.readString();
        published = in.readString();
        url_link = in.readString();
        excerpt = in.readString();
        link_attachment = in.readString();
        image_thumb = in.readString();
        link_self = in.readString();
    }

    /**
     * The static CREATOR field is what the Parcelable mechanism uses to rebuild a NewsEntity and
     * arrays of it from a Parcel.
     */
    public static final Creator<NewsEntity> CREATOR = new Creator<NewsEntity>() {
        @Override
        public NewsEntity createFromParcel(Parcel in) {
            return new NewsEntity(in);
        }

        @Override
        public NewsEntity[] newArray(int size) {
            return new NewsEntity[size];
        }
    };

    public String getTitle() {
        return this.title;
    }

    public String getImage() {
        return this.image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPublished() {
        return this.published;
    }

    public void setPublished(String published) {
        this.published = published;
    }

    public void setUrl_link(String url_link) {
        this.url_link = url_link;
    }

    public String getUrl_link() {
        return url_link;
    }

    public void setExcerpt(String excerpt) {
        this.excerpt = excerpt;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public void setLink_attachment(String link_attachment) {
        this.link_attachment = link_attachment;
    }

    public String getLink_attachment() {
        return link_attachment;
    }

    public void setImage_thumb(String image_thumb) {
        this.image_thumb = image_thumb;
    }

    public String getImage_thumb() {
        return image_thumb;
    }

    public void setLink_self(String link_self) {
        this.link_self = link_self;
    }

    public String getLink_self() {
        return link_self;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(image);
        dest.writeString(content);
        dest.writeString(published);
        dest.writeString(url_link);
        dest.writeString(excerpt);
        dest.writeString(link_attachment);
        dest.writeString(image_thumb);
        dest.writeString(link_self);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries only strings and no file descriptors.
        return 0;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.component_home_newsfeed;
    }

    /**
     * Non-static inner class, so each holder keeps a reference to the NewsEntity that created it.
     * The five views are looked up by id once, at construction, so binding does not repeat the
     * lookups.
     */
    public class ViewHolder extends FlexibleViewHolder {
        CardView home_news_layout;
        ImageView home_news_image;
        TextView home_news_title;
        TextView home_news_schedule;
        TextView home_news_content;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            this.home_news_layout = view.findViewById(R.id.home_news_layout);
            this.home_news_image = view.findViewById(R.id.home_news_image);
            this.home_news_title = view.findViewById(R.id.home_news_title);
            this.home_news_schedule = view.findViewById(R.id.home_news_schedule);
            this.home_news_content = view.findViewById(R.id.home_news_content);
        }
    }
}
