package com.bm.sc.bebasbayar.ui.activity.info;

import android.webkit.WebView;
import android.widget.EditText;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The help wiki (Debian's DokuWiki, served by build/wiki.sh) over XML-RPC: its start page, the
 * empty-keyword check, a search and its hit's link.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void startSearchAndLink() throws Exception {
        File url = new File("target/wiki/url");
        assertTrue("no wiki: run build/wiki.sh", url.isFile());
        System.setProperty("bb.wiki.url", new String(Files.readAllBytes(url.toPath()), "UTF-8").trim());
        // Android's runtime sets the user agent the app passes to its XML-RPC client; a plain JVM does not.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        AppHost.sideMenu(home, "Tentang BebasBayar", "Panduan");
        HelpActivity help = AppHost.follow(HelpActivity.class);
        WebView web = help.findViewById(R.id.fragment_web);
        waitForPage(web, "Panduan Agen</h1>");

        AppHost.tap(help, R.id.btn_search);
        assertEquals("Silakan isi kata kunci pencarian", InfoHost.toast());

        ((EditText) help.findViewById(R.id.input_search)).setText("transfer");
        AppHost.tap(help, R.id.btn_search);
        waitForPage(web, "Tentang deposit saldo</a>");

        tapLink(web, "Tentang deposit saldo");
        assertTrue(waitForPage(web, "Deposit saldo</h1>").contains("Isi saldo agen lewat transfer bank"));
    }

    /** Waits until the WebView is given a page that has `text`, and returns that page. */
    private static String waitForPage(final WebView web, final String text) {
        AppHost.waitFor("page with " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page(web).contains(text);
            }
        });
        return page(web);
    }

    private static String page(WebView web) {
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The user taps the link: the WebView resolves it against the page's base and asks the app's client. */
    private static void tapLink(WebView web, String text) throws Exception {
        Matcher a = Pattern.compile("<a href=\"([^\"]+)\"[^>]*>" + Pattern.quote(text) + "</a>").matcher(page(web));
        assertTrue(text, a.find());
        String link = new URL(new URL(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl), a.group(1)).toString();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
    }
}
