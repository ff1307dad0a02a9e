/*
 * A supplier product that is both a data record and a FlexibleAdapter list item. As data it
 * crosses screens through Serializable or Parcelable; the Parcel constructor and writeToParcel
 * share one field order. As an item it supplies its layout, builds a ViewHolder that finds the
 * views once, and in bindViewHolder fills the name, price, struck-through price and image.
 * Equality and hashing use productId alone, so the adapter treats any two instances with the same
 * id as the same item.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.util.format.Locales;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.io.Serializable;
import java.util.List;

public class SupplierProductEntity extends AbstractFlexibleItem<SupplierProductEntity.ViewHolder> implements Serializable, Parcelable {

    private String productId;
    private String productImage;
    private String productName;
    private String storeName;
    private String memberId;
    private String sourceid;
    private String groupName;

    /**
     * Prices are doubles; bindViewHolder shows addedFeePrice as the main price and uses
     * originalPrice against discountedPrice to decide on the struck-through price.
     */
    private double originalPrice;
    private double discountedPrice;
    private double addedFeePrice;
    private double cashback;
    private int productQty;
    private boolean isProductSkipQty;

    /**
     * Only the id is set here; every other field stays null, 0 or false until its setter is
     * called.
     */
    public SupplierProductEntity(String id) {
        this.productId = id;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductImage() {
        return productImage;
    }

    public void setProductImage(String productImage) {
        this.productImage = productImage;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public double getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(double originalPrice) {
        this.originalPrice = originalPrice;
    }

    public double getDiscountedPrice() {
        return discountedPrice;
    }

    public void setDiscountedPrice(double discountedPrice) {
        this.discountedPrice = discountedPrice;
    }

    public double getAddedFeePrice() {
        return addedFeePrice;
    }

    public void setAddedFeePrice(double addedFeePrice) {
        this.addedFeePrice = addedFeePrice;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public int getProductQty() {
        return productQty;
    }

    public void setProductQty(int productQty) {
        this.productQty = productQty;
    }

    public boolean isProductSkipQty() {
        return isProductSkipQty;
    }

    public void setProductSkipQty(boolean productSkipQty) {
        isProductSkipQty = productSkipQty;
    }



    /**
     * Builds a product whose id is the empty string, with every other field at its default.
     */
    public static SupplierProductEntity getEmptyProduct() {
        return new SupplierProductEntity("");
    }

    /**
     * Compares productId only, so two products with different names or prices but the same id are
     * equal, and an object of any other type never is.
     */
    @Override
    public boolean equals(Object inObject) {
        if (inObject instanceof SupplierProductEntity) {
            SupplierProductEntity currentInstance = (SupplierProductEntity) inObject;
            return currentInstance.productId.equals(this.productId);
        }
        return false;
    }

    /**
     * Hashes the same single field that equals compares, so equal products fall into the same hash
     * bucket.
     */
    @Override
    public int hashCode() {
        return this.productId.hashCode();
    }

    /**
     * Reads seven strings, four doubles, an int and a byte, in the same order writeToParcel writes
     * them. groupName is the fifth string, so any change to the order has to be made in both
     * methods.
     */
    protected SupplierProductEntity(Parcel in) {
        productId = in.readString();
        productImage = in.readString();
        productName = in.readString();
        storeName = in.readString();
        groupName = in.readString();
        memberId = in.readString();
        sourceid = in.readString();
        originalPrice = in.readDouble();
        discountedPrice = in.readDouble();
        addedFeePrice = in.readDouble();
        cashback = in.readDouble();
        productQty = in.readInt();
        // Any nonzero byte reads as true.
        isProductSkipQty = in.readByte() != 0;
    }

    public static final Creator<SupplierProductEntity> CREATOR = new Creator<SupplierProductEntity>() {
        @Override
        public SupplierProductEntity createFromParcel(Parcel in) {
            return new SupplierProductEntity(in);
        }

        @Override
        public SupplierProductEntity[] newArray(int size) {
            return new SupplierProductEntity[size];
        }
    };

    public void setSourceid(String sourceid) {
        this.sourceid = sourceid;
    }

    public String getSourceid() {
        return sourceid;
    }

    public void setCashback(double cashback) {
        this.cashback = cashback;
    }

    public double getCashback() {
        return cashback;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the order the Parcel constructor reads; flags is ignored.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(productImage);
        dest.writeString(productName);
        dest.writeString(storeName);
        dest.writeString(groupName);
        dest.writeString(memberId);
        dest.writeString(sourceid);
        dest.writeDouble(originalPrice);
        dest.writeDouble(discountedPrice);
        dest.writeDouble(addedFeePrice);
        dest.writeDouble(cashback);
        dest.writeInt(productQty);
        dest.writeByte((byte) (isProductSkipQty ? 1 : 0));
    }

    /**
     * Every item of this type uses the same row layout.
     */
    @Override
    public int getLayoutRes() {
        return R.layout.component_home_product;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> flexibleFlexibleAdapter) {
        return new ViewHolder(view, flexibleFlexibleAdapter);
    }

    /**
     * Reads the item from the adapter at position i, casts it, and fills the row from that item.
     * The main price shows the fee-added price formatted by Locales.money.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> flexibleFlexibleAdapter, ViewHolder viewHolder, int i, List<Object> list) {
        SupplierProductEntity entity = (SupplierProductEntity) flexibleFlexibleAdapter.getItem(i);
        viewHolder.cs_product_price.setText(Locales.money(entity.getAddedFeePrice()));
        viewHolder.cs_product_name.setText(entity.getProductName());
        // The struck-through price shows only when the two prices differ: original 10000 and
        // discounted 8000 shows 10000 struck through; equal prices hide it.
        if (entity.getOriginalPrice() != entity.getDiscountedPrice()) {
            viewHolder.cs_product_price_strike.setVisibility(View.VISIBLE);
            viewHolder.cs_product_price_strike.setText(Locales.money(entity.getOriginalPrice()));
            // ORs the strike flag into the existing paint flags, so the view's other paint
            // settings are kept.
            viewHolder.cs_product_price_strike.setPaintFlags(viewHolder.cs_product_price_strike.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // INVISIBLE rather than GONE, so the view keeps its space and rows with and without a
            // discount stay the same height.
            viewHolder.cs_product_price_strike.setVisibility(View.INVISIBLE);
        }
        // Glide loads the image URL, caches it on disk, and sizes the request to the ImageView's
        // current width and height.
        Glide.with(viewHolder.cs_product_image.getContext()).load(entity.getProductImage()).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).override(viewHolder.cs_product_image.getWidth(), viewHolder.cs_product_image.getHeight())).into(viewHolder.cs_product_image);
    }

    /**
     * Looks up the four views once, when the holder is created, so binding does not have to search
     * the layout again.
     */
    public class ViewHolder extends FlexibleViewHolder {

        public ImageView cs_product_image;
        public TextView cs_product_name;
        public TextView cs_product_price;
        public TextView cs_product_price_strike;

        public ViewHolder(View view, FlexibleAdapter flexibleAdapter) {
            super(view, flexibleAdapter);
            cs_product_image = (ImageView) view.findViewById(R.id.cs_product_image);
            cs_product_name = (TextView) view.findViewById(R.id.cs_product_name);
            cs_product_price_strike = (TextView) view.findViewById(R.id.cs_product_price_strike);
            cs_product_price = (TextView) view.findViewById(R.id.cs_product_price);
        }
    }
}
