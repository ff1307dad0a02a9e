/*
 * Shows auto-debit schedules as rows with subject, product, amount, scheduled time and a colored
 * status, plus action icons that depend on that status. Each action stores a numeric cta code on
 * the event and hands the event back to the invoker through adapterResult. Delete, enable, disable
 * and retry first ask through Affinity.confirm and do nothing if the user declines. Edit and
 * detail report at once. Status colors are resolved once in the constructor from the activity's
 * resources. Only an AutoDebitActivity may host the adapter.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.AutoDebitEvent;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.ui.activity.cash.AutoDebitActivity;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Locales;

public class AutoDebitAdapter extends BaseAdapter<AutoDebitEvent, AutoDebitAdapter.ViewHolder>
{
    /**
     * Status label colors, one per state chosen in bindLayoutInflated. They are resolved up front
     * so rows don't read resources on every bind.
     */
    private final int colorNonActive;
    private final int colorSuccess;
    private final int colorOnProcess;
    private final int colorFailed;

    public AutoDebitAdapter(AdapterInvoker<AutoDebitEvent> invoker)
    {
        super(invoker);

        Resources resources = invoker.getInvokerActivity().getResources();

        colorNonActive = ResourcesCompat.getColor(resources, R.color.colorButtonDefault, null);
        colorSuccess = ResourcesCompat.getColor(resources, R.color.colorButtonSuccess, null);
        colorOnProcess = ResourcesCompat.getColor(resources, R.color.colorButtonWarning, null);
        colorFailed = ResourcesCompat.getColor(resources, R.color.colorButtonDanger, null);
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker invoker)
    {
        return invoker.getInvokerActivity() instanceof AutoDebitActivity;
    }

    @Override
    protected int getLayoutInflated()
    {
        return R.layout.component_auto_debit;
    }

    @Override
    protected ViewHolder getViewHolder(View view, int viewType)
    {
        return new ViewHolder(view);
    }

    @Override
    protected void bindLayoutInflated(ViewHolder holder, int position)
    {
        int color;
        int stateLabel;

        // Final so the click listeners below can capture this row's event.
        final AutoDebitEvent auto = collection.get(position);

        // The state is chosen in order. A disabled event is inactive whatever its response code.
        // Otherwise "00" is success, an empty code or "IDK" is pending, and any other code is
        // failed. For example, an enabled event with code "05" gets the failed color and shows
        // only delete and retry. Enabled events need a non-null response code, since equals is
        // called on it.
        if (!auto.isEnable())
        {
            // Inactive rows offer only delete and re-enable.
            color = colorNonActive;
            stateLabel = R.string.auto_state_innactive;

            holder.delete.setVisibility(View.VISIBLE);
            holder.disable.setVisibility(View.GONE);
            holder.enable.setVisibility(View.VISIBLE);
            holder.edit.setVisibility(View.GONE);
            holder.reload.setVisibility(View.GONE);
        }
        else if (auto.getResponse_code().equals("00"))
        {
            // Successful rows hide all five state actions and leave only the detail icon.
            color = colorSuccess;
            stateLabel = R.string.auto_state_success;

            holder.delete.setVisibility(View.GONE);
            holder.disable.setVisibility(View.GONE);
            holder.enable.setVisibility(View.GONE);
            holder.edit.setVisibility(View.GONE);
            holder.reload.setVisibility(View.GONE);
        }
        else if (auto.getResponse_code().isEmpty() || auto.getResponse_code().equals("IDK"))
        {
            // Pending rows offer edit, disable and delete.
            color = colorOnProcess;
            stateLabel = R.string.auto_state_pending;

            holder.delete.setVisibility(View.VISIBLE);
            holder.disable.setVisibility(View.VISIBLE);
            holder.enable.setVisibility(View.GONE);
            holder.edit.setVisibility(View.VISIBLE);
            holder.reload.setVisibility(View.GONE);
        }
        else
        {
            // Failed rows offer delete and retry.
            color = colorFailed;
            stateLabel = R.string.auto_state_failed;

            holder.delete.setVisibility(View.VISIBLE);
            holder.disable.setVisibility(View.GONE);
            holder.enable.setVisibility(View.GONE);
            holder.edit.setVisibility(View.GONE);
            holder.reload.setVisibility(View.VISIBLE);
        }

        // Listeners are set again on every bind because rows are recycled, and each captures this
        // row's event and position. Edit sends cta 1 without confirmation.
        holder.edit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                auto.setCta(1);
                invoker.adapterResult(AutoDebitAdapter.this, auto, position);
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Deletion needs confirmation, and cta 2 is sent only when the user agrees.
                Affinity.confirm(invoker.getInvokerActivity(), invoker.getInvokerActivity().getString(R.string.auto_confirm_deletion), invoker.getInvokerActivity().getString(R.string.auto_title_deletion), new BBCallback<Boolean>()
                {
                    @Override
                    public void do_callback(int idx, Boolean choice)
                    {
                        if (choice)
                        {
                            auto.setCta(2);
                            invoker.adapterResult(AutoDebitAdapter.this, auto, position);
                        }
                    }
                });
            }
        });
        holder.enable.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Re-enabling sends cta 3 after confirmation.
                Affinity.confirm(invoker.getInvokerActivity(), invoker.getInvokerActivity().getString(R.string.auto_confirm_activate), invoker.getInvokerActivity().getString(R.string.auto_title_activate), new BBCallback<Boolean>()
                {
                    @Override
                    public void do_callback(int idx, Boolean choice)
                    {
                        if (choice)
                        {
                            auto.setCta(3);
                            invoker.adapterResult(AutoDebitAdapter.this, auto, position);
                        }
                    }
                });
            }
        });
        holder.disable.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Disabling sends cta 4 after confirmation.
                Affinity.confirm(invoker.getInvokerActivity(), invoker.getInvokerActivity().getString(R.string.auto_confirm_deactivate), invoker.getInvokerActivity().getString(R.string.auto_title_deactivate), new BBCallback<Boolean>()
                {
                    @Override
                    public void do_callback(int idx, Boolean choice)
                    {
                        if (choice)
                        {
                            auto.setCta(4);
                            invoker.adapterResult(AutoDebitAdapter.this, auto, position);
                        }
                    }
                });
            }
        });
        holder.reload.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Retrying sends cta 5 after confirmation.
                Affinity.confirm(invoker.getInvokerActivity(), invoker.getInvokerActivity().getString(R.string.auto_confirm_retrial), invoker.getInvokerActivity().getString(R.string.auto_title_retrial), new BBCallback<Boolean>()
                {
                    @Override
                    public void do_callback(int idx, Boolean choice)
                    {
                        if (choice)
                        {
                            auto.setCta(5);
                            invoker.adapterResult(AutoDebitAdapter.this, auto, position);
                        }
                    }
                });
            }
        });
        // Detail sends cta 0 at once. Its visibility is never changed here, so it is shown in
        // every state.
        holder.detail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                auto.setCta(0);
                invoker.adapterResult(AutoDebitAdapter.this, auto, position);
            }
        });

        holder.title.setText(auto.getSubject());
        holder.produk.setText(auto.getId_produk());
        holder.nominal.setText(Locales.money(auto.getNominal()));
        holder.date.setText(DateTime.format(auto.getScheduled_time(), "yyyy-MM-dd HH:mm:ss"));
        // The label and color come from whichever state branch ran above.
        holder.status.setText(stateLabel);
        holder.status.setTextColor(color);
    }

    /**
     * Holds the row's text fields, the five state-dependent action icons and the always-present
     * detail icon.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        private TextView title;
        private TextView date;
        private TextView status;
        private TextView produk;
        private TextView nominal;

        private ImageView delete;
        private ImageView edit;
        private ImageView reload;
        private ImageView enable;
        private ImageView disable;
        private ImageView detail;

        public ViewHolder(View view)
        {
            super(view);

            title = view.findViewById(R.id.auto_title);
            date = view.findViewById(R.id.auto_date);
            status = view.findViewById(R.id.auto_status);
            produk = view.findViewById(R.id.auto_product);
            nominal = view.findViewById(R.id.auto_nominal);

            delete = view.findViewById(R.id.btn_trash);
            edit = view.findViewById(R.id.btn_edit);
            reload = view.findViewById(R.id.btn_reload);
            enable = view.findViewById(R.id.btn_enable);
            disable = view.findViewById(R.id.btn_disable);

            detail = view.findViewById(R.id.btn_detail);
        }
    }
}
