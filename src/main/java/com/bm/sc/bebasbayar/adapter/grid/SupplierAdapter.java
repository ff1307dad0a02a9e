/*
 * Shows suppliers as square image tiles in a RecyclerView grid, and each tile reports its entity
 * and position to the AdapterInvoker when tapped. The constructor reads the window's display
 * metrics once. Each bind then sizes the tile image and the Glide request to half the screen
 * width. The holder created for position -1 or 0 spans all columns when the grid is staggered.
 */
package com.bm.sc.bebasbayar.adapter.grid;

import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.SupplierEntity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.widget.AspectImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class SupplierAdapter extends BaseAdapter<SupplierEntity, SupplierAdapter.ViewHolder> {

    @StringRes private final int selling_tag;
    private RequestManager requestManager;
    private DisplayMetrics display = new DisplayMetrics();

    public SupplierAdapter(AdapterInvoker<SupplierEntity> invokerActivity, @StringRes int selling_tag) {
        super(invokerActivity);
        this.selling_tag = selling_tag;

        // Glide requests are tied to the invoker's activity, so loads follow that activity's
        // lifecycle.
        requestManager = Glide.with(invokerActivity.getInvokerActivity());
        // Metrics are read once here, so every bind uses the screen width as it was when the
        // adapter was built.
        invokerActivity.getInvokerActivity().getWindowManager().getDefaultDisplay().getMetrics(display);
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_supplier;
    }

    @Override
    protected ViewHolder getViewHolder(View view, int position) {
        ViewHolder viewHolder = new ViewHolder(view);

        // Only a StaggeredGridLayoutManager item can take full span; with any other layout manager
        // the holder is returned unchanged.
        if (viewHolder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            if (position == -1 || position == 0) {
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
            }
        }

        return viewHolder;
    }

    @Override
    protected void bindLayoutInflated(ViewHolder holder, int position) {
        // The entity is captured as final so the click listener reports the item bound now, with
        // the position given to this bind.
        final SupplierEntity entity = collection.get(position);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invoker.adapterResult(SupplierAdapter.this, entity, position);
            }
        });

        // ukuran gambar menyesuaikan setengah lebar layar
        ViewGroup.LayoutParams layoutParams = holder.cs_merchant_image.getLayoutParams();
        // Width and height both come from widthPixels, so the tile is square: a 1080 px wide
        // screen gives 540 by 540.
        layoutParams.width = display.widthPixels / 2;
        layoutParams.height = display.widthPixels / 2;
        holder.cs_merchant_image.setLayoutParams(layoutParams);

        // Passing the same half-width size to override makes Glide decode at the tile's size. The
        // warehouse drawable shows while loading and again if the load fails. ALL caches both the
        // source and the resized result on disk.
        requestManager.load(entity.getSupplierUrl())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.bb_fi_warehouse)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(display.widthPixels / 2, display.widthPixels / 2)
                        .error(R.drawable.bb_fi_warehouse))
                .into(holder.cs_merchant_image);
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<SupplierEntity> invokerActivity) {
        // Any invoker is accepted.
        return true;
    }

    /**
     * Looks up the merchant image once per inflated view, so binds do not search the hierarchy
     * again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private AspectImageView cs_merchant_image;

        public ViewHolder(View itemView) {
            super(itemView);

            cs_merchant_image = (AspectImageView) itemView.findViewById(R.id.cs_merchant_image);
        }
    }
}
