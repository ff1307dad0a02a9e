/*
 * Scans QR or Code 39 codes with the camera, decrypts each read with the RSA helper, and splits it
 * into a route and a transaction id. It then sends a check request over RabbitMQ and hands the
 * reply to QRPayActivity. The scanner is paused after each read and resumed only after the user
 * dismisses an info dialog or returns from QRPayActivity, so only one code is handled at a time.
 * The connection field is shared by the RabbitMQ event listener and closeConnection. It is closed
 * after a reply, on a subscribe or publish failure, and in onDestroy. CaptureManager gets the
 * fragment's lifecycle calls forwarded to it.
 */
package com.bm.sc.bebasbayar.ui.fragment.cash;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.BBRabbitMQ;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.message.QRMessage;
import com.bm.sc.bebasbayar.message.qr.SCTIMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.ui.activity.cash.QRPayActivity;
import com.bm.sc.bebasbayar.ui.widget.MessageSendingDialog;
import com.bm.sc.util.android.Device;
import com.bm.sc.util.common.Var;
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
import java.util.Arrays;
import java.util.List;

public class InvoicePayFragment extends Fragment {

    /**
     * Passed to Affinity.listen with the reply bundle, and matched in onActivityResult to resume
     * scanning.
     */
    private static final int CODE_QR_PAY_ACTIVITY = 101;

    private DecoratedBarcodeView qr_barcode_scanner;
    private AppSession appSession;
    private CaptureManager captureManager;

    /**
     * Set by onConnectionCreated. Only the latest scan's connection is kept, so a new scan
     * replaces the earlier reference.
     */
    private Connection connection;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll lifts StrictMode's thread checks for the thread running onCreate, so blocking
        // work started from it is not flagged or penalised.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        this.appSession = new AppSession(this.getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_invoice_pay, container, false);

        qr_barcode_scanner = (DecoratedBarcodeView) view.findViewById(R.id.qr_barcode_scanner);
        // Only these two formats are decoded; any other barcode type is never reported to the
        // callback.
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);

        qr_barcode_scanner.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));

        this.captureManager = new CaptureManager(this.getActivity(),qr_barcode_scanner);
        // Takes scan options from the hosting activity's intent and restores saved capture state
        // from onSaveInstanceState.
        this.captureManager.initializeFromIntent(this.getActivity().getIntent(),savedInstanceState);



        // decodeContinuous keeps reporting reads, so each read first calls pauseAndWait and every
        // branch below later calls resume, either directly from a dialog callback or via
        // onActivityResult after QRPayActivity returns.
        qr_barcode_scanner.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(final BarcodeResult barcodeResult) {
                Log.e("QR RESULT",barcodeResult.getText());

                qr_barcode_scanner.pauseAndWait();
                if(!barcodeResult.getText().isEmpty()){

                    RSA rsa = new RSA(InvoicePayFragment.this.getActivity());

                    // Created before the try so the catch block can hide it; it is shown only once
                    // both fields parse.
                    final MessageSendingDialog progress = new MessageSendingDialog(getActivity(),null);

                    try {
                        // Decrypted payload is colon-separated: index 2 is the route, index 3 the transaction id
                        String qrResult = rsa.decrypt(barcodeResult.getText());
                        // Example: a decrypted "a:b:TRANSFER:123" gives route "TRANSFER" and id
                        // "123". A payload with fewer than four parts gets "" for the missing
                        // field and ends in the invalid-merchant dialog.
                        String[] paramQrResult = qrResult.split(":");

                        String idTransaksi = Var.getIgnoreBound(paramQrResult, 3, "");
                        String csrcl = Var.getIgnoreBound(paramQrResult, 2, "");

                        if(!idTransaksi.isEmpty() && !csrcl.isEmpty()) {

                            progress.show();

                            // Merchant id plus "-" plus the device UUID, e.g. "M01-abcd". It is
                            // used in both header sets and as the third argument to execute.
                            String UUID = new AppSession(getActivity()).retrieve("prop:app:merchantid") + "-" + Device.getDeviceUUID(getActivity());

                            BBRabbitMQ.QRProcess process = new BBRabbitMQ.QRProcess();
                            process.setSubscribeHeaders(BBRabbitMQ.defaultSubscribeHeader(UUID));
                            process.setPublishHeaders(BBRabbitMQ.defaultPublishHeader(UUID));

                            QRMessage msg = new QRMessage();
                            SCTIMessage sctiMessage = new SCTIMessage();
                            sctiMessage.put("id_outlet", appSession.retrieve("prop:app:merchantid"));
                            sctiMessage.put("pin", appSession.retrieve("prop:app:merchantpin"));

                            String action;
                            // Route "TRANSFER" sends action CHECK with search_id; any other route
                            // sends CHECK_BUY with id_transaksi.
                            if (csrcl.equals("TRANSFER")) {
                                action = "CHECK";
                                sctiMessage.put("search_id", idTransaksi);
                            } else {
                                action = "CHECK_BUY";
                                sctiMessage.put("id_transaksi", idTransaksi);
                            }
                            sctiMessage.put("action", action);

                            // The request fields sit under "data", and msg.toString() becomes the
                            // published body.
                            msg.put("data", sctiMessage);

                            // The route taken from the QR code is used as the publish route.
                            process.setPublishRoute(csrcl);
                            process.setPublishMessage(msg.toString());
                            // Each failure dismisses the progress dialog and shows a retry message
                            // through failQr. A connect failure skips closeConnection because no
                            // connection was created. A reply opens QRPayActivity and then closes
                            // the connection.
                            process.setEventListener(new BBRabbitMQ.RabbitEvent() {
                                @Override
                                public void onFailedConnect(Exception e) {
                                    // hideProgress posts the dismiss to the UI thread, so it works
                                    // from any thread the listener is called on.
                                    hideProgress(progress);
                                    failQr("Gagal tersambung ke server, mohon ulangi beberapa saat lagi.");
                                }

                                @Override
                                public void onConnectionCreated(Connection conn) {
                                    connection = conn;
                                }

                                @Override
                                public void onSubscribeFailed(Exception e) {
                                    hideProgress(progress);
                                    closeConnection();
                                    failQr("Gagal tersambung ke server, mohon ulangi beberapa saat lagi.");
                                }

                                @Override
                                public void onSubscribed() {

                                }

                                @Override
                                public void onPublishFailed(Exception e) {
                                    hideProgress(progress);
                                    closeConnection();
                                    failQr("Gagal tersambung ke server, mohon ulangi beberapa saat lagi.");
                                }

                                @Override
                                public void onPublished() {

                                }

                                @Override
                                public void onReceiveMsg(final Bundle bundle) {
                                    hideProgress(progress);
                                    Affinity.listen(getActivity(), QRPayActivity.class, CODE_QR_PAY_ACTIVITY, bundle);
                                    closeConnection();
                                }
                            });
                            // Arguments are the rabbitmq URL from the config map, the exchange
                            // name and the device identifier built above.
                            process.execute(new String[]{new ConfigSession(getActivity()).retrieveMap("prop:conf:url", "rabbitmq"), "exchange-qrcode-services", UUID});

                        } else {
                            // Reached when either the route or the id came out empty.
                            Affinity.info(getActivity(), -1, "Perhatian", "Merchant tujuan tidak valid", new BBCallback<Boolean>() {
                                @Override
                                public void do_callback(int code, Boolean value) {
                                    qr_barcode_scanner.resume();
                                }
                            });
                        }
                    } catch (IOException | ClassNotFoundException e) {
                        // Failures from decrypting land here. The progress dialog may not be
                        // showing yet because show() runs only after parsing, hence the isShowing
                        // check.
                        e.printStackTrace();
                        if (progress.isShowing()) {
                            progress.hide();
                        }
                        Affinity.info(getActivity(), -1, "Perhatian", "Kode QR tidak valid", new BBCallback<Boolean>() {
                            @Override
                            public void do_callback(int code, Boolean value) {
                                qr_barcode_scanner.resume();
                            }
                        });
                    }

                } else {
                    Affinity.info(getActivity(), -1, "Perhatian", "Kode QR tidak valid", new BBCallback<Boolean>() {
                        @Override
                        public void do_callback(int code, Boolean value) {
                            qr_barcode_scanner.resume();
                        }
                    });
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        });

        return view;
    }

    /**
     * Shows the message and resumes the scanner from the dialog callback, so the user can scan
     * again after dismissing it.
     */
    private void failQr(String message) {
        Affinity.info(getActivity(), -1, "Perhatian", message, new BBCallback<Boolean>() {
            @Override
            public void do_callback(int code, Boolean value) {
                qr_barcode_scanner.resume();
            }
        });
    }

    private void hideProgress(final MessageSendingDialog progress) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.dismiss();
            }
        });
    }

    /**
     * Skipped when no connection was made or it is already closed. An IOException is printed and
     * not rethrown, so the failure handlers still go on to show their message.
     */
    private void closeConnection() {
        if (connection != null && connection.isOpen()) {
            try {
                connection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from QRPayActivity re-arms the scanner that was paused on the last read;
        // other request codes go to the superclass.
        if (requestCode == CODE_QR_PAY_ACTIVITY) {
            qr_barcode_scanner.resume();
        }
        else super.onActivityResult(requestCode,resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the camera request code is handled. When the first result is granted, the
        // CaptureManager restarts; otherwise a denial message is shown. Other codes are ignored
        // here.
        if(requestCode == CaptureManager.getCameraPermissionReqCode()) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                captureManager.onResume();
            else
                Affinity.info(this.getActivity(),false,"Ijin penggunaan kamera tidak diijinkan");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        this.captureManager.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.captureManager.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The capture manager is destroyed before the connection is closed.
        this.captureManager.onDestroy();
        // Closing talks to the broker, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                closeConnection();
            }
        }).start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This saved state is what initializeFromIntent reads back when the view is recreated.
        this.captureManager.onSaveInstanceState(outState);
    }
}
