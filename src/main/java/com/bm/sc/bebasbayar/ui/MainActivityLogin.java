/*
 * Drives the sign-in screen: a user id and PIN form, an OTP step, and Facebook, Google and
 * saved-credential sign-in, all sent through submit as one login message with a product code. A
 * successful login resets currentLoginProgress and fires the account-detail and menu requests side
 * by side; notifyRequestFinished counts their replies and, once both are in, copies the results
 * into AppSession and DataSession, fetches access privileges and calls goToNext to choose the next
 * screen. Social sign-ins gather id, name, email, photo and token into one map that
 * sosmedHandlerLogin reads, and the server's response code picks between logging in, linking an
 * account, registering or asking for an OTP. The last login, detail and menu replies, lastPin and
 * sosmedProvider are shared by these asynchronous callbacks.
 */
package com.bm.sc.bebasbayar.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.handler.FirebaseProcessor;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.FirebaseHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.DetailMessage;
import com.bm.sc.bebasbayar.message.mp.LoginMessage;
import com.bm.sc.bebasbayar.message.mp.MenuMessage;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.bebasbayar.setting.MenuConfig;
import com.bm.sc.bebasbayar.setting.Privilege;
import com.bm.sc.bebasbayar.setting.Variant;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.activity.FCMPopupActivity;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.bebasbayar.ui.activity.account.DetailActivity;
import com.bm.sc.bebasbayar.ui.activity.cash.DepositActivity;
import com.bm.sc.bebasbayar.ui.fragment.ForgotPinFragment;
import com.bm.sc.bebasbayar.ui.widget.MessageSendingDialog;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.android.Device;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Mapper;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityLogin extends SuperActivity implements View.OnClickListener {
    /**
     * Created only when a Facebook app id is configured; onActivityResult forwards unmatched
     * results to it, which is how LoginManager learns the outcome of its login screen.
     */
    private CallbackManager callbackManager;
    /**
     * Stays null when server_client_id is empty, so every Google path checks it before use.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Holds the saved credential received under request code 12, so a later failed PIN login can
     * hand it to Affinity.smartlockDelete.
     */
    private Credential credential;

    /**
     * Counts social login attempts in sosmedHandlerLogin; at 3 or more no request is sent, and it
     * goes back to 0 on success, on the linking and direct-login code, and on a generic failure.
     */
    private int loginRetry = 0;

    private TextView main_title;
    private TextView main_text_invoice;
    private EditText userid, userpass, input_otp;
    private TextView otp_desc;
    private PinEntryEditText input_otp_bb;

    private View layout_login, layout_otp_bb, layout_activate_sosmed, layout_sosmed_button;

    private ConfigSession configSession;
    private AppSession appSession;
    private MessageSendingDialog progress;

    /**
     * Registration state returned by MainActivityRegister under KEY_REG_BUNDLE and passed back
     * when the footer opens registration again, so the form can resume.
     */
    private Bundle regBundle = null;

    /**
     * Set by submit for the SIGNONS product code and cleared by submitLogin; when true, failed
     * detail or menu replies do not stop the login, the PIN is not kept in the session, and the
     * deposit redirect in goToNext is skipped.
     */
    private boolean loginSosmed = false;
    /**
     * When true, the linking code in sosmedHandlerLogin logs the user straight in instead of
     * showing the link-account screen.
     */
    private boolean skip_activate = false;


    /**
     * Intent extra keys read in onActivityResult from the registration result, plus KEY_PAGE,
     * which goToNext reads from the launching intent to decide whether to simply finish.
     */
    public static final String KEY_RESPONSE_REGISTER = "key:resp:reg";
    public static final String KEY_USERNAME = "key:username";
    public static final String KEY_REG_BUNDLE = "key:reg:bundle";
    public static final String KEY_REG_SOSMED_BUNDLE = "key:reg:sosmed:bundle";
    public static final String KEY_ACTIVATE_SOSMED = "key:reg:sosmed:activate";
    public static final String KEY_PAGE = "key:page";
    /**
     * Request code for the registration screen; its result may carry a user name, registration
     * text, a bundle to keep, or a social sign-in to start or link.
     */
    public static final int RESULT_CODE_REGISTER = 7263;
    /**
     * Request code for Google's sign-in intent; its result is turned into the same map shape the
     * Facebook path builds.
     */
    public static final int RESULT_CODE_GSIGN = 7264;

    /**
     * Replies kept so notifyRequestFinished can combine them once both parallel requests finish;
     * the detail and menu preProcess hooks reset theirs to null before each request.
     */
    private LoginMessage lastLoginMessage;
    private DetailMessage lastDetailMessage;
    private MenuMessage lastMenuMessage;

    /**
     * Derived in notifyRequestFinished from the account detail and read again when request code 13
     * returns, so goToNext gets the same value.
     */
    private boolean isNeedDataCompletion = false;

    /**
     * Counts finished detail and menu replies; set to 0 before each pair is sent so
     * notifyRequestFinished proceeds only on the second reply.
     */
    private AtomicInteger currentLoginProgress = new AtomicInteger();

    /**
     * The secret sent with the login: the typed PIN for a normal login, or the social id for a
     * social login; submitOtp resends it, and the detail and menu requests authenticate with it.
     */
    private String lastPin = "";
    /**
     * Provider name sent with SIGNONS and used in error text; set by each social path and cleared
     * by submitLogin.
     */
    private String sosmedProvider = "";

    /**
     * Facebook profile map built from the Graph reply, with photo and token added, then handed to
     * sosmedHandlerLogin.
     */
    private HashMap<String, Object> fb_resp;

    /**
     * Looks the form fields up again; other methods call it when the fields are null before
     * reading or clearing them.
     */
    private void initFormLogin() {
        userid = (EditText) findViewById(R.id.input_userid);
        userpass = (EditText) findViewById(R.id.input_userpass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the launching intent carries a pending dynamic link, the registration screen opens;
        // realStart runs right away without waiting for this asynchronous result, and a failure is
        // ignored.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        if (pendingDynamicLinkData != null) {
                            Affinity.listen(MainActivityLogin.this, MainActivityRegister.class, RESULT_CODE_REGISTER);
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                    }
                });
        realStart();
    }

    /**
     * Builds the screen inside main_frame, so it must run after super.onCreate has set the content
     * layout; later methods rely on the sessions, progress dialog and views assigned here.
     */
    private void realStart() {
        configSession = new ConfigSession(this);
        appSession = new AppSession(this);

        progress = new MessageSendingDialog(this, null);

        main_title = (TextView) findViewById(R.id.main_title);

        TextView main_footer_action = (TextView) findViewById(R.id.main_footer_action);
        main_footer_action.setOnClickListener(this);
        main_footer_action.setText(R.string.main_title_register);

        // The login form is inflated separately and added to main_frame, so its views can only be
        // found after addView.
        View root = View.inflate(this, R.layout.fragment_login_new, null);
        ((FrameLayout) findViewById(R.id.main_frame)).addView(root);
        initFormLogin();
        root.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_slow));

        main_title.setText(R.string.main_title_login);
        ((TextView) findViewById(R.id.main_footer_label)).setText("Belum Punya Akun?");
        layout_login = findViewById(R.id.layout_login);
        input_otp = (EditText) findViewById(R.id.input_otp);
        main_text_invoice = (TextView) findViewById(R.id.main_text_invoice);
        layout_otp_bb = findViewById(R.id.layout_otp_bb);
        input_otp_bb = (PinEntryEditText) findViewById(R.id.input_otp_bb);
        otp_desc = (TextView) findViewById(R.id.otp_desc);

        layout_activate_sosmed = findViewById(R.id.layout_activate_sosmed);
        layout_sosmed_button = findViewById(R.id.layout_sosmed_button);

        // Registration text saved in the session is shown until a successful login removes it in
        // notifyRequestFinished.
        String regDetail = appSession.retrieve("prop:app:regdetail");
        if (!regDetail.isEmpty()) {
            setRegistrationDetail(regDetail);
        }

        final Button btn_login = (Button) findViewById(R.id.btn_login);

        // The button size is only known after layout, so the overlap is set once the fade-in ends.
        // With a measured height of 100 the top margin becomes -50, pulling the button up by half
        // its height, and the login panel's bottom padding grows by 50 to make room.
        root.getAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn_login.getLayoutParams();
                int bottomMargin = -(btn_login.getMeasuredHeight() / 2);
                params.setMargins(params.leftMargin, bottomMargin, params.rightMargin, params.bottomMargin);
                btn_login.setLayoutParams(params);
                layout_login.setPadding(layout_login.getPaddingLeft(),
                        layout_login.getPaddingTop(),
                        layout_login.getPaddingRight(),
                        layout_login.getPaddingBottom() - bottomMargin);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        btn_login.setOnClickListener(this);
        findViewById(R.id.btn_to_lost_password).setOnClickListener(this);


        // Only the SpeedCash variant shows the OTP panel; its hint shows the first configured SMS
        // center number, or an empty string when the set is empty.
        if (Variant.isSpeedCash()) {
            String[] sms_data = configSession.retrieveSet("prop:conf:list:sms:center").toArray(new String[0]);

            TextView login_otp_info = (TextView) findViewById(R.id.login_otp_info);
            login_otp_info.setText(Compat.Html_fromHtml(getString(R.string.info_get_otp, Var.getIgnoreBound(sms_data, 0, ""))));
            login_otp_info.setOnClickListener(this);

            findViewById(R.id.login_otp_panel).setVisibility(View.VISIBLE);
        }

        // An empty server_client_id hides the Google button and leaves mGoogleSignInClient null;
        // both branches hide the keyboard.
        if (!getString(R.string.server_client_id).isEmpty()) {
            findViewById(R.id.btn_google).setOnClickListener(this);

            hideKeyboard();

            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        } else {
            findViewById(R.id.btn_google).setVisibility(View.GONE);

            hideKeyboard();
        }

        // Facebook sign-in is wired up only when an app id is configured; otherwise its button is
        // hidden and callbackManager stays null.
        if (!getString(R.string.facebook_app_id).isEmpty()) {
            facebookHandler();
        } else {
            findViewById(R.id.btn_fb).setVisibility(View.GONE);
        }

    }

    /**
     * Asks only for the email read permission; the result arrives through onActivityResult and
     * callbackManager, then the registered callback runs.
     */
    private void facebookHandler() {
        callbackManager = CallbackManager.Factory.create();

        findViewById(R.id.btn_fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginManager.getInstance().logInWithReadPermissions(MainActivityLogin.this, Arrays.asList("email"));

            }
        });

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                sosmedProvider = "FACEBOOK";

                GraphRequest request;

                // The access token alone does not give the profile, so a Graph "me" request
                // fetches it before the login can go on.
                request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Log.w("FBLOGIN", object.toString());
                        try {
                            fb_resp = Mapper.jsonToMap(object);

                            // With picture.type(large) requested, the picture URL sits in picture,
                            // then data, then url; it is saved as photo next to name and the
                            // access token.
                            HashMap<String, Object> objectHashMap = (HashMap<String, Object>) fb_resp.get("picture");
                            objectHashMap = (HashMap<String, Object>) objectHashMap.get("data");

                            fb_resp.put("name", fb_resp.get("name"));
                            fb_resp.put("photo", objectHashMap.get("url"));
                            fb_resp.put("token", loginResult.getAccessToken().getToken());

                            sosmedHandlerLogin(fb_resp);

                        } catch (JSONException e) {
                            Affinity.info(MainActivityLogin.this, false, getString(R.string.error_login_facebook, sosmedProvider.toLowerCase()));
                            LoginManager.getInstance().logOut();
                        }
                    }
                });

                Bundle parameters = new Bundle();
                // The field list decides what the map holds; id, email and name are read by
                // sosmedHandlerLogin, and picture supplies the photo.
                parameters.putString("fields", "id,name,email,gender,birthday,picture.type(large)");
                request.setParameters(parameters);
                request.executeAsync();

            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("FBLOGIN", "Failed to login", error);
                Affinity.info(MainActivityLogin.this, false, getString(R.string.error_login_facebook, sosmedProvider.toLowerCase()));
            }
        });
    }

    /**
     * Sends a SIGNONS login with the email as user id and the social id as secret, then branches
     * on the reply: plain success, the "133" code that links or logs in, the "132" code that opens
     * registration, the "130" code that asks for an OTP, or a generic failure. It is also called
     * again by connectSosmed after a link succeeds, which counts as one more attempt.
     */
    private void sosmedHandlerLogin(final HashMap<String, Object> fb_resp) {

        final String email = Var.toString(fb_resp.get("email"), "");
        final String id = Var.toString(fb_resp.get("id"), "");
        final String nama = Var.toString(fb_resp.get("name"), "");

        if (loginRetry < 3) {
            loginRetry++;
            submit(email, id, "SIGNONS", new BBCallback<BaseMessage>() {
                @Override
                public void do_callback(int ref_id, BaseMessage result_object) {
                    final LoginMessage loginResponse = new LoginMessage(result_object);
                    lastLoginMessage = loginResponse;

                    // Success works like a PIN login, with the social id acting as the PIN for the
                    // detail and menu requests that follow.
                    if (loginResponse.isOK()) {
                        loginRetry = 0;
                        lastPin = id;
                        currentLoginProgress.set(0);
                        appSession.store("prop:app:merchantpin", lastPin);

                        requestDetailAccount(loginResponse.getOutlet_id(), null);
                        requestMenuPrivilage(loginResponse.getOutlet_id());

                    } else if (loginResponse.getResponse_code().equals("133")) {
                        loginRetry = 0;
                        lastPin = id;
                        currentLoginProgress.set(0);
                        appSession.store("prop:app:merchantpin", lastPin);

                        if (!skip_activate) {
                            requestDetailAccount(loginResponse.getOutlet_id(), new BBCallback<BaseMessage>() {
                                @Override
                                public void do_callback(int ref_id, BaseMessage result_object) {
                                    if (progress != null && progress.isShowing()) {
                                        progress.dismiss();
                                    }

                                    DetailMessage detailmsg = new DetailMessage(result_object);
                                    // Index 0 is the full name, 5 the phone number and 11 the
                                    // email, the same indexes notifyRequestFinished stores as
                                    // owner name, handphone and email.
                                    final String nama_lengkap = detailmsg.getAdditional_datas().get(0);
                                    final String nohp = detailmsg.getAdditional_datas().get(5);
                                    final String email = detailmsg.getAdditional_datas().get(11);

                                    String hint_nohp = "";
                                    String hint_email = "";

                                    // The mask length is a third of the raw number's length. For
                                    // "628123456789" (12 chars) it is 4; the "62" prefix becomes
                                    // "0", giving "08123456789"; the format pads one space to
                                    // width 4 between "0812" and "789", and the spaces become
                                    // stars: "0812****789". Numbers under 3 chars give 0 and are
                                    // shown unmasked.
                                    int hint_length = nohp.length() / 3;
                                    String temp_nohp = nohp;

                                    if (nohp.startsWith("62")) {
                                        temp_nohp = "0" + temp_nohp.substring(2);
                                    }

                                    // mask the middle part of the phone number
                                    if (hint_length > 0)
                                        hint_nohp = String.format("%" + hint_length + "s%" + hint_length + "s%s",
                                                temp_nohp.substring(0, hint_length),
                                                " ", temp_nohp.substring((hint_length * 2), temp_nohp.length()))
                                                .replace(" ", "*");

                                    hint_length = email.substring(0, email.indexOf("@") > 0 ? email.indexOf("@") : Math.min(1, email.length())).length() / 3;
                                    if (hint_length > 0)
                                        hint_email = String.format("%" + hint_length + "s%" + hint_length + "s%s",
                                                email.substring(0, hint_length),
                                                " ", email.substring((hint_length * 2), email.length()))
                                                .replace(" ", "*");


                                    // Swaps the login form for the link panel; because
                                    // layout_login is then hidden, onClick would treat the button
                                    // as OTP submit, so its listener is replaced below.
                                    layout_login.setVisibility(View.GONE);
                                    layout_sosmed_button.setVisibility(View.GONE);
                                    layout_activate_sosmed.setVisibility(View.VISIBLE);
                                    main_title.setText("Tautkan Akun");

                                    ((TextView) findViewById(R.id.sosmed_greet)).setText(Compat.Html_fromHtml(getString(R.string.sosmed_connected_greet, nama)));
                                    ((TextView) findViewById(R.id.sosmed_invite)).setText(Compat.Html_fromHtml(getString(R.string.sosmed_connected_invite, nama_lengkap)));

                                    ((TextView) findViewById(R.id.sosmed_name)).setText(nama_lengkap);
                                    ((TextView) findViewById(R.id.sosmed_hp)).setText(!hint_nohp.isEmpty() ? hint_nohp : temp_nohp);
                                    ((TextView) findViewById(R.id.sosmed_email)).setText(!hint_email.isEmpty() ? hint_email : email);

                                    ((Button) findViewById(R.id.btn_login)).setText(R.string.btn_inquiry);
                                    // Now the main button links the social account to the outlet
                                    // from this reply, using the same map, so a successful link
                                    // can log in again.
                                    findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            connectSosmed(
                                                    loginResponse.getOutlet_id(),
                                                    sosmedProvider,
                                                    Var.toString(fb_resp.get("id"), ""),
                                                    Var.toString(fb_resp.get("name"), ""),
                                                    Var.toString(fb_resp.get("photo"), ""),
                                                    Var.toString(fb_resp.get("token"), ""),
                                                    fb_resp);
                                        }
                                    });
                                }
                            });

                        } else {
                            requestDetailAccount(loginResponse.getOutlet_id(), null);
                            requestMenuPrivilage(loginResponse.getOutlet_id());
                        }

                    } else if (loginResponse.getResponse_code().equals("132")) {
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }

                        // Prefills registration with the social profile; the whole map also goes
                        // in as a Serializable so a later link can reuse it.
                        Bundle sosmedRegInviteBundle = new Bundle();
                        sosmedRegInviteBundle.putString("inp:layout", "layout_sosmed");
                        sosmedRegInviteBundle.putString("sosmed:greet", "Selamat datang " + nama + ", silahkan lengkapi data Anda untuk memulai");
                        sosmedRegInviteBundle.putString("sosmed:provider", sosmedProvider);
                        sosmedRegInviteBundle.putString("sosmed:id", id);
                        sosmedRegInviteBundle.putString("sosmed:email", email);
                        sosmedRegInviteBundle.putString("sosmed:name", nama);
                        sosmedRegInviteBundle.putString("sosmed:photo", Var.toString(fb_resp.get("photo"), ""));
                        sosmedRegInviteBundle.putString("sosmed:token", Var.toString(fb_resp.get("token"), ""));
                        sosmedRegInviteBundle.putSerializable("sosmed:data", fb_resp);

                        Affinity.listen(MainActivityLogin.this, MainActivityRegister.class, RESULT_CODE_REGISTER, sosmedRegInviteBundle);

                    } else if (loginResponse.getResponse_code().equals("130")) {
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }

                        // The outlet id is stored as merchantid because submitOtp sends that
                        // value, and the social id becomes the secret it resends.
                        lastPin = id;
                        appSession.store("prop:app:merchantid", loginResponse.getOutlet_id());
                        appSession.store("prop:app:merchantpin", lastPin);

                        main_title.setText(R.string.main_title_auth);
                        layout_login.setVisibility(View.GONE);
                        layout_sosmed_button.setVisibility(View.GONE);
                        layout_otp_bb.setVisibility(View.VISIBLE);
                        otp_desc.setText(lastLoginMessage.getMessageDescription());

                    } else {
                        // Any other code ends the attempt: the retry count resets and the Facebook
                        // session is logged out, so the next tap starts a fresh Facebook login.
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                        loginRetry = 0;
                        Affinity.info(MainActivityLogin.this, false, getString(R.string.error_login_facebook, sosmedProvider.toLowerCase()));
                        LoginManager.getInstance().logOut();
                    }
                }
            });
        }
    }

    /**
     * Posts the outlet id, provider and profile to socialmedia/change_status with is_active set to
     * 1; the request is encrypted and carries no credential.
     */
    private void connectSosmed(final String id_outlet, String provider, String id, String nama, String photo, String token, final HashMap<String, Object> fb_resp) {
        APIMessageWrapper connectedSosmedMessage = new APIMessageWrapper();
        connectedSosmedMessage.setItem("id_outlet", Var.toString(id_outlet, ""));
        connectedSosmedMessage.setItem("provider", Var.toString(provider, ""));
        connectedSosmedMessage.setItem("id_social", Var.toString(id, ""));
        connectedSosmedMessage.setItem("display_name", Var.toString(nama, ""));
        // The photo URL is URL-encoded on its own before being placed in the request.
        connectedSosmedMessage.setItem("photo", Var.toString(URLEncoder.encode(photo), ""));
        connectedSosmedMessage.setItem("token", Var.toString(token, ""));
        connectedSosmedMessage.setItem("is_active", 1);

        MessageComposer composer = new MessageComposer(2, "socialmedia/change_status");
        composer.setIs_credential(false);
        composer.setIs_encrypted(true);
        composer.setRequest_method("POST");
        composer.setIs_show_progress(false);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {

            }

            @Override
            public void afterProcess(BaseMessage result) {
                APIMessageWrapper response = new APIMessageWrapper(result);

                // After a successful link the social login is run again so the now-linked account
                // signs in.
                if (response.isOK()) {
                    sosmedHandlerLogin(fb_resp);
                } else {
                    Affinity.info(MainActivityLogin.this, false, response.getMessageDescription());

                    // On failure both providers are cleared: Facebook is logged out, and Google
                    // access is revoked when a Google account is signed in.
                    LoginManager.getInstance().logOut();
                    if (mGoogleSignInClient != null && GoogleSignIn.getLastSignedInAccount(MainActivityLogin.this) != null) {
                        mGoogleSignInClient.revokeAccess();
                    }
                }

            }

            @Override
            public void backgroundProcess(long total_length, long bytes_read, boolean done) {

            }
        });
        MessageSender sender = new MessageSender(this, composer);
        sender.setRequestMessage(connectedSosmedMessage);
        sender.execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Revokes Google access whenever the screen starts with a signed-in Google account, so a
        // Google login always goes through the sign-in intent again.
        if (mGoogleSignInClient != null && GoogleSignIn.getLastSignedInAccount(this) != null) {
            mGoogleSignInClient.revokeAccess();
        }
    }

    private void setRegistrationDetail(String regDetail) {
        // Guarded because onActivityResult can call this; the view is assigned in realStart.
        if (main_text_invoice != null) {
            main_text_invoice.setText(Compat.Html_fromHtml(regDetail));
            main_text_invoice.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.main_footer_action) {
            Affinity.listen(this, MainActivityRegister.class, RESULT_CODE_REGISTER, regBundle);

        } else if (view.getId() == R.id.btn_to_lost_password) {
            new ForgotPinFragment()
                    .show(getSupportFragmentManager(), "Lupa PIN");

        } else if (view.getId() == R.id.btn_login) {
            // The same button submits the PIN form while it is visible and the OTP otherwise, once
            // the "130" code has hidden the form.
            if (layout_login.isShown()) {
                submitLogin();
            } else {
                submitOtp();
            }

        } else if (view.getId() == R.id.login_otp_info) {
            // Builds "KEY*" plus the typed PIN, or "KEY*[PIN]" as a placeholder when the field is
            // empty, addressed to the first configured SMS center number.
            final String sms_text_format = "[PIN]";
            String sms_text = "KEY*";

            if (userpass.getText().length() > 0) {
                sms_text += userpass.getText();
            } else {
                sms_text += sms_text_format;
            }

            Affinity.send_sms(this, Var.getIgnoreBound(configSession.retrieveSet("prop:conf:list:sms:center").toArray(new String[0]), 0, ""), sms_text);

        } else if (mGoogleSignInClient != null && view.getId() == R.id.btn_google) {
            startActivityForResult(mGoogleSignInClient.getSignInIntent(), RESULT_CODE_GSIGN);

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A registration result may carry several extras at once; each is handled on its own, in
        // this order.
        if (requestCode == RESULT_CODE_REGISTER && data != null) {
            if (userid != null && data.getStringExtra(KEY_USERNAME) != null) {
                userid.setText(data.getStringExtra(KEY_USERNAME));
            }
            if (data.getStringExtra(KEY_RESPONSE_REGISTER) != null) {
                setRegistrationDetail(data.getStringExtra(KEY_RESPONSE_REGISTER));
            }
            if (data.getBundleExtra(KEY_REG_BUNDLE) != null) {
                regBundle = null;
                regBundle = data.getBundleExtra(KEY_REG_BUNDLE);
            }
            if (data.getBundleExtra(KEY_REG_SOSMED_BUNDLE) != null) {
                Bundle sosmedBundle = data.getBundleExtra(KEY_REG_SOSMED_BUNDLE);

                // A social sign-in started from registration resumes here: Google when the
                // provider is "GOOGLE" and a client exists, Facebook in every other case.
                if (mGoogleSignInClient != null && sosmedBundle.getString("provider", "").equals("GOOGLE")) {
                    startActivityForResult(mGoogleSignInClient.getSignInIntent(), RESULT_CODE_GSIGN);
                } else {
                    LoginManager.getInstance().logInWithReadPermissions(MainActivityLogin.this, Arrays.asList("email"));
                }
            }

            if (data.getBundleExtra(KEY_ACTIVATE_SOSMED) != null) {
                Bundle sosmedBundle = data.getBundleExtra(KEY_ACTIVATE_SOSMED);

                // Links a social account for an outlet created during registration, using the same
                // bundle keys this screen sends when it opens registration.
                connectSosmed(
                        sosmedBundle.getString("id_outlet"),
                        sosmedBundle.getString("sosmed:provider"),
                        sosmedBundle.getString("sosmed:id"),
                        sosmedBundle.getString("sosmed:name"),
                        sosmedBundle.getString("sosmed:photo"),
                        sosmedBundle.getString("sosmed:token"),
                        (HashMap<String, Object>) sosmedBundle.getSerializable("sosmed:data"));
            }

        } else if (requestCode == RESULT_CODE_GSIGN) {
            // Google's result is read into the same map keys the Facebook path uses, so
            // sosmedHandlerLogin handles both alike.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            sosmedProvider = "GOOGLE";
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);

                HashMap<String, Object> fb_resp = new HashMap<>();
                fb_resp.put("id", account.getId());
                fb_resp.put("email", account.getEmail());
                fb_resp.put("name", account.getDisplayName());
                fb_resp.put("photo", String.valueOf(account.getPhotoUrl()));
                fb_resp.put("token", account.getIdToken());

                sosmedHandlerLogin(fb_resp);

            } catch (ApiException e) {
                // Status codes 12501 and 13 end the attempt silently; any other failure shows the
                // sign-in error.
                if (e.getStatusCode() != 12501 && e.getStatusCode() != 13) {
                    Affinity.info(MainActivityLogin.this, false, getString(R.string.error_login_facebook, sosmedProvider.toLowerCase()));
                }
            }

        } else if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                credential = data.getParcelableExtra(Credential.EXTRA_KEY);

                HashMap<String, Object> fb_resp = new HashMap<>();
                // a password of the form "PROVIDER____socialId" marks a social media credential
                if (credential.getPassword() != null && credential.getPassword().length() > 6) {
                    // For a password such as "GOOGLE____12345", element 0 ("GOOGLE") becomes the
                    // provider and element 1 ("12345") the social id; a missing element gives an
                    // empty string.
                    String sosmedData[] = credential.getPassword().split("____");

                    sosmedProvider = Var.getIgnoreBound(sosmedData, 0, "");

                    fb_resp.put("email", credential.getId());
                    fb_resp.put("id", Var.getIgnoreBound(sosmedData, 1, ""));
                    fb_resp.put("name", credential.getName());
                    fb_resp.put("photo", credential.getProfilePictureUri() != null ? credential.getProfilePictureUri().toString() : "");

                    sosmedHandlerLogin(fb_resp);

                } else {
                    // A plain credential fills the form and submits it as if the user had typed
                    // it.
                    if (userid == null || userpass == null) {
                        initFormLogin();
                    }

                    userid.setText(credential.getId());
                    userpass.setText(credential.getPassword());

                    submitLogin();
                }
            }

        } else if (requestCode == 13) {
            // Runs when the screen launched with request code 13 returns, so navigation goes on
            // with the stored completion flag.
            goToNext(isNeedDataCompletion);

        } else {
            // Facebook login results come through this branch; without forwarding them the
            // Facebook callback would never run.
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }

            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Sends a SIGNON with the typed id and PIN; success starts the detail and menu pair, the "130"
     * code switches to the OTP view, and any other failure shows the server message.
     */
    private void submitLogin() {
        if (userid == null || userpass == null) {
            initFormLogin();
        }

        final String final_userid = userid.getText().toString();
        lastPin = userpass.getText().toString();
        // Clearing the social state here keeps a failed social attempt from marking this PIN login
        // as social in notifyRequestFinished.
        sosmedProvider = "";
        loginSosmed = false;

        submit(final_userid, lastPin, "SIGNON", new BBCallback<BaseMessage>() {
            @Override
            public void do_callback(int ref_id, final BaseMessage result_object) {
                lastLoginMessage = new LoginMessage(result_object);

                // All input fields are cleared on every reply, so an OTP or retry must be typed
                // again.
                userpass.setText("");
                input_otp.setText("");
                userid.setText("");
                input_otp_bb.setText(null);

                if (lastLoginMessage.isOK()) {

                    currentLoginProgress.set(0);
                    appSession.store("prop:app:merchantpin", lastPin);

                    Device.getDeviceLocation(MainActivityLogin.this, null);
                    requestDetailAccount(lastLoginMessage.getOutlet_id(), null);
                    requestMenuPrivilage(lastLoginMessage.getOutlet_id());

                } else {
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }

                    if (lastLoginMessage.getResponse_code().equals("130")) {

                        // The typed id is kept as merchantid because submitOtp reads it from the
                        // session, while lastPin still holds the PIN.
                        appSession.store("prop:app:merchantid", final_userid);

                        main_title.setText(R.string.main_title_auth);
                        layout_login.setVisibility(View.GONE);
                        layout_sosmed_button.setVisibility(View.GONE);
                        layout_otp_bb.setVisibility(View.VISIBLE);
                        otp_desc.setText(lastLoginMessage.getMessageDescription());

                    } else {
                        // A rejected saved credential is handed to Affinity.smartlockDelete so it
                        // is not offered again.
                        if (credential != null) {
                            Affinity.smartlockDelete(MainActivityLogin.this, credential);
                        }

                        Affinity.info(MainActivityLogin.this, false, lastLoginMessage.getMessageDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends SIGNONV with the id and PIN kept from the login that asked for an OTP; submit adds the
     * OTP typed into input_otp_bb.
     */
    private void submitOtp() {
        submit(appSession.retrieve("prop:app:merchantid"), lastPin, "SIGNONV", new BBCallback<BaseMessage>() {
            @Override
            public void do_callback(int ref_id, BaseMessage result_object) {
                lastLoginMessage = new LoginMessage(result_object);

                if (userid == null || userpass == null) {
                    initFormLogin();
                }

                userpass.setText("");
                userid.setText("");
                input_otp.setText("");
                input_otp_bb.setText(null);

                if (lastLoginMessage.isOK()) {

                    currentLoginProgress.set(0);
                    appSession.store("prop:app:merchantpin", lastPin);

                    Device.getDeviceLocation(MainActivityLogin.this, null);
                    requestDetailAccount(lastLoginMessage.getOutlet_id(), null);
                    requestMenuPrivilage(lastLoginMessage.getOutlet_id());

                } else {
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }

                    Affinity.info(MainActivityLogin.this, false, lastLoginMessage.getMessageDescription());
                }
            }
        });
    }


    /**
     * Shared sender for all login product codes: it shows the progress dialog, which callers
     * dismiss on failure and notifyRequestFinished after the privilege request, and it attaches
     * the OTP fields, device id, platform and device name to every request.
     */
    private void submit(String userid, String userpass, String product_code, final BBCallback<BaseMessage> callback) {
        if (!progress.isShowing()) {
            progress.show();
        }

        LoginMessage requestMessage = new LoginMessage(userid, userpass);
        if (Variant.isSpeedCash()) {
            // Only the SpeedCash variant sends the input_otp text as a token; the PIN-entry OTP is
            // attached for every variant, empty when nothing was typed.
            requestMessage.setToken(input_otp.getText().toString());
        }
        requestMessage.setAdditional_dataValue(LoginMessage.ADD_OTP_CODE, input_otp_bb.getText().toString());
        requestMessage.setIncludesValue("product_code", product_code);

        // SIGNONS alone carries the provider and sets loginSosmed, which later changes how
        // notifyRequestFinished treats failures and the stored PIN.
        if (product_code.equals("SIGNONS")) {
            requestMessage.setAdditional_dataValue(LoginMessage.ADD_SOSMED_PROVIDER, sosmedProvider);

            loginSosmed = true;
        }

        requestMessage.setAdditional_dataValue(LoginMessage.ADD_DEVICE_ID, Device.getDeviceUUID(this).toString());
        requestMessage.setAdditional_dataValue(LoginMessage.ADD_PLATFORM, "Android " + Build.VERSION.RELEASE);
        requestMessage.setAdditional_dataValue(LoginMessage.ADD_DEVICE_NAME, Device.getDeviceName() + " (" + Build.PRODUCT + ")");
        requestMessage.setAdditional_dataValue(LoginMessage.ADD_USER_AGENT, Device.getDeviceName() + " (" + Build.PRODUCT + ")");

        MessageComposer composer = new MessageComposer(2, "login");
        composer.setIs_credential(false);
        composer.setIs_show_progress(false);
        composer.setData_type(1);
        composer.setRequest_method("POST");
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
            }

            @Override
            public void afterProcess(BaseMessage result) {
                // The raw reply goes to the caller, which wraps it in a LoginMessage and chooses
                // the branch.
                if (callback != null) {
                    callback.do_callback(0, result);
                }
            }

            @Override
            public void backgroundProcess(long total_length, long bytes_read, boolean done) {
            }
        });
        MessageSender sender = new MessageSender(this, composer);
        sender.setRequestMessage(requestMessage);
        sender.execute();
    }

    /**
     * Requests the account detail (GDETAILACC) for an outlet, authenticated with lastPin. With no
     * callback the reply is stored and counted toward notifyRequestFinished; with one it goes only
     * to that callback and is not counted.
     */
    private void requestDetailAccount(final String id_outlet, final BBCallback<BaseMessage> callback) {
        DetailMessage requestMessage = new DetailMessage(id_outlet, lastPin);
        requestMessage.setProductCode("GDETAILACC");

        MessageComposer composer = new MessageComposer(1, "");
        composer.setIs_credential(false);
        composer.setIs_show_progress(false);
        composer.setData_type(1);
        composer.setRequest_method("POST");
        composer.setIs_cacheable(true);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                lastDetailMessage = null;
            }

            @Override
            public void afterProcess(BaseMessage result) {
                if (callback == null) {
                    lastDetailMessage = new DetailMessage(result);
                    notifyRequestFinished();
                } else {
                    callback.do_callback(0, result);
                }

            }

            @Override
            public void backgroundProcess(long total_length, long bytes_read, boolean done) {
            }
        });
        MessageSender sender = new MessageSender(MainActivityLogin.this, composer);
        sender.setRequestMessage(requestMessage);
        sender.execute();
    }

    /**
     * Requests the menu data for an outlet with lastPin; each reply is stored and counted, so it
     * must be paired with a callback-free requestDetailAccount for the count to reach 2.
     */
    private void requestMenuPrivilage(final String id_outlet) {
        MenuMessage requestMessage = new MenuMessage(id_outlet, lastPin);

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
            public void afterProcess(BaseMessage result) {
                lastMenuMessage = new MenuMessage(result);
                notifyRequestFinished();
            }

            @Override
            public void backgroundProcess(long total_length, long bytes_read, boolean done) {
            }
        });
        MessageSender sender = new MessageSender(MainActivityLogin.this, composer);
        sender.setRequestMessage(requestMessage);
        sender.execute();
    }

    /**
     * Posts the outlet id with action "akses" to login/privileges, unencrypted. On success it
     * overwrites the privilege stored from the login reply with hak_akses, or the limited default;
     * the callback runs on success and failure alike.
     */
    private void requestAccessPrivilage(String id_outlet, final BBCallback callback) {
        APIMessageWrapper requestMessage = new APIMessageWrapper();
        requestMessage.setItem("id", id_outlet);
        requestMessage.setItem("action", "akses");

        MessageComposer composer = new MessageComposer(2, "login/privileges");
        composer.setData_type(1);
        composer.setRequest_method("POST");
        composer.setIs_encrypted(false);
        composer.setIs_show_progress(false);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {

            }

            @Override
            public void afterProcess(BaseMessage result) {
                final APIMessageWrapper response = new APIMessageWrapper(result);
                if (response.isOK()) {
                    HashMap<String, Object> resp_privilege = (HashMap<String, Object>) response.getItem("data");

                    appSession.store("prop:app:privilege", Var.toString(resp_privilege.get("hak_akses"), Privilege.getLimitedPrivilege()));
                }

                if (callback != null) {
                    callback.do_callback(0, result);
                }
            }

            @Override
            public void backgroundProcess(long total_length, long bytes_read, boolean done) {

            }
        });
        MessageSender sender = new MessageSender(MainActivityLogin.this, composer);
        sender.setRequestMessage(requestMessage);
        sender.execute();
    }


    /**
     * Runs after each detail or menu reply; the first of the pair returns early and the second
     * finishes the login.
     */
    private void notifyRequestFinished() {
        // wait until both the account detail and the menu request have finished
        if (currentLoginProgress.incrementAndGet() < 2) return;

        // A missing reply means one request produced nothing usable, so the login stops with a
        // generic error.
        if (lastLoginMessage == null || lastDetailMessage == null || lastMenuMessage == null || lastPin == null) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            Affinity.info(MainActivityLogin.this, false, getString(R.string.error_login));

            return;
        }

        // For a PIN login a rejected detail or menu reply stops the login with the server's
        // message; for a social login both checks are skipped.
        if (!lastDetailMessage.isOK() && !loginSosmed) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            Affinity.info(MainActivityLogin.this, false, lastDetailMessage.getMessageDescription());

            return;
        }

        if (!lastMenuMessage.isOK() && !loginSosmed) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            Affinity.info(MainActivityLogin.this, false, lastMenuMessage.getMessageDescription());

            return;
        }

        ArrayList<String> safe_list = lastDetailMessage.getAdditional_datas();

        // A null value at index 31 falls back to "1", so completion is required unless the server
        // sends another value.
        isNeedDataCompletion = Var.toString(safe_list.get(31), "1").equals("1");

        appSession.store("prop:app:merchantid", lastLoginMessage.getOutlet_id());

        // A social login keeps no PIN in the session and is flagged as social instead.
        if (!loginSosmed) {
            appSession.store("prop:app:merchantpin", lastPin);
        } else {
            appSession.remove("prop:app:merchantpin");
            appSession.store("prop:app:logged:sosmed", "1");
        }

        appSession.store("prop:app:balance", String.valueOf(lastLoginMessage.getBalance()));

        // These indexes of the detail reply map to session keys: 0 owner name, 7 merchant name, 5
        // handphone, 11 email, 1 address, 4 province, 3 city, 2 postcode, 16 level and 35 gender.
        appSession.store("prop:app:ownername", safe_list.get(0));
        appSession.store("prop:app:merchantname", safe_list.get(7));

        appSession.store("prop:app:handphone", safe_list.get(5));
        appSession.store("prop:app:email", safe_list.get(11));
        appSession.store("prop:app:merchantaddress", safe_list.get(1));
        appSession.store("prop:app:merchantprovince", safe_list.get(4));
        appSession.store("prop:app:merchantcity", safe_list.get(3));
        appSession.store("prop:app:merchantpostcode", safe_list.get(2));
        appSession.store("prop:app:level", safe_list.get(16));
        appSession.store("prop:app:gender", safe_list.get(35));

        appSession.store("prop:app:newmail", lastLoginMessage.getInbox());
        appSession.store("prop:app:privilege", lastLoginMessage.getSetting());
        appSession.remove("prop:app:regdetail");

        // Lookup lists from the menu reply go to DataSession as strings, with an empty string when
        // a key is absent.
        DataSession dataSession = new DataSession(this);

        dataSession.store("prop:temp:bank", Var.toString(lastMenuMessage.getIncludes().get("bank"), ""));
        dataSession.store("prop:temp:bank:va", Var.toString(lastMenuMessage.getIncludes().get("bank_va"), ""));
        dataSession.store("prop:temp:province", Var.toString(lastMenuMessage.getIncludes().get("propinsi"), ""));
        dataSession.store("prop:temp:city", Var.toString(lastMenuMessage.getIncludes().get("kota"), ""));
        dataSession.store("prop:temp:payment", Var.toString(lastMenuMessage.getIncludes().get("produk_payment"), ""));
        dataSession.store("prop:temp:pulsa", Var.toString(lastMenuMessage.getIncludes().get("produk_pulsa"), ""));
        dataSession.store("prop:temp:game", Var.toString(lastMenuMessage.getIncludes().get("produk_game"), ""));
        dataSession.store("prop:temp:cash", Var.toString(lastMenuMessage.getIncludes().get("produk_cash"), ""));

        // update FCM regid to server
        FirebaseHelper.sendFCMRegId(this, lastLoginMessage.getOutlet_id());

        // Navigation waits for the privilege reply so the next screen sees the privilege it
        // stored; the dialog closes whichever way that request ends.
        Affinity.runAllServices(this, true);

        requestAccessPrivilage(appSession.retrieve("prop:app:merchantid"), new BBCallback() {
            @Override
            public void do_callback(int ref_id, Object result_object) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }

                goToNext(isNeedDataCompletion);
            }
        });
    }

    /**
     * Picks the next screen. A login greeting with menu, title and body text takes priority and
     * skips the data-completion prompt; otherwise completion, a non-empty KEY_PAGE on the
     * launching intent, or a deep link in the intent data decide, with HomeActivitySC as the
     * fallback.
     */
    private void goToNext(boolean isNeedDataCompletion) {
        ArrayList<String> alert = lastLoginMessage.getAdditional_datas();

        if (!alert.get(LoginMessage.ADD_GREETING_MENU).isEmpty() && alert.size() > 1
                && !alert.get(LoginMessage.ADD_GREETING_TITLE).isEmpty()
                && !alert.get(LoginMessage.ADD_GREETING_BODY).isEmpty()) {

            // The greeting is shown later by FCMPopupActivity through a one-shot alarm 5 seconds
            // away (5 * 1000 ms), with newlines turned into HTML line breaks.
            Intent intent = new Intent(this, FCMPopupActivity.class);
            intent.putExtra(FirebaseProcessor.KEY_MESSAGE_ID, String.valueOf((int) System.currentTimeMillis()));
            intent.putExtra(FirebaseProcessor.KEY_TITLE, alert.get(LoginMessage.ADD_GREETING_TITLE));
            intent.putExtra(FirebaseProcessor.KEY_MESSAGE, alert.get(LoginMessage.ADD_GREETING_BODY).replace("\n", "<br/>"));
            intent.putExtra(FirebaseProcessor.KEY_DISPLAY_TYPE, FirebaseProcessor.TYPE_IMPORTANT);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pintent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);

            //set the alarm for a future event
            AlarmManager alarm = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
            if (alarm != null) {
                alarm.set(AlarmManager.RTC, System.currentTimeMillis() + (5 * 1000), pintent);
            }


            // A greeting menu of "3003" opens DepositActivity for PIN logins; a non-empty KEY_PAGE
            // just finishes so the caller is shown again; otherwise home opens.
            if (alert.get(LoginMessage.ADD_GREETING_MENU).equals("3003") && !loginSosmed) {
                Affinity.purge(this, DepositActivity.class);

            } else if (getIntent() != null && getIntent().getStringExtra(KEY_PAGE) != null && !getIntent().getStringExtra(KEY_PAGE).isEmpty()) {
                finish();

            } else {
                Affinity.purge(this, HomeActivitySC.class);
            }

        } else if (isNeedDataCompletion) {
            // The dialog's callback opens DetailActivity so the user fills in identity data before
            // using the app.
            Affinity.info(this, 2, "Silahkan isi data identitas diri Anda!", "Untuk menggunakan fitur dari aplikasi ini Anda diharapkan mengisi data identitas terlebih dahulu!", new BBCallback<Boolean>() {
                @Override
                public void do_callback(int ref_id, Boolean result_object) {
                    Affinity.purge(MainActivityLogin.this, DetailActivity.class);
                }
            });

        } else if (getIntent() != null && getIntent().getStringExtra(KEY_PAGE) != null && !getIntent().getStringExtra(KEY_PAGE).isEmpty()) {
            finish();
        } else {

            // The first three path segments of the intent's data URI go to
            // MenuConfig.pathSelector, which may also fill extras; the array has room for 3, so
            // shorter paths leave null slots. For a path "/a/b" the segments are "a", "b" and
            // null.
            Class page = HomeActivitySC.class;
            Bundle extras = new Bundle();

            if (getIntent().getData() != null) {
                Uri uri = getIntent().getData();
                String scheme = uri.getScheme();
                String host = uri.getHost();
                String[] path = uri.getPathSegments().toArray(new String[3]);

                if (ApiConfig.isLoggable()) Log.e(getClass().getName(), scheme + " " + host + " " + uri.getPathSegments());

                page = MenuConfig.pathSelector(Var.getIgnoreBound(path, 0, ""), Var.getIgnoreBound(path, 1, ""), Var.getIgnoreBound(path, 2, ""), extras);
            }

            // A null page from pathSelector falls back to HomeActivitySC without the extras.
            if (page != null) {
                Affinity.purge(this, page, extras);
            } else {
                Affinity.purge(this, HomeActivitySC.class);
            }
        }
    }

    /**
     * Resource ids handed to SuperActivity; the content layout must hold main_frame, main_title
     * and the footer views that realStart looks up, because the login form is inflated into
     * main_frame.
     */
    @Override
    protected int getMenuResource() {
        return R.menu.main;
    }

    @Override
    protected int getContentResource() {
        return R.layout.activity_main_new;
    }

    @Override
    protected int getToolbarIconResource() {
        return 0;
    }
}
