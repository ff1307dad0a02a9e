/*
 * Runs a camera barcode scan that accepts only QR and Code 39 symbols, hands the first decoded
 * text back to the caller as the "SCAN_RESULT" extra with result code 212, then closes. A
 * CaptureManager is built in onCreate and then receives the resume, pause, destroy, save-state and
 * permission callbacks, so each of those depends on onCreate having run. The flash button stores
 * the torch state in its content description. Only onTorchOn and onTorchOff change that state, and
 * onClick reads it to choose between switching the torch on or off.
 */
package com.bm.sc.bebasbayar.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Arrays;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ScanQRSSNActivity extends AppCompatActivity implements DecoratedBarcodeView.TorchListener,View.OnClickListener {

    private CaptureManager captureManager;
    private DecoratedBarcodeView qr_barcode_scanner;
    private ImageView    qr_switch_flash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ssn_qr_scan);

        qr_barcode_scanner = (DecoratedBarcodeView) findViewById(R.id.qr_barcode_scanner );
        qr_barcode_scanner.setTorchListener(this);

        // Codes of any other format are not passed to the callback below.
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);
        DefaultDecoderFactory defaultDecoderFactory = new DefaultDecoderFactory(formats);

        qr_barcode_scanner.getBarcodeView().setDecoderFactory(defaultDecoderFactory);

        qr_switch_flash = (ImageView)findViewById(R.id.qr_switch_flash) ;

        // This starts as "off" so the first tap turns the torch on, because onClick compares
        // against this exact string.
        qr_switch_flash.setContentDescription("off");

        // On devices without a flash the button is hidden and gets no listener, so onClick never
        // receives its id there.
        if(!hasFlash()){
            // tidak ada flas
            qr_switch_flash.setVisibility(View.GONE);
        }else{
            qr_switch_flash.setOnClickListener(this);
        }

        captureManager = new CaptureManager(this,qr_barcode_scanner);

        // Lets the manager apply scan options carried by the launching intent and restore any
        // saved state.
        captureManager.initializeFromIntent(getIntent(),savedInstanceState);

        // Continuous decoding reports every decoded frame, and finishing after the first usable
        // text keeps only one result.
        qr_barcode_scanner.decodeContinuous(new BarcodeCallback(){
            @Override
            public void barcodeResult(BarcodeResult result) {

                // A null result or a result without text is ignored, so scanning just carries on.
                if(result == null){
                    // tidak hasil barcode result
                }else if(result.getText() == null){

                }else {
                    Intent intent = new Intent();

                    intent.putExtra("SCAN_RESULT", result.getText());

                    // Callers must check for 212, not RESULT_OK, before reading the scanned text.
                    setResult(212, intent);

                    finish();

                }

            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }

        });

        findViewById(R.id.btn_back).setOnClickListener(this);


    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the camera request code from CaptureManager is handled, and the first grant entry
        // decides the outcome. If it is granted, resuming the manager starts the camera again;
        // otherwise a notice is shown and the activity stays open.
        if(requestCode == CaptureManager.getCameraPermissionReqCode()){

            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                captureManager.onResume();

            } else {

                Affinity.info(this,false,"Ijin penggunaan kamera tidak diijinkan");

            }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        captureManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        captureManager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        captureManager.onSaveInstanceState(outState);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The scanner view gets the key first, and only keys it does not consume fall through to
        // the default handling.
        return qr_barcode_scanner.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);

    }

    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.qr_switch_flash){

            // Any description other than "off", which in practice means "on", leads to switching
            // the torch off.
            if(qr_switch_flash.getContentDescription().equals("off")){

                qr_barcode_scanner.setTorchOn();

            }else{

                qr_barcode_scanner.setTorchOff();

            }

        } else if(view.getId() == R.id.btn_back){

            finish();

        }

    }

    /**
     * Each torch callback sets the icon and the description together, so the next tap does the
     * opposite of the current state.
     */
    @Override
    public void onTorchOn() {

        qr_switch_flash.setImageResource(R.drawable.ic_flash_on_black_24dp);

        qr_switch_flash.setContentDescription("on");

    }

    @Override
    public void onTorchOff() {

        qr_switch_flash.setImageResource(R.drawable.ic_flash_off_black_24dp);

        qr_switch_flash.setContentDescription("off");

    }

    /**
     * check if the device's camera has a Flashlight.
     * @return true if there is Flashlight, otherwise false.
     */
    private boolean hasFlash(){

        // The result only decides whether the flash button is shown or hidden.
        return getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

    }

}
