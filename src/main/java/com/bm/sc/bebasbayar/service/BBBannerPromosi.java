/*
 * Fetches promotion banners in a background service. When the reply holds a banner with an image,
 * it opens AdsBannerActivity with that banner's image, landing and QR links. onHandleIntent
 * composes a GET request for the PromosiMessage path and hands it to MessageSender, with this
 * service registered as the MessageProcess callback. afterProcess then reads the reply. The
 * pre-request and progress callbacks are left empty, so nothing is shown while the request runs.
 */
package com.bm.sc.bebasbayar.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.PromosiMessage;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.ui.activity.AdsBannerActivity;
import com.bm.sc.util.common.Var;

import java.util.HashMap;

public class BBBannerPromosi extends IntentService implements MessageProcess{

    public BBBannerPromosi() {
        super("BBBannerPromosi");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        PromosiMessage message = new PromosiMessage();
        MessageComposer composer = new MessageComposer
                (2, message.getPath());

        // The request goes out with no progress indicator and no credentials attached.
        composer.setRequest_method("GET");
        composer.setData_type(2);
        composer.setIs_show_progress(false);
        composer.setIs_credential(false);
        composer.setMessageProcess(this);
        MessageSender sender = new MessageSender(this, composer);
        sender.setRequestMessage(message);
        sender.execute();
    }

    @Override
    public void preProcess() {

    }

    @Override
    public void backgroundProcess(long bytesRead, long contentLength, boolean done) {

    }

    @Override
    public void afterProcess(BaseMessage msg) {
        PromosiMessage message = new PromosiMessage(msg);
        if(message.isOK() && !message.getData().isEmpty()) {
            // Only the first banner is used.
            HashMap map = (HashMap) message.getData().get(0);
            // A missing url_image becomes an empty string, and the banner is then skipped
            // entirely.
            String imgUrl = Var.toString(map.get("url_image"), "");

            if (!imgUrl.isEmpty()) {
                ConfigSession session = new ConfigSession(this);
                // Each link below is this session base value prefixed to the reply's value. For
                // example, base "B/" and url_image "a.png" give "B/a.png", and an empty url_link
                // leaves just "B/".
                String imgDir = session.retrieveMap
                        ("prop:conf:url", "landing");

                // add to bundle
                Bundle  args = new Bundle();
                args.putString("url:image:tag", imgDir + imgUrl);
                String clickAction = Var.toString(map.get("url_link"), "");
                args.putString("url:landing:tag", imgDir + clickAction);
                String qrAction = Var.toString(map.get("url_qrcode"), "");
                args.putString("url:qr:tag", imgDir + qrAction);

                // intent
                Intent intent = new Intent(this, AdsBannerActivity.class);
                intent.putExtras(args);
                // Required by Android when an activity is started from a service context, which
                // has no task of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }
}
