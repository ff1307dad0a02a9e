/*
 * Adapts the supplier-product row layout for categories: the label text goes into the view with id
 * cs_product_price, and the view with id cs_product_name is hidden.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;

class CategoryViewHolder extends RecyclerView.ViewHolder{
    ImageView img;
    TextView name;

    public CategoryViewHolder(View itemView) {
        super(itemView);
        img = (ImageView)itemView.findViewById(R.id.cs_product_image);
        name = (TextView)itemView.findViewById(R.id.cs_product_price);
        // Hidden once at creation, since binding only fills the label and never touches this view.
        itemView.findViewById(R.id.cs_product_name).setVisibility(View.GONE);
    }
}
