/*
 * Shows a web page in a dialog: by default the live chat address read from ConfigSession, or a
 * caller-supplied "url" argument with optional "params" appended as a query string. A private
 * WebViewClient keeps every navigation inside the WebView and covers it with a loading indicator
 * while each page loads. Leaving the default chat asks for confirmation, then clicks the page's
 * disconnect element by script and dismisses after a delay; a caller-supplied url is dismissed at
 * once. The WebView follows the fragment's resume, pause and destroy calls, and is cleared and
 * released on dismiss.
 */
package com.bm.sc.bebasbayar.ui.fragment.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Mapper;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Map;

public class LiveChatFragment extends BaseDialogFragment {

    private WebView web;
    private AVLoadingIndicatorView lc_web_loading;
    private View lc_web_cover;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        lc_web_loading = (AVLoadingIndicatorView) view.findViewById(R.id.lc_web_loading);
        lc_web_cover = view.findViewById(R.id.lc_web_cover);

        // JavaScript must be on because _jadiExit drives the chat page's own disconnect through a
        // script.
        web = (WebView) view.findViewById(R.id.lc_web_view);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new appWebViewClient());

        // The configured chat address is only the fallback; a "url" argument replaces it below.
        String url = new ConfigSession(getActivity()).retrieveMap("prop:conf:url", "livechat");

        if (getArguments()!=null)
        {
            url = getArguments().getString("url", url);

            // The "params" map is turned into a query string by Mapper.mapToQueryString and joined
            // to the url with "?".
            if (getArguments().getSerializable("params")!=null)
            { url = url + "?" + Mapper.mapToQueryString((Map)getArguments().getSerializable("params")); }

            // With arguments the title is not set here; onPrepareOptionsMenu sets it from the
            // "title" argument.
            web.loadUrl(url);
        } else
        {
            web.loadUrl(url);

            ((Toolbar)getToolbarLayout()).setTitle("Live Chat BebasBayar");
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        if (getArguments()!=null)
        {
            // Rebuilds the same url as onViewCreated so the share text points at the page being
            // shown.
            String url = new ConfigSession(getActivity()).retrieveMap("prop:conf:url", "livechat");
            url = getArguments().getString("url", url);

            ((Toolbar)getToolbarLayout()).setTitle(getArguments().getString("title", "Live Chat BebasBayar"));

            if (getArguments().getSerializable("params")!=null)
            {
                Map params = (Map)getArguments().getSerializable("params");
                // "lite" is dropped from the map before the query string is built, so the shared
                // link carries only the other parameters.
                if (params.containsKey("lite")) { params.remove("lite"); }

                // The shared text is the utm_content value, a blank line, then the url with its
                // query.
                url = ((String)params.get("utm_content")) + "\n\n" + url + "?" + Mapper.mapToQueryString(params);
            }

            if (getArguments().getBoolean("isShare"))
            {
                getShareButton().setVisible(true);

                // Copied into a final local because the anonymous listener below can only capture
                // final variables.
                final String finalUrl = url;
                getShareButton().setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        Affinity.send_general(getActivity(), Var.toString(finalUrl, "BebasBayar"), finalUrl, "Pilih tujuan share");
                        return true;
                    }
                });
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume()
    {
        super.onResume();

        if (web!=null)
        {
            web.onResume();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onPause()
    {
        // The page is paused before the base class pauses the fragment.
        if (web!=null)
        {
            web.onPause();
        }

        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // The WebView is destroyed before the base class finishes destroying the fragment.
        if (web!=null)
        {
            web.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        // A tap on the toolbar logo goes through the same exit path as the back button.
        if (v.getId()==R.id.frame_toolbar_logo)
        {
            confirmExit();
        } else
        {
            super.onClick(v);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Hides the loading overlay in case a page was still loading when the dialog closed.
        if (lc_web_loading.isShown())
        {
            lc_web_loading.setVisibility(View.GONE);
        }

        if (lc_web_cover.isShown())
        {
            lc_web_cover.setVisibility(View.GONE);
        }

        if (web!=null)
        {
            web.removeAllViews();

            if (web!=null)
            {
                web.clearHistory();
                web.clearCache(true);
                // After history and cache are cleared, loading about:blank stops whatever the chat
                // page was running.
                web.loadUrl("about:blank");

                _freeWebviewMemory();

                // With the field null, onResume, onPause, onDestroy and loadScript all skip the
                // released view.
                web = null;
            }
        }

        super.onDismiss(dialog);
    }

    @Override
    protected int getLayoutResource()
    {
        return R.layout.fragment_live_chat;
    }

    @Override
    public Bundle setupDefaultBundle(Object... params)
    {
        return null;
    }

    @Override
    public boolean onDialogBackPressed()
    {
        // confirmExit decides whether and how the dialog closes, so back presses never close it
        // directly here.
        confirmExit();

        return false;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
        // A cancel skips the confirmation and goes straight to the scripted disconnect and the
        // delayed dismiss.
        _jadiExit();
    }

    private class appWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);

            // The cover hides the half-loaded page until onPageFinished removes it.
            lc_web_loading.setVisibility(View.VISIBLE);
            lc_web_cover.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Loading each requested url in this view and returning true keeps links inside the
            // dialog instead of handing them to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            lc_web_loading.setVisibility(View.GONE);
            lc_web_cover.setVisibility(View.GONE);
        }

    }

    private void _freeWebviewMemory()
    {
        // freeMemory is only called below KitKat.
        if ((Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) && (web!=null))
        {
            web.freeMemory();
        }
    }

    private void _jadiExit()
    {
        // The script finds the element with id info_disconnect_text and dispatches a synthetic
        // click on it, so the page runs its own disconnect.
        loadScript("javascript:(function(){l=document.getElementById('info_disconnect_text');e=document.createEvent('HTMLEvents');e.initEvent('click',true,true);l.dispatchEvent(e);})()");

        // Dismissal waits 3000 ms on the main thread so the page has time to handle the
        // disconnect. The screen may have been left by then, so the state loss is allowed.
        new Handler().postDelayed(new Runnable(){

            @Override
            public void run()
            {
                LiveChatFragment.this.dismissAllowingStateLoss();
            }

        }, 3000);
    }

    public void confirmExit()
    {
        // Confirmation is asked only for the default chat: no arguments, or a "url" that is
        // missing or empty; any other page closes at once.
        if (getArguments()==null || getArguments().getString("url")==null || getArguments().getString("url").isEmpty())
        {
            Affinity.confirm(getActivity(), getString(R.string.title_confirm), getString(R.string.confirm_quit_lc), new BBCallback<Boolean>() {
                @Override
                public void do_callback(int ref_code, Boolean result)
                {
                    if (result)
                    {
                        if (lc_web_loading!=null && !lc_web_loading.isShown())
                        { lc_web_loading.setVisibility(View.GONE); }

                        if (lc_web_cover!=null && !lc_web_cover.isShown())
                        { lc_web_cover.setVisibility(View.GONE); }

                        _jadiExit();
                    }
                }
            });
        } else
        { LiveChatFragment.this.dismiss(); }
    }

    private void loadScript(String strUri)
    {
        // Does nothing once onDismiss has released the view.
        if (web==null || strUri==null)
        { return; }

        // KitKat and later run the string through evaluateJavascript; older versions load it as a
        // url with a "javascript:" prefix.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
        {
            web.evaluateJavascript(strUri, null);
        } else
        {
            web.loadUrl("javascript:" + strUri);
        }
    }
}
