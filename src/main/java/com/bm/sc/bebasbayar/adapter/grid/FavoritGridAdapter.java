/*
 * Lists the user's favourite menu entries and lets each one be opened or removed. Binding hides
 * the remove button for the entry whose activity is DepositActivity. For every other entry, a tap
 * on that button asks for confirmation, deletes the entry's favourite key from AppSession and
 * drops the row. If that key matches the one MenuConfig reports for the current screen, it also
 * clears the screen's favourite state. Tapping the title or the thumbnail hands the entity and its
 * position to invoker.adapterResult.
 */
package com.bm.sc.bebasbayar.adapter.grid;

import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.MenuListEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.setting.MenuConfig;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.activity.cash.DepositActivity;
import com.bm.sc.bebasbayar.ui.widget.AspectImageView;
import com.getbase.floatingactionbutton.FloatingActionButton;

public class FavoritGridAdapter extends BaseAdapter<MenuListEntity, FavoritGridAdapter.ViewHolder> {
    /**
     * Session store built from the invoker's activity; favourite keys are removed through it.
     */
    private AppSession appSession;
    public FavoritGridAdapter(AdapterInvoker<MenuListEntity> invoker) {
        super(invoker);
        appSession = new AppSession(invoker.getInvokerActivity());
    }

    @Override
    protected void bindLayoutInflated(ViewHolder viewHolder, final int position) {
        final MenuListEntity entity = collection.get(position);

        boolean enabled = entity.isEnabled();
        // Compares class names rather than class objects. An entity with no activity counts as
        // not-deposit, so its remove button is shown.
        boolean is_deposit = entity.getActivity() != null && entity.getActivity().getName().equals(DepositActivity.class.getName());

        viewHolder.cfg_fave.setVisibility(!is_deposit ? View.VISIBLE : View.GONE);
        viewHolder.cfg_fave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog result arrives in the callback, and nothing changes until the user
                // confirms.
                Affinity.confirm(invoker.getInvokerActivity(),
                        invoker.getInvokerActivity().getString(R.string.title_confirm),
                        invoker.getInvokerActivity().getString(R.string.confirm_unfave),
                        new BBCallback<Boolean>() {
                            @Override
                            public void do_callback(int reference_id, Boolean result) {
                                // Entries without an activity are left untouched, even when the
                                // user confirms.
                                if(entity.getActivity() == null)
                                    return;

                                if(result) {
                                    // The stored key is removed before the row, so the session and
                                    // the grid agree once the dialog closes.
                                    appSession.remove(entity.getFavoritKey());

                                    collection.remove(position);
                                    notifyDataSetChanged();

                                    // isInvokerAccepted returns true only when the invoker's
                                    // activity is a BaseActivity, so this cast holds for accepted
                                    // invokers.
                                    String favoritMenu = MenuConfig.getFavoritKey((BaseActivity) invoker.getInvokerActivity());
                                    // Clears the screen's favourite marker only when the removed
                                    // entry is the one behind the current screen.
                                    if(favoritMenu.equals(entity.getFavoritKey())) {
                                        ((BaseActivity)invoker.getInvokerActivity()).setFavorit(false);
                                    }
                                }
                            }
                        });
            }
        });

        viewHolder.cfg_name.setText(entity.getTitle());
        viewHolder.cfg_name.setEnabled(enabled);
        viewHolder.cfg_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invoker.adapterResult(FavoritGridAdapter.this, entity, position);
            }
        });

        // getResIdAlt must name an existing drawable, because ContextCompat.getDrawable throws
        // Resources.NotFoundException for an unknown id.
        viewHolder.cfg_thumbnail.setImageDrawable(ContextCompat.getDrawable(invoker.getInvokerActivity(), entity.getResIdAlt()));
        viewHolder.cfg_thumbnail.setEnabled(enabled);
        viewHolder.cfg_thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invoker.adapterResult(FavoritGridAdapter.this, entity, position);
            }
        });
        // Disabled entries fade to 30% opacity but keep their click listeners, so their taps still
        // reach the invoker.
        ViewCompat.setAlpha(viewHolder.cfg_thumbnail, enabled ? 1.0f : 0.30f);
    }

    @Override
    protected ViewHolder getViewHolder(View view, int viewType) {
        return new ViewHolder(view);
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<MenuListEntity> invoker) {
        return invoker.getInvokerActivity() instanceof BaseActivity;
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_favorit_grid;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public AspectImageView cfg_thumbnail;
        public TextView cfg_name;
        public FloatingActionButton cfg_fave;

        public ViewHolder(View view) {
            super(view);
            cfg_thumbnail = (AspectImageView) view.findViewById(R.id.cfg_thumbnail);
            cfg_name = (TextView) view.findViewById(R.id.cfg_name);
            cfg_fave = (FloatingActionButton) view.findViewById(R.id.cfg_fave);
        }
    }
}
