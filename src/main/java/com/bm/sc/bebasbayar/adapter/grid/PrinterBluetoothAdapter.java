/*
 * Lists Bluetooth printers for the printing screen, colours each one by connection state and asks
 * for confirmation before handing a chosen device to the invoker. appendDevice adds entries
 * without duplicates, deleteDevice removes one by hardware address, and connectOnlyPosition marks
 * at most one row as connected. Binding shows the device name and address only when a device
 * object exists. It loads the icon with Glide from the entry's image URL or falls back to a
 * bundled drawable.
 */
package com.bm.sc.bebasbayar.adapter.grid;

import android.bluetooth.BluetoothDevice;
import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.BluetoothDeviceState;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.ui.activity.PrintingActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

@SuppressWarnings("ALL")
public class PrinterBluetoothAdapter extends BaseAdapter<BluetoothDeviceState, PrinterBluetoothAdapter.ViewHolder> {

    /**
     * A single Glide request manager tied to the invoker activity, reused for every icon load and
     * clear.
     */
    private final RequestManager manager;
    /**
     * Resolved once in the constructor: primary marks a connected printer, success a paired one,
     * and danger anything else.
     */
    private final int color_primary, color_danger, color_success;

    public PrinterBluetoothAdapter(AdapterInvoker<BluetoothDeviceState> invoker) {
        super(invoker);

        manager = Glide.with(invoker.getInvokerActivity());
        Resources res = invoker.getInvokerActivity().getResources();
        color_primary = ResourcesCompat.getColor(res, R.color.colorButtonPrimary, null);
        color_danger = ResourcesCompat.getColor(res, R.color.colorButtonDanger, null);
        color_success = ResourcesCompat.getColor(res, R.color.colorButtonSuccess, null);
    }

    @Override
    protected void bindLayoutInflated(ViewHolder holder, final int position) {
        final BluetoothDeviceState state = collection.get(position);
        holder.cpdb_printer_name.setText(state.getDevice_generic_name());
        // Entries without a device object hide the code and address rows, and below they also get
        // no click listener.
        if(collection.get(position).getBt_device() != null){
            holder.cpdb_printer_code.setVisibility(View.VISIBLE);
            holder.cpdb_printer_address.setVisibility(View.VISIBLE);
            holder.cpdb_printer_code.setText(state.getBt_device().getName());
            holder.cpdb_printer_address.setText(state.getBt_device().getAddress());
        }else{
            holder.cpdb_printer_code.setVisibility(View.GONE);
            holder.cpdb_printer_address.setVisibility(View.GONE);
        }

        // set theme
        if(state.is_connected()){
            holder.cpdb_printer_name.setTextColor(color_primary);
        }else if(state.is_paired()){
            holder.cpdb_printer_name.setTextColor(color_success);
        }else{
            holder.cpdb_printer_name.setTextColor(color_danger);
        }

        // set action-click
        if(state.getBt_device() != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                // the entry is looked up again on confirm, since earlier entries may have been removed
                @Override
                public void onClick(View v) {
                    Affinity.confirm(invoker.getInvokerActivity(),
                                    invoker.getInvokerActivity().getString(R.string.title_confirm),
                                    invoker.getInvokerActivity().getString(R.string.print_confirm_connect, state.getDevice_generic_name()),
                                    new BBCallback<Boolean>() {
                                        @Override
                                        public void do_callback(int reference_id, Boolean result) {
                                            int current = collection.indexOf(state);
                                            if(result && current >= 0){
                                                invoker.adapterResult(PrinterBluetoothAdapter.this,
                                                        collection.get(current), current);
                                            }
                                        }
                                    });
                }
            });
        }else{
            // Clearing the listener stops a recycled cell from opening the dialog for a device it
            // no longer shows.
            holder.itemView.setOnClickListener(null);
        }

        // set image url
        if(state.getImg_url() != null) {
            // The same bundled drawable serves as the placeholder while loading and as the error
            // image. DiskCacheStrategy.ALL keeps both the fetched and the resized image on disk.
            manager
                    .load(state.getImg_url())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.bb_unknown_printer)
                            .override(holder.cpdb_printer_icon.getWidth(), holder.cpdb_printer_icon.getHeight())
                            .error(R.drawable.bb_unknown_printer)
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(holder.cpdb_printer_icon);
        } else {
            // Clearing first stops a Glide load started for an earlier entry from later writing
            // into this recycled view.
            manager.clear(holder.cpdb_printer_icon);
            holder.cpdb_printer_icon.setImageResource(R.drawable.bb_unknown_printer);
        }
    }

    @Override
    protected ViewHolder getViewHolder(View view, int viewType) {
        // Full span is applied only when the item's layout params come from a
        // StaggeredGridLayoutManager; under other layout managers the params are left alone.
        ViewHolder holder = new ViewHolder(view);
        // loading (-1) and empty (0) rows span the whole grid
        if(holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams && (viewType == -1 || viewType == 0))
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
        return holder;
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker invoker) {
        return invoker.getInvokerActivity() instanceof PrintingActivity;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView cpdb_printer_icon;
        TextView cpdb_printer_name;
        TextView cpdb_printer_code;
        TextView cpdb_printer_address;

        public ViewHolder(View view){
            super(view);
            cpdb_printer_icon   = (ImageView) view.findViewById(R.id.cpdb_printer_icon);
            cpdb_printer_name   = (TextView) view.findViewById(R.id.cpdb_printer_name);
            cpdb_printer_code   = (TextView) view.findViewById(R.id.cpdb_printer_code);
            cpdb_printer_address   = (TextView) view.findViewById(R.id.cpdb_printer_address);
        }
    }

    /**
     * Sets the flag on every row, so a position of -1 or one past the end leaves all rows
     * disconnected. The whole list is refreshed because up to two rows change look.
     */
    public void connectOnlyPosition(int position){
        for(int i = 0; i < collection.size(); i++){
            collection.get(i).setIs_connected(position == i);
        }
        notifyDataSetChanged();
    }

    public void appendDevice(BluetoothDeviceState state){
        // contains uses BluetoothDeviceState.equals, so what counts as a duplicate depends on that
        // class.
        if(!collection.contains(state)){
            collection.add(state);
            notifyDataSetChanged();
        }
    }

    /**
     * Matches by address ignoring case and removes only the first match, skipping entries without
     * a device object. device must not be null, because its address is read.
     */
    public void deleteDevice(BluetoothDevice device){
        for(int i = 0; i < collection.size(); i++){
            if(collection.get(i).getBt_device() != null
                    && collection.get(i).getBt_device().getAddress().equalsIgnoreCase(device.getAddress())){
                collection.remove(i);
                // Only the removed row is announced, so the other cells are not rebound.
                notifyItemRemoved(i);
                break;
            }
        }
    }

    @Override
    protected int getLayoutEmpty() {
        return R.layout.component_printer_device_empty;
    }
    @Override
    protected int getLayoutInflated() {
        return R.layout.component_printer_device_bluetooth;
    }
}
