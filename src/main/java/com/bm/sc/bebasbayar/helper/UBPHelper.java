/*
 * Holds two static helpers: a table from operator codes to logo drawables, and a share flow for a
 * finished transaction. prepareShare sends the merchant id and transaction data through
 * MessageComposer and MessageSender, keeping the share view disabled while the request runs. On
 * success it turns the returned message description into a link, which Affinity.send_general hands
 * to a share action.
 */
package com.bm.sc.bebasbayar.helper;

import android.app.Activity;
import android.view.View;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.util.common.Var;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public final class UBPHelper {
    /**
     * Builds a new map on every call, so a caller may change its copy freely. Lookup is by exact
     * key, and an unlisted code gets null from get. FLEXI and FLEXI TRANS share one logo.
     */
    public static HashMap<String, Integer> getProductIconList () {
        HashMap<String, Integer> list = new HashMap<>();

        list.put ("AXIS",          R.drawable.ic_logo_pls_axis);
        list.put ("BOLT",          R.drawable.ic_logo_pls_bolt);
        list.put ("CERIA",         R.drawable.ic_logo_pls_ceria);
        list.put ("ESIA",          R.drawable.ic_logo_pls_esia);
        list.put ("FLEXI",         R.drawable.ic_logo_pls_flexi);
        list.put ("FLEXI TRANS",   R.drawable.ic_logo_pls_flexi);
        list.put ("FREN",          R.drawable.ic_logo_pls_fren);
        list.put ("HEPI",          R.drawable.ic_logo_pls_hepi);
        list.put ("ISAT",          R.drawable.ic_logo_pls_ooredo);
        list.put ("KARTU3",        R.drawable.ic_logo_pls_three);
        list.put ("SMART",         R.drawable.ic_logo_pls_smart);
        list.put ("STARONE",       R.drawable.ic_logo_pls_starone);
        list.put ("TELKOMSEL",     R.drawable.ic_logo_pls_telkomsel);
        list.put ("XL",            R.drawable.ic_logo_pls_xl);

        return list;
    }

    public static void prepareShare (final Activity activity, final View share, final String transaction_data) {
        MessageComposer messageComposer = new MessageComposer (2, "crypter");

        messageComposer.setData_type (1);
        messageComposer.setRequest_method ("POST");
        messageComposer.setIs_credential (true);
        messageComposer.setIs_encrypted (true);
        messageComposer.setIs_show_progress (true);
        // The payload is one comma-joined string: the merchant id (empty when the session has
        // none), the caller's transaction data, then the fixed fields bb and fb. For example,
        // merchant M01 and data TRX give M01,TRX,bb,fb.
        messageComposer.addMessage ("data", Var.toString (new AppSession (activity).retrieve ("prop:app:merchantid"), "") + "," +
                                                                                                     transaction_data + ",bb,fb");
        messageComposer.setMessageProcess (new MessageProcess () {
            @Override public void preProcess () {
                // With is_focusable false, read-only only dims and disables the share view, which
                // blocks repeated taps while the request is pending.
                WidgetHelper.setReadonly (share, true, false);
            }

            @Override public void backgroundProcess (long progress, long max, boolean indeterminate) {

            }

            @Override public void afterProcess (BaseMessage baseMessage) {
                // The view is re-enabled before the result is checked, so it becomes usable again
                // after a failure too.
                WidgetHelper.setReadonly (share, false, false);

                APIMessageWrapper message = new APIMessageWrapper (baseMessage);

                if (message.isOK ()) {
                    String messageID = "";
                    try {
                        // The server's description becomes the id query parameter, URL-encoded so
                        // spaces and symbols survive. If encoding throws, the id stays empty and
                        // the link is still sent.
                        messageID = URLEncoder.encode (message.getMessageDescription (), "UTF-8");
                    } catch (UnsupportedEncodingException ex) {}

                    // The link is the configured landing base URL plus share?id=..., with the
                    // current time in milliseconds as t so each generated link differs.
                    String share_url = new ConfigSession (activity).retrieveMap ("prop:conf:url", "landing") + "share?id=" + messageID +
                                               "&t=" + System.currentTimeMillis ();
                    Affinity.send_general (activity, share_url, "Transaksi Melalui BebasBayar", "Bagikan hasil transaksi Anda !");
                }
            }
        });

        new MessageSender (activity, messageComposer).execute ();
    }
}
