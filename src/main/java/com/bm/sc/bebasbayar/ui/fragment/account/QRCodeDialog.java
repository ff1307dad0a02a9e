/*
 * Displays the merchant's QR code and its ID, loading the image from a cache file or, if that file
 * is missing, requesting it over RabbitMQ. onViewCreated binds the views, sizes the image square
 * and then calls loadQrCode, so every view field is set before any loading callback uses it. A
 * successful reply is decoded, shown, written to the cache file and its connection closed.
 * Connect, subscribe or publish errors reveal a retry panel that reruns the load. The remaining
 * buttons go back, page the host activity, download a sticker PDF or open printing.
 */
package com.bm.sc.bebasbayar.ui.fragment.account;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.BBRabbitMQ;
import com.bm.sc.bebasbayar.message.QRMessage;
import com.bm.sc.bebasbayar.message.qr.SCTIMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.ui.activity.PrintingActivity;
import com.bm.sc.bebasbayar.ui.activity.account.MyQrCodeActivity;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.android.Device;
import com.bm.sc.util.android.Imagery;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Mapper;
import com.rabbitmq.client.Connection;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

public class QRCodeDialog extends Fragment implements View.OnClickListener {

    /**
     * Created in onCreate, which runs before onViewCreated reads the merchant ID from it.
     */
    private AppSession appSession;
    private ImageView qr_code_img;
    /**
     * The loading spinner, the image and the failure container are switched between by showQr,
     * failQr and the retry branch of onClick.
     */
    private ProgressBar qr_loading;
    private LinearLayout qr_failed_container;
    private LinearLayout nav_bottom;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSession = new AppSession(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_qr_code, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.btn_back).setOnClickListener(this);
        view.findViewById(R.id.btn_download).setOnClickListener(this);
        view.findViewById(R.id.btn_print).setOnClickListener(this);
        qr_failed_container = (LinearLayout) view.findViewById(R.id.qr_failed_container);
        view.findViewById(R.id.qr_retry).setOnClickListener(this);

        // The side length is the smaller screen dimension: 1080x1920 in portrait or 1920x1080 in
        // landscape both give 1080, so the square image fits either way.
        Resources r = Compat.Objects_requireNonNull(getActivity()).getResources();
        int _screenDimen = r.getDisplayMetrics().widthPixels;
        if (r.getDisplayMetrics().heightPixels < r.getDisplayMetrics().widthPixels)
            _screenDimen = r.getDisplayMetrics().heightPixels;

        qr_loading = (ProgressBar) view.findViewById(R.id.qr_loading);
        qr_code_img = (ImageView) view.findViewById(R.id.qr_code_img);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(_screenDimen, _screenDimen);
        // The dimension in pixels divided by density yields its dp number, which is then applied
        // as pixels; a 48dp value at density 3 gives 144 / 3 = 48 px.
        params.setMargins(0, (int) (r.getDimension(R.dimen.bb_icon_huge) / r.getDisplayMetrics().density), 0, 0);
        qr_code_img.setLayoutParams(params);

        ((TextView) view.findViewById(R.id.bb_id_label)).setText("ID " + getString(R.string.app_name));
        ((TextView) view.findViewById(R.id.bb_id)).setText(appSession.retrieve("prop:app:merchantid"));

        nav_bottom = (LinearLayout) view.findViewById(R.id.nav_bottom);
        nav_bottom.setOnClickListener(this);
        ImageView nav_bottom_icon = (ImageView) view.findViewById(R.id.nav_bottom_icon);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_vertical);
        animation.setRepeatCount(Animation.INFINITE);
        nav_bottom_icon.startAnimation(animation);

        // Loading starts only after every view reference above has been assigned.
        loadQrCode();
    }

    private void loadQrCode() {
        // The cache name is keyed by merchant ID, so another merchant on the same device gets a
        // separate file, and an existing file skips the network request entirely.
        final String imgPath = "my-qr-code-" + appSession.retrieve("prop:app:merchantid");
        final File file = new File(getContext().getCacheDir(), imgPath);
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            qr_code_img.setImageBitmap(bitmap);
            showQr();
        } else {
            // A one-element array lets the anonymous listener store the connection from
            // onConnectionCreated and close it later in onReceiveMsg.
            final Connection[] rabbitmqConnection = new Connection[1];

            // The merchant ID joined to the device UUID identifies this client in both header sets
            // and as the last argument to execute.
            String identifier = appSession.retrieve("prop:app:merchantid") + "-" + Device.getDeviceUUID(getActivity());
            BBRabbitMQ.QRProcess qrProcess = new BBRabbitMQ.QRProcess();
            qrProcess.setSubscribeHeaders(BBRabbitMQ.defaultSubscribeHeader(identifier));
            qrProcess.setPublishHeaders(BBRabbitMQ.defaultPublishHeader(identifier));

            // The request nests the outlet ID, PIN and GENERATE action under the "data" key of the
            // outer message.
            QRMessage qrMessage = new QRMessage();
            SCTIMessage sctiMessage = new SCTIMessage();
            sctiMessage.put("id_outlet", appSession.retrieve("prop:app:merchantid"));
            sctiMessage.put("pin", appSession.retrieve("prop:app:merchantpin"));
            sctiMessage.put("action", QR_GENERATE);
            qrMessage.put("data", sctiMessage);
            qrProcess.setPublishRoute("TRANSFER");
            qrProcess.setPublishMessage(qrMessage.toString());
            qrProcess.setEventListener(new BBRabbitMQ.RabbitEvent() {
                @Override
                public void onFailedConnect(Exception e) {
                    failQr();
                }

                @Override
                public void onConnectionCreated(Connection newConnection) {
                    rabbitmqConnection[0] = newConnection;
                }

                @Override
                public void onSubscribeFailed(Exception e) {
                    failQr();
                }

                @Override
                public void onPublishFailed(Exception e) {
                    failQr();
                }

                @Override
                public void onReceiveMsg(Bundle data) {
                    // The reply body is JSON whose "data" map carries the image as Base64; a
                    // missing "image" falls back to an empty string before decoding.
                    QRMessage qrMessage = new QRMessage(Mapper.jsonToMap(data.getString("body")));
                    SCTIMessage response = new SCTIMessage((Map) qrMessage.get("data"));
                    String _64 = Var.toString(response.get("image"), "");
                    byte[] decodedString = Base64.decode(_64, Base64.DEFAULT);
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                    // Callbacks may arrive off the main thread, so the image and visibility
                    // changes are run through runOnUiThread.
                    Compat.Objects_requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            qr_code_img.setImageBitmap(bitmap);
                            showQr();
                        }
                    });
                    // Saving writes the file checked at the start of loadQrCode, so later loads
                    // read it instead of publishing again.
                    new Imagery.saveImg(file, null).execute(bitmap);
                    try {
                        // Only the first reply is handled before the connection stored by
                        // onConnectionCreated is closed.
                        rabbitmqConnection[0].close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPublished() {

                }

                @Override
                public void onSubscribed() {

                }
            });
            // Arguments are the broker URL from config, the exchange name and the client
            // identifier.
            qrProcess.execute(new ConfigSession(getActivity()).retrieveMap("prop:conf:url", "rabbitmq"), "exchange-qrcode-services", identifier);
        }
    }

    /**
     * Action value sent in the request's "action" field.
     */
    private static final String QR_GENERATE = "GENERATE";

    /**
     * Changes views directly, so it is called either on the UI thread or from a runnable posted
     * there.
     */
    private void showQr() {
        qr_loading.setVisibility(View.GONE);
        qr_code_img.setVisibility(View.VISIBLE);
    }

    /**
     * Called from listener callbacks, so it posts to the UI thread to hide the spinner and show
     * the retry container.
     */
    private void failQr() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                qr_failed_container.setVisibility(View.VISIBLE);
                qr_loading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * status is a View visibility constant; GONE plays the fade-out animation and any other value
     * plays the fade-in.
     */
    public void navVisibility(final int status) {
        Compat.Objects_requireNonNull(getActivity()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nav_bottom.setVisibility(status);
                nav_bottom.startAnimation(AnimationUtils.loadAnimation(getContext(), status == View.GONE ? R.anim.fade_out : R.anim.fade_in));
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.qr_retry) {
            // The view returns to the loading state before loadQrCode runs again, which either
            // reads the cache or sends a new request.
            qr_failed_container.setVisibility(View.GONE);
            qr_loading.setVisibility(View.VISIBLE);
            loadQrCode();
        } else if (v.getId() == R.id.nav_bottom) {
            ((MyQrCodeActivity) Compat.Objects_requireNonNull(getActivity())).setPage(1);
        } else if (v.getId() == R.id.btn_back) {
            // Closing the host activity dismisses this screen.
            Compat.Objects_requireNonNull(getActivity()).finish();
        } else if (v.getId() == R.id.btn_download) {
            AppSession session = new AppSession(getActivity());
            ConfigSession configSession = new ConfigSession(getActivity());

            // For merchant 123 the file is QR-Sticker-123.pdf.
            String filename = "QR-Sticker" + "-" + session.retrieve("prop:app:merchantid") + ".pdf";
            String id_outlet = session.retrieve("prop:app:merchantid");
            String url = configSession.retrieveMap("prop:conf:url", "qrsticker").replace("https", "http") + "?id_outlet=" + id_outlet;
            // The sticker page URL with id_outlet is URL-encoded into the invoice endpoint's url
            // parameter, with ispdf and landscape orientation, so that endpoint returns the
            // sticker as a PDF.
            String download_url = configSession.retrieveMap("prop:conf:url", "invoice") + "?ispdf=pdf" + "&orientation=landscape" + "&url=" + URLEncoder.encode(url);

            Affinity.download_file(getActivity(), filename, download_url);
        } else if (v.getId() == R.id.btn_print) {
            Intent i = new Intent(getActivity(), PrintingActivity.class);
            // REORDER_TO_FRONT brings an existing PrintingActivity forward instead of stacking a
            // second one; its extras come from getBundleTest.
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtras(PrintingActivity.getBundleTest());
            getActivity().startActivity(i);
        }
    }
}
