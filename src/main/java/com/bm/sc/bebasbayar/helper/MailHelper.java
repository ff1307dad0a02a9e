/*
 * Fetches a message attachment from the server and opens it for the user. The download request is
 * asynchronous: when the response arrives, its base64 content is written to a file. That file is
 * then offered through a notification that opens it in a viewer, and a toast confirms the
 * download. Failures are reported only through Affinity.info, so callers get no return value.
 */
package com.bm.sc.bebasbayar.helper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.handler.FirebaseProcessor;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.AttachmentMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.util.android.Imagery;
import com.bm.sc.util.common.Var;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class MailHelper {

    /**
     * Fungsi download lampiran pesan
     *
     * @param context   Activity
     * @param messageid ID pesan
     * @param attachid  ID lampiran
     * @param noti      Ambil semua lampiran
     */
    public static void download_attachment(final Activity context, String messageid, String attachid, boolean noti) {


        // The request is tied to the merchant id held in AppSession.
        final AttachmentMessage aml = new AttachmentMessage(new AppSession(context).retrieve("prop:app:merchantid"));

        aml.setMessageId(messageid);

        // A null attachid leaves the attachment id unset, so the request names only the message.
        if (attachid != null) {
            aml.setAttachmentId(attachid);
        }

        // When noti is true, the extra item "all"="true" asks for every attachment of the message.
        if (noti) {
            aml.setItem("all", "true");
        }

        // The request is a GET that sends credentials and shows a progress indicator while it
        // runs.
        MessageComposer msgc = new MessageComposer(2, aml.getPath());
        msgc.setRequest_method("GET");
        msgc.setData_type(2);
        msgc.setIs_credential(true);
        msgc.setIs_show_progress(true);

        msgc.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {

            }

            @Override
            public void backgroundProcess(long bytes, long total, boolean reading) {

            }

            @Override
            public void afterProcess(BaseMessage respx) {

                AttachmentMessage amr = new AttachmentMessage(respx);

                if (amr.isOK()) {

                    // Only the first item of the response data is used, whatever else it holds.
                    HashMap<String, Object> item = amr.getData().get(0);

                    // Falls back to the app name plus ".tmp" when the response carries no file
                    // name.
                    String fn = Var.toString(item.get("nama_file"), context.getString(R.string.app_name) + ".tmp");

                    try {

                        // Decodes "raw_file" from base64 into a file; an IOException ends in a
                        // failure toast and nothing is shown.
                        File file = Imagery.createFileFromBase64(Var.toString(item.get("raw_file"), ""), fn);

                        MailHelper.writeFileToStorage(context, file);

                    } catch (IOException e) {
                        Affinity.info(context, false, "Lampiran gagal terunduh !");
                    }

                } else {

                    // A response that is not OK shows the server's description to the user.
                    Affinity.info(context, false, amr.getMessageDescription());

                }
            }
        });
        // The request message must be attached before execute, which sends it and later calls
        // afterProcess.
        MessageSender msx = new MessageSender(context, msgc);
        msx.setRequestMessage(aml);
        msx.execute();

    }


    /**
     * Fungsi save file lampiran pesan
     *
     * @param context Activity
     * @param file    File Lampiran
     */
    public static void writeFileToStorage(Activity context, File file) {
        // Handed to the viewer through the app's FileProvider, as a raw file URI is refused.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        // The extension is read from the content URI string, and an unknown extension gives a null
        // MIME type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // The viewer needs read permission on the provider URI, or it cannot open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String dmessage = context.getString(R.string.info_download_finished, file.getName());

        // The current time cast to int serves as the notification id, so each download gets its
        // own notification. FLAG_ONE_SHOT lets the pending intent fire only once.
        FirebaseProcessor.sendNotification(context, PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT),
                (int) System.currentTimeMillis(),
                context.getString(R.string.title_download_attahment),
                dmessage, false);


        // The same message is also shown as a success toast.
        Affinity.info(context, true, dmessage);
    }
}
