/*
 * Static helpers for an Android app's dialogs, navigation, sharing, Smart Lock credentials,
 * session lifecycle, downloads and launcher badges. Most dialog helpers build a SweetAlertDialog
 * or DialogPlus and then show it, either straight away on the UI thread or 500 ms later through a
 * Handler, so they must be called from a thread that has a Looper. The PIN prompt and the
 * lost-password dialog hand control to each other through two AppSession keys,
 * "btn_to_lost_password" and "prompt_pin", which act as shared state between their dismiss
 * listeners. Login-related state in AppSession drives several methods: logout, sessionSelector and
 * runAllServices all branch on the same session-valid, "prop:app:logged:sosmed" and
 * "prop:app:level" checks, so changes to one usually need matching changes in the others.
 */
package com.bm.sc.bebasbayar.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.DialogPlusAdapter;
import com.bm.sc.bebasbayar.adapter.entity.DialogPlusOption;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.ServiceMessage;
import com.bm.sc.bebasbayar.message.mp.LoginMessage;
import com.bm.sc.bebasbayar.service.BBBadgeIntentService;
import com.bm.sc.bebasbayar.service.BBDownloadManager;
import com.bm.sc.bebasbayar.service.BBTemporaryDataService;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.bebasbayar.setting.MenuConfig;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.IntroActivity;
import com.bm.sc.bebasbayar.ui.LockActivity;
import com.bm.sc.bebasbayar.ui.MainActivity;
import com.bm.sc.bebasbayar.ui.MainActivityLogin;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.bm.sc.bebasbayar.ui.activity.PrintingActivity;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.android.Imagery;
import com.bm.sc.util.common.Var;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnBackPressListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class Affinity {

    /**
     * Status codes with two uses: show_info maps them to alert icons, and smartlockSave passes OK
     * or ERROR as the callback's request code.
     */
    public static final int ERROR = -1;
    public static final int OK = 1;
    public static final int WARNING = 2;
    /**
     * Request codes passed to startResolutionForResult, so the calling Activity's onActivityResult
     * can tell a retrieve (12) from a save (13). The URL constants serve as Smart Lock account
     * types in smartLockRetrieve and as the sosmed argument of buildCredential.
     */
    public class SmartLockProvider {
        public static final int RC_SMARTLOCK_RETRIEVE = 12;
        public static final int RC_SMARTLOCK_SAVE = 13;

        public static final String FACEBOOK = "https://www.facebook.com";
        public static final String GOOGLE = "https://accounts.google.com";
        public static final String BEBASBAYAR = "https://www.payapp.example";
    }

    /**
     * Shows a yes/cancel dialog explaining a WebView SSL error. The page load stays pending until
     * the callback calls either proceed or cancel on the handler. The confirm dialog is
     * non-cancelable, so one of the two buttons always settles it.
     */
    public static void confirmInsecureSSL(Activity activity, SslErrorHandler handler, SslError error) {
        // Fallback text for any primary error not matched below, such as a date-invalid or generic
        // invalid certificate.
        String message = "Kesalahan sertifikat tidak diketahui.";
        switch (error.getPrimaryError()) {
            case SslError.SSL_EXPIRED:
                message = "Sertifikat telah kadaluarsa.";
                break;
            case SslError.SSL_UNTRUSTED:
                message = "Autoritas sertifikat tidak dipercaya.";
                break;
            case SslError.SSL_NOTYETVALID:
                message = "Sertifikat belum valid.";
                break;
            case SslError.SSL_IDMISMATCH:
                message = "Nama pemilik sertifikat tidak sesuai.";
                break;
        }
        // Appended in every case, so the message always ends with the question that the yes/cancel
        // buttons answer.
        message += " Apakah Anda yakin akan melanjutkan begitu saja?";

        // The confirm overload used here switches to the UI thread if needed. Yes maps to proceed,
        // and the cancel button maps to cancel.
        confirm(activity, "Terjadi kesalahan pada Sertifikat SSL halaman ini.", message, new BBCallback<Boolean>() {
            @Override
            public void do_callback(int requestCode, Boolean response) {
                if (response) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }
        });
    }

    /**
     * No chooser and no try/catch, so an ActivityNotFoundException reaches the caller when no app
     * handles the URL. The send_fb, send_tw and send_gp web fallbacks rely on this call.
     */
    public static void open_url(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Shows the rate/share panel as a non-cancelable dialog whose back press finishes the host, so
     * ctx must be an Activity. The caller's single listener receives clicks from all three buttons
     * and must tell them apart by view id.
     */
    public static void openRate(final Context ctx, final View.OnClickListener listener) {
        final DialogPlus dialog = DialogPlus.newDialog(ctx)
                .setGravity(Gravity.CENTER)
                .setContentHolder(new ViewHolder(View.inflate(ctx, R.layout.activity_rate_share, null)))
                .setCancelable(false)
                .setOnBackPressListener(new OnBackPressListener() {
                    @Override
                    public void onBackPressed(DialogPlus dialogPlus) {
                        ((Activity) ctx).finish();
                    }
                })
                .create();

        // new Handler() binds to the calling thread's Looper. The dialog appears 500 ms after this
        // method returns.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        }, 500);

        // The holder view exists as soon as create() returns, so the listeners are attached before
        // the delayed show runs.
        View view = dialog.getHolderView();
        view.findViewById(R.id.rasha_rate).setOnClickListener(listener);
        view.findViewById(R.id.rasha_remind).setOnClickListener(listener);
        view.findViewById(R.id.rasha_skip).setOnClickListener(listener);
    }

    /**
     * Asks for the account PIN and verifies it by sending a login request. On success it stores
     * the PIN, restarts services and passes the PIN to cb. On failure it warns and asks again with
     * an empty field. Back asks the user to enter the PIN, the cancel button restarts at
     * HomeActivitySC, and the lost-password button hands off to showLostPassword. ctx is cast to
     * Activity in several places, so it must be one. The pin argument only prefills the input
     * field.
     */
    public static void promptPIN(final Context ctx, final BBCallback<String> cb, final String pin) {
         final AppSession appSession = new AppSession(ctx);
         // Non-cancelable, so touching outside the dialog never closes it. Only the back press,
         // the buttons and the login reply close it.
         final DialogPlus dialog = DialogPlus.newDialog(ctx)
                .setGravity(Gravity.CENTER)
                .setContentHolder(new ViewHolder(View.inflate(ctx, R.layout.component_input_pin, null)))
                .setCancelable(false)
                .setContentBackgroundResource(R.drawable.border_thin)
                .setOnBackPressListener(new OnBackPressListener() {
                    @Override
                    public void onBackPressed(DialogPlus dialogPlus) {
                        // Dismissing here also runs the OnDismissListener below. The lost-password
                        // flag is normally empty at this point, so only the confirm dialog
                        // follows.
                        dialogPlus.dismiss();
                        Affinity.confirm((Activity) ctx, R.drawable.ic_bb_padlock,
                                "Perhatian",
                                "Mohon masukkan pin Anda agar halaman yang Anda akses dapat berjalan dengan semestinya",
                                new BBCallback<Boolean>() {
                                    @Override
                                    public void do_callback(int requestCode, Boolean response) {
                                        // CustomButton hides the cancel and neutral buttons, and
                                        // confirm dialogs are non-cancelable, so the user can only
                                        // answer yes. The PIN dialog then reopens with the pin
                                        // this call was first given, not the typed draft.
                                        if (response) {
                                            promptPIN(ctx, cb, pin);
                                        }
                                    }
                                }, new CustomButton() {
                                    @Override
                                    public void setCustomButton(Button confirm, Button cancel, Button neutral) {
                                        confirm.setText("Input PIN");
                                        cancel.setVisibility(View.GONE);
                                        neutral.setVisibility(View.GONE);
                                    }
                                });
                    }
                })
                .setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialogPlus) {
                        // The flag is set only by the lost-password button and removed in
                        // showLostPassword's dismiss handler. Dismissals from the submit or back
                        // paths therefore find it empty and do nothing more. The typed draft
                        // stored under "prompt_pin" is passed on so it can be restored afterwards.
                        if (!appSession.retrieve("btn_to_lost_password").isEmpty()) {
                            showLostPassword(ctx, cb, appSession.retrieve("prompt_pin"));
                        }
                    }
                })
                .create();

        // runOnUiThread keeps the show on the UI thread even if this Handler's Looper belongs to
        // another thread. On the UI thread it runs immediately.
        new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((Activity)ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.show();
                        }
                    });
                }
        }, 500);

        View popup = dialog.getHolderView();

        final EditText input_pin = (EditText) popup.findViewById(R.id.input_otp_bb);
        // The prefill depends on the caller: the original caller's value, the saved draft when
        // returning from showLostPassword, or "" after a wrong PIN.
        input_pin.setText(pin);
        input_pin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Saves the draft on every edit so it survives the trip to the lost-password
                // dialog and back.
                appSession.store("prompt_pin", editable.toString());
            }
        });

        TextView desc = (TextView) popup.findViewById(R.id.otp_desc);
        desc.setText("Sebelum dapat transaksi di PayApp sepenuhnya, "
                +   "silakan masukkan PIN akun PayApp Anda.");

        // Submits the PIN. The reply arrives asynchronously in afterProcess, and the dialog stays
        // open until then.
        popup.findViewById(R.id.btn_popup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Read at click time and captured as final, so afterProcess stores exactly the PIN
                // that was sent, even if the field changes meanwhile.
                final String entered_pin = input_pin.getText().toString();
                // Login request built from the stored phone number and the typed PIN. The extra
                // product_code value goes along with it.
                LoginMessage lm = new LoginMessage(
                        appSession.retrieve("prop:app:handphone"),
                        entered_pin
                );
                lm.setIncludesValue("product_code", "SIGNONP");
                MessageComposer mc = new MessageComposer(
                        2,
                        "login"
                );
                mc.setRequest_method("POST");
                mc.setData_type(1);
                mc.setMessageProcess(new MessageProcess() {
                    @Override
                    public void preProcess() {
                    }
                    @Override
                    public void afterProcess(BaseMessage msg) {
                        // The dialog is closed before the result is checked, so both branches
                        // start from a closed dialog. The flag is empty here, so the dismiss
                        // listener adds nothing.
                        dialog.dismiss();
                        LoginMessage lm = new LoginMessage(msg);
                        if (lm.isOK()) {
                            // The PIN is persisted only after the server accepts it.
                            // runAllServices is called with ign_cache true, which is passed on to
                            // the temporary-data service.
                            appSession.store("prop:app:merchantpin", entered_pin);
                            runAllServices(ctx, true);

                            // cb is optional. When present, it gets request code 0 and the
                            // verified PIN.
                            if (cb != null) {
                                cb.do_callback(0, entered_pin);
                            }
                        } else {
                            // Mode -1 equals ERROR, so the error icon is shown. Because a callback
                            // is given, the alert is non-cancelable, and its confirm button
                            // reopens an empty prompt. The user loops until the PIN is correct or
                            // the cancel button is pressed.
                            info((Activity) ctx, -1,
                                    ctx.getString(R.string.title_warning),
                                    "PIN yang Anda masukkan salah",
                                    new BBCallback<Boolean>() {
                                        @Override
                                        public void do_callback(int requestCode, Boolean status) {
                                            promptPIN(ctx, cb, "");
                                        }
                                    }
                            );
                        }
                    }
                    @Override
                    public void backgroundProcess(long p, long t, boolean s) {
                    }
                });
                MessageSender ms = new MessageSender(ctx, mc);
                ms.setRequestMessage(lm);
                ms.execute();
            }
        });
        popup.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Restarts at HomeActivitySC after purge's default 250 ms delay, finishing this
                // task's activities. The PIN dialog is not dismissed first.
                purge(((Activity)ctx), HomeActivitySC.class);
            }
        });

        popup.findViewById(R.id.btn_to_lost_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // The flag must be stored before dismiss(), because the dismiss listener reads it
                // to decide whether to open showLostPassword.
                appSession.store("btn_to_lost_password", "yes");
                dialog.dismiss();
            }
        });
    }

    /**
     * Cancelable dialog with three buttons, each opening the SMS app to one call-center number
     * with the body "RESET". Every way of closing it clears the lost-password flag and reopens
     * promptPIN with the saved draft, so the user always returns to PIN entry.
     */
    public static void showLostPassword(final Context ctx, final BBCallback<String> cb, final String pin) {
        final String [] call_center = {"080000000001", "080000000002", "080000000003"};

        final DialogPlus dialog = DialogPlus.newDialog(ctx)
                .setGravity(Gravity.CENTER)
                .setContentBackgroundResource(R.drawable.border_thin)
                .setContentHolder(new ViewHolder(View.inflate(ctx, R.layout.fragment_forgotpin, null)))
                .setCancelable(true)
                .setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialogPlus) {
                        // Clearing the flag first keeps the reopened PIN dialog's dismiss listener
                        // from bouncing straight back here.
                        new AppSession(ctx).remove("btn_to_lost_password");
                        promptPIN(ctx, cb, pin);
                    }
                })
                .create();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        }, 500);

        View popup = dialog.getHolderView();

        // The holder view's layout params are cast to FrameLayout.LayoutParams, so the margins
        // below apply within a FrameLayout parent.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)popup.getLayoutParams();
        // Dividing by density turns the pixel dimension into its dp number, which is then applied
        // as pixels. Example: a 48 px dimension at density 3.0 gives 16, so each margin is 16 px.
        float px = ctx.getResources().getDimension(R.dimen.bb_large_padding) /
                ctx.getResources().getDisplayMetrics().density;
        params.setMargins((int) px, (int) px, (int) px, (int) px);
        popup.setLayoutParams(params);

        // Removes main_layout's own background, leaving the border_thin content background set on
        // the dialog above.
        Compat.setBackground(popup.findViewById(R.id.main_layout), null);

        popup.findViewById(R.id.btn_call_center_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only opens the messaging app with number and body filled in. The user still has
                // to send the message, and the dialog stays open.
                send_sms(ctx, call_center[0], "RESET");
            }
        });
        popup.findViewById(R.id.btn_call_center_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send_sms(ctx, call_center[1], "RESET");
            }
        });
        popup.findViewById(R.id.btn_call_center_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send_sms(ctx, call_center[2], "RESET");
            }
        });
    }

    /**
     * Builds a centered list dialog from the option entries, with a header text and a footer. Only
     * a click on the view with id cdp_dismiss closes it. Item clicks go to the listener, which
     * must dismiss the dialog itself. The dialog is returned immediately but shown 500 ms later,
     * so the caller can keep or dismiss it before it appears.
     */
    public static DialogPlus option(final Activity activity,
                                    @StringRes int message_id,
                                    ArrayList<DialogPlusOption> array,
                                    OnItemClickListener listener) {
        TextView header = (TextView) View.inflate(activity, R.layout.component_dialog_plus_header, null);
        header.setText(message_id);

        View footer = View.inflate(activity, R.layout.component_dialog_plus_footer, null);

        DialogPlusAdapter adapter = new DialogPlusAdapter(activity, array);

        final DialogPlus dialog = DialogPlus.newDialog(activity)
                .setHeader(header)
                .setFooter(footer)
                .setGravity(Gravity.CENTER)
                .setAdapter(adapter)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        if (view.getId() == R.id.cdp_dismiss) {
                            dialog.dismiss();
                        }
                    }
                })
                .setOnItemClickListener(listener)
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .create();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        }, 500);

        return dialog;
    }

    /**
     * Shorthand that maps ok to OK with the info title, or ERROR with the warning title. No
     * callback is passed, so the alert stays cancelable.
     */
    public static void info(Activity activity, boolean ok, String message) {
        info(activity, ok ? OK : ERROR,
                ok ? activity.getString(R.string.title_info)
                        : activity.getString(R.string.title_warning),
                message,
                null, null);
    }

    public static void info(Activity activity, int info_mode, String title, String message, BBCallback<Boolean> callback) {
        info(activity, info_mode, title, message, callback, null);
    }

    //NOTE: info MODE
    public @interface InfoMode {}
    /**
     * info_mode is either OK, ERROR or WARNING, a drawable resource id, or 0 for no image; see
     * show_info. msg may be a Spanned, which keeps its formatting, or any object, which is shown
     * as text.
     */
    public static void info(final Activity activity, @Nullable final int info_mode, final String title, final Object msg,
                            final BBCallback<Boolean> callback, final CustomButton custom_button) {
        // From a worker thread the dialog is posted to the Activity's UI thread, so show_info
        // always runs where views may be created.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show_info(activity, info_mode, title, msg, callback, custom_button);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    show_info(activity, info_mode, title, msg, callback, custom_button);
                }
            });
        }
    }
    /**
     * Builds the alert. The three status codes are replaced by their icons. Any other non-zero
     * value is used as a drawable id as it is: for example, R.drawable.ic_bb_padlock passes
     * through, while 2 becomes ic_fi_alert_warning.
     */
    private static void show_info(final Activity activity, @Nullable int info_mode, String title, Object msg,
                                  final BBCallback<Boolean> callback, CustomButton custom_button) {
        if (info_mode == OK) {
            info_mode = R.drawable.ic_fi_alert_success;
        } else if (info_mode == ERROR) {
            info_mode = R.drawable.ic_fi_alert_error;
        } else if (info_mode == WARNING) {
            info_mode = R.drawable.ic_fi_alert_warning;
        }

        Resources resources = activity.getResources();
        // Same division by density as in showLostPassword: the dimension's dp number is applied as
        // pixels for padding and, through setTextSize(float), as sp for text. Example: 32 px at
        // density 2.0 gives a text size of 16 sp.
        final int padding = (int)(resources.getDimension(R.dimen.bb_padding) / resources.getDisplayMetrics().density);
        final int text_size = (int)(resources.getDimension(R.dimen.bb_text_size) / resources.getDisplayMetrics().density);

        SweetAlertDialog sDialog = new SweetAlertDialog(activity, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setTitleText(title);

        LayoutInflater layoutinflater = sDialog.getLayoutInflater();
        View container = layoutinflater.inflate(R.layout.component_text_view, null);
        TextView text_message = (TextView) container.findViewById(R.id.txt_example);
        // A Spanned is kept with its styling. Anything else goes through Var.toString with "" as
        // the default and gets a trailing newline.
        text_message.setText(msg instanceof Spanned ? (Spanned)msg
                        : Var.toString(msg, "") + "\n"
        );
        sDialog.setCustomView(container);

        // Zero skips setCustomImage, leaving the dialog without a custom image.
        if (info_mode != 0) {
            sDialog.setCustomImage(info_mode);
        }

        // The callback always receives R.id.bb_callback_info as its request code and true. The
        // original info_mode is not passed on.
        final int final_mode = R.id.bb_callback_info;
        // Without a callback, no confirm listener is installed and the alert remains cancelable by
        // back or an outside touch.
        if (callback != null) {
            sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                    callback.do_callback(final_mode, true);
                }
            });
            sDialog.setCancelable(false);
        }
        sDialog.show();

        //NOTE: OKAY BUTTON
        Button confirmbtn = sDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The info confirm button uses button_warning, while confirm dialogs style theirs as
        // button_danger in styleButton.
        Compat.setBackground(confirmbtn, ResourcesCompat.getDrawable(resources, R.drawable.button_warning, null));
        confirmbtn.setTextColor(ResourcesCompat.getColor(resources, R.color.colorButtonText, null));
        confirmbtn.setTextSize(text_size);
        confirmbtn.setAllCaps(true);
        confirmbtn.setPadding(padding, padding, padding, padding);

        // Runs after the default styling, so the caller's changes to text, visibility and so on
        // override it.
        if (custom_button != null) {
            custom_button.setCustomButton(sDialog.getButton(DialogInterface.BUTTON_POSITIVE),
                    sDialog.getButton(DialogInterface.BUTTON_NEGATIVE),
                    sDialog.getButton(DialogInterface.BUTTON_NEUTRAL));
        }
    }

    /**
     * Hook that receives the positive, negative and neutral buttons after the dialog is shown and
     * styled. promptPIN uses it to rename the confirm button and hide the others.
     */
    public interface CustomButton {
        void setCustomButton(Button confirm, Button cancel, Button neutral);
    }
    /**
     * Uses the generic confirm icon. The callback is required: both buttons call it.
     */
    public static void confirm(Activity activity, String title, String message,
                               BBCallback<Boolean> callback) {
        confirm(activity, R.drawable.ic_fi_alert_confirm, title, message, callback);
    }
    public static void confirm(Activity activity, @DrawableRes final int drawable, String title, Object message,
            final BBCallback<Boolean> callback) {
        confirm(activity, drawable, title, message, callback, null);
    }
    /**
     * Same thread rule as info: the dialog is built directly on the UI thread or posted there
     * through the Activity.
     */
    public static void confirm(final Activity activity, @DrawableRes final int drawable, final String title, final Object message,
                               final BBCallback<Boolean> callback, final Affinity.CustomButton custom_button) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show_confirm(activity, drawable, title, message, callback, custom_button);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    show_confirm(activity, drawable, title, message, callback, custom_button);
                }
            });
        }
    }
    /**
     * Yes/cancel dialog. Both buttons call the callback with R.id.bb_callback_confirm as the
     * request code, plus true for yes or false for cancel, so callback must not be null. The
     * dialog is made non-cancelable below, so it can only close through one of these buttons.
     */
    private static void show_confirm(Activity activity, @DrawableRes int drawable, String title, Object message,
                                     final BBCallback<Boolean> callback, CustomButton custom_button) {
        final int final_mode = R.id.bb_callback_confirm;
        SweetAlertDialog progressdialog = new SweetAlertDialog(activity, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setCustomImage(drawable)
                .setTitleText(title)
                .setConfirmText(activity.getString(android.R.string.yes))
                .setCancelText(activity.getString(R.string.btn_cancel))
                .showCancelButton(true)
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismiss();
                                callback.do_callback(final_mode, true);
                            }
                        })
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // cancel() rather than dismiss() also fires any cancel listener
                                // registered on the dialog.
                                sDialog.cancel();
                                callback.do_callback(final_mode, false);
                            }
                        });
        LayoutInflater layoutinflater = progressdialog.getLayoutInflater();

        View container = layoutinflater.inflate(R.layout.component_text_view, null);
        TextView text_message = (TextView) container.findViewById(R.id.txt_example);
        text_message.setText(message instanceof Spanned ? (Spanned)message
                        : Var.toString(message, "") + "\n"
        );
        progressdialog.setCustomView(container);

        // Blocks back and outside touches, guaranteeing that the callback is eventually called
        // with an answer.
        progressdialog.setCancelable(false);
        progressdialog.show();

        // Styling and the custom-button hook both run after show().
        styleButton(progressdialog, activity);

        if (custom_button != null) {
            custom_button.setCustomButton(progressdialog.getButton(DialogInterface.BUTTON_POSITIVE),
                    progressdialog.getButton(DialogInterface.BUTTON_NEGATIVE),
                    progressdialog.getButton(DialogInterface.BUTTON_NEUTRAL));
        }
    }
    /**
     * Gives the confirm button a danger background and the cancel button a cancel background,
     * using the same dp-as-pixel padding and sp text size as show_info. A missing button is
     * skipped.
     */
    private static void styleButton(SweetAlertDialog progressdialog, Activity activity) {
        Button confirm = progressdialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button cancel = progressdialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        Resources resources = activity.getResources();
        final int padding = (int)(resources.getDimension(R.dimen.bb_padding) / resources.getDisplayMetrics().density);
        final int text_size = (int)(resources.getDimension(R.dimen.bb_text_size) / resources.getDisplayMetrics().density);

        if (confirm != null) {
            Compat.setBackground(confirm, ContextCompat.getDrawable(activity, R.drawable.button_danger));
            confirm.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorButtonText, null));
            confirm.setTextSize(text_size);
            confirm.setAllCaps(true);
            confirm.setPadding(padding, padding, padding, padding);
        }
        if (cancel != null) {
            Compat.setBackground(cancel, ContextCompat.getDrawable(activity, R.drawable.button_cancel));
            cancel.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorButtonText, null));
            cancel.setTextSize(text_size);
            cancel.setAllCaps(true);
            cancel.setPadding(padding, padding, padding, padding);
        }
    }

    /**
     * Long-duration toast. See the three-argument overload for HTML handling.
     */
    public static void toast(final Activity activity, String message) {
        toast(activity, message, Toast.LENGTH_LONG);
    }
    /**
     * Custom toast. The message is treated as HTML after each newline is turned into <br/>, so
     * "A\nB" shows on two lines. Any HTML tags in the message are interpreted too. Tapping the
     * text cancels the toast early.
     */
    public static void toast(final Activity activity, String message, final int duration) {
        // toast_layout_root is looked up in the Activity's current view tree and used as the
        // inflation root for widget_toast.
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.widget_toast,
                (ViewGroup) activity.findViewById(R.id.toast_layout_root));

        final Toast toast = new Toast(activity.getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(duration);
        toast.setView(layout);
        TextView tv = (TextView) layout.findViewById(R.id.toast_text);
        tv.setText(Compat.Html_fromHtml(message.replace("\n", "<br/>")));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toast.cancel();
            }
        });

        // Only show() is posted to the UI thread. Inflation and Toast creation above run on the
        // caller's thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toast.show();
            }
        });
    }

    /**
     * Single-field text prompt styled with form_input. OK returns the current text, possibly
     * empty, with R.id.bb_callback_prompt as the request code. Cancel closes the dialog without
     * calling the callback.
     */
    public static void prompt(Activity activity, String title, int inputType, final BBCallback<String> callback) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.form_input);
        final AppCompatEditText input = new AppCompatEditText(ctw);
        input.setInputType(inputType);
        input.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        LinearLayout llayout = new LinearLayout(activity);
        // Raw pixel padding: 32 px left and right, 16 px top and bottom, not scaled for density.
        llayout.setPadding(32, 16, 32, 16);
        llayout.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(title);
        dialog.setView(llayout);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.do_callback(R.id.bb_callback_prompt, input.getText().toString());
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Default delay path: purge(activity, cls) waits 250 ms with no extras.
     */
    public static void purge(final Activity activity, final Class<?> cls) {
        purge(activity, cls, null);
    }
    public static void purge(final Activity activity, final Class<?> cls, final Bundle bundle) {
        purge(activity, cls, bundle, 250);
    }
    /**
     * After m ms, starts cls and then finishes this activity together with the activities below it
     * in the task that share its affinity, so cls becomes the new root. A null activity or class
     * makes the delayed step do nothing.
     */
    public static void purge(final Activity activity, final Class<?> cls, final Bundle bundle, int m) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity != null && cls != null) {
                    Intent intent = new Intent(activity, cls);
                    // Forwards the current intent's data Uri, so a deep link survives the switch
                    // to the next screen.
                    intent.setData(activity.getIntent().getData());
                    if (bundle != null) {
                        intent.putExtras(bundle);
                    }
                    // The new activity is started before finishAffinity runs, so the launch
                    // happens from an activity that is still alive.
                    ActivityCompat.startActivity(activity, intent, null);
                    ActivityCompat.finishAffinity(activity);
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        }, m);
    }

    public static void launch(Activity activity, Class<?> cls) {
        launch(activity, cls, null);
    }
    /**
     * Starts cls on top of the current activity without finishing anything. The data Uri and any
     * extras are carried over, and a null class is ignored.
     */
    public static void launch(Activity activity, Class<?> cls, Bundle bundle) {
        if (cls == null) {
            return;
        }
        Intent intent = new Intent(activity, cls);
        intent.setData(activity.getIntent().getData());
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        ActivityCompat.startActivity(activity, intent, null);
    }

    public static void listen(Activity activity, Class<?> cls, int requestCode) {
        listen(activity, cls, requestCode, null);
    }
    /**
     * Like launch, but the result comes back to the Activity's onActivityResult under requestCode.
     */
    public static void listen(Activity activity, Class<?> cls, int requestCode, Bundle bundle) {
        if (cls == null) {
            return;
        }
        Intent intent = new Intent(activity, cls);
        intent.setData(activity.getIntent().getData());
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    /**
     * Opens an SMS composer addressed through an "sms:" Uri. The "sms_body" extra is added only
     * when text is non-null. No exception is caught if no app handles the intent.
     */
    public static void send_sms(Context context, String destination, String text) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setData(Uri.parse("sms:" + destination));

        if (text != null) {
            smsIntent.putExtra("sms_body", text);
        }

        context.startActivity(smsIntent);
    }

    /**
     * Sends mail through the system chooser with one recipient. The body is parsed as HTML into a
     * Spanned: FROM_HTML_MODE_COMPACT from API 24 (N) on, the single-argument fromHtml below it.
     */
    public static void send_email(Context context, String email, String body, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                email
        });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) {
            Spanned text = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(body, Html.FROM_HTML_MODE_COMPACT)
                    : Html.fromHtml(body);
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        try {
            context.startActivity(Intent.createChooser(intent, "Kirim email..."));
        } catch (ActivityNotFoundException ex) {
            // The warning needs an Activity. With any other Context the failure passes silently.
            if (context instanceof Activity) {
                info((Activity)context, false, "Tidak ada email clients terinstall.");
            }
        }
    }

    public static boolean send_fb(Context context, String url, String desc) {
        String text = url;
        boolean success = true;
        try {
            send_via_intent(context, "com.facebook.katana", desc, text);
        } catch (PackageManager.NameNotFoundException nnf) {
            try {
                open_url(context, "https://www.facebook.com/sharer/sharer.php?u="+
                   URLEncoder.encode(url, "UTF-8"));
            } catch (UnsupportedEncodingException uee) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Same two-step strategy as send_fb, with a tweet-intent URL as the web fallback. The URL
     * alone is the tweet text; desc reaches only the app path, as the subject.
     */
    public static boolean send_tw(Context context, String url, String desc) {
        String text = url;
        boolean success = true;
        try {
            send_via_intent(context, "com.twitter", desc, text);
        } catch (PackageManager.NameNotFoundException nnf) {
            try {
                open_url(context, "https://twitter.com/intent/tweet?text="+
                        URLEncoder.encode(url, "UTF-8"));
            } catch (UnsupportedEncodingException uee) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Same two-step strategy as send_fb, using a web share URL when the app package cannot be
     * resolved.
     */
    public static boolean send_gp(Context context, String url, String desc) {
        String text = url;
        boolean success = true;
        try {
            send_via_intent(context, "com.google.android.apps.plus", desc, text);
        } catch (PackageManager.NameNotFoundException nnf) {
            try {
                open_url(context, "https://plus.google.com/share?url="+
                        URLEncoder.encode(url, "UTF-8"));
            } catch (UnsupportedEncodingException uee) {
                success = false;
            }
        }
        return success;
    }

    /**
     * App-only share with no web fallback: returns false when the app cannot be resolved. The
     * parameters are (text, desc), the reverse of send_telegram's (desc, text).
     */
    public static boolean send_wa(Context context, String text, String desc) {
        boolean success = true;
        try {
            send_via_intent(context, "com.whatsapp", desc, text);
        } catch (PackageManager.NameNotFoundException nnf) {
            success = false;
        }
        return success;
    }

    /**
     * App-only share like send_wa, but with the parameters in (desc, text) order.
     */
    public static boolean send_telegram(Context context, String desc, String text) {
        boolean success = true;
        try {
            send_via_intent(context, "org.telegram.messenger", desc, text);
        } catch (PackageManager.NameNotFoundException nnf) {
            success = false;
        }
        return success;
    }

    /**
     * Plain-text share through the system chooser. FLAG_ACTIVITY_NO_HISTORY keeps the chosen share
     * activity out of the back stack once the user leaves it.
     */
    public static void send_general(Activity activity, String text, String desc, String title) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, desc);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(sendIntent, title));
    }

    /**
     * Shares a bitmap as JPEG together with subject and text. attachImage decides whether the
     * image actually gets attached.
     */
    public static void send_image(Activity activity, android.graphics.Bitmap bmp, String desc, String title, String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/jpeg");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, desc);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent = attachImage(activity, bmp, sendIntent);
        activity.startActivity(Intent.createChooser(sendIntent, title));
    }
    /**
     * Inserts a new image entry into external MediaStore, writes the bitmap into it as JPEG at
     * quality 100, and attaches its Uri with read permission. Any exception is only logged, when
     * logging is enabled, and the intent goes out without an image. The inserted entry stays in
     * the media store after sharing.
     */
    private static Intent attachImage(Activity activity, android.graphics.Bitmap bmp, Intent shareIntent) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        OutputStream outstream;
        try {
            outstream = activity.getContentResolver().openOutputStream(uri);
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, outstream);
            outstream.close();
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            if (ApiConfig.isLoggable()) {
                Log.e("SHARE_IMG", e.getMessage(), e);
            }
        }
        return shareIntent;
    }

    /**
     * Sends text to one specific app through a chooser. If packageName is not installed exactly,
     * it takes the first share target whose activity class name contains packageName; for example,
     * "com.twitter" would match an activity under "com.twitter.android". desc must be non-null; an
     * empty desc sets no subject. NameNotFoundException tells callers to use their fallback.
     */
    private static void send_via_intent(Context context,
                                        String packageName,
                                        String desc,
                                        String text)
            throws PackageManager.NameNotFoundException
    {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");

        if (!desc.isEmpty()) {
            share.putExtra(android.content.Intent.EXTRA_SUBJECT, desc);
        }
        share.putExtra(android.content.Intent.EXTRA_TEXT, text);

        PackageManager pm = context.getPackageManager();
        try {
            // Only the thrown exception matters here; the returned package info is ignored.
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // Not installed under that name: look for a share target whose activity matches it
            String found = null;
            List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
            for (final ResolveInfo app : resInfo) {
                if (app.activityInfo.name.contains(packageName)) {
                    found = app.activityInfo.applicationInfo.packageName;
                    break;
                }
            }
            packageName = found;
        }

        // Null only when the exact lookup failed and no share activity matched.
        if (packageName == null) {
            throw new PackageManager.NameNotFoundException();
        }
        // setPackage limits the chooser to activities of that one package.
        share.setPackage(packageName);

        context.startActivity(Intent.createChooser(share, "Kirim dengan:"));
    }

    /**
     * Requests a saved credential for the three social account types or a password login, with an
     * ID token. Auto sign-in is disabled first, so the request does not sign the user in silently.
     * Only a resolvable outcome is acted on: it opens the picker, whose result comes back to
     * onActivityResult as RC_SMARTLOCK_RETRIEVE. Direct success and other errors produce no effect
     * here.
     */
    public static void smartLockRetrieve(final Activity activity) {
        CredentialsClient client = Credentials.getClient(activity);
        client.disableAutoSignIn();
        client.request(new CredentialRequest.Builder()
                .setAccountTypes(
                        SmartLockProvider.FACEBOOK,
                        SmartLockProvider.GOOGLE,
                        SmartLockProvider.BEBASBAYAR
                )
                .setIdTokenRequested(true)
                .setPasswordLoginSupported(true)
                .setCredentialPickerConfig(new CredentialPickerConfig.Builder()
                        .setPrompt(CredentialPickerConfig.Prompt.CONTINUE)
                        .build())
        .build())
        .addOnCompleteListener(new OnCompleteListener<CredentialRequestResponse>() {
            @Override
            public void onComplete(@NonNull Task<CredentialRequestResponse> task) {
                Exception ex = task.getException();
                // A completed task without an exception, or with a non-resolvable one, falls
                // through and is dropped. A SendIntentException is swallowed as well.
                if (ex instanceof ResolvableApiException) {

                    ResolvableApiException resolvable = (ResolvableApiException) ex;
                    try {
                        resolvable.startResolutionForResult(activity,
                                SmartLockProvider.RC_SMARTLOCK_RETRIEVE);
                    } catch (IntentSender.SendIntentException e) {
                    }
                }
            }
        });
    }

    /**
     * Builds a Smart Lock credential keyed by ident. A null or empty password makes it a social
     * credential with sosmed as the account type; otherwise it is a password credential. Exactly
     * one of account type or password is set. The profile picture is set only for a non-empty URL.
     */
    public static Credential buildCredential(String sosmed, String ident, String password,
                                             String name, String profile_img_url) {
        Credential.Builder builder = new Credential.Builder(ident)
                .setName(name);

        if (password == null || password.isEmpty()) {
            builder.setAccountType(sosmed);
        } else {
            builder.setPassword(password);
        }

        if (profile_img_url != null && !profile_img_url.isEmpty()) {
            Uri profile = Uri.parse(profile_img_url);
            builder.setProfilePictureUri(profile);
        }

        return builder.build();
    }

    /**
     * Convenience overload: builds the credential with buildCredential, then saves it.
     */
    public static void smartlockSave(Activity activity,
                                     String sosmed, String ident, String password,
                                     String name, String profile_img_url,
                                     BBCallback callback) {
        smartlockSave(activity, buildCredential(sosmed, ident, password, name, profile_img_url), callback);
    }
    /**
     * Saves with forceEnableSaveDialog. A resolvable result opens the save confirmation UI, whose
     * outcome goes to onActivityResult as RC_SMARTLOCK_SAVE without calling callback. Every other
     * outcome calls callback with OK or ERROR as the request code and null data.
     */
    public static void smartlockSave(final Activity activity,
                                     Credential credential,
                                     final BBCallback callback) {
        CredentialsClient client = Credentials.getClient(activity,
                new CredentialsOptions.Builder().forceEnableSaveDialog().build());
        client.disableAutoSignIn();

        client.save(credential)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    Exception ex = task.getException();
                    if (ex instanceof ResolvableApiException) {

                        ResolvableApiException resolvable = (ResolvableApiException) ex;
                        try {
                            resolvable.startResolutionForResult(activity,
                                    SmartLockProvider.RC_SMARTLOCK_SAVE);
                        } catch (IntentSender.SendIntentException e) {
                        }
                    } else {
                        if (callback != null) {
                            callback.do_callback(task.isSuccessful() ? OK : ERROR, null);
                        }
                    }
                }
            });
    }
    /**
     * Fire-and-forget: the returned task is not observed, so a failed delete goes unnoticed.
     */
    public static void smartlockDelete(Activity activity, Credential credential) {
        CredentialsClient client = Credentials.getClient(activity);
        client.delete(credential);
    }

    public static void copy(Context context, String text) {
        copy(context, text, context.getString(R.string.info_text_copied));
    }
    /**
     * Puts plain text on the clipboard under the label "TEXT:COPY". The confirmation toast appears
     * only when context is an Activity.
     */
    public static void copy(Context context, String text, String desc) {
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("TEXT:COPY", text);
        clipboard.setPrimaryClip(clip);
        if (context instanceof Activity) {
            toast((Activity)context, desc);
        }
    }

    /**
     * Switches push topics from logged to unlogged, then clears the app and data sessions. If
     * purge is true, it restarts at MainActivityLogin. ConfigSession is read but never cleared, so
     * configuration survives logout.
     */
    public static void logout(Activity activity, boolean purge) {
        FirebaseHelper.subscribeTopics(FirebaseHelper.TOPIC_UNLOGGED);
        FirebaseHelper.unsubscribeTopics(FirebaseHelper.TOPIC_LOGGED);

        AppSession appSession = new AppSession(activity);
        String merchant = appSession.retrieve("prop:app:merchantid");
        ConfigSession configSession = new ConfigSession(activity);
        String default_merchant = configSession.retrieve("prop:conf:app:defid");
        // Reads the merchant id before appSession.clear() below. For any merchant other than the
        // configured default, sendFCMRegId is called with that id.
        if (!merchant.equals(default_merchant)) {
            FirebaseHelper.sendFCMRegId(activity, merchant);
        }

        // Mirrors the subscription choice in runAllServices: level "101" drops the personal topic,
        // any other level drops the premium topic.
        if (appSession.retrieve("prop:app:level").equals("101")) {
            FirebaseHelper.unsubscribeTopics(FirebaseHelper.TOPIC_PERSONAL);
        } else {
            FirebaseHelper.unsubscribeTopics(FirebaseHelper.TOPIC_PREMIUM);
        }

        // Clearing must come after every retrieve above, because those reads depend on the session
        // still holding its values.
        appSession.clear();

        //DataSession
        DataSession dataSession = new DataSession(activity);
        dataSession.clear();

        // Without purge, the caller stays on the current screen and must navigate away itself.
        if (purge) {
            purge(activity, MainActivityLogin.class);
        }
    }

    public static void reload(Activity activity) {
        reload(activity, null);
    }
    /**
     * Restarts the current activity with its own intent, after merging in the extras. An empty
     * Bundle adds nothing, so reload(activity) restarts with the existing extras. The activity is
     * finished before the same intent is started again.
     */
    public static void reload(Activity activity, Bundle bundle) {
        Intent intent = activity.getIntent();
        if (bundle != null) {
            intent.putExtras(bundle);
        } else {
            intent.putExtras(new Bundle());
        }
        activity.finish();
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        activity.startActivity(intent);
    }

    /**
     * Chooses the screen to open. The login screen is used when the session is invalid and no
     * social login is recorded; otherwise LockActivity when the session is locked; otherwise def.
     * Example: invalid session with a recorded social login and no lock gives def.
     */
    public static Class<? extends Activity> sessionSelector(Context context, Class<? extends Activity> def) {
        AppSession appSession = new AppSession(context);
        if (!appSession.isSessionValid()
                && appSession.retrieve("prop:app:logged:sosmed").isEmpty()) {
            def = MainActivityLogin.class;
        } else if (appSession.isLocked()) {
            def = LockActivity.class;
        }
        return def;
    }

    public static Class<? extends Activity> getMainEntryPointClass() {
        return IntroActivity.class;
    }

    /**
     * Fills AppSession with a fixed dummy profile, overwriting existing values, in every
     * environment except 2.
     */
    public static void runDummyAccount(Context context) {
        if (ApiConfig.getEnvironment() != 2) {
            AppSession appSession = new AppSession(context);
            appSession.store("prop:app:merchantid", "12006");
            appSession.store("prop:app:merchantpin", "121212");
            appSession.store("prop:app:balance", "0");
            appSession.store("prop:app:ownername", "DUMMY");
            appSession.store("prop:app:handphone", "08123456789");
            appSession.store("prop:app:email", "dummy@mail.example");
            appSession.store("prop:app:level", "101");
        }
    }

    /**
     * Refreshes menus and push topics for the current login state. The public and promo topics are
     * always subscribed. The logged/unlogged test matches sessionSelector. For logged-in users it
     * also picks the personal or premium topic by level and starts BBTemporaryDataService, passing
     * ign_cache on as "ign:cache".
     */
    public static void runAllServices(Context context, boolean ign_cache) {
        MenuConfig.renewMenu(context);

        AppSession appSession = new AppSession(context);
        //NOTE: SUBSCRIBE PUBLIC TOPIC
        FirebaseHelper.subscribeTopics(FirebaseHelper.TOPIC_PUBLIC);
        FirebaseHelper.subscribeTopics(FirebaseHelper.TOPIC_PROMO);
        if (!appSession.isSessionValid() && appSession.retrieve("prop:app:logged:sosmed").isEmpty()) {
            FirebaseHelper.subscribeTopics(FirebaseHelper.TOPIC_UNLOGGED);
            FirebaseHelper.unsubscribeTopics(FirebaseHelper.TOPIC_LOGGED);
        } else {
            FirebaseHelper.subscribeTopics(FirebaseHelper.TOPIC_LOGGED);
            FirebaseHelper.unsubscribeTopics(FirebaseHelper.TOPIC_UNLOGGED);

            // Level "101" subscribes the personal topic and any other level the premium one;
            // logout unsubscribes along the same split.
            if (appSession.retrieve("prop:app:level").equals("101")) {
                FirebaseHelper.subscribeTopics(FirebaseHelper.TOPIC_PERSONAL);
            } else {
                FirebaseHelper.subscribeTopics(FirebaseHelper.TOPIC_PREMIUM);
            }

            //NOTE: Menjalan Temporary Data Service
            Intent bbTempData = new Intent(context, BBTemporaryDataService.class);
            bbTempData.putExtra("ign:cache", ign_cache);
            context.startService(bbTempData);
        }
    }

    /**
     * Uses instanceof, so subclasses of these four activities count as entry points too.
     */
    public static boolean isEntryPoint(Activity activity) {
        return activity instanceof HomeActivitySC
                || activity instanceof LockActivity
                || activity instanceof MainActivity
                || activity instanceof IntroActivity;
    }

    /**
     * Offers ways to save a receipt: Bluetooth print (only with privilege "7001"), screenshot, or
     * PDF download. The privilege string is colon-separated, e.g. "7001:8002" gives ["7001",
     * "8002"]. The file name is the app name plus "-Struk-" plus trxid, with "0" used when trxid
     * is empty.
     */
    public static void download_struk(final Activity activity, String trxid, final String struk) {
        AppSession appSession = new AppSession(activity);
        // An empty privilege string splits into [""], so no privilege matches and printing stays
        // hidden.
        final List<String> privileges = Arrays.asList(Var.toString(appSession.retrieve("prop:app:privilege"), "").split(":"));

        final String filename = new StringBuilder()
                .append(activity.getString(R.string.app_name))
                .append("-Struk-")
                .append(trxid.isEmpty() ? "0" : trxid)
                .toString();

        //generate ServiceMessage PDF_STREAM
        final ServiceMessage sm = new ServiceMessage("pdf_stream", Var.toInt(trxid, (int)System.currentTimeMillis()));
        // sm is keyed by trxid parsed as an int, or by the current time truncated to int, which
        // may be negative, when parsing fails. Its data is a favicon image tag followed by the
        // receipt HTML, URL-encoded as UTF-8. The catch cannot trigger, since UTF-8 is always
        // supported.
        try {
            ConfigSession configSession = new ConfigSession(activity);
            String formatstruk = "<img style='height: 40px;' src='" + configSession.retrieveMap("prop:conf:url", "favicon") + "' />"
                    + MessageParser.formatStrukHtml(struk);
            sm.setData(URLEncoder.encode(formatstruk, "UTF-8"));
        } catch (UnsupportedEncodingException e) {

        }

        ArrayList<DialogPlusOption> array = new ArrayList<>();
        // The option order depends on this flag: with printing the positions are 0 print, 1
        // screenshot, 2 PDF; without it they are 0 screenshot, 1 PDF. The click handler below
        // relies on this order.
        final boolean print_enable = privileges.contains("7001");
        if (print_enable) {
            DialogPlusOption dplo_print = new DialogPlusOption(activity.getString(R.string.btn_print), R.drawable.ic_fi_print_bt);
            dplo_print.setSubtext(activity.getString(R.string.transaction_print_bt));
            array.add(dplo_print);
        }

        DialogPlusOption dplo_screenshot = new DialogPlusOption(activity.getString(R.string.btn_screenshot), R.drawable.ic_fi_screen_shot);
        dplo_screenshot.setSubtext(activity.getString(R.string.transaction_screen_shot));
        array.add(dplo_screenshot);
        DialogPlusOption dplo_pdf = new DialogPlusOption(activity.getString(R.string.btn_save_pdf), R.drawable.ic_fi_save_pdf);
        dplo_pdf.setSubtext(activity.getString(R.string.transaction_save_pdf));
        array.add(dplo_pdf);

        Affinity.option(activity, R.string.label_invoice_saving, array, new OnItemClickListener() {
            public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                // PrintingActivity receives the receipt with every double quote removed.
                if (position == 0 && print_enable) {
                    Affinity.launch(activity, PrintingActivity.class, PrintingActivity.getBundle(struk.replace("\"", "")));
                    dialog.dismiss();
                } else if ((print_enable && position == 1) || (!print_enable && position == 0)) {
                    // The screenshot is taken 500 ms after the dismiss, giving the dialog time to
                    // leave the screen before the capture.
                    dialog.dismiss();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Imagery.screenShot(activity, filename);
                        }
                    }, 500);
                } else {
                    // Any remaining position is the PDF option, handed to the download service
                    // with a ".pdf" file name.
                    Affinity.send_service(activity, sm, filename + ".pdf");
                    dialog.dismiss();
                }
            }
        });
    }
    /**
     * Starts BBDownloadManager with the file name under "file:name:tag" and the serialized message
     * under "service:message:tag", then toasts the file name. The service does the actual
     * download.
     */
    public static void send_service(Activity activity, ServiceMessage message, String filename) {
        Bundle data = new Bundle();
        data.putString("file:name:tag", filename);
        data.putSerializable("service:message:tag", message);

        Intent bbDM = new Intent(activity, BBDownloadManager.class);
        bbDM.putExtras(data);
        activity.startService(bbDM);

        Affinity.toast(activity,
                activity.getString(R.string.info_download_started, filename));
    }
    /**
     * Same hand-off as send_service, plus the URL under "url:tag". The message has an empty action
     * name and an id taken from the current time truncated to int.
     */
    public static void download_file(Activity activity, String filename, String url) {
        Bundle data = new Bundle();
        ServiceMessage service_message = new ServiceMessage("", (int) System.currentTimeMillis());
        data.putString("file:name:tag", filename);
        data.putString("url:tag", url);
        data.putSerializable("service:message:tag", service_message);

        Intent bbDM = new Intent(activity, BBDownloadManager.class);
        bbDM.putExtras(data);
        activity.startService(bbDM);

        Affinity.toast(activity,
                activity.getString(R.string.info_download_started, filename));
    }

    /**
     * Devices whose manufacturer, brand, product or model contains the stock_set_badge token,
     * case-insensitively, get the count through BBBadgeIntentService. All others use
     * ShortcutBadger.applyCount.
     */
    public static void setBadge(Context context, int count) {
        String stock_set_badge = "xiaomi";
        boolean mannualBadge = Build.MANUFACTURER.toLowerCase().contains(stock_set_badge) ||
                Build.BRAND.toLowerCase().contains(stock_set_badge) ||
                Build.PRODUCT.toLowerCase().contains(stock_set_badge) ||
                Build.MODEL.toLowerCase().contains(stock_set_badge);
        if (mannualBadge) {
            context.startService(new Intent(context, BBBadgeIntentService.class).putExtra("badgeCount", count));
            return;
        }
        ShortcutBadger.applyCount(context, count);
    }

    public static String getAssetContent(Context context, String file) {
        return getAssetContent(context, file, "");
    }
    /**
     * Reads an asset as UTF-8, line by line, dropping line terminators and appending sep after
     * every line, including the last. Example: "a\nb" with sep "\n" gives "a\nb\n"; with the
     * default "" it gives "ab". An IOException returns what was read so far, or "" if opening
     * failed; the reader is closed in any case.
     */
    public static String getAssetContent(Context context, String file, String sep) {
        BufferedReader reader = null;
        String content = "";
        try{
            reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(file), "UTF-8")
            );
            String line = reader.readLine();
            while (line != null){
                content = content + line + sep;
                line = reader.readLine();
            }
        } catch(IOException e) {

        } finally{
            if (reader != null) {
                try {
                    reader.close();
                } catch(IOException e) {
                }
            }
        }

        return content;
    }

    /**
     * Builds a Firebase Dynamic Link for url and opens a share chooser with it. The short link is
     * used when shortening succeeds, the long link otherwise. The Activity is held only weakly, so
     * a pending task does not keep a finished Activity alive; if it is already collected, nothing
     * happens.
     */
    public static class send_dynamic_link_async extends AsyncTask<Void, Void, Void> {
        private WeakReference<Activity> activityRef;
        private String url;
        private String subject;
        private String chooser_title;

        private String title;
        private String desc;
        private String imgUrl;

        public send_dynamic_link_async(Activity activity, String url, String subject, String chooser_title,
                                       String title, String desc, String imgUrl) {
            this.activityRef = new WeakReference<Activity>(activity);
            this.url = url;
            this.subject = subject;
            this.chooser_title = chooser_title;
            this.title = title;
            this.desc = desc;
            this.imgUrl = imgUrl;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Resolved once. If the Activity is still alive now, the completion listener below
            // uses this same reference later.
            final Activity activity = activityRef.get();
            if (activity != null) {
                // Toasts must be shown on the UI thread, while doInBackground runs on a worker
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast(activity, "Sedang menyiapkan link Anda");
                    }
                });

                final Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                share.putExtra(Intent.EXTRA_SUBJECT, subject);

                // The link carries social preview tags (title, description, image) and an Android
                // minimum version of 66.
                DynamicLink.Builder dlb = FirebaseDynamicLinks.getInstance().createDynamicLink()
                        .setLink(Uri.parse(url))
                        .setDynamicLinkDomain("links.payapp.example")
                        .setAndroidParameters(new DynamicLink.AndroidParameters.Builder()
                            .setMinimumVersion(66)
                            .build())
                        .setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder()
                            .setTitle(title)
                            .setDescription(desc)
                            .setImageUrl(Uri.parse(imgUrl))
                            .build());

                // Kept for the listener, which builds the long, unshortened link from it if
                // shortening fails.
                final DynamicLink.Builder final_builder = dlb;
                // doInBackground returns right after starting this request. The chooser opens
                // later, from the completion listener.
                dlb.buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
                    .addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                        @Override
                        public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                            if (task.isSuccessful()) {
                                // Short link created
                                share.putExtra(Intent.EXTRA_TEXT, task.getResult().getShortLink().toString());
                            } else {
                                // Fall back to the long link
                                share.putExtra(Intent.EXTRA_TEXT, final_builder.buildDynamicLink().getUri().toString());
                            }

                            // Reached on both success and failure, so a link is always shared in
                            // either form.
                            activity.startActivity(Intent.createChooser(share, chooser_title));
                        }
                    });
            }

            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isPermissionGranted(Activity activity, String permission) {
        return ActivityCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_GRANTED;
    }
}
