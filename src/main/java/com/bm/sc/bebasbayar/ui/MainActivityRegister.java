/*
 * Collects sign-up details and posts them to the register endpoint. There are two forms: a full
 * one with name, phone, email, deposit nominal and bank, and a reduced one shown when the
 * launching extras ask for the social layout. onCreate inflates the form, restores inputs from the
 * intent extras and fills the upline from a stored utm_source, a Firebase dynamic link or a server
 * token lookup. onClick sends the register button to defaultRegister or sosmedRegister depending
 * on which form is visible, and both of these validate before handing a RegisterMessage to
 * do_register. backToLogin, the social buttons and a successful registration all return data with
 * setResult(7263, ...) before the activity finishes.
 */
package com.bm.sc.bebasbayar.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.grid.DepositGridAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.Buttonizer;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.iface.TextValidator;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.RegisterMessage;
import com.bm.sc.bebasbayar.message.mp.ApiMpMessageWrapper;
import com.bm.sc.bebasbayar.setting.Variant;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.setting.session.FirebaseSession;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.bebasbayar.ui.widget.NominalEditText;
import com.bm.sc.bebasbayar.ui.widget.SerialEditText;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Mapper;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The activity listens to its own clicks and also receives the bank picked in the
 * OptionListFragment dialog.
 */
public class MainActivityRegister extends SuperActivity implements View.OnClickListener, OptionListFragment.OnOptionChoosenListener {

    /**
     * Tags the bank picker so that onOptionChoosen can tell its answer apart; answers with any
     * other request code are ignored.
     */
    private static final int BANK_OPTION_REQUEST_CODE = 12345;
    public static final String LAYOUT_SOSMED = "layout_sosmed";

    /**
     * onCreate reads this extra, and only the value LAYOUT_SOSMED switches the screen to the
     * social form.
     */
    public static final String KEY_LAYOUT = "inp:layout";
    /**
     * backToLogin writes these keys into a nested bundle, but onCreate reads them as top-level
     * intent extras, so a caller must unpack that bundle into the extras to get the inputs
     * restored.
     */
    private static final String KEY_USERNAME = "inp:username";
    private static final String KEY_USERPHONE = "inp:userphone";
    private static final String KEY_USERMAIL = "inp:usermail";
    private static final String KEY_NOMINAL = "inp:nominal";
    private static final String KEY_BANK_CODE = "inp:bank:code";
    private static final String KEY_BANK_NAME = "inp:bank:name";
    private static final String KEY_BANK_ICON = "inp:bank:icon";
    private static final String KEY_UPLINE = "inp:upline";

    /**
     * Holds the same key string as KEY_SOSMED_GREET, so both constants address one extra.
     */
    public static final String KEY_SOSMED_RESP = "sosmed:greet";

    /**
     * onCreate reads the greet, name and email extras for the social form, and sosmedRegister
     * reads the id and provider; the token, photo and data keys are not read in this class.
     */
    public static final String KEY_SOSMED_GREET = "sosmed:greet";
    public static final String KEY_SOSMED_TOKEN = "sosmed:token";
    public static final String KEY_SOSMED_ID = "sosmed:id";
    public static final String KEY_SOSMED_NAME = "sosmed:name";
    public static final String KEY_SOSMED_EMAIL = "sosmed:email";
    public static final String KEY_SOSMED_PHOTO = "sosmed:photo";
    public static final String KEY_SOSMED_DATA = "sosmed:data";
    public static final String KEY_SOSMED_PROVIDER = "sosmed:provider";

    /**
     * daftar_bank stores the chosen bank as a product-id tag, and defaultRegister reads that tag
     * as the bank value to send.
     */
    private EditText username, useremail, daftar_bank, upline;
    private SerialEditText userphone;
    private NominalEditText nominal;
    /**
     * Accepts any non-empty nominal; defaultRegister only consults it when Variant.isSpeedCash()
     * is false.
     */
    private TextValidator nominalv;

    /**
     * Set from onOptionChoosen, or from a bank restored from extras, and null until then.
     */
    private String bank_code, bank_name;
    /**
     * Holds a drawable resource id, where 0 means no icon, matching the default that backToLogin
     * writes and onCreate checks.
     */
    private Integer bank_icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new AppSession(this);

        TextView main_footer_action = findViewById(R.id.main_footer_action);
        main_footer_action.setOnClickListener(this);
        main_footer_action.setText(R.string.main_title_login);

        // The register form is inflated without a parent and then added to main_frame, so it fills
        // whatever that frame allows.
        final View v = View.inflate(this, R.layout.fragment_register_new, null);
        ((FrameLayout) findViewById(R.id.main_frame)).addView(v);

        // Fade-in animation
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_slow));

        ((TextView) findViewById(R.id.main_title)).setText(R.string.main_title_register);
        ((TextView) findViewById(R.id.main_footer_label)).setText("Sudah Punya Akun?");

        username = findViewById(R.id.input_name);
        userphone = findViewById(R.id.input_handphone);
        useremail = findViewById(R.id.input_email);
        nominal = findViewById(R.id.input_nominal);
        nominalv = new TextValidator(nominal) {
            @Override
            public boolean check_validity(EditText txt) {
                return txt.getText().length() > 0;
            }
        };
        daftar_bank = findViewById(R.id.input_bank);
        upline = findViewById(R.id.input_upline);

        daftar_bank.setOnClickListener(this);

        findViewById(R.id.btn_register).setOnClickListener(this);
        // The Google button only works when the server_client_id resource is non-empty, and it is
        // hidden otherwise; the Facebook button below follows the same rule with facebook_app_id.
        if (!getString(R.string.server_client_id).isEmpty()) {
            findViewById(R.id.btn_google).setOnClickListener(this);
        } else {
            findViewById(R.id.btn_google).setVisibility(View.GONE);
        }
        if (!getString(R.string.facebook_app_id).isEmpty()) {
            findViewById(R.id.btn_fb).setOnClickListener(this);
        } else {
            findViewById(R.id.btn_fb).setVisibility(View.GONE);
        }

        // Prefill the upline from a stored utm_source
        FirebaseSession fs = new FirebaseSession(this);
        String utm = fs.retrieve("utm_source");
        // The whole string must be five or more digits because matches() is used, so "12345"
        // passes while "1234" or "12a45" fails. A passing value locks the upline as read-only and
        // tags it, which later adds is_play_store=1 to the request.
        if (!utm.isEmpty() && Pattern.compile("[0-9]{5,}").matcher(utm).matches()) {
            WidgetHelper.setReadonly(upline, true, true);
            WidgetHelper.setProductIdTag(upline, "SPEEDCASH", utm);
            upline.setText(utm);
        }

        TextView main_text_disclaimer = findViewById(R.id.main_text_disclaimer);
        main_text_disclaimer.setText(Compat.Html_fromHtml(getString(R.string.info_disclaimer_reg)));
        main_text_disclaimer.setMovementMethod(LinkMovementMethod.getInstance());

        // Hide virtual keyboard
        hideKeyboard();

        // Restore inputan
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            // Var.toString with "" means a missing key clears the field instead of leaving null
            // text.
            username.setText(Var.toString(bundle.getString(KEY_USERNAME), ""));
            userphone.setText(Var.toString(bundle.getString(KEY_USERPHONE), ""));
            useremail.setText(Var.toString(bundle.getString(KEY_USERMAIL), ""));
            nominal.setText(Var.toString(bundle.getString(KEY_NOMINAL), ""));
            // This runs after the utm prefill above, so a restored upline replaces the prefilled
            // text, even with "". Without the upline key the prefill is kept. The read-only state
            // and SPEEDCASH tag set above are not undone here.
            if (bundle.containsKey(KEY_UPLINE)) {
                upline.setText(Var.toString(bundle.getString(KEY_UPLINE), ""));
            }
            // The tag is set even when no bank extras exist, in which case both code and name
            // become "".
            WidgetHelper.setProductIdTag(daftar_bank, Var.toString(bundle.getString(KEY_BANK_CODE), ""), Var.toString(bundle.getString(KEY_BANK_NAME), ""));
            bank_code = bundle.getString(KEY_BANK_CODE);
            bank_name = bundle.getString(KEY_BANK_NAME);
            // getInt returns 0 for a missing key, and that zero skips the drawable below.
            bank_icon = bundle.getInt(KEY_BANK_ICON);
            if (bundle.getInt(KEY_BANK_ICON) != 0) {
                WidgetHelper.setProductIdDrawable(daftar_bank, ContextCompat.getDrawable(getApplicationContext(), bundle.getInt(KEY_BANK_ICON)));
            }
            String layout = bundle.getString(KEY_LAYOUT, "");
            // The social layout hides the full form and the social buttons, so isShown() on
            // layout_frm_register turns false and the register button then goes to sosmedRegister.
            if (layout.equals(MainActivityRegister.LAYOUT_SOSMED)) {
                findViewById(R.id.layout_frm_sosmed).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_frm_register).setVisibility(View.GONE);
                findViewById(R.id.layout_sosmed_button).setVisibility(View.GONE);
                username.setText(bundle.getString(MainActivityRegister.KEY_SOSMED_NAME));
                ((TextView) findViewById(R.id.frm_sosmed_greet)).setText(bundle.getString(MainActivityRegister.KEY_SOSMED_GREET));

                String email = bundle.getString(MainActivityRegister.KEY_SOSMED_EMAIL, "");
                // An email supplied by the provider fills the social email field and hides its
                // container, so sosmedRegister validates that prefilled value without the user
                // seeing it.
                if (!email.equals("")) {
                    ((TextView) findViewById(R.id.input_sosmed_email)).setText(email);
                    findViewById(R.id.input_sosmed_email_container).setVisibility(View.GONE);
                }
            }
        } else {
            if (!utm.isEmpty() && Pattern.compile("[0-9]{5,}").matcher(utm).matches()) {
                WidgetHelper.setReadonly(upline, true, true);
                WidgetHelper.setProductIdTag(upline, "SPEEDCASH", utm);
                upline.setText(utm);
            }
        }

        // The dynamic link is only looked up when neither the prefill nor the restore put anything
        // into the upline. The listener is bound to this activity, so the platform drops it when
        // the activity stops.
        if (upline.getText().length() == 0) {
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(getIntent())
                    .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                            // A null result means the intent carried no pending dynamic link, and
                            // nothing changes.
                            if (pendingDynamicLinkData != null) {
                                Uri deepLink = pendingDynamicLinkData.getLink();
                                // Links whose host contains the fixed referral host carry an id in
                                // the "b" parameter that must be resolved by the server. Every
                                // other link carries a referrer query string that is read for
                                // utm_source.
                                if (deepLink.getHost().contains("referral-host.example")) {
                                    String id = deepLink.getQueryParameter("b");
                                    MainActivityRegister.this.fetchIDFromToken(id);
                                } else {
                                    String referrer = deepLink.getQueryParameter("referrer");
                                    try {
                                        // When the parsed referrer has a utm_source of five or
                                        // more digits, it fills and locks the upline the same way
                                        // the stored value does. It is then stored under
                                        // "utm_source" so the next onCreate finds it at the
                                        // FirebaseSession lookup.
                                        Map<String, String> params = Mapper.queryStringToMap(referrer);
                                        if (params.containsKey("utm_source")) {
                                            String utm = Var.toString(params.get("utm_source"), "");
                                            if (!utm.isEmpty() && Pattern.compile("[0-9]{5,}").matcher(utm).matches()) {
                                                WidgetHelper.setReadonly(upline, true, true);
                                                WidgetHelper.setProductIdTag(upline, "SPEEDCASH", utm);
                                                upline.setText(utm);
                                                FirebaseSession fs = new FirebaseSession(MainActivityRegister.this);
                                                fs.store("utm_source", utm);
                                            }
                                        }
                                    } catch (UnsupportedEncodingException e) {

                                    }
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        // Back does the same as the footer action: it returns the current inputs to the caller
        // instead of just closing.
        backToLogin();
    }

    @Override
    protected int getContentResource() {
        return R.layout.activity_main_new;
    }

    @Override
    protected int getMenuResource() {
        return R.menu.main;
    }

    @Override
    protected int getToolbarIconResource() {
        return 0;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_register) {

            // isShown() also takes the parent views' visibility into account, so the hidden full
            // form in the social layout reliably selects the social path.
            if (findViewById(R.id.layout_frm_register).isShown()) {
                defaultRegister(v);
            } else {
                sosmedRegister(v);
            }
        } else if (v.getId() == R.id.input_bank) {
            // Opens a dialog that lists the deposit banks; the choice comes back through
            // onOptionChoosen with BANK_OPTION_REQUEST_CODE.
            OptionListFragment option = new OptionListFragment();
            option.setArguments(option.setupDefaultBundle(
                    BANK_OPTION_REQUEST_CODE,
                    "Pilih bank tujuan deposit!",
                    DepositGridAdapter.getListDepositBanks(false, false)));
            option.show(getSupportFragmentManager(), "bank_option");
        } else if (v.getId() == R.id.main_footer_action) {
            backToLogin();
        } else if (v.getId() == R.id.btn_google || v.getId() == R.id.btn_fb) {
            // No sign-in happens here: the provider name, GOOGLE or FACEBOOK, goes back under
            // "key:reg:sosmed:bundle" for the caller to act on, and the typed inputs are not
            // returned.
            Bundle data = new Bundle();
            data.putString(
                    "provider",
                    (v.getId() == R.id.btn_google ? "GOOGLE" : "FACEBOOK")
            );
            Intent result = new Intent();
            result.putExtra("key:reg:sosmed:bundle", data);
            setResult(7263, result);
            finish();
        }
    }

    /**
     * Sends the dynamic-link id as an encrypted GET with a progress display. On an OK reply, the
     * first item of "data" becomes the upline if it is five or more digits, and it is also stored
     * as utm_source.
     */
    private void fetchIDFromToken(String id) {
        MessageComposer composer = new MessageComposer(2, "merchants/declinkafiliasi");
        composer.setIs_credential(false);
        composer.setIs_show_progress(true);
        composer.setIs_encrypted(true);
        composer.setRequest_method("GET");
        composer.setData_type(2);
        composer.addMessage("id", id);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {

            }

            @Override
            public void afterProcess(BaseMessage response) {
                ApiMpMessageWrapper res = new ApiMpMessageWrapper(response);
                if (res.isOK()) {
                    List data = Var.toArrayList(res.getItem("data"));
                    // An empty data list leaves the upline untouched, so the form stays editable.
                    if (!data.isEmpty()) {
                        String utm = Var.toString(data.get(0), "");
                        if (!utm.isEmpty() && Pattern.compile("[0-9]{5,}").matcher(utm).matches()) {
                            WidgetHelper.setReadonly(upline, true, true);
                            WidgetHelper.setProductIdTag(upline, "SPEEDCASH", utm);
                            upline.setText(utm);
                            FirebaseSession fs = new FirebaseSession(MainActivityRegister.this);
                            fs.store("utm_source", utm);
                        }
                    }
                }
            }

            @Override
            public void backgroundProcess(long transfered, long total, boolean updown) {

            }
        });
        new MessageSender(this, composer).execute();
    }

    /**
     * Null bank fields become "" and a null icon becomes 0, the same defaults onCreate uses, so
     * restoring the returned values gives the same form.
     */
    private void backToLogin() {
        Bundle data = new Bundle();
        data.putString(KEY_USERNAME, Var.toString(username.getText(), ""));
        data.putString(KEY_USERPHONE, Var.toString(userphone.getText(), ""));
        data.putString(KEY_USERMAIL, Var.toString(useremail.getText(), ""));
        data.putString(KEY_NOMINAL, Var.toString(nominal.getText(), ""));
        data.putString(KEY_BANK_CODE, Var.toString(bank_code, ""));
        data.putString(KEY_BANK_NAME, Var.toString(bank_name, ""));
        data.putInt(KEY_BANK_ICON, Var.toInt(bank_icon, 0));
        data.putString(KEY_UPLINE, Var.toString(upline.getText(), ""));

        Intent result = new Intent();
        result.putExtra("key:reg:bundle", data);
        setResult(7263, result);
        finish();
    }

    private void defaultRegister(View v) {
        // Dashes are removed from the phone before validation, so the pattern checks digits only;
        // for example "0812-3456" becomes "08123456".
        userphone.setText(userphone.getValue().replaceAll("-", ""));
        final String bx = WidgetHelper.getProductIdTag(daftar_bank);

        // Only the first failing check shows a message. validateInput accepts empty text, so an
        // empty name, phone or email passes these three checks.
        if (!validateInput(username, getString(R.string.pattern_name))) {
            Affinity.info(this, false, "Nama tidak sesuai format");
        } else if (!validateInput(userphone, getString(R.string.pattern_phone))) {
            Affinity.info(this, false, "Nomor HP tidak sesuai format");
        } else if (!validateInput(useremail, getString(R.string.pattern_email))) {
            Affinity.info(this, false, "Email tidak sesuai format");
        } else if (!Variant.isSpeedCash() && !nominalv.is_valid()) {
            Affinity.info(this, false, "Silahkan masukkan nominal untuk deposit Anda!");
        } else if (!Variant.isSpeedCash() && bx.isEmpty()) {
            Affinity.info(this, false, "Silahkan pilih bank untuk deposit Anda!");
        } else {
            String dlrid = upline.getText().toString();
            // An empty upline falls back to the master id stored in ConfigSession, so the request
            // always has some upline value from one of the two sources.
            if (dlrid.isEmpty()) {
                dlrid = new ConfigSession(this).retrieve("prop:conf:app:master:id");
            }

            String userNO = userphone.getValue().replaceAll("-", "");
            RegisterMessage data = new RegisterMessage(username.getText().toString(), userNO);
            data.setItem("email", useremail.getText().toString());
            data.setItem("nominal", nominal.getValue());
            data.setItem("bank", bx);
            data.setItem("upline", dlrid);
            // Only uplines filled by one of the utm or referral paths carry this tag, so only
            // those registrations add is_play_store=1.
            if (WidgetHelper.getProductIdTag(upline).equals("SPEEDCASH")) {
                data.setItem("is_play_store", "1");
            }

            do_register((Button) v, data);
        }
    }

    /**
     * Sends the social phone and email fields and the name taken from the provider. Bank and
     * nominal are fixed values, and the social id and provider are read from the launching
     * intent's extras.
     */
    private void sosmedRegister(View v) {
        if (!validateInput((EditText) findViewById(R.id.input_sosmed_phone), getString(R.string.pattern_phone))) {
            Affinity.info(this, false, "Nomor HP tidak sesuai format");
        } else if (!validateInput((EditText) findViewById(R.id.input_sosmed_email), getString(R.string.pattern_email))) {
            Affinity.info(this, false, "Email tidak sesuai format");
        } else {
            String dlrid = upline.getText().toString();
            if (dlrid.isEmpty()) {
                dlrid = new ConfigSession(this).retrieve("prop:conf:app:master:id");
            }
            // replace works on the literal dash, giving the same result as the replaceAll used in
            // defaultRegister.
            String pn = ((EditText) findViewById(R.id.input_sosmed_phone)).getText().toString().replace("-", "");
            RegisterMessage data = new RegisterMessage(username.getText().toString(), pn);
            data.setItem("email", ((EditText) findViewById(R.id.input_sosmed_email)).getText().toString());
            data.setItem("upline", dlrid);
            data.setItem("bank", "ALFAMART");
            data.setItem("nominal", 50000);
            data.setItem("social_media_id", getIntent().getExtras().getString(KEY_SOSMED_ID));
            data.setItem("social_media_provider", getIntent().getExtras().getString(KEY_SOSMED_PROVIDER));
            if (WidgetHelper.getProductIdTag(upline).equals("SPEEDCASH")) {
                data.setItem("is_play_store", "1");
            }

            do_register((Button) v, data);
        }
    }

    /**
     * Empty text always counts as valid; any other text must match the whole pattern, so a phone
     * pattern that wants digits rejects "08a1".
     */
    private boolean validateInput(EditText item, final String pattern) {
        return new TextValidator(item) {
            @Override
            public boolean check_validity(EditText txt) {
                if (txt.getText().length() == 0) {
                    return true;
                }
                return Pattern.compile(pattern).matcher(txt.getText()).matches();
            }
        }.is_valid();
    }

    /**
     * Posts the message to its own path. The progress dialog is off because preProcess puts the
     * button into a loading state and afterProcess resets it before reading the reply.
     */
    private void do_register(final Button btn_register, final RegisterMessage data) {
        MessageComposer cx = new MessageComposer(2, data.getPath());
        cx.setIs_credential(false);
        cx.setIs_show_progress(false);
        cx.setRequest_method("POST");
        cx.setData_type(1);
        cx.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                Buttonizer.loading(btn_register);
            }

            @Override
            public void afterProcess(BaseMessage response) {
                Buttonizer.reset(btn_register);
                RegisterMessage msg = new RegisterMessage(response);
                // On success the inputs and both tags are cleared. The info text always has rd,
                // and the rd2 detail is added only for the full form.
                if (msg.isOK()) {
                    username.setText("");
                    userphone.setText("");
                    useremail.setText("");
                    nominal.setText("");
                    WidgetHelper.removeProductIdTag(upline);
                    WidgetHelper.removeProductIdTag(daftar_bank);
                    String infotext = Var.toString(msg.getItem("rd"), "") + "\n\n";
                    if (findViewById(R.id.layout_frm_register).isShown()) {
                        infotext += Var.toString(msg.getItem("rd2"), "");
                    }

                    // The dialog callback is what finishes the activity, and the result is set
                    // below before the user can dismiss it, so it is returned with the finish.
                    Affinity.info(MainActivityRegister.this, 1,
                            getString(R.string.title_info), infotext, new BBCallback<Boolean>() {
                                @Override
                                public void do_callback(int status_code, Boolean response) {
                                    MainActivityRegister.this.finish();
                                }
                            });
                    // rd2 is stored under prop:app:regdetail on every success, whichever form was
                    // used.
                    String regdetail = Var.toString(msg.getItem("rd2"), "");
                    AppSession sec = new AppSession(MainActivityRegister.this);
                    sec.store("prop:app:regdetail", regdetail);
                    Intent result = new Intent();
                    // The no_hp item is read from the request, so the caller gets the phone number
                    // that was sent, with dashes removed.
                    result.putExtra("key:username", Var.toString(data.getItem("no_hp"), ""));
                    // The social form returns the launching extras plus the new id_outlet under
                    // the activate key; the full form returns only the registration detail.
                    if (findViewById(R.id.layout_frm_sosmed).isShown()) {
                        Bundle dx = getIntent().getExtras();
                        dx.putString("id_outlet", Var.toString(msg.getItem("id_outlet"), ""));
                        result.putExtra("key:reg:sosmed:activate", dx);
                    } else {
                        result.putExtra("key:resp:reg", regdetail);
                    }
                    setResult(7263, result);
                } else {
                    // On failure the inputs are kept so they can be corrected, and a fixed message
                    // is shown when the server sent no rd.
                    Affinity.info(MainActivityRegister.this, false, Var.toString(msg.getItem("rd"), "Tidak dapat tersambung ke Server"));
                }
            }

            @Override
            public void backgroundProcess(long transfered, long total, boolean updown) {

            }
        });
        MessageSender send = new MessageSender(this, cx);
        send.setRequestMessage(data);
        send.execute();
    }

    @Override
    public void onOptionChoosen(OptionListFragment caller, int requestCode, ProdukListEntity option) {
        // The tag feeds defaultRegister, and the three fields feed backToLogin, so both must be
        // updated together for a picked bank.
        switch (requestCode) {
            case BANK_OPTION_REQUEST_CODE:
                WidgetHelper.setProductIdTag(daftar_bank, option.getCode(), option.getName());
                WidgetHelper.setProductIdDrawable(daftar_bank, option);
                this.bank_code = option.getCode();
                this.bank_name = option.getName();
                this.bank_icon = option.getDrawable_res();
                break;

            default:
                // DO NOTHING
        }
    }

}
