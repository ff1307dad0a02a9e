/*
 * Runs the sign-in screen. It reads the user id, the PIN and, for the SpeedCash variant, a
 * one-time token, then posts a login request. On success it fires two follow-up requests, one for
 * account detail and one for menu data, whose replies meet in notifyRequestFinished. That method
 * waits for both through an atomic counter, then copies the login, detail and menu results into
 * AppSession and DataSession, sends the FCM registration id and opens the next screen. A separate
 * demo path fetches a default account and fills the same session keys with placeholder values. The
 * last* fields and lastPin carry state between the chained callbacks, so login must finish before
 * the follow-ups read them.
 */
package com.bm.sc.bebasbayar.ui.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.handler.FirebaseProcessor;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.FirebaseHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.EntryPoinInterface;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.DetailMessage;
import com.bm.sc.bebasbayar.message.mp.LoginMessage;
import com.bm.sc.bebasbayar.message.mp.MenuMessage;
import com.bm.sc.bebasbayar.setting.MenuConfig;
import com.bm.sc.bebasbayar.setting.Variant;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.activity.FCMPopupActivity;
import com.bm.sc.bebasbayar.ui.activity.HomeActivity;
import com.bm.sc.bebasbayar.ui.activity.account.DetailActivity;
import com.bm.sc.bebasbayar.ui.activity.cash.DepositActivity;
import com.bm.sc.bebasbayar.ui.widget.MessageSendingDialog;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class LoginFragment extends Fragment implements View.OnClickListener{
    
    /**
     * These views stay null until onCreateView runs, which is why injectPIN and the public
     * setRegistrationDetail check each one before use.
     */
    private EditText userid, userpass, input_otp;
    private TextView main_text_invoice;
    private EntryPoinInterface entryPoinInterface;
    /**
     * Counts finished follow-up responses for one login. A successful login resets it to 0 before
     * both follow-ups are sent. The second increment, from whichever reply lands last, lets
     * notifyRequestFinished proceed.
     */
    private AtomicInteger currentLoginProgress = new AtomicInteger();
    
    /**
     * Each preProcess clears its own field to null, so a reply left from an earlier attempt cannot
     * pass the null checks in notifyRequestFinished.
     */
    private LoginMessage lastLoginMessage;
    private DetailMessage lastDetailMessage;
    private MenuMessage lastMenuMessage;
    /**
     * PIN captured on the last submit and reused by the detail and menu requests and by the
     * session store, after the PIN field has already been cleared.
     */
    private String lastPin = "";
    /**
     * Created lazily and reused across attempts. It is shown in the login preProcess and dismissed
     * either on login failure or once both follow-up replies have arrived.
     */
    private MessageSendingDialog progress = null;
    
    public LoginFragment() {}

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup vg, Bundle sis) {
        ViewGroup view = (ViewGroup) li.inflate(R.layout.fragment_login, vg, false);
        
        userid = (EditText)view.findViewById(R.id.input_userid);
        userpass = (EditText)view.findViewById(R.id.input_userpass);
        input_otp = (EditText)view.findViewById(R.id.input_otp);
        main_text_invoice = (TextView)view.findViewById(R.id.main_text_invoice);
        
        // A stored registration detail, treated as HTML, is shown above the form. An empty value
        // leaves the text hidden. A successful login removes this key, so it stops appearing.
        String invoice = new AppSession(getActivity()).retrieve("prop:app:regdetail");
        if(!invoice.isEmpty()) {
            setRegistrationDetail(invoice);
        }

        view.findViewById(R.id.btn_login).setOnClickListener(this);
        view.findViewById(R.id.btn_to_lost_password).setOnClickListener(this);
        view.findViewById(R.id.btn_explore).setOnClickListener(this);

        // Only the SpeedCash variant shows the OTP panel. The hint text embeds the first
        // configured SMS center, and getIgnoreBound yields "" when the set is empty.
        if(Variant.isSpeedCash()) {
            String[] sms_providers = new ConfigSession(getActivity()).retrieveSet("prop:conf:list:sms:center").toArray(new String[0]);
            TextView login_otp_info = (TextView)view.findViewById(R.id.login_otp_info);
            login_otp_info.setText(Compat.Html_fromHtml(getString(R.string.info_get_otp, Var.getIgnoreBound(sms_providers,0, ""))));
            login_otp_info.setOnClickListener(this);
            view.findViewById(R.id.login_otp_panel).setVisibility(View.VISIBLE);
        }
        
        return view;
    }
    
    @Override
    public void onClick(final View source) {
        if(source.getId() == R.id.btn_to_lost_password) {
            if(entryPoinInterface != null) {
                entryPoinInterface.openResetFragment();
            }
        } else if (source.getId() == R.id.btn_explore) {
            grabDemoAccount();
        } else if(source.getId() == R.id.btn_login) {
            submitLogin();
        } else if(source.getId() == R.id.login_otp_info) {
            // The SMS body is "KEY*" followed by the typed PIN, or "KEY*[PIN]" when the PIN field
            // is empty. For example, PIN 1234 gives "KEY*1234". It goes to the same first SMS
            // center shown in the hint.
            String otp_message = userpass.getText().length() > 0 ? "KEY*"+userpass.getText():"KEY*"+"[PIN]";
            String[] sms_providers = new ConfigSession(getActivity()).retrieveSet("prop:conf:list:sms:center").toArray(new String[0]);
            Affinity.send_sms(getActivity(), Var.getIgnoreBound(sms_providers,0, ""), otp_message);
        }
    }
    
    public void setEntryPoinInterface(EntryPoinInterface entryPoinInterface) {
        this.entryPoinInterface = entryPoinInterface;
    }
    
    /**
     * If userId is non-empty, it replaces the user field and login is submitted at once. If userId
     * is empty, login is submitted only when the user field already has text. userId must not be
     * null, since isEmpty is called on it. No submit happens before the views exist.
     */
    public void injectPIN(String pin, String userId) {
        if(userpass != null) {
            userpass.setText(pin);
        }
        if(userid != null) {
            if(!userId.isEmpty()) {
                userid.setText(userId);
                submitLogin();
            } else if(userid.getText().length() > 0){
                submitLogin();
            }
        }
    }
    
    /**
     * Each half runs only if its view exists, so calling this before onCreateView has no effect.
     */
    public void setRegistrationDetail(String userId, String value){
        if(userid != null) {
            userid.setText(userId);
        }
        if(main_text_invoice != null) {
            setRegistrationDetail(value);
        }
    }
    
    /**
     * Callers must ensure main_text_invoice is not null. The text goes through
     * Compat.Html_fromHtml, so markup in the stored detail is rendered.
     */
    private void setRegistrationDetail(String text) {
        main_text_invoice.setText(Compat.Html_fromHtml(text));
        main_text_invoice.setVisibility(View.VISIBLE);
    }
    
    /**
     * The token is attached only for SpeedCash, even though the OTP field is always read. Progress
     * display in the composer is turned off because preProcess shows this fragment's own dialog
     * instead.
     */
    private void submitLogin() {
        String user = userid.getText().toString();
        lastPin = userpass.getText().toString();
        String token = input_otp.getText().toString();
        LoginMessage loginReq = new LoginMessage(user, lastPin);
        
        if(Variant.isSpeedCash()) {
            loginReq.setToken(token);
        }
        
        MessageComposer composer = new MessageComposer(2, "login");
        composer.setIs_credential(false);
        composer.setIs_show_progress(false);
        composer.setData_type(1);
        composer.setRequest_method("POST");
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // Clearing the previous result here makes a late or failed reply unable to satisfy
                // the checks in notifyRequestFinished.
                lastLoginMessage = null;
                if(progress == null) {
                    progress = new MessageSendingDialog(getActivity(), null);
                }
                if(!progress.isShowing()){
                    progress.show();
                }
            }

            @Override
            public void backgroundProcess(long donebytes, long totalbytes, boolean is_shows) {}

            @Override
            public void afterProcess(BaseMessage responseMessage) {
                // All three inputs are cleared whatever the outcome, so a failed attempt needs the
                // credentials typed again. The dialog is left open on success and is closed later
                // in notifyRequestFinished.
                lastLoginMessage = new LoginMessage(responseMessage);
                userpass.setText("");
                input_otp.setText("");
                userid.setText("");
                if(lastLoginMessage.isOK()) {
                    // The counter must be reset before either follow-up is sent. Otherwise a count
                    // left over from an earlier login could let the first reply pass the wait.
                    currentLoginProgress.set(0);
                    new AppSession(getActivity()).store("prop:app:merchantpin", lastPin);
                    requestDetailAccount(lastLoginMessage.getOutlet_id());
                    requestMenuPrivilage(lastLoginMessage.getOutlet_id());
                } else {
                    if(progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                    Affinity.info(getActivity(), false, lastLoginMessage.getMessageDescription());
                }
            }
        });

        MessageSender sender = new MessageSender(getActivity(), composer);
        sender.setRequestMessage(loginReq);
        sender.execute();
    }
    
    /**
     * The reply is stored as lastDetailMessage and then counted. Its additional data list is read
     * by position in notifyRequestFinished.
     */
    private void requestDetailAccount(String outlet_id){
        DetailMessage accReq = new DetailMessage(outlet_id, lastPin);
        accReq.setProductCode("ODETAILACC");
        MessageComposer composer = new MessageComposer(1, "");
        composer.setIs_credential(false);
        composer.setIs_show_progress(false);
        composer.setData_type(1);
        composer.setRequest_method("POST");
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                lastDetailMessage = null;
            }

            @Override
            public void backgroundProcess(long donebytes, long totalbytes, boolean is_shows) {}

            @Override
            public void afterProcess(BaseMessage responseMessage) {
                lastDetailMessage = new DetailMessage(responseMessage);
                notifyRequestFinished();
            }
        });

        MessageSender sender = new MessageSender(getActivity(), composer);
        sender.setRequestMessage(accReq);
        sender.execute();
    }
    
    /**
     * Runs in parallel with requestDetailAccount. Which reply arrives first does not matter,
     * because notifyRequestFinished waits for the second increment.
     */
    private void requestMenuPrivilage(String outlet_id){
        MenuMessage menuReq = new MenuMessage(outlet_id, lastPin);
        MessageComposer composer = new MessageComposer(1, "");
        composer.setIs_credential(false);
        composer.setIs_show_progress(false);
        composer.setData_type(1);
        composer.setRequest_method("POST");
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                lastMenuMessage = null;
            }

            @Override
            public void backgroundProcess(long donebytes, long totalbytes, boolean is_shows) {}

            @Override
            public void afterProcess(BaseMessage responseMessage) {
                lastMenuMessage = new MenuMessage(responseMessage);
                notifyRequestFinished();
            }
        });

        MessageSender sender = new MessageSender(getActivity(), composer);
        sender.setRequestMessage(menuReq);
        sender.execute();
    }
    
    private void notifyRequestFinished() {
        // Continue only once both the account detail and the menu responses have arrived
        if(currentLoginProgress.incrementAndGet() < 2) {
            return;
        }
        // The dialog is dismissed before any result is checked, so it closes on every path once
        // both replies are in.
        if(progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        
        // Detail is checked before menu, so when both failed only the detail message is shown. Any
        // null here falls back to the generic login error text.
        if(lastLoginMessage != null && lastDetailMessage != null && lastMenuMessage != null && lastPin != null) {
            if(lastDetailMessage.isOK()) {
                if(lastMenuMessage.isOK()) {
                    // The detail reply is a positional list. The indices used below map to session
                    // keys, such as 0 to owner name, 7 to merchant name, 5 to handphone and 16 to
                    // level.
                    ArrayList<String> detail_mitra = lastDetailMessage.getAdditional_datas();
                    // True when position 31 equals "1", with "1" passed to Var.toString as the
                    // fallback value.
                    boolean is_identity_input = Var.toString(detail_mitra.get(31),"1").equals("1");
                    
                    AppSession appSession = new AppSession(getActivity());
                    appSession.store("prop:app:merchantid", lastLoginMessage.getOutlet_id());
                    // The PIN was already stored right after login. It is stored again here
                    // together with the rest of the account data.
                    appSession.store("prop:app:merchantpin", lastPin);
                    appSession.store("prop:app:balance", String.valueOf(lastLoginMessage.getBalance()));
                    appSession.store("prop:app:ownername", detail_mitra.get(0));
                    appSession.store("prop:app:merchantname", detail_mitra.get(7));
                    appSession.store("prop:app:handphone", detail_mitra.get(5));
                    appSession.store("prop:app:email", detail_mitra.get(11));
                    appSession.store("prop:app:merchantaddress", detail_mitra.get(1));
                    appSession.store("prop:app:merchantprovince", detail_mitra.get(4));
                    appSession.store("prop:app:merchantcity", detail_mitra.get(3));
                    appSession.store("prop:app:merchantpostcode", detail_mitra.get(2));
                    appSession.store("prop:app:level", detail_mitra.get(16));
                    appSession.store("prop:app:gender", detail_mitra.get(35));
                    appSession.store("prop:app:newmail", lastLoginMessage.getInbox());
                    appSession.store("prop:app:privilege", lastLoginMessage.getSetting());
                    // Removing this key keeps the registration text from showing the next time
                    // onCreateView runs, because of the isEmpty check there.
                    appSession.remove("prop:app:regdetail");

                    DataSession dataSession = new DataSession(getActivity());
                    // Each product or region list comes from the menu reply's includes map. A
                    // missing key is stored as "" through the Var.toString fallback.
                    dataSession.store("prop:temp:bank", Var.toString(lastMenuMessage.getIncludes().get("bank"), ""));
                    dataSession.store("prop:temp:bank:va", Var.toString(lastMenuMessage.getIncludes().get("bank_va"), ""));
                    dataSession.store("prop:temp:province", Var.toString(lastMenuMessage.getIncludes().get("propinsi"), ""));
                    dataSession.store("prop:temp:city", Var.toString(lastMenuMessage.getIncludes().get("kota"), ""));
                    dataSession.store("prop:temp:payment", Var.toString(lastMenuMessage.getIncludes().get("produk_payment"), ""));
                    dataSession.store("prop:temp:pulsa", Var.toString(lastMenuMessage.getIncludes().get("produk_pulsa"), ""));
                    dataSession.store("prop:temp:game", Var.toString(lastMenuMessage.getIncludes().get("produk_game"), ""));
                    dataSession.store("prop:temp:cash", Var.toString(lastMenuMessage.getIncludes().get("produk_cash"), ""));
                    
                    // These calls run only after all session keys are written, so anything they
                    // read from the session already reflects this login.
                    FirebaseHelper.sendFCMRegId(getActivity(), lastLoginMessage.getOutlet_id());

                    Affinity.runAllServices(getActivity(), true);

                    ArrayList<String> additional_datas = lastLoginMessage.getAdditional_datas();

                    // The greeting popup is used when the greeting-menu entry is non-empty and the
                    // list has more than one entry. Otherwise the flow falls through to the
                    // identity check and then to the home screen.
                    if(!additional_datas.get(LoginMessage.ADD_GREETING_MENU).isEmpty() && additional_datas.size() > 1) {
                        Intent intent = new Intent(getActivity(), FCMPopupActivity.class);
                        // The message id is the current time in milliseconds cast to int, so it
                        // keeps only the low 32 bits.
                        intent.putExtra(FirebaseProcessor.KEY_MESSAGE_ID, String.valueOf((int)System.currentTimeMillis()));
                        intent.putExtra(FirebaseProcessor.KEY_TITLE, additional_datas.get(LoginMessage.ADD_GREETING_TITLE));
                        // Newlines in the body become <br/> tags, so the popup keeps its line
                        // breaks when the text is rendered as HTML.
                        intent.putExtra(FirebaseProcessor.KEY_MESSAGE, additional_datas.get(LoginMessage.ADD_GREETING_BODY).replace("\n", "<br/>"));
                        intent.putExtra(FirebaseProcessor.KEY_DISPLAY_TYPE, FirebaseProcessor.TYPE_IMPORTANT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        // The popup is not started directly. A one-shot PendingIntent is scheduled
                        // with AlarmManager 1500 ms from now, and the new-task and clear-task
                        // flags launch it on a fresh task after the screen change below has been
                        // requested.
                        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity().getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
                        AlarmManager mgr = (AlarmManager)getActivity().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1500, pendingIntent);

                        // A greeting-menu value of "3003" selects DepositActivity as the target
                        // passed to Affinity.purge. Any other non-empty value selects
                        // HomeActivity.
                        if(additional_datas.get(LoginMessage.ADD_GREETING_MENU).equals("3003")) {
                            Affinity.purge(getActivity(), DepositActivity.class);
                        } else {
                            Affinity.purge(getActivity(), HomeActivity.class);
                        }
                    } else if(is_identity_input) {
                        // When identity input is flagged, DetailActivity is passed to
                        // Affinity.purge only from the dialog callback, after the user responds to
                        // the dialog.
                        Affinity.info(getActivity(), 2, "Silahkan isi data identitas diri Anda!", "Untuk menggunakan fitur dari aplikasi ini Anda diharapkan mengiri data identitas terlebih dahulu!", new BBCallback<Boolean>() {
                            @Override
                            public void do_callback(int return_code, Boolean return_object) {
                                Affinity.purge(getActivity(), DetailActivity.class);
                            }
                        });
                    } else {
                        Affinity.purge(getActivity(), HomeActivity.class);
                    }
                } else {
                    Affinity.info(getActivity(), false, lastMenuMessage.getMessageDescription());
                }
            } else {
                Affinity.info(getActivity(), false, lastDetailMessage.getMessageDescription());
            }
        } else {
            Affinity.info(getActivity(), false, getString(R.string.error_login));
        }
    }
    
    /**
     * The demo id comes from ConfigSession and is sent as an encrypted wrapper with id, action and
     * via items. Composer progress is on here, unlike the real login path, because this path shows
     * no dialog of its own.
     */
    private void grabDemoAccount() {
        final String def_id = new ConfigSession(getActivity()).retrieve("prop:conf:app:defid");
        APIMessageWrapper demoReq = new APIMessageWrapper();
        demoReq.setItem("id", def_id);
        demoReq.setItem("action", "akses");
        demoReq.setItem("via", "BBMAXIPAY");

        MessageComposer reqgen = new MessageComposer(2, "login/explore");

        reqgen.setData_type(1);
        reqgen.setRequest_method("POST");
        reqgen.setIs_credential(false);
        reqgen.setIs_encrypted(true);
        reqgen.setIs_show_progress(true);
        reqgen.setMessageProcess(new MessageProcess() {
            @Override
            public void afterProcess(BaseMessage responseMessage) {
                APIMessageWrapper response = new APIMessageWrapper(responseMessage);
                if(response.isOK()) {
                    // Only the first data entry is read. It supplies the privilege value and the
                    // product and region lists. Every other session value is a fixed placeholder,
                    // with an empty PIN and a balance of 0.
                    HashMap<String, Object> detail_mitra = response.getData().get(0);
                    AppSession appSession = new AppSession(getActivity());
                    appSession.store("prop:app:merchantid", def_id);
                    appSession.store("prop:app:merchantpin", "");
                    appSession.store("prop:app:balance", String.valueOf(0));
                    appSession.store("prop:app:ownername", "Demo");
                    appSession.store("prop:app:merchantname", "Demo");
                    appSession.store("prop:app:handphone", "08XXXXXXXXXX");
                    appSession.store("prop:app:email", "demo@demo.demo");
                    appSession.store("prop:app:merchantaddress", "Server");
                    appSession.store("prop:app:merchantprovince", "1");
                    appSession.store("prop:app:merchantcity", "1");
                    appSession.store("prop:app:merchantpostcode", "12345");
                    appSession.store("prop:app:level", "101");
                    appSession.store("prop:app:gender", "M");
                    appSession.store("prop:app:newmail", "0");
                    appSession.store("prop:app:privilege", Var.toString(detail_mitra.get("hak_akses"), ""));

                    DataSession dataSession = new DataSession(getActivity());
                    dataSession.store("prop:temp:bank", Var.toString(detail_mitra.get("setting_bank"), ""));
                    dataSession.store("prop:temp:province", Var.toString(detail_mitra.get("propinsi"), ""));
                    dataSession.store("prop:temp:city", Var.toString(detail_mitra.get("kota"), ""));
                    dataSession.store("prop:temp:payment", Var.toString(detail_mitra.get("produk_payment"), ""));
                    dataSession.store("prop:temp:pulsa", Var.toString(detail_mitra.get("produk_pulsa"), ""));
                    dataSession.store("prop:temp:game", Var.toString(detail_mitra.get("produk_game"), ""));
                    dataSession.store("prop:temp:cash", Var.toString(detail_mitra.get("produk_cash"), ""));
                    
                    // MenuConfig.renewMenu is called after the privilege and product keys are
                    // stored, before HomeActivity is passed to Affinity.purge.
                    MenuConfig.renewMenu(getActivity());

                    Affinity.purge(getActivity(), HomeActivity.class);
                } else {
                    // A failed demo request leaves the session unchanged and only shows the
                    // server's message description.
                    Affinity.info(getActivity(), false, response.getMessageDescription());
                }
            }

            @Override
            public void backgroundProcess(long donebytes, long totalbytes, boolean is_shows) {}

            @Override
            public void preProcess() {}
        });

        MessageSender sender = new MessageSender(getActivity(), reqgen);
        sender.setRequestMessage(demoReq);
        sender.execute();
    }
}
