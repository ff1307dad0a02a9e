package com.bm.sc.bebasbayar.ui.fragment.cash;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.common.Var;
import com.wang.avi.AVLoadingIndicatorView;

public class InvoiceHelpFragment extends BaseDialogFragment  {

    /**
     * Shown while a page loads and set to null in onDestroy, which is why each client callback
     * checks it for null first.
     */
    private AVLoadingIndicatorView progressUrl;
    private WebView web;

    @Override
    protected int getLayoutResource() {
        // The layout is a shared popup, so onViewCreated hides its dismiss and title holders and
        // keeps only the loading indicator and content WebView.
        return R.layout.activity_fcm_popup;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.fcmp_dismiss_holder).setVisibility(View.GONE);
        view.findViewById(R.id.fcmp_title_holder).setVisibility(View.GONE);

        progressUrl = (AVLoadingIndicatorView) view.findViewById(R.id.fcmp_loading);
        web = (WebView) view.findViewById(R.id.fcmp_content);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (progressUrl != null) {
                    progressUrl.smoothToShow();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressUrl != null) {
                    progressUrl.smoothToHide();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The handler is neither proceeded nor cancelled here; it goes with the error to
                // Affinity.confirmInsecureSSL, which is left to settle it.
                Affinity.confirmInsecureSSL(getActivity(), handler, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Whatever page failed is replaced by a fixed red error snippet, loaded with empty
                // base and history URLs.
                web.loadDataWithBaseURL("", "<font color='red'><b>Mohon maaf, terjadi kesalahan!</b></font>", "text/html", "UTF-8", "");
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                if (req.isForMainFrame()) {
                    // Subresource failures such as an image or script are ignored, so only a
                    // failed main page swaps in the error snippet.
                    onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null || !url.startsWith("http://")) {
                    return false;
                } else {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
            }
        });
        web.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        web.getSettings().setJavaScriptEnabled(true);
        // Must run after web is assigned, since the helper reads the field.
        _allowMixedContent();

        // The default key; it is replaced only when the fragment's tag equals the exact string on
        // the next line.
        String confPromo = "bb_panduan_qrcode_payment";
        if (getTag().equals("Cara pakai Poin BebasBayar")) {
            confPromo = "bb_panduan_reward_point";
        }

        // The fetch reports back through a callback, and only that callback starts loading the
        // page.
        ApiConfig.fetchConfig(getActivity(), R.xml.pages_promo_config, confPromo, new BBCallback<String>(){
            @Override
            public void do_callback(int code, String value) {
                // A value that reads as "null" in any case is skipped, with "null" also given as
                // the fallback, so the WebView stays blank with no URL.
                if (!Var.toString(value, "null").equalsIgnoreCase("null")) {
                    web.loadUrl(value);
                }
            }
        });
    }

    /**
     * The annotation only covers the API-level lint check; the runtime check below keeps older
     * devices from calling setMixedContentMode.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void _allowMixedContent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    /**
     * freeMemory is called only below API 19; newer devices skip it.
     */
    private void _freeWebviewMemory() {
        if (Build.VERSION.SDK_INT < 19) {
            web.freeMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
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

    @Override
    public void onDestroy() {
        // Teardown order: the indicator is hidden and its field nulled so late client callbacks
        // skip it, then the WebView is cleared, blanked, stopped, detached from its clients so no
        // more callbacks reach this fragment, destroyed and nulled.
        if (progressUrl != null) {
            progressUrl.smoothToHide();
        }
        progressUrl = null;
        if (web != null) {
            web.removeAllViews();
            if (web != null) {
                web.clearHistory();
                web.clearCache(true);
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

    @Override
    public Bundle setupDefaultBundle(Object... objects) {
        // The dialog takes no arguments, so no default bundle is built.
        return null;
    }
}
