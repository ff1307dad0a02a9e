/*
 * Shows product variant images in a list and reports a tapped variant to the invoker. Each item in
 * the collection must be a HashMap<String,String>, because binding casts it without checking.
 * Glide loads the image found under KEY_IMAGE. A click passes the whole map and its bind-time
 * position to adapterResult.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;

public class ProdukVarianAdapter extends BaseAdapter<Object, ProdukVarianAdapter.ViewHolder>
{

   /**
    * Map keys for variant entries; of these, only KEY_IMAGE is read within this adapter.
    */
   public static String KEY_IMAGE          = "key:image";
   public static String KEY_PRODUCT_ID     = "key:product:id";
   public static String KEY_PRODUCT_NAME   = "key:product:name";
   public static String KEY_PRODUCT_SOURCE = "key:product:source";


   public ProdukVarianAdapter(AdapterInvoker<Object> invoker)
   {
      super(invoker);
   }

   @SuppressWarnings("unchecked")
   @Override
   protected void bindLayoutInflated(ViewHolder holder, final int position)
   {
      // Any item that is not a HashMap<String,String> fails this unchecked cast when its row is
      // bound.
      final HashMap<String, String> varian = (HashMap<String, String>) collection.get(position);

      // Loads through a Glide manager for the invoker's activity, showing a placeholder image
      // while loading and an error image if the load fails.
      Glide.with(invoker.getInvokerActivity())
            .load(varian.get(KEY_IMAGE))
            .apply
                  (
                        new RequestOptions()
                              .placeholder(R.drawable.bb_fi_books)
                              .error(R.drawable.bb_fi_no_product)
                              .override(holder.img.getWidth(), holder.img.getHeight())
                              .diskCacheStrategy(DiskCacheStrategy.ALL)
                  )
            .into(holder.img);

      holder.itemView.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // Hands over the map itself rather than a copy, along with the position captured when
            // the row was bound.
            invoker.adapterResult(ProdukVarianAdapter.this, varian, position);
         }
      });
   }

   @Override
   protected ViewHolder getViewHolder(View view, int viewType)
   {
      return new ViewHolder(view);
   }

   @Override
   protected boolean isInvokerAccepted(AdapterInvoker<Object> invoker)
   {
      // Returning true accepts every invoker without checking its type.
      return true;
   }

   public class ViewHolder extends RecyclerView.ViewHolder
   {
      public ImageView img;

      public ViewHolder(View itemView)
      {
         super(itemView);
         this.img = itemView.findViewById(R.id.varian_img);
      }
   }

   @Override
   protected int getLayoutInflated()
   {
      return R.layout.component_varian_produk;
   }
}
