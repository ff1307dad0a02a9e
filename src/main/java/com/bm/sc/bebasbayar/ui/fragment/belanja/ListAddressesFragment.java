/*
 * Shows a list of addresses in a dialog and lets the user pick, edit, add or delete one, reporting
 * each outcome to an AddressListener. The host passes the list through setData and the listener
 * through setListener. The adapter is built in onCreate and filled in onViewCreated from that
 * list. Tapping an address body selects it and closes the dialog, the action view opens
 * InputAddressFragment for that row, and the delete view removes the row. The add button is hidden
 * while more than four addresses are present.
 */
package com.bm.sc.bebasbayar.ui.fragment.belanja;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.AddressEntity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.activity.education.BelanjaPurchaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.selling.InputAddressFragment;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;

public class ListAddressesFragment extends BaseDialogFragment {
    private AddressListener listener;
    /**
     * The same list object the host passed in; the add and delete paths mutate it directly, so the
     * host's reference sees those changes.
     */
    private ArrayList<AddressEntity> data;
    private TextView add_address;
    private AddressAdapter adapter;

    public ListAddressesFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Selection flows through the invoker: a tap on a row's content calls adapterResult, which
        // reports the address and then dismisses the dialog.
        adapter = new AddressAdapter(new AdapterInvoker<AddressEntity>() {
            @Override
            public Activity getInvokerActivity() {
                return getActivity();
            }

            @Override
            public void adapterResult(BaseAdapter sender, AddressEntity result, int result_code) {
                if (listener != null) listener.onAddressSelected(result);
                dismiss();
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView addresses = view.findViewById(R.id.rv_address);
        addresses.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        addresses.setNestedScrollingEnabled(false);
        addresses.setAdapter(adapter);

        // Falls back to an empty list when setData was not called before the view was created.
        adapter.updateList(data != null ? data : new ArrayList<AddressEntity>());

        add_address = view.findViewById(R.id.add_address);
        add_address.setOnClickListener(this);

        // The add button is hidden at five or more addresses; for example, 4 addresses keep it
        // visible and 5 hide it.
        if (data != null && data.size() > 4) {
            add_address.setVisibility(View.GONE);
        } else {
            add_address.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_address) {
            // A null address with position -1 opens the form in new-address mode.
            openAddressForm(null, -1);
        } else {
            super.onClick(v);
        }
    }

    public interface AddressListener {
        void onAddressSelected(AddressEntity address);

        void onAddressEdited(AddressEntity address);
    }

    public void setListener(AddressListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_list_address;
    }

    @Override
    public Bundle setupDefaultBundle(Object... parameters) {
        return null;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView content;
        TextView action;
        ImageView delete;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            action = itemView.findViewById(R.id.action);
            content = itemView.findViewById(R.id.content);
            delete = itemView.findViewById(R.id.delete_address);
        }
    }

    private class AddressAdapter extends BaseAdapter<AddressEntity, ViewHolder> implements View.OnClickListener {


        AddressAdapter(AdapterInvoker<AddressEntity> invoker) {
            super(invoker);
        }

        /**
         * Each clickable view carries its row through tags set in bindLayoutInflated. The content
         * view holds the entity and the position under two ids, while the action and delete views
         * hold only the position, with 0 passed to Var.toInt as the fallback.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.content) {
                invoker.adapterResult(this, (AddressEntity) v.getTag(R.id.button), Var.toInt(v.getTag(R.id.tag_view), 0));
            } else if (v.getId() == R.id.action) {
                int idx = Var.toInt(v.getTag(), 0);
                // Passing the entity together with its index makes the form's result replace that
                // row.
                openAddressForm(getItem(idx), idx);
            } else if (v.getId() == R.id.delete_address) {
                int idx = Var.toInt(v.getTag(), 0);
                deleteAddress(idx);
            }
        }

        @Override
        protected boolean isInvokerAccepted(AdapterInvoker<AddressEntity> invoker) {
            return true;
        }

        @Override
        protected int getLayoutInflated() {
            return R.layout.component_address;
        }

        @Override
        protected void bindLayoutInflated(ViewHolder holder, int position) {
            AddressEntity item = getItem(position);
            holder.content.setText(Compat.Html_fromHtml(BelanjaPurchaseActivity.getParsedAddress(item)));

            holder.content.setTag(R.id.button, item);
            holder.content.setTag(R.id.tag_view, position);
            holder.content.setOnClickListener(this);

            holder.action.setTag(position);
            holder.action.setOnClickListener(this);

            holder.delete.setTag(position);
            holder.delete.setOnClickListener(this);
        }

        @Override
        protected ViewHolder getViewHolder(View v, int viewType) {
            return new ViewHolder(v);
        }
    }

    /**
     * Opens InputAddressFragment as a child dialog, using a different tag for editing and adding.
     * On closing, the returned entity is marked STATE_INACTIVE and reported to the listener. For
     * an edit it replaces the adapter row at position. For -1 it is appended to the adapter and to
     * data, and data is created first if setData was never called.
     */
    private void openAddressForm(AddressEntity address, final int position) {
        InputAddressFragment fragment = new InputAddressFragment();
        String tag = "Tambah Alamat";
        if (address != null) {
            tag = "Ubah Alamat";
            fragment.setAddress(address);
        } else {
            // A null address with a non-negative position leaves the form in its default mode;
            // only -1, as sent by the add button, sets is_new.
            if (position < 0)
                fragment.setIs_new(true);
        }
        fragment.setOnDialogClosingListener(new OnDialogClosingListener() {
            @Override
            public void onDialogClosing(BaseDialogFragment dialog, Object data) {
                // The form must close with an AddressEntity as its data, since the value is cast
                // without a check.
                AddressEntity param = (AddressEntity) data;
                param.setState(AddressEntity.STATE_INACTIVE);

                if (listener != null) {
                    listener.onAddressEdited(param);
                }

                if (position > -1) {
                    adapter.updateItem(position, param);
                } else {
                    adapter.appendData(param, true);
                    if (ListAddressesFragment.this.data == null) {
                        ListAddressesFragment.this.data = new ArrayList<AddressEntity>();
                    }
                    ListAddressesFragment.this.data.add(param);
                }

                // This only hides the button; deleteAddress is what shows it again once fewer than
                // five remain.
                if (adapter.getOrganicItemCount() > 4) {
                    add_address.setVisibility(View.GONE);
                }

            }

            @Override
            public void onDialogClosed(BaseDialogFragment dialog) {

            }
        });
        fragment.show(getChildFragmentManager(), tag);

    }

    /**
     * Receives the position from the delete view's tag. The listener is told while the entity is
     * still in data; the entry is then removed and the whole list is reloaded into the adapter,
     * and below five entries the add button returns.
     */
    private void deleteAddress(int position) {
        if (listener != null) {
            AddressEntity delete_address = data.get(position);
            // State 0 marks the address as deleted
            delete_address.setState(0);
            listener.onAddressEdited(delete_address);
        }

        data.remove(position);
        adapter.updateList(data);
        if (data.size() < 5) {
            add_address.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must be called before the view is created for the list to appear, since only onViewCreated
     * loads data into the adapter.
     */
    public void setData(ArrayList<AddressEntity> data) {
        this.data = data;
    }
}
