/*
 * Binds product entities into rows with an image, a name, an optional subtitle and an optional
 * price, and the adapter itself serves as the rows' click listener. During binding each row's
 * position is stored as the item view's tag. onClick reads that tag back and passes getItem(pos)
 * with the position to the invoker. The ViewHolder formats the subtitle and price itself, so
 * binding only hands it the raw entity fields.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.CallSuper;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class ProdukListAdapter extends BaseAdapter<ProdukListEntity, ProdukListAdapter.ViewHolder> implements View.OnClickListener
{
   /**
    * A Glide request manager tied to the invoker's activity and reused for every URL image load.
    */
   private RequestManager requestManager;
   
   public ProdukListAdapter(AdapterInvoker<ProdukListEntity> invoker)
   {
      super(invoker);
      this.requestManager = Glide.with                (invoker.getInvokerActivity());
   }
   
   @CallSuper
   @Override
   protected void bindLayoutInflated(ViewHolder holder, int position)
   {
      ProdukListEntity pl = collection.get(position);
      // Clears any pending or finished Glide load on this recycled ImageView first, so an earlier
      // row's URL image cannot land in this row.
      requestManager.clear(holder.clp_drawable);
      // The image source is chosen in a fixed order: a resource id, then a Drawable, then a URL.
      // When none of them is set, the image view is left as Glide's clear call left it.
      if (pl.getDrawable_res() != null)
         holder.clp_drawable.setImageResource(pl.getDrawable_res());
      else if (pl.getDrawable() != null)
         holder.clp_drawable.setImageDrawable(pl.getDrawable());
      else if (pl.getDrawable_url() != null)
      {
         Uri uri = Uri.parse(pl.getDrawable_url());
         
         requestManager
               .load(uri)
               .apply
               (
                  new RequestOptions()
                        .override(holder.clp_drawable.getWidth(), holder.clp_drawable.getHeight())
                        .placeholder(R.drawable.ic_hourglass_empty_black_36dp)
                        .error(R.drawable.ic_label_outline_black_36dp)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
               )
               .into(holder.clp_drawable);
      }
      
      holder.clp_cursor.setVisibility(pl.is_enabled()? View.VISIBLE : View.GONE);
      holder.clp_name.setText(pl.getName());
      holder.setSubText(pl.getSubname());
      holder.setPriceText(pl.getPrice(), pl.getPrice_prefix(), pl.getPrice_suffix(), pl.isUse_fraction());

      // The tag links the clicked view to its row for onClick, which casts it back to Integer.
      holder.itemView.setTag(position);
      holder.itemView.setOnClickListener(this);
   }
   
   @Override
   protected ViewHolder getViewHolder(View view, int viewType)
   {
      return new ViewHolder(view);
   }
   
   @Override
   protected boolean isInvokerAccepted(AdapterInvoker<ProdukListEntity> invoker)
   {
      // Checks the invoker object itself rather than its activity, so only Fragment or Activity
      // implementations are accepted.
      return invoker instanceof Fragment || invoker instanceof Activity;
   }
   
   @Override
   public void onClick(View v)
   {
      int pos = (Integer) v.getTag();
      invoker.adapterResult(this, getItem(pos), pos);
   }
   
   public static class ViewHolder extends RecyclerView.ViewHolder
   {
      public View      clp_bg;
      public ImageView clp_drawable;
      public ImageView clp_cursor;
      public TextView  clp_name;
      public TextView  clp_sub_name;
      public TextView  clp_price;
      
      /**
       * Resolved once per holder, so setSubText does not look the colours up on every bind.
       */
      private final int colorAccent;
      private final int colorLabelTertiary;
      
      public ViewHolder(View view)
      {
         super(view);
         clp_bg       = view.findViewById(R.id.clp_bg);
         clp_drawable = view.findViewById(R.id.clp_drawable);
         clp_cursor   = view.findViewById(R.id.clp_cursor);
         clp_name     = view.findViewById(R.id.clp_name);
         clp_sub_name = view.findViewById(R.id.clp_sub_name);
         clp_price    = view.findViewById(R.id.clp_price);
         
         colorAccent = ResourcesCompat.getColor(view.getResources(), R.color.colorAccent, null);
         colorLabelTertiary = ResourcesCompat.getColor(view.getResources(), R.color.colorLabelTertiary, null);
      }
      
      /**
       * Null becomes "" through Var.toString, and an empty text or the literal "null" (in any
       * case) hides the view. Text starting with "Cashback" gets its amount bolded and the accent
       * colour, so "Cashback Rp 5.000,-" becomes "Cashback Rp <b>5.000</b>,-" before it is
       * rendered as HTML.
       */
      public void setSubText(String sub_text)
      {
         if (clp_sub_name != null)
         {
            String subtext = Var.toString(sub_text, "");

            clp_sub_name.setVisibility(subtext.isEmpty() || subtext.equalsIgnoreCase("null")? View.GONE : View.VISIBLE);

            boolean isc = subtext.startsWith("Cashback");
            if (isc) subtext = subtext.replaceAll("(Rp\\.?\\s?)?([0-9]{1,3}\\.?[0-9\\.]*)(\\,\\-)?", "$1<b>$2</b>$3");
            clp_sub_name.setTextColor(isc? colorAccent : colorLabelTertiary);

            /* Apply string format */
            clp_sub_name.setText(isc? Compat.Html_fromHtml(subtext) : subtext);
         }
      }
      
      /**
       * A null price gives empty text and a GONE view. With usefract the price goes through
       * Locales.money; without it, intValue truncates toward zero, so 1500.75 with prefix "Rp "
       * and an empty suffix shows "Rp 1500".
       */
      public void setPriceText(Double price, String prefix, String suffix, boolean usefract)
      {
         if (clp_price != null)
         {
            String ptext = "";
            if (price != null)
               if (usefract)
                  ptext = Locales.money(price, prefix) + suffix;
               else
                  ptext = prefix + String.valueOf(price.intValue()) + suffix;
            
            clp_price.setText(ptext);
            clp_price.setVisibility(price == null? View.GONE : View.VISIBLE);
         }
      }
      
      /**
       * Same as the four-argument form with usefract true: a non-null price is always formatted
       * through Locales.money.
       */
      public void setPriceText(Double price, String prefix, String suffix)
      {
         if (clp_price != null)
         {
            String ptext = "";
            if (price != null)
                  ptext = Locales.money(price, prefix) + suffix;
            
            clp_price.setText(ptext);
            clp_price.setVisibility(price == null? View.GONE : View.VISIBLE);
         }
      }
      
      /**
       * A string price is joined to the prefix and suffix unchanged, with no money formatting.
       */
      public void setPriceText(String price, String prefix, String suffix)
      {
         if (clp_price != null)
         {
            String ptext = "";
            if (price != null)
               ptext = prefix + price + suffix;
            
            clp_price.setText(ptext);
            clp_price.setVisibility(price == null? View.GONE : View.VISIBLE);
         }
      }
   }
   
   @Override
   protected int getLayoutInflated()
   {
      return R.layout.component_list_product;
   }
}
