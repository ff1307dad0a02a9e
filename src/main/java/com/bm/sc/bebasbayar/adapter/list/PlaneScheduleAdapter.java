/*
 * Binds flight schedule entities into list rows that show the airline, the departure and final
 * arrival times, a duration with a transit label, and either a price with optional cashback or a
 * check-price control. Every clickable part first stores an action mode in current_mode and then
 * passes the entity and its bind-time position to invoker.adapterResult, so the invoker can call
 * getCurrent_mode() inside that callback to tell booking, price checking and info apart. The
 * offset set through set_selisih_waktu feeds every duration computed at bind time, and sort()
 * reorders the backing collection in place.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.PlaneScheduleEntity;
import com.bm.sc.bebasbayar.helper.TicketingHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.activity.ticket.PesawatScheduleActivity;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;
import com.github.vipulasri.timelineview.TimelineView;

import java.util.Collections;
import java.util.ConcurrentModificationException;

public class PlaneScheduleAdapter extends BaseAdapter<PlaneScheduleEntity, PlaneScheduleAdapter.ViewHolder>
{
   /**
    * Action codes stored in current_mode just before each adapterResult call; they are distinct so
    * the invoker can switch on them.
    */
   public final static int DO_BOOK        = 1;
   public final static int DO_CHECK_PRICE = 2;
   public final static int DO_INFO        = 3;
   
   /**
    * Caches the row's views once per holder so that binding does not repeat the lookups. The three
    * timeline markers get their line setup here, and each marker is skipped when the layout lacks
    * it.
    */
   class ViewHolder extends RecyclerView.ViewHolder
   {
      TimelineView cra_marker_start;
      TimelineView cra_marker_transite;
      TimelineView cra_marker_end;
      
      ImageView    cps_icon;
      View         cps_info;
      TextView     cps_cashback;
      TextView     cps_price;
      TextView     cps_label;
      TextView     cps_transit;
      TextView     cps_start;
      TextView     cps_end;
      View         cps_check_price;
      View         cps_main;
      ImageView    cps_cursor;
      
      public ViewHolder(View itemView)
      {
         super(itemView);
         cra_marker_start = itemView.findViewById(R.id.cra_marker_start);
         if (cra_marker_start != null) cra_marker_start.initLine(1);
         cra_marker_transite = itemView.findViewById(R.id.cra_marker_transite);
         if (cra_marker_transite != null) cra_marker_transite.initLine(0);
         cra_marker_end = itemView.findViewById(R.id.cra_marker_end);
         if (cra_marker_end != null) cra_marker_end.initLine(2);
         
         cps_icon = itemView.findViewById(R.id.cps_icon);
         cps_info = itemView.findViewById(R.id.cps_info);
         cps_cashback = itemView.findViewById(R.id.cps_cashback);
         cps_price    = itemView.findViewById(R.id.cps_price);
         cps_label    = itemView.findViewById(R.id.cps_label);
         cps_transit  = itemView.findViewById(R.id.cps_transit);
         cps_start    = itemView.findViewById(R.id.cps_start);
         cps_end      = itemView.findViewById(R.id.cps_end);
         cps_check_price = itemView.findViewById(R.id.cps_check_price);
         cps_main = itemView.findViewById(R.id.cps_main);
         cps_cursor = itemView.findViewById(R.id.cps_cursor);
      }
   }
   
   private final String _org;
   private final String _des;
   private final int _colnom;
   private final int _colces;
   /**
    * Starts as DO_INFO and is overwritten by every click handler, so it only reflects the most
    * recent click.
    */
   private int current_mode = DO_INFO;
   public PlaneScheduleAdapter(AdapterInvoker<PlaneScheduleEntity> invoker, String org, String des)
   {
      super(invoker);
      _org = org;
      _des = des;
      // Both tint colours are resolved once from the invoker's activity. _colnom tints the cursor
      // when a price is known, and _colces tints it when the price still has to be checked.
      _colnom = ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(), R.color.colorNominal, null);
      _colces = ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(), R.color.colorButtonSuccess, null);
   }
   
   /**
    * Offset passed to TicketingHelper.getDuration for every row; it stays 0 until
    * set_selisih_waktu is called and only affects rows bound afterwards.
    */
   private int _selisih_waktu = 0;
   @Override
   protected void bindLayoutInflated(ViewHolder holder, final int position)
   {
      final PlaneScheduleEntity sch = collection.get(position);
      // Fields are ';'-separated; index 8 is read as departure and index 9 as arrival, with
      // "00:00" as the fallback value.
      String[] ss = sch.getRoute_0().split(";");
      String departureTime = Var.getIgnoreBound(ss, 8, "00:00");
      String arrivalTime = Var.getIgnoreBound(ss, 9, "00:00");
      
      String tranit;
      // For transit flights the arrival is overwritten by each non-empty later leg, so the last
      // non-empty leg wins. For example, if route_1 and route_2 are filled and route_3 is empty,
      // the arrival comes from field 9 of route_2, while the departure always comes from route_0.
      if (sch.isTransit())
      {
         if (!sch.getRoute_1().isEmpty()) { ss = sch.getRoute_1().split(";"); arrivalTime = Var.getIgnoreBound(ss, 9, "00:00"); }
         if (!sch.getRoute_2().isEmpty()) { ss = sch.getRoute_2().split(";"); arrivalTime = Var.getIgnoreBound(ss, 9, "00:00"); }
         if (!sch.getRoute_3().isEmpty()) { ss = sch.getRoute_3().split(";"); arrivalTime = Var.getIgnoreBound(ss, 9, "00:00"); }
         tranit = sch.getTransitCount() + " Transit";
      }
      else tranit = "Langsung";
      holder.cps_icon.setImageResource(sch.getMaskapai().getDrawable_res());
      holder.cps_label.setText(sch.getMaskapai().getName());
      holder.cps_transit.setText(TicketingHelper.getDuration(departureTime, arrivalTime, _selisih_waktu) + " - " + tranit);
      holder.cps_start.setText(Compat.Html_fromHtml(_org + " - <b>" + departureTime + "</b>"));
      holder.cps_end.setText(Compat.Html_fromHtml(_des + " - <b>" + arrivalTime + "</b>"));
      
      // An empty price switches the row into check-price mode. Both branches set every listener
      // and visibility explicitly because recycled holders still carry the state of their previous
      // row.
      if (sch.getPrice().isEmpty())
      {
         holder.cps_check_price.setVisibility(View.VISIBLE);
         holder.cps_check_price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
               // The mode must be set before adapterResult so the invoker reads the right action
               // during the callback.
               setCurrent_mode(DO_CHECK_PRICE);
               invoker.adapterResult(PlaneScheduleAdapter.this, sch, position);
            }
         });
         holder.cps_cursor.setColorFilter(_colces);
         holder.cps_cursor.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               setCurrent_mode(DO_CHECK_PRICE);
               invoker.adapterResult(PlaneScheduleAdapter.this, sch, position);
            }
         });
         
         holder.cps_price.setText("-");
         holder.cps_price.setVisibility(View.GONE);
         // Clearing the listeners keeps a recycled row from still triggering a booking from its
         // earlier priced binding.
         holder.cps_price.setOnClickListener(null);
         holder.cps_cashback.setVisibility(View.GONE);
         holder.cps_cashback.setOnClickListener(null);
      }
      else
      {
         holder.cps_check_price.setVisibility(View.GONE);
         holder.cps_check_price.setOnClickListener(null);
         
         holder.cps_price.setText(Locales.money(sch.getPrice()) + "/org");
         holder.cps_price.setVisibility(View.VISIBLE);
         holder.cps_price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
               setCurrent_mode(DO_BOOK);
               invoker.adapterResult(PlaneScheduleAdapter.this, sch, position);
            }
         });
         
         // The cashback must be a decimal integer string, because Integer.parseInt throws
         // otherwise. A value of 0 or below hides the cashback view.
         if (Integer.parseInt(sch.getCashback()) > 0)
         {
            holder.cps_cashback.setText("Cashback sampai " + Locales.money(sch.getCashback()));
            holder.cps_cashback.setVisibility(View.VISIBLE);
            holder.cps_cashback.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  setCurrent_mode(DO_BOOK);
                  invoker.adapterResult(PlaneScheduleAdapter.this, sch, position);
               }
            });
         }
         else
         {
            holder.cps_cashback.setVisibility(View.GONE);
            holder.cps_cashback.setOnClickListener(null);
         }
         holder.cps_cursor.setColorFilter(_colnom);
         holder.cps_cursor.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               setCurrent_mode(DO_BOOK);
               invoker.adapterResult(PlaneScheduleAdapter.this, sch, position);
            }
         });
      }
      
      // One shared handler for the info area, icon and main body; it opens info when there is no
      // price yet and books otherwise.
      View.OnClickListener clickListener = new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            setCurrent_mode(sch.getPrice().isEmpty() ? DO_INFO : DO_BOOK);
            invoker.adapterResult(PlaneScheduleAdapter.this, sch, position);
         }
      };
      holder.cps_info.setOnClickListener(clickListener);
      holder.cps_icon.setOnClickListener(clickListener);
      holder.cps_main.setOnClickListener(clickListener);
   }
   
   @Override
   protected ViewHolder getViewHolder(View view, int viewType)
   {
      return new ViewHolder(view);
   }
   
   @Override
   protected boolean isInvokerAccepted(AdapterInvoker<PlaneScheduleEntity> invoker)
   {
      // Accepts an invoker only when its activity is a PesawatScheduleActivity.
      return invoker.getInvokerActivity() instanceof PesawatScheduleActivity;
   }
   
   public int getCurrent_mode()
   {
      return current_mode;
   }
   
   public void setCurrent_mode(int current_mode)
   {
      this.current_mode = current_mode;
   }
   
   /**
    * Sorts in place using the entities' natural ordering. The two caught exceptions are logged and
    * swallowed, so the caller gets no failure signal.
    */
   public void sort()
   {
      try
      {
         Collections.sort(collection);
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
         Log.e(getClass().getName(), "Failed to sort collections", e);
      }
      catch (ConcurrentModificationException e)
      {
         Log.e(getClass().getName(), "Failed to sort collections", e);
      }
   }
   
   public void set_selisih_waktu(int selisih_waktu)
   {
      this._selisih_waktu = selisih_waktu;
   }
   
   @Override
   protected int getLayoutEmpty()
   {
      return R.layout.component_plane_schedule_empty_list;
   }
   
   @Override
   protected int getLayoutInflated()
   {
      return R.layout.component_plane_schedule;
   }
}
