/*
 * Opens the news list from the side menu and waits for a known post title. It taps another post
 * and finds its dialog by fragment tag. It then checks the dialog's title, the HTML handed to its
 * WebView, and that the server saw the request for that post.
 */
package com.bm.sc.bebasbayar.ui.activity.info;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The blog's posts (host 99) listed, one opened with its content. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {

    @Test
    public void postsAndContent() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        // Passing null as the item leaves only the group to tap.
        InfoHost.sideMenu(home, "Kabar Berita", null);
        final NewsFeedActivity news = AppHost.follow(NewsFeedActivity.class);
        RecyclerView rows = (RecyclerView) news.findViewById(R.id.flp_list);
        // This wait makes sure the list has loaded before another row is looked up; tapRow then
        // waits for its own row.
        AppHost.waitForText(rows, "Jadwal Pemeliharaan Sistem");
        InfoHost.tapRow(rows, "Tips Menambah Pelanggan Warung Pulsa");
        // The dialog fragment may appear after the tap returns, so the fragment manager is polled
        // for the tag before its view is read.
        AppHost.waitFor("the post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return news.getSupportFragmentManager().findFragmentByTag("NewsFeedDialog") != null;
            }
        });
        View post = ((DialogFragment) news.getSupportFragmentManager().findFragmentByTag("NewsFeedDialog")).getView();
        assertEquals("Tips Menambah Pelanggan Warung Pulsa", ((TextView) post.findViewById(R.id.newsfeed_title)).getText().toString());
        // The content is read as the HTML string of the dialog's last loadDataWithBaseURL call,
        // kept by Robolectric's WebView shadow.
        String content = shadowOf((WebView) post.findViewById(R.id.newsfeed_content)).getLastLoadDataWithBaseURL().data;
        assertTrue(content, content.contains("Pasang spanduk, beri harga bersaing"));
        // seen() lists the calls the server received; this post's path must be among them.
        assertTrue(AppHost.server().seen().contains("blog/posts/71"));
    }
}
