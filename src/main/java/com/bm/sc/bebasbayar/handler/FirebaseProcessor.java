/*
 * Turns one push-message data map into app actions. Getters read display type, title, message,
 * command, image URL and message id, each with a fallback value. The instance methods then show a
 * system notification, apply a privilege update or logout, or push a new balance into the current
 * screen or the session. buildPendingIntent decides which screen opens when a notification is
 * tapped. For an image, setImageBitmap must be called before sendNotification or sendPromo.
 */
package com.bm.sc.bebasbayar.handler;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.bm.sc.bebasbayar.BBApplication;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.setting.MenuConfig;
import com.bm.sc.bebasbayar.setting.Privilege;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.LockActivity;
import com.bm.sc.bebasbayar.ui.MainActivityLogin;
import com.bm.sc.bebasbayar.ui.activity.FCMPopupActivity;
import com.bm.sc.bebasbayar.ui.activity.account.SurveyRegisterActivity;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;

import java.util.Map;

public class FirebaseProcessor {
    /**
     * Used as the notification id when the message has no "mid" value, so such notifications
     * replace one another instead of stacking.
     */
    private static final int DEFAULT_NOTIFICATION_ID = 1;
    /**
     * Serves as both the channel id and the user-visible channel name.
     */
    private static final String channel = "BebasBayar";

    private final Map<String, String> bundle;
    private Bitmap imageBitmap;
    private final Context context;

    public static String TYPE_PAGE = "page";
    public static String TYPE_ADS = "ads";
    public static String TYPE_BALANCE = "balance";
    public static String TYPE_POPUP = "popup";
    public static String TYPE_FLASH = "flash";
    public static String TYPE_SURVEY_REGISTER = "srv_reg";
    public static String TYPE_MENU = "menu";
    public static String TYPE_IMPORTANT = "important";

    public static String KEY_IMAGE_URL = "image_url";
    public static String KEY_IMAGE_BASE64 = "image_base64";
    public static String KEY_MESSAGE = "message";
    public static String KEY_MESSAGE_ID = "mid";
    public static String KEY_UNREAD_MAIL = "unread_mail";
    public static String KEY_BALANCE = "balance";
    public static String KEY_TITLE = "title";
    public static String KEY_URL_TO = "next";
    public static String KEY_PAGE_URL = "page_url";
    public static String KEY_COMMAND = "command";
    public static String KEY_DISPLAY_TYPE = "display";
    public static String COMMAND_LOGOUT = "logout";

    public static void sendNotification(Context context, PendingIntent pending_intent,
                                        int notification_id, String title, String message, boolean persistent){
        sendNotification(context, pending_intent, notification_id, title, message, persistent, null);
    }

    /**
     * When the system NotificationManager is unavailable, the same notification is posted through
     * NotificationManagerCompat instead. Auto-cancel is always set; persistent adds FLAG_NO_CLEAR
     * so the notification survives "clear all". Reusing a notification_id replaces the earlier
     * notification.
     */
    public static void sendNotification(Context context, PendingIntent pending_intent,
                                        int notification_id, String title, String message, boolean persistent,
                                        Bitmap image){
        Notification notification;
        NotificationManager manager;

        if((manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)) != null) {
            // Above API 25 a notification must belong to a channel. Creating an existing channel
            // again is harmless, so this runs on every post.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                manager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
            }

            notification = createNotification(context, title, message, pending_intent, image);

            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            if(persistent){
                notification.flags |= Notification.FLAG_NO_CLEAR;
            }

            manager.notify(notification_id, notification);
        }
        else{
            NotificationManagerCompat compat = NotificationManagerCompat.from(context);

            notification = createNotification(context, title, message, pending_intent, image);

            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            if(persistent){
                notification.flags |= Notification.FLAG_NO_CLEAR;
            }

            compat.notify(notification_id, notification);
        }
    }

    public FirebaseProcessor(Context context, Map<String, String> bundle){
        this.bundle = bundle;
        this.context = context;
    }

    /**
     * Defaults to the popup type, so a message with no "display" key opens FCMPopupActivity when
     * tapped.
     */
    public String getType(){
        return Var.toString(bundle.get(KEY_DISPLAY_TYPE), FirebaseProcessor.TYPE_POPUP);
    }

    public String getTitle(){
        return Var.toString(bundle.get(KEY_TITLE), "Notification");
    }

    public String getMessage(){
        return getMessage("bebasbayar.com");
    }

    public String getMessage(String default_message){
        return Var.toString(bundle.get(KEY_MESSAGE), default_message);
    }

    public String getCommand(){
        return Var.toString(bundle.get(KEY_COMMAND), "");
    }

    public String getImageUrl(){
        return Var.toString(bundle.get(KEY_IMAGE_URL), "");
    }

    /**
     * Converts the "mid" value to an int, passing DEFAULT_NOTIFICATION_ID as the fallback.
     */
    public int getMessageId(){
        return Var.toInt(bundle.get(KEY_MESSAGE_ID), DEFAULT_NOTIFICATION_ID);
    }

    /**
     * Both branches pass the same values; the first also attaches the bitmap set earlier through
     * setImageBitmap.
     */
    public void sendNotification(boolean persistent){
        if(getImageBitmap() != null){
            sendNotification(
                    context, buildPendingIntent(), getMessageId(), getTitle(), getMessage(), persistent, getImageBitmap());
        }
        else {
            sendNotification(
                    context, buildPendingIntent(), getMessageId(), getTitle(), getMessage(), persistent);
        }
    }

    /**
     * A "logout" command logs out on the UI thread of the current activity, or just clears the
     * stored session when no activity is in front. Any other command stores the message as the new
     * privilege set, falling back to the limited privileges. It then rebuilds the menu and
     * refreshes privileged content if a BaseActivity is showing.
     */
    public void sendUpdatePrivilege(){
        final Activity activity = ((BBApplication)context.getApplicationContext()).getCurrentActivity();
        final AppSession session = new AppSession(context);

        if(getCommand().equals(COMMAND_LOGOUT)){
            if(activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Affinity.logout(activity, true);
                    }
                });
            }
            else{
                session.clear();
            }
        }
        else{
            session.store("prop:app:privilege", getMessage(Privilege.getLimitedPrivilege()));

            if(activity != null && activity instanceof BaseActivity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MenuConfig.renewMenu(activity);
                        ((BaseActivity)activity).updatePrivilegedContent();
                    }
                });
            }
        }
    }

    /**
     * The balance is the message text, with "0" as the fallback. It goes straight to the visible
     * BaseActivity when there is one; otherwise it is stored in the session under
     * "prop:app:balance".
     */
    public void sendUpdateBalance(){
        final Activity activity = ((BBApplication)context.getApplicationContext()).getCurrentActivity();

        if(activity != null && activity instanceof BaseActivity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((BaseActivity)activity).updateBalance(getMessage("0"));
                }
            });
        }
        else{
            new AppSession(context).store("prop:app:balance", getMessage("0"));
        }
    }

    /**
     * From API 16 the notification always uses the rich compat builder, with a big picture when an
     * image was set. It is never made persistent. On older releases it falls back to the plain
     * non-persistent sendNotification.
     */
    public void sendPromo(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent pending_intent = buildPendingIntent();
            Bitmap image = getImageBitmap();
            Notification notification;

            notification = createNotification_p16(context, getTitle(), getMessage(), image, pending_intent);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            if (manager != null) {
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                    manager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
                }
                manager.notify(getMessageId(), notification);
            }
            else{
                NotificationManagerCompat.from(context).notify(getMessageId(), notification);
            }
        }
        else{
            sendNotification(false);
        }
    }

    /**
     * The tap target depends on the message type: "page" resolves an app screen from the "next"
     * path, "srv_reg" opens the survey registration screen with no extras, and any other type
     * opens the popup screen. All request code 0, but the time-based data URI makes each intent
     * distinct. Because of that, FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier
     * notification still waiting to be tapped.
     */
    private PendingIntent buildPendingIntent(){
        Intent intent;

        if(getType().equals(FirebaseProcessor.TYPE_PAGE)) {
            String url_to = Var.toString(bundle.get(KEY_URL_TO), "");

            // A leading slash is dropped so the split below does not produce an empty first
            // segment. For example, "/a/b" becomes "a/b".
            if(url_to.startsWith("/")){
                url_to = url_to.substring(1);
            }

            if(MenuConfig.needRenew()){
                MenuConfig.renewMenu(context);
            }

            // The first three path segments go to MenuConfig.pathSelector, which may add values to
            // param. Missing segments are passed as "". For example, "a/b" gives "a", "b" and "".
            // The menu is renewed first when needed, so the lookup works against current menu
            // data.
            String[] command_to = url_to.split("/");
            Bundle param = new Bundle();
            Class target = Affinity.sessionSelector(context, MenuConfig.pathSelector(
                    Var.getIgnoreBound(command_to, 0, ""), Var.getIgnoreBound(command_to, 1, ""), Var.getIgnoreBound(command_to, 2, ""), param
            ));

            // Every entry of the push data map is copied as a string extra, so the target screen
            // can read the raw message fields.
            for (String key : bundle.keySet()) {
                param.putString(key, bundle.get(key));
            }

            // pages behind a login or lock screen fall back to the popup
            if(target == LockActivity.class || target == MainActivityLogin.class || target == null){
                intent = new Intent(context, FCMPopupActivity.class);
            }
            else {
                intent = new Intent(context, target);

                // The destination screen also receives the cleaned path under "command".
                param.putString("command", url_to);
            }

            intent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
            // The page target starts in a new, cleared task, so pressing back does not return to
            // screens that were open before.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtras(param);

            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else if(getType().equals(FirebaseProcessor.TYPE_SURVEY_REGISTER)) {
            intent = new Intent(context, SurveyRegisterActivity.class);

            intent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else{
            Bundle param = new Bundle();

            for (String key : bundle.keySet()) {
                param.putString(key, bundle.get(key));
            }

            intent = new Intent(context, FCMPopupActivity.class);
            intent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtras(param);

            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    private static Notification createNotification(Context context, String title, String message, PendingIntent pending_intent){
        return createNotification(context, title, message, pending_intent, null);
    }

    /**
     * API levels below 16 get the legacy builder, which has no big-picture or big-text styles and
     * ignores the image.
     */
    private static Notification createNotification(Context context, String title, String message,
                                                   PendingIntent pending_intent, Bitmap image){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ?
                createNotification_l16(context, title, message, pending_intent) :
                createNotification_p16(context, title, message, image, pending_intent);
    }

    /**
     * The regex strips HTML tags non-greedily, because the legacy builder shows plain text. For
     * example, "<b>Hi</b> there" becomes "Hi there".
     */
    @SuppressWarnings("deprecation")
    private static Notification createNotification_l16(Context context, String title, String message,
                                                       PendingIntent pending_intent){
        return new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(message.replaceAll("<.*?>",""))
                .setSmallIcon(R.drawable.ic_launcher_washed)
                .setContentIntent(pending_intent)
                .setAutoCancel(true)
                .getNotification();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static Notification createNotification_p16(Context context, String title, String message,
                                                       Bitmap image, PendingIntent pending_intent){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
        NotificationCompat.BigPictureStyle image_style;

        image_style = new NotificationCompat.BigPictureStyle();

        builder.setSmallIcon(R.drawable.ic_launcher_washed);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round));
        builder.setAutoCancel(true);
        builder.setContentTitle(title);
        builder.setContentText(Compat.Html_fromHtml(message));
        builder.setContentIntent(pending_intent);

        // An image takes priority and shows as a big picture with the title and raw message as
        // summary. Without one, messages longer than 75 characters get an expandable big-text
        // style so they are not cut off.
        if(image != null){
            image_style.bigPicture(image);
            image_style.setBigContentTitle(title);
            image_style.setSummaryText(message);

            builder.setStyle(image_style);
        }
        else if(message.length() > 75){
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(Compat.Html_fromHtml(message)));
        }

        return builder.build();
    }

    /**
     * The bitmap is held on this instance and read again by sendNotification and sendPromo, so it
     * must be set before either is called.
     */
    public void setImageBitmap(Bitmap image){
        imageBitmap = image;
    }

    public Bitmap getImageBitmap(){
        return imageBitmap;
    }
}
