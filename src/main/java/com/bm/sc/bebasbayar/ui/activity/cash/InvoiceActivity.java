/*
 * Runs a QR-code payment scanner screen. The camera view decodes QR and Code 39 barcodes, and each
 * result is first decrypted with RSA as a payment tag; if decryption throws, the text is read as a
 * product code instead. A tag with a type in field 2 and a key in field 3 becomes a CHECK or
 * CHECK_BUY request, sent over RabbitMQ with the stored merchant id and pin. A successful reply
 * opens QRPayActivity under request code 101, and its result resumes scanning. The connection and
 * progress fields link the scan callback to the cancel and failure handlers.
 */
package com.bm.sc.bebasbayar.ui.activity.cash;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.SupplierProductEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.BBRabbitMQ;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.ShowcaseInterface;
import com.bm.sc.bebasbayar.message.QRMessage;
import com.bm.sc.bebasbayar.message.qr.SCTIMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.activity.education.BelanjaProductDetailActivity;
import com.bm.sc.bebasbayar.ui.fragment.cash.InvoiceHelpFragment;
import com.bm.sc.bebasbayar.ui.widget.MessageSendingDialog;
import com.bm.sc.util.android.Device;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Mapper;
import com.bm.sc.util.format.RSA;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Acts as its own torch listener and click listener for the flash button, and as the showcase host
 * whose dismissal (re)starts continuous decoding.
 */
public class InvoiceActivity extends BaseActivity implements DecoratedBarcodeView.TorchListener,ShowcaseInterface
{
    /**
     * Looked up in onCreateOptionsMenu, so it stays null until the options menu is built;
     * getViewForShowCase reads it.
     */
    MenuItem help;
    /**
     * Its content description holds the torch state as "on" or "off", which onClick reads to
     * decide which way to toggle.
     */
    private ImageView qr_switch_flash;

    private CaptureManager captureManager;
    private DecoratedBarcodeView qr_barcode_scanner;

    /**
     * Set by the RabbitMQ event listener once a connection exists, and closed by the cancel,
     * failure and reply handlers of the current scan.
     */
    private Connection connection;
    /**
     * At most one dialog is kept: a new scan dismisses the previous one before replacing it, and
     * onDestroy dismisses whatever is left.
     */
    private MessageSendingDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Lifts every thread restriction for this activity, so work started from the UI thread
        // here is not rejected by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        this.setTitle("QR-Code Payment");

        //View initializer
        qr_barcode_scanner = (DecoratedBarcodeView) this.findViewById(R.id.qr_barcode_scanner);

        // Limits decoding to these two formats; codes of any other format never reach the barcode
        // callback.
        List<BarcodeFormat> types = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);
        qr_barcode_scanner.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(types));

        //View initializer
        qr_switch_flash = (ImageView) this.findViewById(R.id.qr_switch_flash);

        // Starts in the "off" state so the first tap on the flash button turns the torch on.
        qr_switch_flash.setContentDescription("off");
        if(!hasFlash())
            qr_switch_flash.setVisibility(View.GONE);
        else {
            qr_switch_flash.setOnClickListener(this);
            qr_barcode_scanner.setTorchListener(this);
        }


        // Reads scanner options from the launching intent and saved state; onResume, onPause,
        // onDestroy and onSaveInstanceState below forward to it so the camera follows the activity
        // lifecycle.
        captureManager = new CaptureManager(this, qr_barcode_scanner);
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);

        hideKeyboard();

        // Starts continuous decoding right away by reusing the showcase-dismiss handler, which
        // ignores its arguments.
        onShowcaseDismiss("",null,0);
    }


    /**
     * Shows the reason in an info dialog; only after the user closes it does scanning resume and
     * the progress dialog hide. The hide runs on the UI thread because failures can be reported
     * from the messaging callbacks.
     */
    private void failQr(String reason)
    {
        Affinity.info(this,-1,"Perhatian",reason,new BBCallback<Boolean>() {
            @Override
            public void do_callback(int rc, Boolean with) {
                qr_barcode_scanner.resume();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        if(progress.isShowing())
                            progress.hide();
                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The help item must exist in the menu inflated by the base class, since it is used
        // without a null check.
        boolean result = super.onCreateOptionsMenu(menu);
        help = menu.findItem(R.id.menu_item_help);
        help.setVisible(true);
        help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                InvoiceHelpFragment quest = new InvoiceHelpFragment();
                quest.show(getSupportFragmentManager(), "Cara Bayar pakai QR Code");
                return true;
            }
        });

        return result;
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.qr_switch_flash)
        {
            // Only requests the change; the icon and description are updated later in onTorchOn or
            // onTorchOff.
            if(qr_switch_flash.getContentDescription().equals("off"))
                qr_barcode_scanner.setTorchOn();
            else
                qr_barcode_scanner.setTorchOff();
        }else
            super.onClick(v);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,Intent data)
    {
        // 101 is the request code passed to Affinity.listen when the payment screen opens, so
        // returning from it restarts scanning.
        if(requestCode==101)
            qr_barcode_scanner.resume();
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CaptureManager.getCameraPermissionReqCode())
        {
            // An empty grantResults array counts as a denial, so the camera is started only on an
            // explicit grant.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                captureManager.onResume();
            else
                Affinity.info(this,false,"Ijin penggunaan kamera tidak diijinkan");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        captureManager.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        captureManager.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The scanner is torn down first; the dialog may still be null if no code was ever
        // scanned.
        captureManager.onDestroy();
        if(progress != null)
            progress.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }

    /**
     * Both torch callbacks keep the icon and the "on"/"off" description in step with the real
     * torch state.
     */
    @Override
    public void onTorchOn() {
        qr_switch_flash.setImageResource(R.drawable.ic_flash_on_black_24dp);
        qr_switch_flash.setContentDescription("on");
    }

    @Override
    public void onTorchOff(){
        qr_switch_flash.setImageResource(R.drawable.ic_flash_off_black_24dp);
        qr_switch_flash.setContentDescription("off");
    }

    private boolean hasFlash()
    {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Registers the decode callback. It is called once from onCreate and again each time a
     * showcase is dismissed, each time replacing the callback on the scanner view.
     */
    @Override
    public void onShowcaseDismiss(final String fkey, MaterialShowcaseView msv,final int rc)
    {
        qr_barcode_scanner.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult barcodeResult)
            {
                // Stops further decoding so one code is handled at a time; every branch below
                // either resumes the scanner after a dialog or opens another screen.
                qr_barcode_scanner.pauseAndWait();

                if(!barcodeResult.getText().isEmpty())
                {
                    RSA encrypter = new RSA(InvoiceActivity.this);
                    try
                    {
                        // Decrypted text is split on colons. For example, "x:y:TRANSFER:123" gives
                        // type "TRANSFER" and key "123".
                        String targetTag = encrypter.decrypt(barcodeResult.getText());
                        String[] rawTruck = targetTag.split(":");

                        // Fields 3 and 2 are read with an empty string passed as the fallback, so
                        // a short tag leads to the "not valid" dialog below.
                        String keyValue = Var.getIgnoreBound(rawTruck, 3, "");
                        String typeOfTarget = Var.getIgnoreBound(rawTruck, 2, "");

                        if(!keyValue.isEmpty() && !typeOfTarget.isEmpty())
                        {
                            // The client id is the merchant id, a hyphen, then the device UUID. It
                            // is used in both header sets and passed to execute as the queue
                            // argument.
                            String clientUuid = new AppSession(InvoiceActivity.this).retrieve("prop:app:merchantid") + "-" + Device.getDeviceUUID(InvoiceActivity.this);

                            BBRabbitMQ.QRProcess process = new BBRabbitMQ.QRProcess();
                            if(progress != null)
                                progress.dismiss();

                            // Cancelling the dialog abandons the request: it closes the
                            // connection, ignoring any error, including one from a connection not
                            // yet set, then resumes scanning.
                            progress = new MessageSendingDialog(InvoiceActivity.this, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface di) {
                                    try {
                                        connection.close();
                                    }catch (Exception e){}
                                    qr_barcode_scanner.resume();
                                }
                            });

                            progress.show();

                            process.setSubscribeHeaders(BBRabbitMQ.defaultSubscribeHeader(clientUuid));
                            process.setPublishHeaders(BBRabbitMQ.defaultPublishHeader(clientUuid));

                            QRMessage message = new QRMessage();

                            SCTIMessage content = new SCTIMessage();
                            content.put("id_outlet", appSession.retrieve("prop:app:merchantid"));
                            content.put("pin", appSession.retrieve("prop:app:merchantpin"));

                            // "TRANSFER" sends the key as search_id with action CHECK; any other
                            // type sends it as id_transaksi with action CHECK_BUY.
                            if(typeOfTarget.equals("TRANSFER"))
                            {
                                content.put("search_id", keyValue);
                                content.put("action", "CHECK");
                            }else {
                                content.put("id_transaksi", keyValue);
                                content.put("action", "CHECK_BUY");
                            }

                            message.put("data", content);

                            // The tag's type doubles as the publish route. For example, "TRANSFER"
                            // is published under the route "TRANSFER".
                            process.setPublishRoute(typeOfTarget);
                            process.setPublishMessage(message.toString());

                            // Each failure path closes the connection where one may exist and
                            // reports through failQr, which resumes scanning once the dialog is
                            // closed.
                            process.setEventListener(new BBRabbitMQ.RabbitEvent() {
                                @Override
                                public void onFailedConnect(Exception err)
                                {
                                    failQr("Gagal tersambung ke server, mohon ulangi beberapa saat lagi.");
                                }

                                @Override
                                public void onConnectionCreated(Connection conn)
                                {
                                    // Kept so the cancel listener and later callbacks can close
                                    // this same connection.
                                    connection = conn;
                                }

                                @Override
                                public void onSubscribed() {

                                }

                                @Override
                                public void onSubscribeFailed(Exception err)
                                {
                                    try {
                                        connection.close();
                                    }catch (Exception e){}
                                    failQr("Gagal tersambung ke server, mohon ulangi beberapa saat lagi.");
                                }

                                @Override
                                public void onPublishFailed(Exception err)
                                {
                                    try {
                                        connection.close();
                                    }catch (Exception e){}
                                    failQr("Gagal tersambung ke server, mohon ulangi beberapa saat lagi.");
                                }

                                @Override
                                public void onPublished() {
                                }

                                @Override
                                public void onReceiveMsg(Bundle properties) {
                                    // The reply arrives off the UI thread, so hiding the dialog is
                                    // posted to it.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            if(progress.isShowing())
                                                progress.hide();
                                        }
                                    });
                                    String msg = properties.getString("body");
                                    QRMessage message = new QRMessage(Mapper.jsonToMap(msg));
                                    // A success opens the payment screen with the full reply
                                    // bundle. Any other reply shows its "rd" field, or a fixed
                                    // message when that is absent.
                                    if(message.isSuccess())
                                    {
                                        Affinity.listen(InvoiceActivity.this,QRPayActivity.class,101,properties);
                                    }else{
                                        failQr(Var.toString(message.get("rd"),"Terjadi kesalahan dalam proses validasi QR-Code, mohon ulangi beberapa saat lagi"));
                                    }

                                    // The connection is closed after one reply, so each scan uses
                                    // its own connection.
                                    try {
                                        connection.close();
                                    } catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // Arguments are the RabbitMQ URL from the config session, the exchange
                            // name, and the client id.
                            process.execute(new String[]{configSession.retrieveMap("prop:conf:url","rabbitmq"),"exchange-qrcode-services",clientUuid});
                        }else{
                            Affinity.info(InvoiceActivity.this,-1,"Perhatian","Merchant tujuan tidak valid",new BBCallback<Boolean>() {
                                @Override
                                public void do_callback(int rc, Boolean with) {
                                    qr_barcode_scanner.resume();
                                }
                            });
                        }


                    } catch (IOException | ClassNotFoundException e) {
                        // Fallback for text that could not be decrypted: the text is split on
                        // hyphens, underscores, whitespace, dots, commas, colons and slashes.
                        String[] splitBar = barcodeResult.getText().split("[-_\\s.,:/]");
                        ArrayList<String> numbers = new ArrayList<>();

                        for(String item : splitBar)
                        {
                            // Only pieces made entirely of digits are kept.
                            if(item.matches("^\\d+$"))
                                numbers.add(item);
                        }

                        //If Product QR Success, then ID will be the LAST number
                        if(numbers.size() > 0)
                        {
                            Bundle productData = new Bundle();
                            // The last numeric piece is the product id. For example, "shop-12_345"
                            // gives the pieces 12 and 345, so "345" is used.
                            productData.putParcelable("product",new SupplierProductEntity(numbers.get(numbers.size() - 1)));
                            Affinity.launch(InvoiceActivity.this, BelanjaProductDetailActivity.class, productData);
                        }else {
                            Affinity.info(InvoiceActivity.this,-1,"Perhatian","Kode QR tidak valid", new BBCallback<Boolean>() {
                                @Override
                                public void do_callback(int rc, Boolean with) {
                                    qr_barcode_scanner.resume();
                                }
                            });
                        }
                    }
                }else {
                    // Empty decoded text is rejected without trying to decrypt it.
                    Affinity.info(InvoiceActivity.this,-1,"Perhatian","Kode QR tidak valid", new BBCallback<Boolean>() {
                        @Override
                        public void do_callback(int rc, Boolean with) {
                            qr_barcode_scanner.resume();
                        }
                    });
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> list) {

            }
        });
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    /**
     * Uses the help item's action view as the showcase target, so it depends on
     * onCreateOptionsMenu having run.
     */
    @Override
    public View getViewForShowCase(String fkey, int point)
    {
        return help.getActionView();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.layout_invoice_pay;
    }

    @Override
    public Activity getShowcaseInvoker() {
        return this;
    }

    /**
     * Returns false, so this screen never qualifies as a favorite.
     */
    @Override
    public boolean isEligibleForFavorit()
    {
        return false;
    }
}
