/*
 * Shows a push-notification popup built from intent extras keyed by FirebaseProcessor constants.
 * When a display type is present, onCreate first logs a "visit_push_notif" analytics event with
 * the payload and the stored merchant id. It then branches on the type: popup and important render
 * the message HTML in a WebView, flash does the same and closes itself after a countdown, and ads
 * loads a page URL. Any other type, or a payload missing its type or content, finishes the
 * activity at once. Dismissing routes to an in-app screen derived from the KEY_URL_TO path, and
 * the WebView, indicator and timer are fields so lifecycle callbacks can pause, resume and tear
 * them down.
 */
package com.bm.sc.bebasbayar.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.handler.FirebaseProcessor;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.FirebaseHelper;
import com.bm.sc.bebasbayar.setting.MenuConfig;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.MainActivityLogin;
import com.bm.sc.util.common.Var;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FCMPopupActivity  extends AppCompatActivity implements View.OnClickListener {

    /**
     * Loading indicator shown between page start and page finish. onDestroy nulls it, which is why
     * the WebViewClient callbacks check it for null.
     */
    private AVLoadingIndicatorView progressUrl;
    private WebView web;
    /**
     * Created only for the flash type. onDestroy cancels it so its finish callback cannot run
     * after destruction.
     */
    private CountDownTimer timer;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fcm_popup);

        Bundle bundle     = getIntent().getExtras();
        // Each getString here passes "" as its default, so a missing key is logged as an empty
        // string rather than null.
        if(bundle != null && !bundle.getString(FirebaseProcessor.KEY_DISPLAY_TYPE, "").isEmpty()) {
            AppSession appSession     = new AppSession(this);

            HashMap<String, String> pusDatalog = new HashMap<>();
            pusDatalog.put("subject", bundle.getString(FirebaseProcessor.KEY_TITLE, ""));
            pusDatalog.put("id_outlet",appSession.retrieve("prop:app:merchantid"));
            pusDatalog.put(FirebaseProcessor.KEY_DISPLAY_TYPE,bundle.getString(FirebaseProcessor.KEY_DISPLAY_TYPE,""));
            pusDatalog.put(FirebaseProcessor.KEY_IMAGE_URL,bundle.getString(FirebaseProcessor.KEY_IMAGE_URL,""));
            pusDatalog.put(FirebaseProcessor.KEY_MESSAGE,bundle.getString(FirebaseProcessor.KEY_MESSAGE,""));
            pusDatalog.put(FirebaseProcessor.KEY_PAGE_URL,bundle.getString(FirebaseProcessor.KEY_PAGE_URL,""));
            pusDatalog.put(FirebaseProcessor.KEY_URL_TO,bundle.getString(FirebaseProcessor.KEY_URL_TO,""));
            pusDatalog.put(FirebaseProcessor.KEY_COMMAND, bundle.getString(FirebaseProcessor.KEY_COMMAND,""));
            pusDatalog.put(FirebaseProcessor.KEY_UNREAD_MAIL, bundle.getString(FirebaseProcessor.KEY_UNREAD_MAIL,""));
            pusDatalog.put(FirebaseProcessor.KEY_BALANCE, bundle.getString(FirebaseProcessor.KEY_BALANCE,""));

            FirebaseHelper.sendLogEvent(this,"visit_push_notif",pusDatalog);
        }

        findViewById(R.id.fcmp_dismiss).setOnClickListener(this);
        progressUrl  = (AVLoadingIndicatorView) findViewById(R.id.fcmp_loading);
        web          = (WebView)findViewById(R.id.fcmp_content);
        web.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if(progressUrl != null) {
                    progressUrl.smoothToShow();
                }
            }
            public void onPageFinished(WebView view, String url) {
                if(progressUrl != null) {
                    progressUrl.smoothToHide();
                    // The dismiss button is enabled here once a page load finishes, and only while
                    // the indicator still exists.
                    findViewById(R.id.fcmp_dismiss).setEnabled(true);
                }
            }
            // Defers to WebViewClient's default SSL error handling.
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the failed page with a short inline red error message instead of the
                // WebView's own error page.
                String summary = "<font color='red'><b>Mohon maaf, terjadi kesalahan!</b></font>";
                web.loadDataWithBaseURL("", summary, "text/html", "UTF-8", "");
            }
            @TargetApi(android.os.Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                if (req.isForMainFrame()) {
                    onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url != null && url.startsWith("http://")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    return false;
                }
            }
        });
        web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        web.getSettings().setJavaScriptEnabled(true);
        // On API 21+ this sets compatibility mixed-content mode, so pages served over HTTPS can
        // load some HTTP sub-resources.
        _allowMixedContent();

        bundle     = getIntent().getExtras();
        if(bundle != null) {
            if(!bundle.isEmpty()) {
                String title        = Var.toString(bundle.getString(FirebaseProcessor.KEY_TITLE),"");
                String message      = Var.toString(bundle.getString(FirebaseProcessor.KEY_MESSAGE),"");
                String type         = Var.toString(bundle.getString(FirebaseProcessor.KEY_DISPLAY_TYPE),"");
                String pageUrl      = Var.toString(bundle.getString(FirebaseProcessor.KEY_PAGE_URL),"");
                // For example, type "popup" with both message and pageUrl empty finishes, and an
                // empty type finishes whatever the content.
                if((message.isEmpty() && pageUrl.isEmpty()) || type.isEmpty()) {
                    finish();
                } else {
                    // getIntent returns the same intent each time, so clearing these extras means
                    // a later read of its extras finds empty values. KEY_URL_TO is left in place
                    // because onClick still needs it.
                    getIntent().putExtra(FirebaseProcessor.KEY_MESSAGE, "");
                    getIntent().putExtra(FirebaseProcessor.KEY_TITLE, "");
                    getIntent().putExtra(FirebaseProcessor.KEY_DISPLAY_TYPE, "");
                    getIntent().putExtra(FirebaseProcessor.KEY_PAGE_URL, "");

                    TextView popup_title = (TextView) findViewById(R.id.fcmp_title);
                    popup_title.setText(title);

                    if (type.equalsIgnoreCase(FirebaseProcessor.TYPE_POPUP) || type.equalsIgnoreCase(FirebaseProcessor.TYPE_IMPORTANT)) {
                        web.loadDataWithBaseURL("", message, "text/html", "UTF-8", "");
                    } else if(type.equalsIgnoreCase(FirebaseProcessor.TYPE_FLASH)) {
                        web.loadDataWithBaseURL("", message, "text/html", "UTF-8", "");
                        final TextView popup_dismiss = (TextView)findViewById(R.id.fcmp_auto_dismiss);
                        popup_dismiss.setVisibility(View.VISIBLE);
                        // The countdown runs 10000 ms with 1000 ms ticks. Integer division turns
                        // the remaining time into whole seconds, so 4500 ms shows 4.
                        timer = new CountDownTimer(10000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                popup_dismiss.setText("Pesan ini akan tertutup dalam waktu: " + (millisUntilFinished / 1000));
                            }
                            @Override
                            public void onFinish() {
                                FCMPopupActivity.this.finish();
                            }
                        };
                        timer.start();
                    } else if(type .equalsIgnoreCase(FirebaseProcessor.TYPE_ADS) && !pageUrl.isEmpty()) {
                        web.loadUrl(pageUrl);
                    } else {
                        Log.e(getClass().getName(), bundle.toString());
                        finish();
                    }
                }
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.fcmp_dismiss) {
            Bundle bundle        = getIntent().getExtras();
            // Example: "/a/b/c" loses its leading slash to become "a/b/c", which splits into sub1
            // "a", sub2 "b" and sub3 "c". Absent segments take the "" default, and an empty url
            // gives sub1 "".
            String url           = bundle.getString(FirebaseProcessor.KEY_URL_TO, "");
            Bundle commandBundle = null;
            if (!url.equals("") && url.substring(0, 1).equals("/")) {
                url = url.substring(1);
            }

            // The menu is renewed first, so pathSelector consults current menu data.
            if (MenuConfig.needRenew()) {
                MenuConfig.renewMenu(this);
            }

            String[] urlArray = url.split("/");

            String sub1 = Var.getIgnoreBound(urlArray, 0, "");
            String sub2 = Var.getIgnoreBound(urlArray, 1, "");
            String sub3 = Var.getIgnoreBound(urlArray, 2, "");

            commandBundle = new Bundle();
            // pathSelector receives commandBundle so it can add extras for the chosen screen.
            // Affinity.sessionSelector may then substitute a different class based on session
            // state.
            Class activityClass = MenuConfig.pathSelector(sub1, sub2, sub3, commandBundle);
            activityClass = Affinity.sessionSelector(this, activityClass);


            // When session selection yields the login screen, HomeActivitySC is passed to purge
            // without the command bundle. Otherwise the stripped url travels in the bundle as
            // "command".
            if (activityClass == MainActivityLogin.class) {
                Affinity.purge(this, HomeActivitySC.class);
            } else {
                commandBundle.putString("command", url);
                Affinity.purge(this, activityClass, commandBundle);
            }
        } else {
            // Clicks on any other view just close the popup. The dismiss branch above does not
            // call finish here.
            this.finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Forwards the activity's pause and resume to the WebView so it pauses and resumes its own
        // processing in step.
        if (web != null) {
            web.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (web != null) {
            web.onResume();
        }
    }

    /**
     * Teardown order: cancel the timer, hide and drop the indicator, then blank, stop and destroy
     * the WebView, with super.onDestroy last.
     */
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if(progressUrl != null) {
            progressUrl.smoothToHide();
        }
        progressUrl = null;

        if (web != null) {
            web.removeAllViews();

            if(web != null) {
                web.clearHistory();
                web.clearCache(true);
                // Loading a blank page before destroy clears the content the WebView was showing.
                web.loadUrl("about:blank");
                _freeWebviewMemory();
                web.stopLoading();
                web.setWebChromeClient(null);
                web.setWebViewClient(null);
                web.destroy();
                web = null;
            }
        }
        super.onDestroy();
    }

    private void _freeWebviewMemory() {
        // freeMemory is called only on API levels below 19.
        if (Build.VERSION.SDK_INT < 19) {
            web.freeMemory();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void _allowMixedContent() {
        if (Build.VERSION.SDK_INT >= 21) {
            web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

}
