/*
 * Scans for nearby Bluetooth printers, connects to the one the user taps, and prints the invoice
 * text passed in the launching intent. Control flows from an adapter check to a
 * location-permission check to discovery. Discovery results fill the device grid. A tap runs
 * PrinterConnector off the main thread, which on success starts PrinterService to write the
 * receipt. The two tasks share the activity's socket and stream fields, so a print only works
 * after a connect has stored them. In callback mode a successful test print also registers a
 * receiver so later broadcasts are printed over the same connection.
 */
package com.bm.sc.bebasbayar.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.BluetoothDeviceState;
import com.bm.sc.bebasbayar.adapter.grid.PrinterBluetoothAdapter;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.bebasbayar.setting.PrinterCommands;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.ui.SuperActivity;
import com.bm.sc.bebasbayar.ui.activity.account.MyQrCodeActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.PrinterSupportedFragment;
import com.bm.sc.util.android.PrintingUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Receives grid taps through adapterResult and button taps through onClick; most Bluetooth state
 * lives in fields that the background tasks read and write through a weak reference.
 */
public class PrintingActivity extends SuperActivity implements AdapterInvoker<BluetoothDeviceState>, View.OnClickListener {

    /**
     * Used both for the RFCOMM socket in PrinterConnector and as the "uuid" extra handed to
     * MyQrCodeActivity after a test print.
     */
    public static final String BT_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    private static final String TAG_INVOICE = "tag:inv";
    /**
     * Callers may pass false to list every discovered device instead of only those matching the
     * configured printer patterns.
     */
    public static final String TAG_USE_FILTER = "tag:dis:filter";
    /**
     * Set to true only by getBundleTest in the shown code; it turns on the broadcast-driven
     * printing path.
     */
    private static final String TAG_CALLBACK = "tag:callback";

    private static final int REQUEST_ENABLE_BT = 7717;
    private static final int REQUEST_COARSE_LOCATION = 8828;
    private static final int RC_CHOOSE_PRINTER = 5758;

    /**
     * Action that mStrukReceiver listens for; the sender puts the text to print under the "struk"
     * extra.
     */
    public static final String EVENT_PRINTER_NOTIFIER = "com.bm.sc.bebasbayar.ui.activity.PrintingActivity.notifier";
    /**
     * Doubles as a marker: PrinterService compares its text to this value by equals to tell a test
     * print from a real one.
     */
    public static final String SAMPLE_INVOICE = "Printer Connected\n\n";

    private ConfigSession configSession;

    /**
     * Defaults stay in force when the intent has extras but lacks these keys.
     */
    private boolean is_use_filter = true;
    private boolean is_use_callback = false;

    private PrinterBluetoothAdapter printerAdapter;

    private View print_loading;
    private TextView print_loading_status;
    private Button print_start_discovering;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Snapshot of the bonded devices taken in listenNearbyDevice, then kept current by
     * mPairReceiver; it stays null until discovery is first set up.
     */
    private Set<BluetoothDevice> pairedDevices;
    /**
     * Written on PrinterConnector's background thread and read by PrinterService and
     * closePrinterConnection; they are null until the first connect.
     */
    private BluetoothSocket mmSocket;
    private OutputStream mmOutputStream;
    private InputStream mmInputStream;

    /**
     * Keeps the grid in step with discovery: it clears the list when a scan starts, reveals it
     * when a scan ends, and appends each matching device as it is found.
     */
    private final BroadcastReceiver mNearbyReceiver = new BroadcastReceiver(){

        public void onReceive(Context context, Intent intent){

            String action = intent.getAction();

            if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
                findViewById(R.id.print_device_listing_progress).setVisibility(View.VISIBLE);

                // The old results are dropped on each new scan. The list is hidden while empty,
                // and only notified when it is already hidden, so the view refreshes either way.
                printerAdapter.clear();
                if(!printerAdapter.isHidden()){
                    printerAdapter.setHiddenState(true);
                } else {
                    printerAdapter.notifyDataSetChanged();
                }

            } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                // Reveals the list even if nothing was found, so the empty state becomes visible.
                findViewById(R.id.print_device_listing_progress).setVisibility(View.GONE);

                if(printerAdapter.isHidden()){
                    printerAdapter.setHiddenState(false);
                } else {
                    printerAdapter.notifyDataSetChanged();
                }

            } else if(BluetoothDevice.ACTION_FOUND.equals(action)){

                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                BluetoothDeviceState bluetoothDevice = null;

                if(is_use_filter) {
                    // Each config entry must have at least three parts split by "::": generic
                    // name, a regex for the device name, and an image URL. For example,
                    // "P58::PRN.*::img" matches a device named "PRN-01". The first entry that
                    // matches wins, and an entry with fewer parts throws.
                    for (String code : configSession.retrieveSet("prop:conf:list:bt:printer")) {
                        String[] code_ = code.split("::");
                        if(ApiConfig.isLoggable()) Log.e("Printer Code", "Name: "+ device.getName() +", Code: "+ code);
                        if (device.getName() != null && device.getName().matches(code_[1])) {
                            bluetoothDevice = new BluetoothDeviceState();
                            bluetoothDevice.setBt_device(device);
                            bluetoothDevice.setDevice_generic_name(code_[0]);
                            bluetoothDevice.setImg_url(code_[2]);
                            bluetoothDevice.setIs_paired(pairedDevices.contains(device));
                            break;
                        } else {
                            // Resetting on a miss means a device that matches no entry is skipped
                            // below.
                            bluetoothDevice = null;
                        }
                    }
                } else {
                    // Without the filter every device is listed, labelled with its hex class
                    // codes; for example, major 0x600 and class 0x680 give "Ma 600, Mi 680".
                    int device_class = device.getBluetoothClass().getDeviceClass();
                    int device_major = device.getBluetoothClass().getMajorDeviceClass();

                    bluetoothDevice = new BluetoothDeviceState();
                    bluetoothDevice.setBt_device(device);
                    bluetoothDevice.setDevice_generic_name("Ma "+ Integer.toHexString(device_major) +", Mi "+ Integer.toHexString(device_class));
                    bluetoothDevice.setImg_url("https://static.payapp.example/android/printer/printer-unknown.jpg");
                    bluetoothDevice.setIs_paired(pairedDevices.contains(device));
                }

                // Adding a device unhides the list, so results show up during the scan rather than
                // only at its end.
                if(bluetoothDevice != null){
                    printerAdapter.appendDevice(bluetoothDevice);

                    if(printerAdapter.isHidden()){
                        printerAdapter.setHiddenState(false);
                    }
                }
            }
        }
    };

    /**
     * Registered in listenNearbyDevice.
     */
    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent){
            // Keep the set of paired devices in sync with bond state changes
            if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())){
                // Broadcasts that arrive before discovery has built the snapshot are ignored.
                if(pairedDevices == null) return;

                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only the BONDING→BONDED and BONDED→NONE transitions change the set; others, such
                // as a failed pairing going from BONDING to NONE, leave it as is.
                if(state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING){
                    pairedDevices.add(device);
                } else if(state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED){
                    pairedDevices.remove(device);
                }
            }
        }
    };

    /**
     * Registered in PrinterService.onPostExecute, and only after a successful test print in
     * callback mode; each broadcast starts a new print over the socket that is already open.
     */
    private final BroadcastReceiver mStrukReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String struk = intent.getStringExtra("struk");
            doPrint(struk);
        }
    };

    @Override protected int getContentResource() { return R.layout.activity_printing; }

    @Override protected int getToolbarIconResource() { return R.mipmap.ic_launcher; }

    @Override protected int getMenuResource() { return R.menu.print; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen needs extras to work. Without any, it only shows a warning and finishes once
        // that is dismissed.
        final Bundle extras = getIntent().getExtras();
        if(extras != null){

            is_use_filter = extras.getBoolean(TAG_USE_FILTER, true);
            is_use_callback = extras.getBoolean(TAG_CALLBACK, false);

            configSession = new ConfigSession(this);
            printerAdapter = new PrinterBluetoothAdapter(this);
            printerAdapter.setLoadingState(false);
            printerAdapter.setHiddenState(true);

            RecyclerView print_list = (RecyclerView)findViewById(R.id.print_device_list);
            print_list.setLayoutManager(new StaggeredGridLayoutManager(getResources().getInteger(R.integer.print_device_grid_column), StaggeredGridLayoutManager.VERTICAL));
            print_list.setNestedScrollingEnabled(false);
            print_list.setAdapter(printerAdapter);

            print_loading = findViewById(R.id.print_loading);
            print_loading_status = (TextView)findViewById(R.id.print_loading_status);

            print_start_discovering =(Button)findViewById(R.id.print_start_discovering);
            print_start_discovering.setOnClickListener(this);

            findViewById(R.id.print_retry).setOnClickListener(this);

            // Starts the adapter → permission → discovery chain right away, so a scan begins
            // without a tap.
            checkingBluetoothAdapter();

        } else {
            Affinity.info(this, 2, getString(R.string.title_warning), getString(R.string.print_error_empty_data), new BBCallback<Boolean>() {
                @Override public void do_callback(int result_code, Boolean result_value) { finish(); }
            });
        }
    }

    @Override
    public void onDestroy(){
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // the catch covers screens closed before discovery or before a test print.
        try{ unregisterReceiver(mPairReceiver); } catch (IllegalArgumentException ignore) { }
        // mStrukReceiver can only have been registered in callback mode.
        if(is_use_callback) try{ unregisterReceiver(mStrukReceiver); } catch (IllegalArgumentException ignore) { }
        closePrinterConnection();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK after the system enable-Bluetooth prompt continues to the permission step.
        // Cancel and any other result codes stop the chain with different messages.
        if(requestCode == REQUEST_ENABLE_BT){
            if(resultCode == RESULT_OK){
                checkingCoarseLocationPermission();
            } else if(resultCode == RESULT_CANCELED){
                sendErrorStatement(R.string.print_bt_request_cancelled);
            } else {
                sendErrorStatement(R.string.print_error_no_adapter);
            }

        } else if(requestCode == RC_CHOOSE_PRINTER) {
            // The invoice comes from the returned intent's "struk" extra; a null intent prints
            // nothing.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String invoice = data.getStringExtra("struk");
                    doPrint(invoice);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == REQUEST_COARSE_LOCATION){
            // An empty grant array, as when the request is interrupted, counts as a denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                listenNearbyDevice();
            } else {
                sendErrorStatement(R.string.print_cl_request_cancelled);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving needs confirmation; the super call runs only when the dialog returns true.
        Affinity.confirm(this, getString(R.string.title_confirm), getString(R.string.print_confirm_exit), new BBCallback<Boolean>() {
            @Override
            public void do_callback(int result_code, Boolean result_value) {
                if (result_value) PrintingActivity.super.onBackPressed();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later doPrint() calls, such as retry and post-connect
        // printing, read the invoice from the newest intent.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_item_print_setting){
            Intent settingScreen = new Intent();
            settingScreen.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(settingScreen);
        } else if(item.getItemId() == R.id.menu_item_print_info){
            PrinterSupportedFragment dialog = new PrinterSupportedFragment();
            dialog.setArguments(dialog.setupDefaultBundle(getString(R.string.print_device_list)));
            dialog.show(getSupportFragmentManager(), "supported_printer");
        }

        // Both menu actions fall through to the superclass, so its handling, such as toolbar home,
        // still runs.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.print_start_discovering){
            checkingBluetoothAdapter();

        } else if(v.getId() == R.id.print_retry){
            // Retry reprints the intent's invoice over the current connection without
            // reconnecting.
            doPrint();

        }
    }

    @Override
    public void adapterResult(BaseAdapter invoker, BluetoothDeviceState result, int position) {
        // Grid items without a BluetoothDevice cannot be connected to, so they are ignored.
        if(result.getBt_device() != null){
            openPrinterConnection(result, position);
        }
    }

    @Override public Activity getInvokerActivity() { return this; }

    private void sendErrorStatement(@StringRes int res_string){
        // Unhides the list before the toast, so an aborted chain does not leave the grid hidden.
        if (printerAdapter.isHidden()) printerAdapter.setHiddenState(false);
        Affinity.toast(this, getString(res_string));
    }

    private void checkingBluetoothAdapter(){

        // The button is disabled only while this method runs. Because the enable prompt and the
        // permission request are asynchronous, it is enabled again right after they are launched.
        WidgetHelper.setReadonly(print_start_discovering, true, true);

        // API 18 and above obtain the adapter through BluetoothManager; older levels use the
        // static default adapter.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if(mBluetoothAdapter == null) {
            Affinity.toast(this, getString(R.string.print_error_no_device));
        } else if(!mBluetoothAdapter.isEnabled()){
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } else {
            checkingCoarseLocationPermission();
        }

        WidgetHelper.setReadonly(print_start_discovering, false, true);
    }

    private void checkingCoarseLocationPermission(){
        // The request code is named for coarse location, but the permission checked and requested
        // is ACCESS_FINE_LOCATION; the result arrives in onRequestPermissionsResult.
        if(!Affinity.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)){
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_COARSE_LOCATION);
        } else {
            listenNearbyDevice();
        }
    }

    @SuppressWarnings("MissingPermission")
    private void listenNearbyDevice(){

        // A copy of the bonded set, so mPairReceiver can add to and remove from it.
        pairedDevices = new HashSet<>(mBluetoothAdapter.getBondedDevices());
        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(mPairReceiver, filter);

        // Discovery listener
        if(mBluetoothAdapter.isDiscovering()) mBluetoothAdapter.cancelDiscovery();
        // A running scan is cancelled first, so each tap starts a new scan and a new
        // STARTED/FINISHED pair.
        mBluetoothAdapter.startDiscovery();

        // Drops any earlier registration before the filter is attached again. The catch covers the
        // first call, when the receiver is not yet registered.
        try{ unregisterReceiver(mNearbyReceiver); } catch (IllegalArgumentException ignore) { }
        // Register the BroadcastReceiver
        final IntentFilter intent = new IntentFilter();

        intent.addAction(BluetoothDevice.ACTION_FOUND);
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        registerReceiver(mNearbyReceiver, intent);
    }

    /**
     * Used only for mStrukReceiver in the shown code; a null broadcast permission on the old path
     * means no sender restriction beyond the given permission string.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
        // Context.RECEIVER_NOT_EXPORTED (0x4) is honoured from API 33. Below it, the signature
        // permission of the manifest keeps other apps from sending the broadcast.
        if(Build.VERSION.SDK_INT >= 33){
            registerReceiver(receiver, filter, 0x4);
        } else {
            registerReceiver(receiver, filter, getPackageName() + ".permission.PRINTER_NOTIFIER", null);
        }
    }

    /**
     * The grid position is passed along so that only that item is marked as connected once the
     * socket opens.
     */
    private void openPrinterConnection(BluetoothDeviceState device, int device_position){
        new PrinterConnector(this, device_position).execute(device.getBt_device());
    }

    private void doPrint(){
        // Falls back to an empty string only when the intent has no extras at all; with extras it
        // returns whatever TAG_INVOICE holds.
        doPrint(getIntent().getExtras() != null ? getIntent().getExtras().getString(TAG_INVOICE) : "");
    }

    private void doPrint(String struk){
        new PrinterService(this, struk).execute();
    }

    /**
     * Each step has its own try, so a null field before any connect, or a failed close, does not
     * stop the steps after it. Streams are closed before the socket.
     */
    private void closePrinterConnection(){
        findViewById(R.id.print_retry_control).setVisibility(View.GONE);

        // Stop the discovery
        findViewById(R.id.print_device_listing_progress).setVisibility(View.GONE);
        try{ if(mBluetoothAdapter.isDiscovering()) mBluetoothAdapter.cancelDiscovery(); } catch (Exception ignored){ }
        try{ unregisterReceiver(mNearbyReceiver); } catch (IllegalArgumentException ignore) { }

        // Close the socket
        try{ mmOutputStream.close(); } catch (Exception ignore){ }
        try{ mmInputStream.close(); } catch (Exception ignore){ }
        try{ mmSocket.close(); } catch (Exception ignore){ }
    }

    /**
     * Prints the launcher logo as a bitmap command ahead of the receipt. Failures, including write
     * errors, are only logged, so the text still prints after them.
     */
    public void printPhoto() {
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_horizontal);
            if(bitmap != null){
                byte[] command = PrintingUtil.decodeBitmap(bitmap);
                printText(command);
            }else{
                Log.e(getClass().getName(), "the file isn't exists");
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.e(getClass().getName(), "the file isn't exists");
        }
    }

    /**
     * Write failures are printed and swallowed, so a lost feed does not fail the print.
     */
    private void printNewLine() {
        try {
            mmOutputStream.write(PrinterCommands.FEED_LINE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed write of the text is thrown to the caller; printPhoto only logs it. In PrinterService
     * the font write, the receipt text and the flush can report a failure.
     */
    private void printText(byte[] msg) throws IOException {
        // Print normal text
        mmOutputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
        // The left-align command goes first so the message starts from a known alignment, and the
        // line feed after it ends the line.
        mmOutputStream.write(msg);
        printNewLine();
    }

    /**
     * Runs a print over the connected streams and returns the caught exception, or null on
     * success, so onPostExecute on the main thread can report the result.
     */
    private static class PrinterService extends AsyncTask<Void, Integer, Exception> {

        /**
         * A weak reference keeps a running task from holding a closed screen in memory. Each step
         * checks for null before touching the activity.
         */
        private WeakReference<PrintingActivity> reference;
        private final String struk;

        PrinterService(PrintingActivity activity, String struk) {
            this.reference = new WeakReference<>(activity);
            this.struk = struk;
        }

        @Override
        protected void onPreExecute() {
            PrintingActivity activity = reference.get();
            if (activity == null) return;

            // Discovery is stopped before writing so that scanning does not run during the
            // transfer.
            if(activity.mBluetoothAdapter.isDiscovering()) activity.mBluetoothAdapter.cancelDiscovery();

            if(activity.print_loading != null) {
                activity.print_loading.setVisibility(View.VISIBLE);
                activity.print_loading_status.setText(R.string.print_status_printing);
            }
        }

        @Override
        protected Exception doInBackground(Void... strings) {
            PrintingActivity activity = reference.get();
            // A non-null result marks the run as failed if the screen is gone by the time the task
            // runs.
            if(activity == null) return new RuntimeException();
            try {
                // Order on paper: logo, small font, receipt text with its own feed, then two blank
                // lines. The flush pushes buffered bytes out before success is reported.
                activity.printPhoto();
                activity.mmOutputStream.write(PrinterCommands.SELECT_FONT_SMALL);
                activity.printText(struk.getBytes());
                activity.printNewLine();
                activity.printNewLine();

                activity.mmOutputStream.flush();
            } catch (IOException ex) {
                return ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception result) {
            PrintingActivity activity = reference.get();
            if(activity == null) return;

            if(activity.print_loading != null) {
                activity.print_loading.setVisibility(View.GONE);
                activity.print_loading_status.setText("-");
            }
            // The retry control appears only after a successful print; closePrinterConnection
            // hides it again.
            if(result == null) activity.findViewById(R.id.print_retry_control).setVisibility(View.VISIBLE);

            if(activity.is_use_callback){
                // A successful test print switches the screen to broadcast-driven printing and
                // opens MyQrCodeActivity. Any other outcome in callback mode gets only a toast.
                if(this.struk.equals(SAMPLE_INVOICE) && result == null) {
                    // Unregistering first means a repeated test print leaves a single registration
                    // instead of stacking duplicates.
                    try { activity.unregisterReceiver(activity.mStrukReceiver); } catch (IllegalArgumentException ignore) { }
                    activity.registerAppReceiver(activity.mStrukReceiver, new IntentFilter(EVENT_PRINTER_NOTIFIER));

                    Bundle extras = new Bundle();
                    extras.putString("uuid", BT_UUID);

                    Intent intent = new Intent(activity, MyQrCodeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtras(extras);
                    activity.startActivity(intent);

                    Affinity.toast(activity, "Printer telah terhubung, penerimaan QR akan otomatis tercetak");

                } else {
                    Affinity.toast(activity, activity.getString(result == null ? R.string.print_success : R.string.print_error_printing));
                }
            } else {
                // Outside callback mode the result is shown in an info dialog whose first argument
                // is the success flag.
                Affinity.info(activity, result == null, activity.getString(result == null ? R.string.print_success : R.string.print_error_printing));
            }
        }
    }

    /**
     * Opens an RFCOMM link to the chosen device off the main thread; on success it stores the
     * socket and streams on the activity and triggers a print.
     */
    private static class PrinterConnector extends AsyncTask<BluetoothDevice, Integer, Exception> {

        private WeakReference<PrintingActivity> reference;
        private final int position;
        /**
         * Kept on the task so onPostExecute can close it when the screen is gone.
         */
        private BluetoothSocket socket;

        PrinterConnector(PrintingActivity activity, int device_position){
            this.reference = new WeakReference<>(activity);
            this.position = device_position;
        }

        @Override
        protected void onPreExecute() {
            PrintingActivity activity = reference.get();
            if (activity == null) return;
            // Any previous link, the scan and the discovery receiver are torn down before
            // connecting, so only one socket is open at a time.
            activity.closePrinterConnection();

            if(activity.print_loading != null){
                activity.print_loading.setVisibility(View.VISIBLE);
                activity.print_loading_status.setText(R.string.print_status_connecting_to_device);
            }
        }

        @Override
        protected Exception doInBackground(BluetoothDevice... devices) {
            PrintingActivity activity = reference.get();

            if (activity == null) return new RuntimeException();

            try {
                UUID uuid = UUID.fromString(BT_UUID);//Standard //SerialPortService ID
                // Only the first device passed to execute is used.
                socket = devices[0].createRfcommSocketToServiceRecord(uuid);
                // Stored before connect, so closing the screen's connection also aborts this one.
                activity.mmSocket = socket;
                // Blocks until the link is up or fails. Any exception, including failure to create
                // the socket, is returned instead of thrown.
                socket.connect();

                activity.mmOutputStream = socket.getOutputStream();
                activity.mmInputStream = socket.getInputStream();
            } catch (Exception ex){
                return ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception result) {
            PrintingActivity activity = reference.get();
            // A screen that is gone can no longer hold the socket, so it is closed here.
            if(activity == null || activity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed())) {
                try{ socket.close(); } catch (Exception ignore){ }
                return;
            }

            if(activity.print_loading != null) {
                activity.print_loading.setVisibility(View.GONE);
                activity.print_loading_status.setText("-");
            }

            if(result == null) {
                // Marks only the tapped item as connected, then prints the intent's invoice right
                // away.
                activity.printerAdapter.connectOnlyPosition(position);
                activity.doPrint();
            } else {
                Affinity.info(activity, false, activity.getString(R.string.print_error_on_connect));
            }
        }
    }

    /**
     * Builds the extras for a normal print: the invoice only, so filtering stays on and callback
     * mode stays off.
     */
    public static Bundle getBundle(String invoice_string) {
        Bundle bundle = new Bundle();
        bundle.putString(TAG_INVOICE, invoice_string);
        return bundle;
    }

    /**
     * Builds the extras for a test print: SAMPLE_INVOICE with callback mode on, which leads to the
     * receiver and QR screen path after success.
     */
    public static Bundle getBundleTest(){
        Bundle bundle = new Bundle();
        bundle.putString(TAG_INVOICE, SAMPLE_INVOICE);
        bundle.putBoolean(TAG_CALLBACK, true);
        return bundle;
    }
}
