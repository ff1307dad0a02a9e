/*
 * Shows a dialog grid of printer models read from the config session. onViewCreated turns each
 * stored entry into a BluetoothDeviceState and hands the list to a PrinterBluetoothAdapter. That
 * adapter gets this fragment as its AdapterInvoker, and the grid takes its column count from a
 * resource.
 */
package com.bm.sc.bebasbayar.ui.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.BluetoothDeviceState;
import com.bm.sc.bebasbayar.adapter.grid.PrinterBluetoothAdapter;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PrinterSupportedFragment extends BaseDialogFragment implements AdapterInvoker<BluetoothDeviceState> {
    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_printer_supported;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        List<BluetoothDeviceState> o_devices = new ArrayList<BluetoothDeviceState>();
        ConfigSession configSession = new ConfigSession(getActivity());
        // An empty set leaves the grid empty, with no placeholder.
        Set<String> printers = configSession.retrieveSet("prop:conf:list:bt:printer");
        // each entry: name::<unused>::image url
        for(String printer: printers) {
            // For example, "Thermal::x::img.png" splits into [Thermal, x, img.png]. Index 0
            // becomes the name and index 2 the image URL; index 1 is skipped.
            String[] _printer = printer.split("::");
            BluetoothDeviceState deviceState = new BluetoothDeviceState();
            deviceState.setDevice_generic_name(_printer[0]);
            deviceState.setImg_url(_printer[2]);
            o_devices.add(deviceState);
        }
        PrinterBluetoothAdapter adapter = new PrinterBluetoothAdapter(this);
        adapter.updateList(o_devices);

        RecyclerView rv_list = view.findViewById(R.id.fps_list);
        // The column count comes from an integer resource, so it can vary by screen configuration.
        // The vertical staggered layout packs tiles of unequal height into those columns.
        int grid = getResources().getInteger(R.integer.print_device_grid_column);
        rv_list.setLayoutManager(new StaggeredGridLayoutManager(grid, StaggeredGridLayoutManager.VERTICAL));
        rv_list.setAdapter(adapter);
    }

    @Override
    public Bundle setupDefaultBundle(Object... args) {
        Bundle args_ = new Bundle();
        // Only a String first argument is stored as the title; any other input leaves the bundle
        // empty.
        if(args.length > 0 && args[0] instanceof String)
            args_.putString("title:tag", args[0].toString());

        return args_;
    }


    @Override
    public void adapterResult(BaseAdapter adapter, BluetoothDeviceState data, int position) {

    }

    @Override
    public Activity getInvokerActivity() {
        return getActivity();
    }
}
