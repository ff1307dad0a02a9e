/*
 * Lists supplier products as full-width cards or, with is_match_parent false, as small fixed-size
 * cards, and can fall back to an empty-state layout with an action button. Each ViewHolder stores
 * its looked-up views in a StaticViewHolder kept as the item view's tag, and bindLayoutInflated
 * reads them back from there. onBindViewHolder runs the base bind first, then binds a row here
 * only when its view type is 0. A tap on a product reports the entity and position to the invoker.
 * A tap on the empty-state button reports null with position -1.
 */
package com.bm.sc.bebasbayar.adapter.grid;

import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.SupplierProductEntity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.activity.education.BelanjaProductListActivity;
import com.bm.sc.bebasbayar.ui.widget.AspectImageView;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.format.Locales;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class SupplierProductAdapter extends BaseAdapter<SupplierProductEntity, SupplierProductAdapter.ViewHolder> {
    private final String banner_url;
    private final boolean is_match_parent;
    private RequestManager requestManager;
    private int paddingPixels;

    public SupplierProductAdapter(AdapterInvoker<SupplierProductEntity> invokerActivity, String banner_url) {
        // Defaults to the full-width card layout.
        this(invokerActivity, banner_url, true);
    }

    public SupplierProductAdapter(AdapterInvoker<SupplierProductEntity> invokerActivity, String banner_url, boolean is_match_parent) {
        super(invokerActivity);
        this.banner_url = banner_url;
        this.is_match_parent = is_match_parent;

        requestManager = Glide.with(invokerActivity.getInvokerActivity());

        // The bb_padding dimension comes back in pixels and is divided by density to give the end
        // margin between cards; for example, 32 px at density 2.0 becomes 16.
        float bbPadding = invokerActivity.getInvokerActivity().getResources().getDimension(R.dimen.bb_padding);
        float densityDpi = invokerActivity.getInvokerActivity().getResources().getDisplayMetrics().density;
        paddingPixels = (int) (bbPadding / densityDpi);
    }

    @Override
    protected int getLayoutInflated() {
        // Chooses between the full-width and the small card layout, fixed for this adapter's
        // lifetime.
        return is_match_parent ? R.layout.component_supplier_product : R.layout.component_supplier_product_small;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Rows of any other view type are left to the base class bind alone.
        if (getItemViewType(position) == 0) {
            bindLayoutInflated(holder, position);
        }
    }

    @Override
    protected ViewHolder getViewHolder(View view, int position) {
        ViewHolder viewHolder = new ViewHolder(view);

        if (viewHolder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            // As in the supplier grid, only a staggered grid item at position -1 or 0 is made full
            // span.
            if (position == -1 || position == 0) {
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
            }
        }

        return viewHolder;
    }

    @Override
    protected void bindLayoutInflated(ViewHolder holder, int position) {
        // Relies on the tag set in the ViewHolder constructor. A view not created by ViewHolder
        // would give null here.
        StaticViewHolder staticViewHolder = (StaticViewHolder) holder.itemView.getTag();

        // findViewById returns null for ids a layout lacks, so a non-null empty_action marks the
        // empty-state layout. Its click reports null and -1, and the return skips all product
        // binding.
        if (staticViewHolder.empty_action != null) {
            staticViewHolder.empty_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    invoker.adapterResult(SupplierProductAdapter.this, null, -1);
                }
            });
            return;
        }

        final SupplierProductEntity entity = collection.get(position);

        // The main price shows the price with the added fee. The struck line below compares the
        // original and discounted prices instead.
        staticViewHolder.cs_product_price.setText(Locales.money(entity.getAddedFeePrice()));
        staticViewHolder.cs_product_name.setText(entity.getProductName());
        staticViewHolder.cs_merchant_name.setText(entity.getStoreName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invoker.adapterResult(SupplierProductAdapter.this, entity, position);
            }
        });

        // When the two prices differ, the original price is shown struck through. Equal prices
        // hide it with GONE, so it takes no space. The strike flag is ORed onto the existing paint
        // flags so other flags stay set.
        if (entity.getOriginalPrice() != entity.getDiscountedPrice()) {
            staticViewHolder.cs_product_price_strike.setVisibility(View.VISIBLE);
            staticViewHolder.cs_product_price_strike.setText(Locales.money(entity.getOriginalPrice()));
            staticViewHolder.cs_product_price_strike.setPaintFlags(staticViewHolder.cs_product_price_strike.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            staticViewHolder.cs_product_price_strike.setVisibility(View.GONE);
        }

        // Images are decoded at 400 by 400 into whichever image view matches the layout mode, and
        // the other image view is hidden below.
        requestManager.load(entity.getProductImage())
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(400, 400))
                .into(is_match_parent ? staticViewHolder.cs_product_image : staticViewHolder.cs_product_image_fixed);

        if (is_match_parent) {
            staticViewHolder.cs_product_image.setVisibility(View.VISIBLE);
            staticViewHolder.cs_product_image_fixed.setVisibility(View.GONE);
        } else {
            staticViewHolder.cs_product_image.setVisibility(View.GONE);
            staticViewHolder.cs_product_image_fixed.setVisibility(View.VISIBLE);
        }

        // Outside BelanjaProductListActivity, every card after the first gets paddingPixels as its
        // end margin. The layout's own end margin is saved only the first time, while
        // layout_margin_end is still null. A recycled holder later bound at position 0, or inside
        // that activity, gets that margin back in the else branch. Example: a holder bound at
        // position 2 saves its margin and uses paddingPixels; rebound at position 0, its margin is
        // restored.
        if (!(invoker.getInvokerActivity() instanceof BelanjaProductListActivity) && position > 0) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            if (staticViewHolder.layout_margin_end == null) {
                staticViewHolder.layout_margin_end = MarginLayoutParamsCompat.getMarginEnd(layoutParams);
            }
            Compat.LayoutParam_setMarginEnd(layoutParams, paddingPixels);
            holder.itemView.setLayoutParams(layoutParams);
        } else if (staticViewHolder.layout_margin_end != null) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            Compat.LayoutParam_setMarginEnd(layoutParams, staticViewHolder.layout_margin_end);
            holder.itemView.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected int getLayoutEmpty() {
        // Layout for the empty state; bindLayoutInflated handles its empty_action button.
        return R.layout.layout_shop_product_empty;
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<SupplierProductEntity> invokerActivity) {
        // Any invoker is accepted.
        return true;
    }

    /**
     * Per-view cache of child views. For each layout, the ids it does not contain stay null.
     * layout_margin_end stays null until the margin logic saves the original end margin.
     */
    private static class StaticViewHolder {

        Button empty_action;
        AppCompatImageView cs_product_image_fixed;
        AspectImageView cs_product_image;
        TextView cs_product_name;
        TextView cs_merchant_name;
        TextView cs_product_price;
        TextView cs_product_price_strike;
        Integer layout_margin_end;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);

            // Every id is looked up whichever layout was inflated. The result is attached to the
            // item view as its tag for bindLayoutInflated to read.
            StaticViewHolder staticViewHolder = new StaticViewHolder();
            staticViewHolder.cs_product_image_fixed = itemView.findViewById(R.id.cs_product_image_fixed);
            staticViewHolder.cs_product_image = itemView.findViewById(R.id.cs_product_image);
            staticViewHolder.cs_product_name = itemView.findViewById(R.id.cs_product_name);
            staticViewHolder.cs_merchant_name = itemView.findViewById(R.id.cs_merchant_name);
            staticViewHolder.cs_product_price = itemView.findViewById(R.id.cs_product_price);
            staticViewHolder.cs_product_price_strike = itemView.findViewById(R.id.cs_product_price_strike);
            staticViewHolder.empty_action = itemView.findViewById(R.id.empty_action);
            itemView.setTag(staticViewHolder);
        }

    }
}
