/*
 * Binds the home menu grid. A null entry yields a hidden cell, and every other entry shows its
 * title, icon, enabled state and an optional badge count. All clicks go to one shared listener,
 * the adapter itself, which reads the row from the cell's tag. Disabled entries get a null tag, so
 * their taps are ignored, while enabled taps hand getItem(position) and that position to
 * invoker.adapterResult.
 */
package com.bm.sc.bebasbayar.adapter.grid;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.MenuListEntity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.activity.HomeActivity;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.bebasbayar.ui.widget.AspectImageView;
import com.bm.sc.util.common.Var;

public class HomeGridAdapter extends BaseAdapter<MenuListEntity, HomeGridAdapter.ViewHolder>
        implements View.OnClickListener {

    public HomeGridAdapter(AdapterInvoker<MenuListEntity> invoker) {
        super(invoker);
    }

    @Override
    protected void bindLayoutInflated(ViewHolder viewHolder, final int position) {
        MenuListEntity entity = collection.get(position);

        if(entity != null) {
            boolean enabled = entity.isEnabled();
            viewHolder.chg_name.setText(entity.getTitle());
            viewHolder.chg_name.setEnabled(enabled);
            viewHolder.chg_thumbnail.setImageResource(entity.getResIdAlt());
            viewHolder.chg_thumbnail.setAlpha(enabled ? 1.0f : 0.30f);
            // Cells are reused, so visibility is set back to VISIBLE here in case an earlier null
            // entry hid this cell.
            viewHolder.itemView.setVisibility(View.VISIBLE);

            // The tag doubles as the enabled flag: it holds the position for enabled rows and null
            // for disabled ones. It is reset on every bind so a recycled cell does not keep an old
            // position.
            if (enabled) {
                viewHolder.itemView.setTag(position);
            } else {
                viewHolder.itemView.setTag(null);
            }
            // One listener serves every cell; the tag, not a captured variable, carries the row.
            viewHolder.itemView.setOnClickListener(this);
        }else{
            viewHolder.itemView.setVisibility(View.GONE);
        }

        // The badge shows whenever the entity has a non-empty badge string; for example, badge "3"
        // shows the counter container with "3" centred.
        if(entity != null && !entity.getBadge().isEmpty()){
            viewHolder.mail_new_counter_container.setVisibility(View.VISIBLE);
            viewHolder.mail_new_counter.setGravity(Gravity.CENTER);
            viewHolder.mail_new_counter.setText(entity.getBadge());
        } else if(viewHolder.itemView.findViewById(R.id.mail_new_counter) != null){
            viewHolder.mail_new_counter_container.setVisibility(View.GONE);
        }
    }

    @Override
    protected ViewHolder getViewHolder(View view, int viewType) {
        return new ViewHolder(view);
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<MenuListEntity> invoker) {
        return invoker.getInvokerActivity() instanceof HomeActivitySC || invoker.getInvokerActivity() instanceof HomeActivity;
    }

    @Override
    public void onClick(View view) {
        // A null tag marks a disabled row, so the tap is dropped.
        if(view.getTag() != null) {
            int position = Var.toInt(view.getTag(), 0);
            invoker.adapterResult(HomeGridAdapter.this, getItem(position), position);
        }
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_home_grid;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public AspectImageView chg_thumbnail;
        public TextView chg_name;
        public FrameLayout mail_new_counter_container;
        public TextView mail_new_counter;

        public ViewHolder(View view) {
            super(view);
            chg_thumbnail = (AspectImageView) view.findViewById(R.id.chg_thumbnail);
            chg_name = (TextView) view.findViewById(R.id.chg_name);
            mail_new_counter_container = (FrameLayout) view.findViewById(R.id.mail_new_counter_container);
            mail_new_counter = (TextView) view.findViewById(R.id.mail_new_counter);
        }
    }


}
