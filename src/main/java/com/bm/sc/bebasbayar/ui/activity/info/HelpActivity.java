/*
 * Shows help pages from a remote wiki inside a WebView, fetching each page over XML-RPC instead of
 * letting the WebView navigate on its own. onCreate sets up the WebView callbacks and the search
 * button, then callXml logs in asynchronously. A true login response enables search and loads
 * either the page named by the PAGE_TAG extra or the start page. Every later fetch goes through
 * sendWiki(method, ns), whose shared listener either renders returned HTML or builds a link list
 * from search hits; failures end in loadError. Links under the wiki base plus WIKI_PATH are mapped
 * back to page ids and fetched the same way.
 */
package com.bm.sc.bebasbayar.ui.activity.info;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.Buttonizer;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.util.common.Var;

import de.timroes.axmlrpc.XMLRPCCallback;
import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCException;
import de.timroes.axmlrpc.XMLRPCServerException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class HelpActivity extends BaseActivity
{
    /**
     * Intent extra key. A non-empty value is a page name resolved under WIKI_APP instead of
     * WIKI_NS, once login succeeds.
     */
    public static final String PAGE_TAG = "page:tag";

    /**
     * Joined with ':' in front of every customer page name, and appended after " @" to search
     * queries to limit results to this namespace.
     */
    private final String WIKI_NS     ="help:bebasbayar:customer";
    private final String WIKI_APP    ="help:bebasbayar:app:mandroid";
    /**
     * Path after the configured wiki base. URLs starting with base plus this path are intercepted
     * as wiki pages, and composeXMLResult builds result links with it so clicks on those links are
     * intercepted too.
     */
    private final String WIKI_PATH   ="/wiki/help/bebasbayar/customer/";
    private final String WIKI_METHOD_PAGE   ="wiki.getPageHTML";
    private final String WIKI_METHOD_LOGIN  ="dokuwiki.login";
    private final String WIKI_METHOD_SEARCH ="dokuwiki.search";

    private ProgressBar     progressUrl;
    private WebView         web;
    private EditText        query;
    private Button          btn;

    private String          error_occured;
    private String          search_result;

    /**
     * Stays null unless callXml gets a valid URL; sendWiki does nothing while it is null, so no
     * fetch can start before the client exists.
     */
    private XMLRPCClient    client;

    /**
     * Order matters: the WebView callbacks, settings and JS bridge are in place before any content
     * loads, and callXml runs last so the login response finds the button and WebView ready.
     */
    @SuppressLint("SetJavaScriptEnabled") @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        progressUrl = (ProgressBar)findViewById(R.id.progress_bar);

        error_occured = getString(R.string.error_connection_timeout);
        search_result = getString(R.string.label_search_result);

        web = (WebView)findViewById(R.id.fragment_web);
        web.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(final WebView view, int progress)
            {
                if (progressUrl!=null)
                    progressUrl.setProgress(progress);

                super.onProgressChanged(view, progress);
            }

            // Uses the app's dialog instead of the default alert. Returning true tells the WebView
            // the dialog is handled, so result.confirm() must run when it closes, or the page's
            // script stays blocked.
            @Override public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Affinity.info(HelpActivity.this,
                        2,
                        getString(R.string.title_warning),
                        message, new BBCallback<Boolean>() {
                            @Override public void do_callback(int code, Boolean confirmed) {
                                result.confirm();
                            }
                        });

                return true;
            }

            // The dialog's answer maps to confirm or cancel, which becomes the page's confirm()
            // return value of true or false.
            @Override public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                Affinity.confirm(HelpActivity.this,
                        getString(R.string.title_warning),
                        message,
                        new BBCallback<Boolean>() {
                            @Override public void do_callback(int code, Boolean confirmed) {
                                if (confirmed) { result.confirm(); }
                                else { result.cancel(); }
                            }
                        });

                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });

        web.setWebViewClient(new WebViewClient()
        {
            @Override public void onPageFinished(WebView view, String url) {
                if (progressUrl!=null)
                    progressUrl.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            // Every branch returns true, so the WebView never loads a clicked URL itself; content
            // only arrives through loadHTML or loadError.
            @Override public boolean shouldOverrideUrlLoading(WebView view, final String url)
            {
                // Worked example: with base B, the URL B/wiki/help/bebasbayar/customer/a/b becomes
                // "a:b". sendWiki then requests "help:bebasbayar:customer:a:b".
                String CURRENT_APP_URL = configSession.retrieveMap("prop:conf:wiki", "base") + WIKI_PATH;
                if (url.startsWith(CURRENT_APP_URL))
                {
                    String pages = url.replace(CURRENT_APP_URL, "").replace("/",":");
                    sendWiki(pages);
                    return true;
                }
                else if (url.startsWith("tel:"))
                {
                    // ACTION_DIAL only opens the dialer with the number filled in; it does not
                    // place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                }
                else if (url.startsWith("mailto:"))
                {
                    // The mailto URL is split into recipient, subject and body, which go into a
                    // SEND intent as extras.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    MailTo mt = MailTo.parse(url);
                    intent.setType("application/octet-stream");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                    view.getContext().startActivity(intent);
                    return true;
                }
                else {
                    // Every other URL, including plain web links outside the help path, is handed
                    // to whatever app handles ACTION_VIEW.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                }
            }

            // On API 24 and later, the request-based callback forwards its URL, so both callbacks
            // share one routing.
            @TargetApi(Build.VERSION_CODES.N)
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            // Shows the error template with the WebView's own description text as the message.
            @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadError(error_occured, description);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a main-frame failure replaces the page; failing subresources such as images
                // are ignored.
                if (request.isForMainFrame())
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        });

        WebSettings settings = web.getSettings();
        settings.setDomStorageEnabled(true);
        // JavaScript is needed for the alert and confirm handling above and for the BebasBayar
        // bridge.
        settings.setJavaScriptEnabled(true);
        _disableHardwareRendering();
        _allowMixedContent();

        // Page scripts reach the bridge as window.BebasBayar and can call BebasBayar.exit().
        web.addJavascriptInterface(new JavaScript(), JavaScript.CLASS_NAME);

        query = (EditText)findViewById(R.id.input_search);
        btn = (Button)findViewById(R.id.btn_search);
        btn.setOnClickListener(this);
        // Search starts out disabled. The login response in callXml calls Buttonizer.reset on it
        // once login succeeds.
        Buttonizer.disable(btn);

        callXml();
    }

    @Override public void onClick(View view) {
        if (view.getId()==R.id.btn_search)
        {
            String keyword = query.getText().toString();
            // Input that is only whitespace shows a toast. Otherwise the keyword is sent
            // untrimmed, e.g. "pay" becomes "pay @help:bebasbayar:customer".
            if (!keyword.trim().isEmpty())
            {
                String query = new StringBuilder(keyword)
                        .append(" @")
                        .append(WIKI_NS)
                        .toString();

                sendWiki(WIKI_METHOD_SEARCH, query);
            }
            else {
                Affinity.toast(this, "Silakan isi kata kunci pencarian");
            }
        }
        else super.onClick(view);
    }

    @Override protected int getLayoutResource() {
        return R.layout.activity_help;
    }

    @Override protected String getWikiNameSpace() {
        return null;
    }

    @Override protected String getClassSimpleName() {
        return "help";
    }

    @Override public boolean isEligibleForFavorit() {
        return false;
    }

    // -========--------- LOAD XML RPC
    private void callXml()
    {
        URL path = null;
        try {
            // The XML-RPC endpoint comes from the "path" key of the wiki config. A malformed value
            // leaves client null, so no wiki page is ever requested.
            path = new URL(configSession.retrieveMap("prop:conf:wiki", "path"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (path!=null)
        {
            // cookies keep the wiki login session for later calls
            client = new XMLRPCClient(path, System.getProperty("http.agent"), 4);
            // The user:password pair is Base64-encoded with NO_WRAP, so the Basic auth header
            // value has no line breaks. This header goes out with every call made through this
            // client.
            String userPass = "WIKI_USER:WIKI_PASSWORD";
            String auth = "Basic " + new String(Base64.encode(userPass.getBytes(), Base64.NO_WRAP));
            client.setCustomHttpHeader("Authorization", auth);

            XMLRPCCallback listener = new XMLRPCCallback()
            {
                @Override
                public void onResponse(long id, final Object result) {
                    // XML-RPC callbacks can arrive off the main thread, so all view work is posted
                    // to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // Any result that Var.toBoolean does not read as true (default false)
                            // shows the error page instead of content, and search stays disabled.
                            if (Var.toBoolean(result, false) && client!=null)
                            {
                                // enable search
                                Buttonizer.reset(btn);

                                // Without extras, or with an empty PAGE_TAG, the customer start
                                // page loads instead.
                                Bundle bundle = getIntent().getExtras();
                                if (bundle!=null)
                                {
                                    String pages = Var.toString(bundle.get(PAGE_TAG), "");
                                    if (!pages.isEmpty()) {
                                        sendWikiApp(pages);
                                    }
                                    else {
                                        sendWiki();
                                    }
                                }
                                else {
                                    sendWiki();
                                }

                            }
                            else {
                                loadError(error_occured, "Help Credential Violated");
                            }
                        }
                    });
                }

                @Override
                public void onError(long id, final XMLRPCException error) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            loadError(error_occured, error.getMessage());
                        }
                    });
                }

                @Override
                public void onServerError(long id, final XMLRPCServerException error){
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            loadError(error_occured, error.getMessage());
                        }
                    });
                }
            };

            // Login uses the "user" and "pass" config values. Its response drives the first page
            // load, so no page is requested before login finishes.
            client.callAsync(listener, WIKI_METHOD_LOGIN,
                    configSession.retrieveMap("prop:conf:wiki", "user"),
                    configSession.retrieveMap("prop:conf:wiki", "pass"));
        }
    }

    private class JavaScript
    {
        public static final String CLASS_NAME = "BebasBayar";

        @JavascriptInterface public void exit() {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    onBackPressed();
                }
            });


        }
    }

    /**
     * On KitKat and later, evaluateJavascript is used. Older versions fall back to loading a
     * javascript: URL.
     */
    private void loadScript(String expr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            eval(expr);
        }
        else if (web!=null) {
            web.loadUrl("javascript:" + expr);
        }
    }

    /**
     * The wiki base is used as the base URL, so relative links and images in the fetched HTML
     * resolve against the wiki. Relative help links then match the prefix check in
     * shouldOverrideUrlLoading.
     */
    private void loadHTML(String data) {
        if (web!=null) {
            web.loadDataWithBaseURL(configSession.retrieveMap("prop:conf:wiki", "base"), data, "text/html", "UTF-8", "");
        }
    }

    private void loadError(String title, String msg)
    {
        // This fallback is only the message centered. It is used when error.html cannot be read;
        // otherwise the asset's {{error}} and {{title}} markers are filled in.
        String html = "<center>"+msg+"</center>";

        InputStream is;
        try {
            is = getAssets().open("error.html");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            html = new String(buffer).replace("{{error}}", msg).replace("{{title}}", title);
        }
        catch (IOException e) {}

        if (web!=null) {
            web.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void eval(String expr) {
        if (web!=null) {
            web.evaluateJavascript(expr, null);
        }
    }

    private void sendWiki() {
        // With no page given, the namespace's "start" page is requested.
        sendWiki("start");
    }

    private void sendWiki(String page) {
        sendWiki(WIKI_METHOD_PAGE, WIKI_NS+":"+page);
    }

    private void sendWikiApp(String page) {
        // Example: "x" becomes "help:bebasbayar:app:mandroid:x", outside the customer namespace
        // used by sendWiki.
        sendWiki(WIKI_METHOD_PAGE, WIKI_APP+":"+page);
    }

    /**
     * Shared by every page and search call. A String result is page HTML, an Object[] result is a
     * list of search hits, and anything else is treated as an empty result list. Every branch,
     * including the error callbacks, resets the button.
     */
    private final XMLRPCCallback listener = new XMLRPCCallback() {
        public void onResponse(long id, final Object result) {
            runOnUiThread(new Runnable() {
                @SuppressLint("NewApi") @Override
                public void run()
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Buttonizer.reset(btn);

                            if (result instanceof String)
                            {
                                // An empty page body shows a 404 page instead of a blank WebView.
                                if (!result.toString().isEmpty())
                                    loadHTML(result.toString());
                                else
                                    loadError("404", getString(R.string.warning_empty_page));
                            }
                            else if  (result instanceof  Object[]) {
                                Object[] data = (Object[]) result;
                                if (data.length > 0)
                                {
                                    // The result can still be empty when every hit is skipped
                                    // (null, not a map, or the start page), so it is checked again
                                    // here.
                                    String xml = composeXMLResult(data);
                                    if (!xml.isEmpty())
                                        loadHTML(xml);
                                    else
                                        loadError(search_result, getString(R.string.warning_empty_list));
                                }
                                else {
                                    loadError(search_result, getString(R.string.warning_empty_list));
                                }
                            }
                            else {
                                loadError(search_result, getString(R.string.warning_empty_list));
                            }

                        }
                    });


                }
            });
        }

        public void onError(long id, final XMLRPCException error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Buttonizer.reset(btn);
                    loadError(error_occured, error.getMessage());
                }
            });

        }

        public void onServerError(long id, final XMLRPCServerException error){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Buttonizer.reset(btn);
                    loadError(error_occured, error.getMessage());
                }
            });

        }
    };

    /**
     * Clears the search box, shows the button as loading and shows a placeholder message before
     * the async call. The listener replaces both the placeholder and the button state when the
     * call finishes.
     */
    private void sendWiki(String method, String ns) {
        if (client!=null) {
            query.setText("");
            Buttonizer.loading(btn);
            loadHTML("<center>mengambil data dari server...</center>");
            client.callAsync(listener, method, ns);
        }
    }

    /**
     * Builds list items as a string. Worked example: the id "help:bebasbayar:customer:pay_bill"
     * splits so that index 3 is "pay_bill". That gives href WIKI_PATH+"pay_bill" and link text
     * "Tentang pay bill".
     */
    private String composeXMLResult(Object[] result){
        StringBuilder xml = new StringBuilder();
        String href = WIKI_PATH;
        String title = "Tentang ";
        for(Object o : result){
            if (o==null) continue;

            if(o instanceof HashMap<?, ?>){
                HashMap<Object, Object> item = (HashMap<Object, Object>) o;
                // Only the fourth ':'-separated part of the id is kept. Deeper ids like
                // "a:b:c:d:e" lose everything after "d".
                String page = Var.getIgnoreBound(Var.toString(item.get("id"), "").split(":"), 3, "");
                if (page.equals("start")) continue;
                String tit = page.replace("_", " ");
                // In the snippet, '^' is removed and '|' becomes a line break.
                String desc = Var.toString(item.get("snippet"), "").replace("^", "").replace("|", "<br>");

                xml.append("<li class=\"level1\">");
                xml.append("<div class=\"li\">");
                xml.append("<a href=\"").append(href).append(page).append("\" class=\"wikilink1\">").append(title).append(tit).append("</a>");
                xml.append("<br><span>").append(desc).append("</span>");
                xml.append("</div>");
                xml.append("</li>");
            }
        }
        return xml.toString();
    }

    @Override public void onPause() {
        super.onPause();
        // pauseTimers affects every WebView in the process, not just this one. onResume undoes
        // both calls.
        if (web!=null) {
            web.onPause();
            web.pauseTimers();
        }
    }

    @Override public void onResume() {
        super.onResume();
        if (web!=null) {
            web.onResume();
            web.resumeTimers();
        }
    }

    /**
     * The WebView is cleared, blanked, detached from its clients and then nulled. Listener
     * callbacks that arrive after this reach loadHTML and loadError, which do nothing because web
     * is null.
     */
    @Override public void onDestroy()
    {
        progressUrl = null;
        if (web!=null) {
            web.removeAllViews();

            if (web!=null) {
                web.clearHistory();
                web.clearCache(true);
                web.loadUrl("about:blank"); // clear webview memory
                _freeWebviewMemory();
                web.stopLoading();

                web.setWebChromeClient(null);
                web.setWebViewClient(null);

                web = null;
            }
        }
        super.onDestroy();
    }

    private void _freeWebviewMemory() {
        // freeMemory is called only below KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (web!=null)
                web.freeMemory();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void _disableHardwareRendering() {
        // Forces a software layer on Honeycomb and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            if (web!=null)
                web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void _allowMixedContent() {
        // On Lollipop and later, compatibility mode lets the WebView load some insecure
        // subresources on secure pages, following the WebView's own rules for that mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (web!=null) {
                web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
        }
    }
}
