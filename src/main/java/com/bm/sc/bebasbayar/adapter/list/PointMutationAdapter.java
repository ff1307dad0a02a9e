/*
 * Binds point mutation entities into rows that show the description, the date and a signed point
 * total. Any invoker is accepted, and rows register no click handling.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.PointMutationEntity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;

public class PointMutationAdapter extends BaseAdapter<PointMutationEntity, PointMutationAdapter.ViewHolder>
{
   public PointMutationAdapter(AdapterInvoker<PointMutationEntity> invoker)
   {
      super(invoker);
   }
   
   @Override
   protected void bindLayoutInflated(ViewHolder holder, int position)
   {
      PointMutationEntity pm = collection.get(position);
      holder.pm_ket.setText(pm.getKeterangan());
      holder.pm_date.setText(pm.getDate());
      // The sign comes from the credit flag, so getIsKredit() true with a total of 50 shows "+50
      // poin", and false shows "-50 poin".
      holder.pm_total.setText((pm.getIsKredit() ? "+" : "-") + pm.getTotal() + " poin");
   }
   
   @Override
   protected ViewHolder getViewHolder(View view, int viewType)
   {
      return new ViewHolder(view);
   }
   
   @Override
   protected boolean isInvokerAccepted(AdapterInvoker<PointMutationEntity> invoker)
   {
      // Returning true accepts every invoker without checking its type.
      return true;
   }
   
   @Override
   protected int getLayoutInflated()
   {
      return R.layout.component_point_mutation;
   }
   
   public class ViewHolder extends RecyclerView.ViewHolder
   {
      TextView pm_total;
      TextView pm_ket;
      TextView pm_date;
      public ViewHolder(View itemView)
      {
         super(itemView);
         pm_total = itemView.findViewById(R.id.pm_total);
         pm_ket   = itemView.findViewById(R.id.pm_ket);
         pm_date  = itemView.findViewById(R.id.pm_date);
      }
   }
}
