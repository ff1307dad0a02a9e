/*
 * Receives Firebase data messages and wraps each payload in a FirebaseProcessor. An image URL in
 * the payload is downloaded first, and the processor is then dispatched by message type to show a
 * notification, update privileges or balance, or send a promo. Independently of the type, an
 * unread-mail count in the payload is saved to the session and shown as the app badge. A type
 * outside the listed ones triggers nothing except that mail step.
 */
package com.bm.sc.bebasbayar.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bm.sc.bebasbayar.handler.FirebaseProcessor;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.util.common.Var;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Handles incoming Firebase messages
 * 
 */
public class BBFirebaseListenerService  extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {

        Map<String, String> data = message.getData();
        // The whole payload is logged only when ApiConfig allows logging.
        if(ApiConfig.isLoggable())Log.e(getClass().getName(), data.toString());

        FirebaseProcessor processor = new FirebaseProcessor(this, data);
        String type = processor.getType();

        //get image url if not null
        if(data.get(FirebaseProcessor.KEY_IMAGE_URL)!=null &&
                !data.get(FirebaseProcessor.KEY_IMAGE_URL).equals("")){
            // The download runs on the calling thread before dispatch, so the bitmap is already
            // set when the notification is built. A null result leaves the processor without an
            // image.
            Bitmap imageBitmap = getBitmapfromUrl(data.get(FirebaseProcessor.KEY_IMAGE_URL));
            if(imageBitmap!=null)
                processor.setImageBitmap(imageBitmap);
        }


        // These five types all end in a notification.
        if(type.equals(FirebaseProcessor.TYPE_POPUP) ||
                type.equals(FirebaseProcessor.TYPE_FLASH) ||
                type.equals(FirebaseProcessor.TYPE_IMPORTANT) ||
                type.equals(FirebaseProcessor.TYPE_PAGE) ||
                type.equals(FirebaseProcessor.TYPE_SURVEY_REGISTER) ){

            // Only TYPE_IMPORTANT passes true here; the other four types pass false.
            processor.sendNotification(type.equals(FirebaseProcessor.TYPE_IMPORTANT));

        }else if(type.equals(FirebaseProcessor.TYPE_MENU)){

            //update privilege
            processor.sendUpdatePrivilege();

        }else if(type.equals(FirebaseProcessor.TYPE_BALANCE)){

            //update balance
            processor.sendUpdateBalance();

        }else if(type.equals(FirebaseProcessor.TYPE_ADS)){

            //send promo
            processor.sendPromo();

        }

        // This check runs after the type dispatch, whatever the type was.
        if(data.containsKey(FirebaseProcessor.KEY_UNREAD_MAIL)){
            String newMail = data.get(FirebaseProcessor.KEY_UNREAD_MAIL);
            new AppSession(this).store("prop:app:newmail", newMail);
            // The same string is stored raw in the session and converted for the badge, with 0
            // passed as the fallback to Var.toInt.
            Affinity.setBadge(this, Var.toInt(newMail, 0));
        }
    }


    /*
    * To get a bitmap images from server url
    * @params url
    */
    Bitmap getBitmapfromUrl(String imageUrl) {
        // Any exception, such as a malformed URL or a failed read, is printed and turned into a
        // null return. The outer finally disconnects the connection on every path.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                // decodeStream returns null when the bytes are not a decodable image. The inner
                // finally closes the stream even if decoding throws.
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;

        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
