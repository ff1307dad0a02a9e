/*
 * Drives a BPJS payment from the NIK check to the receipt, then prints the receipt through
 * PrintingActivity against Robolectric's Bluetooth shadows. The test plays the system's part in a
 * fixed order: it answers the enable-Bluetooth request, sends the discovery broadcasts, and
 * confirms the connect dialog. It then reads the bytes the app writes to the shadow socket on a
 * background thread. At the end it checks the start and end of that byte stream and the text of
 * the retry panel.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp.bpjstk;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.setting.PrinterCommands;
import com.bm.sc.bebasbayar.ui.activity.PrintingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A paid BPJS receipt printed over Bluetooth. The Bluetooth radio and the printer
 * are the host's part: Robolectric's Bluetooth shadows, the discovery broadcasts the radio sends,
 * and a reader that records the bytes written to the printer's socket.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPrintTest {

    @Test
    public void printPaidReceiptOnFoundPrinter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front on the application shadow, so no permission request has to be answered
        // later in the flow.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        BpjsHost.checkNik(BpjsHost.open(), "3273010101850001");
        BPJSTKInquiryActivity list = AppHost.follow(BPJSTKInquiryActivity.class);
        final RecyclerView rows = list.findViewById(R.id.bpjs_recycler_container);
        // The inquiry rows arrive later, so this waits for at least one child. Otherwise
        // getChildAt below would run against an empty list.
        AppHost.waitFor("the codes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getChildCount() > 0;
            }
        });
        // the last unpaid row (BPJSTKTest pays the first one)
        rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.btn_payment).performClick();
        AppHost.tap(AppHost.follow(BPJSTKPayActivity.class), R.id.btn_payment);
        BPJSTKInvoiceActivity receipt = AppHost.follow(BPJSTKInvoiceActivity.class);
        // struk is the exact receipt text. The printed bytes must end with it, followed by three
        // newlines.
        String struk = BpjsHost.waitText(receipt, R.id.bpjs_invoice_desc);
        AppHost.tap(receipt, R.id.btn_print);
        // The print button opens a choice, and picking the option labelled btn_print is what leads
        // to PrintingActivity.
        AppHost.tapOption(receipt, receipt.getString(R.string.btn_print));

        // The radio is off: the app asks Android to turn it on, the user agrees.
        PrintingActivity printing = AppHost.follow(PrintingActivity.class);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The first activity started for a result must be the enable request. Its intent is passed
        // back to receiveResult so the result is routed to that same request.
        Intent ask = shadowOf(printing).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // The adapter is switched on before RESULT_OK is delivered, so when the screen handles the
        // result the radio already reports itself as enabled.
        shadowOf(adapter).setEnabled(true);
        shadowOf(printing).receiveResult(ask, Activity.RESULT_OK, null);

        // Discovery finds a headset and a thermal printer; only the printer matches the configured names.
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
        shadowOf(headset).setName("Headset X");
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");
        shadowOf(printer).setName("MTP-II");
        // The broadcasts follow the radio's own order: started, each found device, finished. They
        // are delivered on the main looper, so idle() runs them before the list is read.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView devices = printing.findViewById(R.id.print_device_list);
        // Exactly one row: the device named Headset X is filtered out and MTP-II is kept.
        assertEquals(1, devices.getChildCount());
        assertTrue(AppHost.visibleText(devices).contains("MTP-II"));

        devices.getChildAt(0).performClick();
        // The dialog names the printer by its configured label, Printer Thermal, not by its
        // Bluetooth name MTP-II.
        BpjsHost.confirm("Sambungkan ke printer Printer Thermal?");
        // mmSocket is private, so it is read by reflection. It is null until the connection
        // exists, which is why the test waits for it.
        final Field socketField = PrintingActivity.class.getDeclaredField("mmSocket");
        socketField.setAccessible(true);
        final PrintingActivity screen = printing;
        AppHost.waitFor("the printer connection", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return socketField.get(screen) != null;
            }
        });
        // The shadow socket exposes what the app writes as an InputStream. The reader thread
        // copies it into printed until read returns 0 or -1 or throws. It is a daemon thread, so a
        // blocked read cannot keep the test JVM alive.
        final InputStream sink = shadowOf((BluetoothSocket) socketField.get(printing)).getOutputStreamSink();
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] b = new byte[4096];
                try {
                    for (int n; (n = sink.read(b)) > 0; ) {
                        // printed is shared with the test thread, so both this write and the later
                        // toByteArray lock on it.
                        synchronized (printed) {
                            printed.write(b, 0, n);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
        // The success dialog marks the end of the print job, so only after it are the collected
        // bytes copied out.
        BpjsHost.confirm(printing.getString(R.string.print_success));

        byte[] bytes;
        synchronized (printed) {
            bytes = printed.toByteArray();
        }
        // ISO-8859-1 maps each byte to exactly one char, so the command bytes and the receipt text
        // compare as strings without any loss.
        String expected = new String(PrinterCommands.SELECT_FONT_SMALL, StandardCharsets.ISO_8859_1)
                + new String(PrinterCommands.ESC_ALIGN_LEFT, StandardCharsets.ISO_8859_1) + struk + "\n\n\n";
        String all = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(all, all.endsWith(expected));
        // the logo first: an ESC/POS raster image (GS v 0)
        assertTrue(all.startsWith(new String(PrinterCommands.ESC_ALIGN_LEFT, StandardCharsets.ISO_8859_1) + "\u001dv0"));
        // The expected text puts a newline after each visible text, so the panel must show only
        // the success line and the Cetak Ulang control.
        assertEquals("Struk berhasil dicetak.\nCetak Ulang\n", AppHost.visibleText(printing.findViewById(R.id.print_retry_control)));
    }

}
