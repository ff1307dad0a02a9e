/*
 * Shows a grid of selectable entries that toggle on tap, and gathers the ids of the selected ones.
 * Each tap flips the entity's is_enabled flag and rebinds that cell. Rebinding swaps the text
 * colour, icon tint and background between the enabled and disabled looks. getCheckedEntity then
 * walks the whole list and returns the string aria_data of every enabled entry.
 */
package com.bm.sc.bebasbayar.adapter.grid;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.activity.ticket.PesawatActivity;
import com.bm.sc.bebasbayar.ui.activity.ticket.PesawatScheduleActivity;
import com.bm.sc.bebasbayar.ui.widget.AspectImageView;

import java.util.ArrayList;

public class MaskapaiGridAdapter extends BaseAdapter <ProdukListEntity, MaskapaiGridAdapter.ViewHolder>{

    /**
     * Both colours are resolved once in the constructor from the invoker activity's resources, so
     * binding needs no resource lookups.
     */
    private int colorDisabled;
    private int colorEnabled;

    public MaskapaiGridAdapter(AdapterInvoker<ProdukListEntity> invoker) {
        super(invoker);

        Resources res = invoker.getInvokerActivity().getResources();
        colorDisabled = ResourcesCompat.getColor(res, R.color.colorDisable, null);
        colorEnabled = ResourcesCompat.getColor(res, R.color.colorHeading2, null);
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_maskapai_grid;
    }

    @Override
    protected void bindLayoutInflated(ViewHolder holder, final int position) {
        final ProdukListEntity entity = collection.get(position);
        holder.cmg_name.setText(entity.getName());
        holder.cmg_image.setImageResource(entity.getDrawable_res());
        if(entity.is_enabled()){
            holder.cmg_name.setTextColor(colorEnabled);
            // Clearing the filter matters because cells are reused; a cell last bound as disabled
            // would otherwise keep its grey tint.
            holder.cmg_image.clearColorFilter();
            holder.itemView.setBackgroundResource(R.drawable.panel_white_rounded_green);
        }else{
            holder.cmg_name.setTextColor(colorDisabled);
            // SRC_ATOP paints the disabled colour only over the icon's opaque pixels, so the icon
            // keeps its shape.
            holder.cmg_image.setColorFilter(colorDisabled, PorterDuff.Mode.SRC_ATOP);
            holder.itemView.setBackgroundResource(R.drawable.panel_white_rounded_red);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag lives on the entity, so the selection survives rebinding and is exactly
                // what getCheckedEntity reads.
                entity.setIs_enabled(!entity.is_enabled());
                notifyItemChanged(position);
            }
        });
    }

    @Override
    protected ViewHolder getViewHolder(View view, int viewType) {
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        AspectImageView cmg_image;
        TextView cmg_name;
        public ViewHolder(View view) {
            super(view);
            cmg_image   = (AspectImageView) view.findViewById(R.id.cmg_image);
            cmg_name    = (TextView) view.findViewById(R.id.cmg_text);
        }
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<ProdukListEntity> invoker) {
        return  invoker.getInvokerActivity() instanceof PesawatActivity ||
                invoker.getInvokerActivity() instanceof PesawatScheduleActivity;
    }

    /**
     * Keeps list order and skips entries whose aria_data is null or not a String, even when they
     * are enabled. For example, three enabled entries with data "A", null and "C" give ["A", "C"].
     */
    public ArrayList<String> getCheckedEntity(){
        ArrayList<String> ids = new ArrayList<>();
        for (ProdukListEntity entity : collection) {
            if(entity.is_enabled() && entity.getAria_data() instanceof String){
                ids.add((String)entity.getAria_data());
            }
        }
        return ids;
    }

}
