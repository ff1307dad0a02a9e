/*
 * Downloads invoice files in a background service and reports progress, completion and failure
 * through notifications. A start intent carries either a URL and a file name, or a serialized
 * service message. With a URL, downloadFile fetches the file with OkHttp into the public Downloads
 * folder. With a service message, processNotification posts it to a services endpoint, and
 * sendNotification writes the base64 reply to a file. Both paths end in a notification that opens
 * the file in a viewer matched by extension, or in sendRetryAction. That method posts a notice
 * whose action restarts this service with the original extras, at the job's notification id plus
 * one.
 */
package com.bm.sc.bebasbayar.service;

import android.app.IntentService;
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
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.handler.FirebaseProcessor;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.handler.network.DownloadProgressInterceptor;
import com.bm.sc.bebasbayar.handler.network.DownloadProgressResponseBody;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.ServiceMessage;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.util.android.Imagery;
import com.bm.sc.util.common.Var;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BBDownloadManager extends IntentService {

    /**
     * These are the extra keys read by onHandleIntent; sendRetryAction re-sends the whole bundle,
     * so every extra reaches the retried run unchanged.
     */
    public static final String URL_TAG = "url:tag";
    public static final String FILENAME_TAG = "file:name:tag";
    public static final String SERVICE_MESSAGE_TAG = "service:message:tag";

    public BBDownloadManager() {
        super("BBDownloadManager");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents without extras are dropped silently.
        Bundle args = intent.getExtras();
        if(args != null) {
            // An absent or empty URL selects the service-message path. A message that is not a
            // HashMap, including null, is then ignored without any notification.
            if (args.getString(URL_TAG, "").isEmpty()) {
                // no url given, process the service message instead
                Serializable message = args.
                        getSerializable(SERVICE_MESSAGE_TAG);
                if (message instanceof HashMap) {
                    // Any exception while building the ServiceMessage or starting its request is
                    // only logged, so the user gets no retry notice in that case.
                    try {
                        HashMap map = (HashMap) message;
                        processNotification(args, new ServiceMessage(map));
                    } catch (Exception e) {
                        Log.e("DownloadManager", "invalid data");
                    }
                }
            } else {
                downloadFile(args.getString(URL_TAG), args.getString(FILENAME_TAG), args);
            }
        }
    }

    /**
     * Posts a progress notification and downloads url on the current worker thread. It writes the
     * body to Downloads/filename, then posts a tap-to-open notification; any failure along the way
     * ends in sendRetryAction with args.
     */
    private void downloadFile(final String url, final String filename, final Bundle args) {
        Bitmap icon = BitmapFactory.decodeResource(
                getResources(), R.mipmap.ic_launcher_round);
        final NotificationManager mNotifyManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, above N_MR1. The channel id and name are
        // both the app name, and creating it again with the same id does not add a second channel.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
            if(mNotifyManager != null) {
                NotificationChannel channel = new NotificationChannel(getString(R.string.app_name),
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                mNotifyManager.createNotificationChannel(channel);
            }
        }

        final NotificationCompat.Builder mBuilder;
        // The builder uses the same app-name channel id; older Android versions ignore the channel
        // id.
        mBuilder = new NotificationCompat.Builder(BBDownloadManager.this, getString(R.string.app_name));
        String dlText = getString(R.string.process_download_file, filename);
        mBuilder.setContentTitle(getString(R.string.title_download_invoice))
                .setContentText(dlText)
                .setSmallIcon(R.drawable.ic_picture_as_pdf_white_36dp)
                .setLargeIcon(icon);

        // Wall-clock milliseconds truncated to int give each download its own notification id. The
        // value may be negative, and the retry notice uses mid + 1.
        final int mid = (int) System.currentTimeMillis();
        // Shows the notification before any byte arrives, so the job is visible while the
        // connection opens.
        updateProgress(0, 0, mid, mBuilder, mNotifyManager);

        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new DownloadProgressInterceptor
                        (new DownloadProgressResponseBody.DownloadProgressListener() {

                            @Override
                            public void onDownloadStart(long size) {

                            }

                            @Override
                            public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                                // Percent of bytes read: 512 of 2048 gives 25. When the server
                                // sends no length, contentLength is -1 and progress stays 0. The
                                // multiplication is done in long, so large files do not overflow
                                // before the division.
                                int progress = contentLength > 0 ? (int) (bytesRead * 100 / contentLength) : 0;
                                // Each callback re-posts under mid, which replaces the previous
                                // notification instead of stacking new ones.
                                updateProgress(100, progress, mid, mBuilder, mNotifyManager);
                            }
                        }))
                .build();

        Request request = new Request.Builder()
                .url(url)
                .build();
        // The call runs synchronously, so onHandleIntent lasts until the download ends. Both
        // callbacks run on the service worker thread.
        final Call downloadCall = client.newCall(request);
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // Connection errors and timeouts thrown by execute end up here, and the retry
                // notice carries the same args, so a tap repeats this download.
                String message = getString(R.string.error_download_file, filename);
                sendRetryAction(args, mid, message);
            }

            @Override
            public void onResponse(Call call, Response response) {

                try {
                    // Downloads is resolved under the primary external storage root, and the
                    // canonical-path check below compares against this same folder.
                    File downloadDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                            + File.separator + Environment.DIRECTORY_DOWNLOADS);
                    File file = new File(downloadDir.getAbsolutePath()
                            + File.separator + filename);
                    // Refuses names that resolve outside Downloads. For example, "a.pdf" stays
                    // inside, while "../a.pdf" resolves to the parent folder and is refused. The
                    // IOException goes to the outer catch, which offers a retry.
                    if (!file.getCanonicalPath().startsWith(
                            downloadDir.getCanonicalPath() + File.separator)) {
                        throw new IOException("invalid file name: " + filename);
                    }
                    InputStream inputStream = null;
                    OutputStream outputStream = null;

                    byte[] fileReader = new byte[1024];

                    try {
                        // A non-2xx reply such as 404 is treated as a failure, and the error body
                        // is never written to the file.
                        if (!response.isSuccessful()) {
                            throw new IOException("download failed: " + response.code());
                        }
                        inputStream = response.body().byteStream();
                        outputStream = new FileOutputStream(file);
                        int b;

                        // Copies in 1 KB chunks until read returns -1. Only the first b bytes of
                        // each read are written, because the last read usually fills the buffer
                        // only partly.
                        while ((b = inputStream.read(fileReader)) != -1) {
                            Log.e("BUFFER", fileReader.toString());
                            outputStream.write(fileReader, 0, b);
                        }
                    } finally {
                        // The finally block releases the response body and both streams even when
                        // the copy fails midway.
                        response.body().close();
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }

                    Uri fileUri = Uri.fromFile(file);
                    // The viewer type comes from the file extension: "invoice.pdf" gives "pdf" and
                    // then "application/pdf", while an unknown extension yields a null type.
                    String type = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(fileUri, MimeTypeMap.getSingleton().
                            getMimeTypeFromExtension(type));

                    // FLAG_ONE_SHOT lets the open action fire only once.
                    PendingIntent pIntent = PendingIntent.getActivity(BBDownloadManager.this,
                            0, intent, PendingIntent.FLAG_ONE_SHOT);
                    FirebaseProcessor.sendNotification
                            (BBDownloadManager.this,
                                    pIntent,
                                    mid,
                                    getString(R.string.title_download_invoice),
                                    getString(R.string.info_download_finished, file.getName()),
                                    false);

                } catch (Exception e) {
                    // The stack trace is logged only when ApiConfig allows it, but the user still
                    // gets the retry notice either way.
                    if (ApiConfig.isLoggable()) {
                        Log.e(getClass().getSimpleName(), e.getMessage(), e);
                    }
                    String message = getString(R.string.error_download_file, filename);
                    sendRetryAction(args, mid, message);
                }

            }
        };
        try {
            // An IOException from execute goes to onFailure; exceptions raised while saving are
            // caught inside onResponse itself.
            callback.onResponse(downloadCall, downloadCall.execute());
        } catch (IOException e) {
            callback.onFailure(downloadCall, e);
        }
    }

    /**
     * Posts builder under id mid, falling back to NotificationManagerCompat when the system
     * service is unavailable. The indeterminate flag is passed as true, so Android draws a moving
     * bar rather than a fill level for current.
     */
    private void updateProgress(int max, int current, int mid, NotificationCompat.Builder builder, NotificationManager notify) {
        builder.setProgress(max, current, true);
        // Post the notification
        if (notify != null) {
            notify.notify(mid, builder.build());
        } else {
            NotificationManagerCompat.from(this).notify(mid, builder.build());
        }
    }

    /**
     * Requests the file from the services endpoint named by the message and passes the reply to
     * sendNotification. The notification id comes from the message's getMid, so the retry notice
     * for this path uses that value plus one. The request goes through MessageSender with
     * callbacks that start and stop the notification's bar.
     */
    private void processNotification(final Bundle bundle, final ServiceMessage serviceMessage) {
        // prepare notification
        final int mid = serviceMessage.getMid();
        final String filename = bundle.getString(FILENAME_TAG, "-");
        String service = serviceMessage.getService();
        final Bitmap icon = BitmapFactory.decodeResource(
                getResources(), R.mipmap.ic_launcher_round);
        final NotificationManager mNotifyManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
            if(mNotifyManager != null) {
                NotificationChannel channel = new NotificationChannel(getString(R.string.app_name),
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                mNotifyManager.createNotificationChannel(channel);
            }
        }

        final NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(BBDownloadManager.this, getString(R.string.app_name));
        String dlText = getString(R.string.process_download_file, filename);
        mBuilder.setContentTitle(getString(R.string.title_download_invoice))
                .setContentText(dlText)
                .setSmallIcon(R.drawable.ic_picture_as_pdf_white_36dp)
                .setLargeIcon(icon);

        // request the file content from the service
        MessageComposer composer = new MessageComposer(1, "index.php/services/"+service);
        // Every entry of the service message becomes a request field, and the service name is
        // appended to the path: service "invoice" posts to "index.php/services/invoice".
        composer.setRequest_method("POST");
        composer.setData_type(1);
        // The request is sent without credentials, encryption or the sender's own progress
        // indicator; progress is shown in the notification instead.
        composer.setIs_credential(false);
        composer.setIs_encrypted(false);
        composer.setIs_show_progress(false);
        Set<Map.Entry<String, Serializable>> sets = serviceMessage.entrySet();
        for (Map.Entry<String, Serializable> row : sets) {
            composer.addMessage(row.getKey(), row.getValue());
        }
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // Starts a moving bar under mid before the request goes out.
                mBuilder.setProgress(0, 0, true);
                if (mNotifyManager != null) {
                    mNotifyManager.notify(mid, mBuilder.build());
                } else {
                    NotificationManagerCompat.from(BBDownloadManager.this).notify(mid, mBuilder.build());
                }
            }

            @Override
            public void backgroundProcess(long bytesRead, long contentLength, boolean done) {}

            @Override
            public void afterProcess(BaseMessage message) {
                // Passing max 0 with indeterminate false removes the progress bar, leaving the
                // title and text in place.
                mBuilder.setProgress(0, 0, false);
                if (mNotifyManager != null) {
                    mNotifyManager.notify(mid, mBuilder.build());
                } else {
                    NotificationManagerCompat.from(BBDownloadManager.this).notify(mid, mBuilder.build());
                }
                // The description field is taken as the base64 file content, and a missing field
                // becomes an empty string.
                String b64 = Var.toString(message.getItem("description"), "");
                // Success needs response_code "00" and a non-empty description. Any other code, a
                // missing code or an empty description leads to a retry notice.
                boolean isSuccess =
                        message.getItem("response_code") != null &&
                                message.getItem("response_code").equals("00") &&
                                !b64.isEmpty();
                sendNotification(bundle, mid, b64, isSuccess);
            }
        });
        // The outcome is decided in the afterProcess callback registered above, not after this
        // call returns.
        MessageSender sender = new MessageSender(this, composer);
        sender.execute();
    }

    /**
     * On success, decodes b64 into a file named from the bundle, falling back to "-", and posts an
     * open-file notification. A failed reply, or a file that could not be written, leads to a
     * retry notice instead.
     */
    private void sendNotification(Bundle bundle, int mid, String b64, boolean isSuccess) {
        // write the file to storage and send notification to user
        String filename = bundle.getString(FILENAME_TAG, "-");
        if (isSuccess) {
            File file = null;
            try {
                file = Imagery.createFileFromBase64(b64, filename);
            } catch (IOException e) {
                // file stays null, a retry is offered below
            }
            if (file != null) {
                Uri fileUri = Uri.fromFile(file);
                String type = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(fileUri, MimeTypeMap.getSingleton().
                        getMimeTypeFromExtension(type));
                PendingIntent pIntent = PendingIntent.getActivity(BBDownloadManager.this,
                        0, intent, PendingIntent.FLAG_ONE_SHOT);
                FirebaseProcessor.sendNotification
                        (BBDownloadManager.this,
                                pIntent,
                                mid,
                                getString(R.string.title_download_invoice),
                                getString(R.string.info_download_finished, file.getName()),
                                false);

            } else {
                // A write failure gets its own message text, distinct from a download failure;
                // both retry with the same bundle.
                sendRetryAction(bundle, mid, getString(R.string.error_write_file));
            }
        } else {
            sendRetryAction(bundle, mid, getString(R.string.error_download_file, filename));
        }
    }

    /**
     * Cancels the job's notification at mid and posts a failure notice at mid + 1. The notice's
     * action restarts this service with bundle, so a tap re-runs whichever path the original
     * intent took.
     */
    private void sendRetryAction(Bundle bundle, int mid, String message) {
        // This explicit intent targets this same service class; the bundle holds the URL or
        // service message and the file name, exactly as first received.
        Intent intent = new Intent(BBDownloadManager.this, BBDownloadManager.this.getClass());
        intent.putExtras(bundle);

        // initialize notification resource
        NotificationManager notify =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notify != null) {
            // Removing mid clears any remaining progress bar, so only the failure notice stays
            // visible.
            notify.cancel(mid);
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
                NotificationChannel channel = new NotificationChannel(getString(R.string.app_name),
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notify.createNotificationChannel(channel);
            }
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, getString(R.string.app_name));
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier retry PendingIntent for
        // this service, so the newest notice carries the current extras.
        PendingIntent pIntent = PendingIntent.getService
                (BBDownloadManager.this,
                        0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The message is set both as content text and as content info, and the action button uses
        // a refresh icon.
        mBuilder.setContentTitle(getString(R.string.title_download_invoice))
                .setContentText(message)
                .setContentInfo(message)
                .setSmallIcon(R.drawable.ic_picture_as_pdf_white_36dp)
                .addAction(new NotificationCompat.Action
                        (R.drawable.ic_refresh_white_24dp, "Ulangi", pIntent));

        if (notify != null) {
            // mid + 1 keeps the failure notice apart from the id that was just cancelled.
            notify.notify(mid + 1, mBuilder.build());
        } else {
            NotificationManagerCompat.from(this).notify(mid + 1, mBuilder.build());
        }
    }
}
