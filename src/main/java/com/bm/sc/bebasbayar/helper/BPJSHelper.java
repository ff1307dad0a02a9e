/*
 * Sends BPJS requests to the backend and hands each reply to a caller-supplied BBCallback, tagged
 * with a resource id that tells the caller which request answered. Every public method follows the
 * same path: read the merchant id and PIN from AppSession, build a BPJSMessage whose
 * additional-data slot 8 names the command and whose other numbered slots carry the inputs, set up
 * a POST MessageComposer with credentials, encryption and a progress indicator, and run it through
 * a MessageSender. Registration is the one two-step flow: an OK bpjs_daftar reply starts the
 * private payment-code request before the caller hears back. Slot 55 carries an inquiry mode from
 * the PC inquiry reply into the participant-data reply.
 */
package com.bm.sc.bebasbayar.helper;

import android.app.Activity;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.mp.BPJSMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.util.common.Var;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Holds only static methods and keeps no state, so each call builds a new AppSession and reads the
 * merchant credentials again.
 */
public class BPJSHelper {

    /**
     * The NIK goes in as the third BPJSMessage constructor argument. The reply is not checked
     * here, so bpjstk_inquiry_callback receives failures as well as successes.
     */
    public static void doBpjsInquiryNik(Activity activity, String nik, final BBCallback<BPJSMessage> callback) {
        AppSession as = new AppSession(activity);

        final BPJSMessage msg = new BPJSMessage(as.retrieve("prop:app:merchantid")
                , as.retrieve("prop:app:merchantpin")
                , nik
                , false);

        // Slot 8 selects the backend command. The methods in this class differ mainly in this
        // value and in which other slots they fill.
        msg.setAdditional_dataValue(8, "bpjs_inq_by_nik");

        MessageComposer composer = new MessageComposer(1, "");

        // content
        composer.setRequest_method("POST");
        composer.setData_type(1);

        // param
        composer.setIs_credential(true);
        composer.setIs_encrypted(true);
        composer.setIs_show_progress(true);

        // listener
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
            }

            @Override
            public void backgroundProcess(long progress, long total, boolean isDownloading) {
            }

            @Override
            public void afterProcess(BaseMessage output) {
                // The raw reply is rewrapped as a BPJSMessage so the caller can read its numbered
                // slots. No response-code check happens in this listener.
                BPJSMessage result = new BPJSMessage(output);
                callback.do_callback(R.id.bpjstk_inquiry_callback, result);
            }
        });

        MessageSender sender = new MessageSender(activity, composer);
        sender.setRequestMessage(msg);

        sender.execute();
    }

    /**
     * Inquires with a JSON payload placed in slot 12, with no id passed to the constructor. The
     * mode argument is never sent to the backend. Instead it is stamped onto the reply so the
     * receiver of bpjstk_inquiry_pc_callback can tell which flow started the inquiry.
     */
    public static void doBpjsInquiryPC(Activity activity, String json, final int mode, final BBCallback<BPJSMessage> callback) {
        AppSession as = new AppSession(activity);

        final BPJSMessage msg = new BPJSMessage(as.retrieve("prop:app:merchantid")
                , as.retrieve("prop:app:merchantpin")
                , null
                , false);

        msg.setAdditional_dataValue(8, "inq_bpjs");
        msg.setAdditional_dataValue(12, json);

        MessageComposer composer = new MessageComposer(1, "");

        // content
        composer.setRequest_method("POST");
        composer.setData_type(1);

        // param
        composer.setIs_credential(true);
        composer.setIs_encrypted(true);
        composer.setIs_show_progress(true);

        // listener
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
            }

            @Override
            public void backgroundProcess(long progress, long total, boolean isDownloading) {
            }

            @Override
            public void afterProcess(BaseMessage output) {
                BPJSMessage result = new BPJSMessage(output);
                // String.valueOf turns the int into text, so mode 2 arrives as "2". getDataPeserta
                // later reads this slot back from the message it is given as msg_inquiry.
                result.setAdditional_dataValue(55, String.valueOf(mode));
                callback.do_callback(R.id.bpjstk_inquiry_pc_callback, result);
            }
        });

        MessageSender sender = new MessageSender(activity, composer);
        sender.setRequestMessage(msg);

        sender.execute();
    }

    /**
     * ak becomes the constructor id, sub goes to slot 10, kcu to slot 31 and cab to slot 11.
     * doBpjsDaftar uses the same slots for type, bpjs_kcu and bpjs_branch.
     */
    public static void doBpjsVer(Activity activity, String ak, String kcu, String sub, String cab, final BBCallback<BPJSMessage> callback) {
        AppSession as = new AppSession(activity);

        final BPJSMessage msg = new BPJSMessage(as.retrieve("prop:app:merchantid")
                , as.retrieve("prop:app:merchantpin")
                , ak
                , false);

        msg.setAdditional_dataValue(8, "bpjs_ver");
        msg.setAdditional_dataValue(10, sub);
        msg.setAdditional_dataValue(31, kcu);
        msg.setAdditional_dataValue(11, cab);

        MessageComposer composer = new MessageComposer(1, "");

        // content
        composer.setRequest_method("POST");
        composer.setData_type(1);

        // param
        composer.setIs_credential(true);
        composer.setIs_encrypted(true);
        composer.setIs_show_progress(true);

        // listener
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
            }

            @Override
            public void backgroundProcess(long progress, long total, boolean isDownloading) {
            }

            @Override
            public void afterProcess(BaseMessage output) {
                BPJSMessage result = new BPJSMessage(output);
                callback.do_callback(R.id.bpjstk_version_callback, result);
            }
        });

        MessageSender sender = new MessageSender(activity, composer);
        sender.setRequestMessage(msg);

        sender.execute();
    }

    /**
     * Sends any command: the caller picks the slot 8 value and, optionally, the slot for one
     * parameter. A negative additionalIndex such as -1 sends the command alone and ignores
     * command_param.
     */
    public static void doBpjsCmd(Activity activity, String command, String command_param, int additionalIndex, final BBCallback<BPJSMessage> callback) {
        AppSession as = new AppSession(activity);

        // Only this method passes the session values through Var.toString with an empty-string
        // default before building the message.
        final BPJSMessage msg = new BPJSMessage(Var.toString(as.retrieve("prop:app:merchantid"), "")
                , Var.toString(as.retrieve("prop:app:merchantpin"), "")
                , null
                , false);

        msg.setAdditional_dataValue(8, command);
        if (additionalIndex >= 0) msg.setAdditional_dataValue(additionalIndex, command_param);

        MessageComposer composer = new MessageComposer(1, "");

        // content
        composer.setRequest_method("POST");
        composer.setData_type(1);

        // param
        composer.setIs_credential(true);
        composer.setIs_encrypted(true);
        composer.setIs_show_progress(true);

        // listener
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
            }

            @Override
            public void backgroundProcess(long progress, long total, boolean isDownloading) {
            }

            @Override
            public void afterProcess(BaseMessage output) {
                BPJSMessage result = new BPJSMessage(output);
                callback.do_callback(R.id.bpjstk_command_callback, result);
            }
        });

        MessageSender sender = new MessageSender(activity, composer);
        sender.setRequestMessage(msg);

        sender.execute();
    }

    /**
     * Registers a participant and then fetches a payment code. Each slot's meaning depends on the
     * command in slot 8, not on the slot number: slot 21 is the payment count here but the salary
     * in doGetDataIuran, and slot 26 is the company phone here but npp there. The caller gets
     * either bpjstk_register_callback, when registration is not OK, or
     * bpjstk_payment_code_callback, after the code request answers whatever its outcome.
     */
    public static void doBpjsDaftar(Activity activity
            , String bpjs_id
            , String type
            , String bpjs_branch
            , String bpjs_payment_count
            , String bpjs_payment_date
            , String bpjs_last_work
            , String bpjs_work_detail
            , String bpjs_last_salary
            , String npwp
            , String private_name
            , String company_name
            , String bpjs_kcu
            , String company_address
            , String company_province
            , String company_city
            , String company_phone
            , final String kode_iuran
            , final BBCallback<BPJSMessage> callback) {

        AppSession as = new AppSession(activity);

        final BPJSMessage msg = new BPJSMessage(as.retrieve("prop:app:merchantid")
                , as.retrieve("prop:app:merchantpin")
                , bpjs_id
                , false);

        msg.setAdditional_dataValue(8, "bpjs_daftar");
        msg.setAdditional_dataValue(10, type);
        msg.setAdditional_dataValue(11, bpjs_branch);

        msg.setAdditional_dataValue(21, bpjs_payment_count);
        msg.setAdditional_dataValue(22, bpjs_payment_date);

        msg.setAdditional_dataValue(23, bpjs_last_work);
        msg.setAdditional_dataValue(24, bpjs_work_detail);

        msg.setAdditional_dataValue(25, bpjs_last_salary);
        msg.setAdditional_dataValue(28, npwp);
        msg.setAdditional_dataValue(29, private_name);
        msg.setAdditional_dataValue(30, company_name);
        msg.setAdditional_dataValue(31, bpjs_kcu);
        msg.setAdditional_dataValue(32, company_address);
        msg.setAdditional_dataValue(42, company_province);
        msg.setAdditional_dataValue(44, company_city);
        msg.setAdditional_dataValue(26, company_phone);

        MessageComposer composer = new MessageComposer(1, "");

        // content
        composer.setRequest_method("POST");
        composer.setData_type(1);

        // param
        composer.setIs_credential(true);
        composer.setIs_encrypted(true);
        composer.setIs_show_progress(true);

        // listener
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
            }

            @Override
            public void backgroundProcess(long progress, long total, boolean isDownloading) {
            }

            @Override
            public void afterProcess(BaseMessage output) {
                BPJSMessage result = new BPJSMessage(output);
                // Only an OK registration reply goes on to the payment-code step. It passes the
                // request message msg, not the reply, so the later result is built from what was
                // sent.
                if (result.isOK()) {
                    doGetKodeBayar(activity, msg, kode_iuran, callback);
                } else {
                    callback.do_callback(R.id.bpjstk_register_callback, result);
                }
            }
        });

        MessageSender sender = new MessageSender(activity, composer);
        sender.setRequestMessage(msg);

        sender.execute();
    }

    /**
     * Runs hitung_iuran with salary, payment count, NPWP, location id and npp in their slots. It
     * reports through bpjstk_iuran_callback without checking the reply.
     */
    public static void doGetDataIuran(Activity activity, String bpjs_salary, String bpjs_payment_count, String npp, String idlokasi, String npwp, final BBCallback<BPJSMessage> callback) {

        AppSession as = new AppSession(activity);

        final BPJSMessage msg = new BPJSMessage(as.retrieve("prop:app:merchantid")
                , as.retrieve("prop:app:merchantpin")
                , null
                , false);
        msg.setAdditional_dataValue(8, "hitung_iuran");
        msg.setAdditional_dataValue(21, bpjs_salary);
        msg.setAdditional_dataValue(27, bpjs_payment_count);
        msg.setAdditional_dataValue(46, npwp);
        msg.setAdditional_dataValue(47, idlokasi);
        msg.setAdditional_dataValue(26, npp);

        MessageComposer composer = new MessageComposer(1, "");

        // content
        composer.setRequest_method("POST");
        composer.setData_type(1);

        // param
        composer.setIs_credential(true);
        composer.setIs_encrypted(true);
        composer.setIs_show_progress(true);

        // listener
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
            }

            @Override
            public void backgroundProcess(long progress, long total, boolean isDownloading) {
            }

            @Override
            public void afterProcess(BaseMessage output) {
                BPJSMessage result = new BPJSMessage(output);
                callback.do_callback(R.id.bpjstk_iuran_callback, result);
            }
        });

        MessageSender sender = new MessageSender(activity, composer);
        sender.setRequestMessage(msg);

        sender.execute();
    }

    /**
     * Second registration step, reached only from doBpjsDaftar after an OK reply. The id for the
     * new message is slot 9 of the source request, and kodeIuran is URL-encoded into slot 16, so
     * "A B&C" is sent as "A+B%26C".
     */
    private static void doGetKodeBayar(final Activity activity
            , final BPJSMessage bpjs_msg_source
            , String kodeIuran
            , final BBCallback<BPJSMessage> kode_bayar_callback
    ) {
        AppSession as = new AppSession(activity);

        final BPJSMessage msg = new BPJSMessage(as.retrieve("prop:app:merchantid")
                , as.retrieve("prop:app:merchantpin")
                , bpjs_msg_source.getValueFromAdditional_data(9)
                , false);

        msg.setAdditional_dataValue(8, "get_kode_bayar");
        // If the encoding were unsupported, the exception would be swallowed and slot 16 left
        // unset. Java requires UTF-8 support, so this path does not occur in practice.
        try {
            msg.setAdditional_dataValue(16, URLEncoder.encode(kodeIuran, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }

        MessageComposer composer = new MessageComposer(1, "");

        // content
        composer.setRequest_method("POST");
        composer.setData_type(1);

        // param
        composer.setIs_credential(true);
        composer.setIs_encrypted(true);
        composer.setIs_show_progress(true);

        // listener
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
            }

            @Override
            public void backgroundProcess(long progress, long total, boolean isDownloading) {
            }

            @Override
            public void afterProcess(BaseMessage output) {
                BPJSMessage result = new BPJSMessage(output);
                // The caller receives a message built from the registration request, not this
                // reply. Only response_code and slots 8 and 12 are taken from the payment-code
                // response, so the caller must check response_code to tell whether the code
                // request itself succeeded.
                BPJSMessage copy = new BPJSMessage(bpjs_msg_source);

                copy.setItem("response_code", result.getResponse_code());
                copy.setAdditional_dataValue(8, result.getValueFromAdditional_data(8));
                copy.setAdditional_dataValue(12, result.getValueFromAdditional_data(12));
                kode_bayar_callback.do_callback(R.id.bpjstk_payment_code_callback, copy);
            }
        });

        MessageSender sender = new MessageSender(activity, composer);
        sender.setRequestMessage(msg);

        sender.execute();
    }

    /**
     * Fetches participant data for noka. The mode in slot 55 of msg_inquiry is copied onto the new
     * reply, and msg_inquiry itself is attached under the item "msg_inquiry", so the
     * bpjstk_listing_callback receiver gets both the listing and the inquiry it came from.
     */
    public static void getDataPeserta(Activity activity, final BPJSMessage msg_inquiry, String noka, final BBCallback<BPJSMessage> callback) {
        AppSession as = new AppSession(activity);

        final BPJSMessage msg = new BPJSMessage(as.retrieve("prop:app:merchantid")
                , as.retrieve("prop:app:merchantpin")
                , noka
                , false);

        msg.setAdditional_dataValue(8, "get_data_peserta");

        MessageComposer composer = new MessageComposer(1, "");

        // content
        composer.setRequest_method("POST");
        composer.setData_type(1);

        // param
        composer.setIs_credential(true);
        composer.setIs_encrypted(true);
        composer.setIs_show_progress(true);

        // listener
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
            }

            @Override
            public void backgroundProcess(long progress, long total, boolean isDownloading) {
            }

            @Override
            public void afterProcess(BaseMessage output) {
                String mode = msg_inquiry.getValueFromAdditional_data(55);
                BPJSMessage result = new BPJSMessage(output);
                result.setAdditional_dataValue(55, mode);
                result.setItem("msg_inquiry", msg_inquiry);
                callback.do_callback(R.id.bpjstk_listing_callback, result);
            }
        });

        MessageSender sender = new MessageSender(activity, composer);
        sender.setRequestMessage(msg);

        sender.execute();
    }
}
