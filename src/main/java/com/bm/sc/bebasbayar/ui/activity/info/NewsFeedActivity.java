/*
 * Shows a list of blog posts fetched over the network, and opens one in a dialog when it is
 * tapped. onCreate sets up the list and calls get_news_blog, which gets a config key from
 * ApiConfig and passes it, or a fallback key, to fetchBlog. fetchBlog's response builds a new
 * adapter of NewsEntity rows. It then sends one request per row for its image and one for its full
 * content, and each of those responses updates its own row in place. Each stage ends with
 * cacheNews, which writes the whole list as JSON into the session along with a timestamp in
 * seconds.
 */
package com.bm.sc.bebasbayar.ui.activity.info;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.NewsEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.NewsFeedDialogFragment;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Mapper;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsFeedActivity extends BaseActivity implements FlexibleAdapter.OnItemClickListener {


    RecyclerView flp_list;
    /**
     * A new adapter is created on each blog response in fetchBlog. get_news_image,
     * get_news_content, cacheNews and onItemClick all read this field, so they depend on that
     * response having arrived.
     */
    FlexibleAdapter<NewsEntity> fAdapter;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_list_promo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_newsfeed);
        flp_list = findViewById(R.id.flp_list);
        flp_list.setLayoutManager(new SmoothScrollLinearLayoutManager(this));
        flp_list.setNestedScrollingEnabled(false);
        get_news_blog();
    }

    private void get_news_blog() {
        long last_request = Var.toLong(dataSession.retrieve("prop:temp:broadcast:news:last:request"), 0);
        long now = System.currentTimeMillis() / 1000;
        int cache_duration = getResources().getInteger(R.integer.broadcast_news_cache_duration);
        Mapper.jsonToList(dataSession.retrieve("prop:temp:broadcast:news:data")).isEmpty();
        // The blog endpoint key comes back asynchronously from ApiConfig. A null key, or the
        // literal text "null", falls back to the fixed "prop:conf:api:blog" key.
        ApiConfig.fetchBlogConfig(this, new BBCallback<String>() {
            @Override
            public void do_callback(int responseCode, String configKey) {
                if (!Var.toString(configKey, "null").equals("null")) {
                    fetchBlog(configKey);
                } else {
                    fetchBlog("prop:conf:api:blog");
                }
            }
        });
    }

    private void fetchBlog(String configKey) {
        // Requests the post list without credentials, encryption or a progress indicator. The
        // image and content requests below use the same settings, except that content can show
        // progress.
        MessageComposer composer = new MessageComposer(99, configKey);
        composer.setIs_credential(false);
        composer.setIs_encrypted(false);
        composer.setIs_show_progress(false);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {

            }

            @Override
            public void afterProcess(BaseMessage item) {
                // The "result" entry is read as a list of maps, one per post, each with nested
                // "title", "excerpt" and "_links" maps.
                ArrayList<HashMap> items = (ArrayList<HashMap>) item.getItem("result");
                // The adapter starts empty on every response, so a repeated fetch replaces the
                // rows instead of adding to them.
                fAdapter = new FlexibleAdapter<NewsEntity>(new ArrayList<NewsEntity>(), NewsFeedActivity.this);
                findViewById(R.id.flp_list_loading).setVisibility(View.GONE);
                if (items == null || items.isEmpty()) {
                    findViewById(R.id.flp_list_empty).setVisibility(View.VISIBLE);
                    findViewById(R.id.flp_list_empty).setAlpha(0);
                    EmptyViewHelper.create(fAdapter, findViewById(R.id.flp_list_empty));
                } else {
                    for (HashMap entry : items) {
                        HashMap title = (HashMap) entry.get("title");
                        HashMap excerpt = (HashMap) entry.get("excerpt");
                        HashMap _links = (HashMap) entry.get("_links");
                        // Title and excerpt both use their "rendered" text, and any missing value
                        // becomes an empty string.
                        NewsEntity entity = new NewsEntity(Var.toString(title.get("rendered"), ""));
                        entity.setExcerpt(Var.toString(excerpt.get("rendered"), ""));
                        entity.setUrl_link(Var.toString(entry.get("link"), ""));
                        // Converts the post date from the yyyy-MM-dd HH:mm pattern into day, full
                        // month name and year for display.
                        entity.setPublished(DateTime.parse(Var.toString(entry.get("date"), ""), "yyyy-MM-dd HH:mm", "dd MMMM yyyy"));
                        //Get additional Info for the entry


                        ArrayList<HashMap> _attachments = (ArrayList<HashMap>) _links.get("wp:attachment");
                        // Only the first attachment link is kept. It is the URL that
                        // get_news_image later fetches for the image sizes.
                        if (_attachments != null && !_attachments.isEmpty()) {
                            HashMap _attachment = _attachments.get(0);
                            entity.setLink_attachment(Var.toString(_attachment.get("href"), ""));
                        }
                        ArrayList<HashMap> _selfs = (ArrayList<HashMap>) _links.get("self");
                        // The first "self" link is the per-post URL that get_news_content uses to
                        // fetch the full body.
                        if (_selfs != null && !_selfs.isEmpty()) {
                            HashMap _self = _selfs.get(0);
                            entity.setLink_self(Var.toString(_self.get("href"), ""));
                        }
                        fAdapter.addItem(entity);
                    }
                    // The order matters here: every row must be in the adapter before the cache is
                    // written and before the image and content requests loop over the rows.
                    cacheNews();
                    get_news_image();
                    // Content for every post is fetched in advance with no progress indicator and
                    // an empty callback, so a later tap on a row that was filled can open the
                    // dialog without another request.
                    get_news_content(false, new BBCallback<Boolean>() {
                        @Override
                        public void do_callback(int position, Boolean response) {

                        }
                    });
                }
                // The list is shown and given the adapter on both branches, whether rows were
                // added or the empty view was attached.
                flp_list.setVisibility(View.VISIBLE);
                flp_list.setAdapter(fAdapter);
            }

            @Override
            public void backgroundProcess(long bytesRead, long contentLength, boolean done) {

            }
        });
        new MessageSender(this, composer).execute();
    }

    private void get_news_image() {
        // Sends one separate request per row that has an attachment link. Responses can arrive in
        // any order, and each one updates only the entity it captured and then rewrites the cache.
        for (final NewsEntity news : fAdapter.getCurrentItems()) {
            if (news.getLink_attachment() != null && !news.getLink_attachment().isEmpty()) {
                MessageComposer composer = new MessageComposer(99, news.getLink_attachment());
                composer.setIs_credential(false);
                composer.setIs_encrypted(false);
                composer.setIs_show_progress(false);
                composer.setMessageProcess(new MessageProcess() {
                    @Override
                    public void preProcess() {

                    }

                    @Override
                    public void afterProcess(BaseMessage item) {
                        ArrayList<HashMap> items = (ArrayList<HashMap>) item.getItem("result");
                        if (items != null && !items.isEmpty()) {
                            HashMap medias = items.get(0);
                            // Reads the "thumbnail" and "medium_large" entries from
                            // media_details.sizes of the first media item. A missing size leaves
                            // the matching image field unchanged.
                            HashMap media_details = (HashMap) medias.get("media_details");
                            HashMap sizes = (HashMap) media_details.get("sizes");
                            HashMap _thumb = (HashMap) sizes.get("thumbnail");
                            HashMap _medium = (HashMap) sizes.get("medium_large");
                            if (_thumb != null) {
                                news.setImage_thumb(Var.toString(_thumb.get("source_url"), ""));
                            }
                            if (_medium != null) {
                                news.setImage(Var.toString(_medium.get("source_url"), ""));
                            }
                            fAdapter.updateItem(news);
                            cacheNews();
                        }
                    }

                    @Override
                    public void backgroundProcess(long bytesRead, long contentLength, boolean done) {

                    }
                });
                new MessageSender(this, composer).execute();
            }
        }
    }


    private void get_news_content(boolean show_progress, final BBCallback<Boolean> callback) {
        int index = 0;
        // Walks the current rows with a running index so each request knows which adapter position
        // to update; for example, the third row gets index 2.
        for (final NewsEntity news : fAdapter.getCurrentItems()) {
            get_news_content(news, index, show_progress, callback);
            index++;
        }
    }

    private void get_news_content(final NewsEntity news, final int index, boolean show_progress, final BBCallback<Boolean> callback) {
        // A row that already has content skips the network and reports success at once, which lets
        // onItemClick open already-loaded posts immediately.
        if (news.getContent() != null && !news.getContent().isEmpty()) {
            callback.do_callback(index, true);
            return;
        }
        MessageComposer composer = new MessageComposer(99, news.getLink_self());
        composer.setIs_credential(false);
        composer.setIs_encrypted(false);
        composer.setIs_show_progress(show_progress);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {

            }

            @Override
            public void afterProcess(BaseMessage item) {
                // When the response has no "content" map, the row is not updated and the callback
                // is never called, so tapping that row opens no dialog.
                HashMap content = (HashMap) item.getItem("content");
                if (content != null) {
                    news.setContent(Var.toString(content.get("rendered"), ""));
                    fAdapter.updateItem(index, news, null);
                    callback.do_callback(index, true);
                    cacheNews();
                }
            }

            @Override
            public void backgroundProcess(long bytesRead, long contentLength, boolean done) {

            }
        });
        new MessageSender(this, composer).execute();
    }


    /**
     * Turns each row's map into a JSON string, stores the list of those strings as one JSON array,
     * and records the time in whole seconds. It also runs after each image or content response, so
     * the cache follows partial updates as they arrive.
     */
    public void cacheNews() {
        ArrayList<String> itemString = new ArrayList<>();
        for (NewsEntity entity : fAdapter.getCurrentItems()) {
            String item = Var.toString(Mapper.mapToJSON(entity.getMap()).toString(), "");
            itemString.add(item);
        }
        dataSession.store("prop:temp:broadcast:news:data", Mapper.collectionToJSON(itemString).toString());
        dataSession.store("prop:temp:broadcast:news:last:request", String.valueOf(System.currentTimeMillis() / 1000));
    }

    @Override
    public boolean onItemClick(View view, int position) {
        final NewsEntity newsEntity = fAdapter.getItem(position);
        // Fetches the post's content if needed while showing a progress indicator, then opens
        // NewsFeedDialogFragment with arguments built from the entity.
        get_news_content(newsEntity, position, true, new BBCallback<Boolean>() {
            @Override
            public void do_callback(int position, Boolean response) {
                NewsFeedDialogFragment frag = new NewsFeedDialogFragment();
                frag.setArguments(frag.setupDefaultBundle(newsEntity));
                frag.show(getSupportFragmentManager(), "NewsFeedDialog");
            }
        });
        return false;
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }
}
