/*
 * Shows a list of news posts in a RecyclerView backed by a FlexibleAdapter, served from a JSON
 * cache in DataSession when one is present and fresh, and otherwise fetched over the network. On
 * the network path, ApiConfig.fetchBlogConfig supplies an address and fetchBlog turns the returned
 * post list into NewsEntity items. Two more passes follow: get_news_image and get_news_content
 * send one request per item to fill in images and content, updating each item in place. Every
 * completed update calls cacheNews, which writes the whole adapter list back to the session and
 * renews its timestamp. Tapping an item makes sure its content is loaded, then opens
 * NewsFeedDialogFragment.
 */
package com.bm.sc.bebasbayar.ui.fragment.home;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.NewsEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.NewsFeedDialogFragment;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Mapper;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewsFeedFragment extends BaseDialogFragment implements FlexibleAdapter.OnItemClickListener {

    /**
     * The adapter's current items are the single list shown on screen and also the only source
     * that cacheNews serializes.
     */
    FlexibleAdapter<NewsEntity> fAdapter;
    /**
     * Created in onViewCreated, before get_news_blog runs. It stores the cached list and the time
     * of the last cache write, both as strings.
     */
    DataSession dataSession;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_list_promo;
    }

    @Override
    public Bundle setupDefaultBundle(Object... objects) {
        return null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        dataSession = new DataSession(getActivity());

        RecyclerView rView = view.findViewById(R.id.flp_list);
        rView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity()));
        // Scrolling is left to an enclosing scrolling parent rather than handled by the list
        // itself.
        rView.setNestedScrollingEnabled(false);

        // Starts empty; this fragment receives item clicks through OnItemClickListener.
        fAdapter = new FlexibleAdapter<>(new ArrayList<>(), this);

        View emptyView = view.findViewById(R.id.flp_list_empty);
        // The empty view starts fully transparent. EmptyViewHelper then shows or hides it
        // depending on whether the adapter holds items.
        emptyView.setAlpha(0);
        EmptyViewHelper.create(fAdapter, emptyView);

        rView.setAdapter(fAdapter);

        // Runs only after the adapter is attached, because both the cache path and the network
        // path add items to fAdapter.
        get_news_blog();

    }

    // load from cache
    // if not exist or expired, load from internet
    private void get_news_blog() {

        // The last cache write time is stored in seconds. If it is missing, 0 is used, so the
        // elapsed time becomes huge and forces a fetch.
        long last_request_cache = Var.toLong(dataSession.retrieve("prop:temp:broadcast:news:last:request"), 0);
        long current_timestamp  = System.currentTimeMillis() / 1000L;
        // The duration is compared against a difference of two second-based timestamps, so it is
        // read as seconds.
        long current_cache_duration = getResources().getInteger(R.integer.broadcast_news_cache_duration);
        ArrayList<Object> list_news_blog = Mapper.jsonToList(dataSession.retrieve("prop:temp:broadcast:news:data"));

        // Example with a duration of 600: last write at 1000 and now at 1600 gives 600 >= 600, so
        // it refetches; at 1599 the cache is used. An empty cache always refetches.
        if (list_news_blog.isEmpty() || (current_timestamp - last_request_cache) >= current_cache_duration) {
            ApiConfig.fetchBlogConfig(getActivity(), new BBCallback<String>() {
                @Override
                public void do_callback(int status, String blog_url) {

                    // Both a null address and the literal string "null" take the else branch,
                    // which passes the key text "prop:conf:api:blog" to fetchBlog as the address.
                    if (! Var.toString(blog_url, "null").equals("null"))
                        fetchBlog(blog_url);
                    else
                        fetchBlog("prop:conf:api:blog");

                }
            });

        } else {

            // load from cache
            if (ApiConfig.isLoggable()) Log.e("CONTENT NEWS", "Load from Cache");
            // Each cached element is the JSON string of one entity map, as written by cacheNews.
            // On this path no image or content request is sent; content is fetched later on click
            // if it is empty.
            for (Object item : list_news_blog) {
                fAdapter.addItem(new NewsEntity(Mapper.jsonToMap(Var.toString(item, ""))));
            }

        }

    }

    /**
     * Sends one type-99 request to api_blog without credentials, encryption or a progress dialog.
     * The reply is handled in afterProcess.
     */
    private void fetchBlog(String api_blog) {
        int type = 99;
        MessageComposer messageComposer = new MessageComposer(type, api_blog);
        messageComposer.setIs_credential(false);
        messageComposer.setIs_encrypted(false);
        messageComposer.setIs_show_progress(false);
        messageComposer.setMessageProcess(new MessageProcess() {
            @Override
            public void afterProcess(BaseMessage message) {

                // The reply must carry "result" as a list of maps, one map per post.
                ArrayList result = (ArrayList) message.getItem("result");
                if (result != null && !result.isEmpty()) {
                    for (Object obj_item : result) {
                        // Precondition: every post must hold "title", "excerpt" and "_links" maps.
                        // Their fields are read without null checks.
                        HashMap<String, HashMap> map_item   = (HashMap<String, HashMap>) obj_item;
                        HashMap<String, String> map_title   = map_item.get("title");
                        HashMap<String, String> map_excerpt = map_item.get("excerpt");
                        HashMap<String, ArrayList<HashMap<String, String>>> map_item_link = map_item.get("_links");

                        NewsEntity newsEntity = new NewsEntity(Var.toString(map_title.get("rendered"), ""));
                        newsEntity.setExcerpt(Var.toString(map_excerpt.get("rendered"), ""));
                        newsEntity.setUrl_link(Var.toString(map_item.get("link"), ""));
                        // Converts the post date from the "yyyy-MM-dd HH:mm" pattern into the day,
                        // month-name and year display pattern.
                        newsEntity.setPublished(DateTime.parse(Var.toString(map_item.get("date"), ""),
                                                               "yyyy-MM-dd HH:mm",
                                                               "dd MMMM yyyy"));

                        // Only the first href of each link list is kept, both here and for "self"
                        // below.
                        ArrayList<HashMap<String, String>> img_attach = map_item_link.get("wp:attachment");
                        if (img_attach != null && !img_attach.isEmpty())
                            newsEntity.setLink_attachment(Var.toString(img_attach.get(0).get("href"), ""));

                        ArrayList<HashMap<String, String>> img_self = map_item_link.get("self");
                        if (img_self != null && !img_self.isEmpty())
                            newsEntity.setLink_self(Var.toString(img_self.get(0).get("href"), ""));

                        // insert to adapter
                        fAdapter.addItem(newsEntity);

                    }

                    // The cache is rewritten only when the reply held at least one post. Each
                    // write also renews the freshness timestamp.
                    cacheNews();

                }

                // fetch thumbnail
                get_news_image();

                // fetch content
                get_news_content(false, new BBCallback<Boolean>() {
                    @Override
                    public void do_callback(int status, Boolean response) { }
                });

            }

            @Override
            public void preProcess() { }

            @Override
            public void backgroundProcess(long progress, long total, boolean is_uploading) { }

        });

        MessageSender messageSender = new MessageSender(getActivity(), messageComposer);
        messageSender.execute();

    }

    // fetch the image urls of each news attachment
    private void get_news_image() {

        // Sends one request per item that has a non-empty attachment link. Each reply updates that
        // same entity object.
        for (NewsEntity news : fAdapter.getCurrentItems()) {
            if (news.getLink_attachment() != null && !news.getLink_attachment().isEmpty()) {

                int type = 99;
                String api_news = news.getLink_attachment();
                MessageComposer messageComposer = new MessageComposer(type, api_news);
                messageComposer.setIs_credential(false);
                messageComposer.setIs_encrypted(false);
                messageComposer.setIs_show_progress(false);
                messageComposer.setMessageProcess(new MessageProcess() {
                    @Override
                    public void afterProcess(BaseMessage message) {
                        // Precondition: the first element of "result" must hold "media_details"
                        // with a "sizes" map. Only the "thumbnail" and "medium_large" entries are
                        // read, each one optional.
                        ArrayList result = (ArrayList) message.getItem("result");
                        if (result != null && !result.isEmpty()) {
                            HashMap<String, HashMap> map_item  = (HashMap<String, HashMap>) result.get(0);
                            HashMap<String, HashMap> map_sizes = (HashMap<String, HashMap>) map_item.get("media_details");

                            HashMap<String, String> map_sizes_thumb = (HashMap<String, String>) map_sizes.get("sizes").get("thumbnail");
                            HashMap<String, String> map_sizes_larges = (HashMap<String, String>) map_sizes.get("sizes").get("medium_large");
                            if (map_sizes_thumb != null) news.setImage_thumb(Var.toString(map_sizes_thumb.get("source_url"), ""));
                            if (map_sizes_larges != null) news.setImage(Var.toString(map_sizes_larges.get("source_url"), ""));

                            // Replaces the item in the adapter, then rewrites the full cache. Each
                            // image reply therefore writes the whole list again.
                            fAdapter.updateItem(news); // UPDATE BACK TO LIST
                            cacheNews();
                        }
                    }

                    @Override
                    public void preProcess() { }

                    @Override
                    public void backgroundProcess(long progress, long total, boolean is_uploading) { }

                });

                MessageSender messageSender = new MessageSender(getActivity(), messageComposer);
                messageSender.execute();

            }
        }
    }

    // fetch the content of every item that has none
    private void get_news_content(boolean is_show_progress, final BBCallback<Boolean> call_back) {

        // The position counter follows the getCurrentItems order, so it matches the adapter index
        // later passed to updateItem.
        int position = 0;
        for (NewsEntity news : fAdapter.getCurrentItems()) {
            get_news_content(news, position, is_show_progress, call_back);
            position++;
        }

    }

    /**
     * Sends a request only when the item has no content. Otherwise it calls back at once. In both
     * cases the callback status carries the item position rather than a result code.
     */
    private void get_news_content(final NewsEntity news, final int position, boolean is_show_progress, final BBCallback<Boolean> call_back) {

        if (news.getContent() == null || news.getContent().isEmpty()) {

            int type = 99;
            String api_news = news.getLink_self();
            MessageComposer messageComposer = new MessageComposer(type, api_news);
            messageComposer.setIs_credential(false);
            messageComposer.setIs_encrypted(false);
            // The click path passes true, so the user sees progress while the content loads.
            messageComposer.setIs_show_progress(is_show_progress);
            messageComposer.setMessageProcess(new MessageProcess() {
                @Override
                public void afterProcess(BaseMessage message) {

                    // The reply must carry a "content" map whose "rendered" value becomes the item
                    // content.
                    HashMap<String, String> map_content = (HashMap<String, String>) message.getItem("content");
                    if (map_content != null) {
                        news.setContent(Var.toString(map_content.get("rendered"), ""));
                        fAdapter.updateItem(position, news, null);
                        // The callback fires only when "content" is present. For a click, this
                        // means the dialog opens only after a reply that carries content.
                        call_back.do_callback(position, true);
                        cacheNews();
                    }
                }

                @Override
                public void preProcess() { }

                @Override
                public void backgroundProcess(long progress, long total, boolean is_uploading) { }

            });

            MessageSender messageSender = new MessageSender(getActivity(), messageComposer);
            messageSender.execute();

        } else {
            call_back.do_callback(position, true);
        }
    }

    // cache
    public void cacheNews() {

        // Serializes each entity's map to a JSON string and stores the list of strings as a JSON
        // array. get_news_blog reads back exactly this shape.
        List<NewsEntity> news_item = fAdapter.getCurrentItems();
        ArrayList<String> array_list = new ArrayList<>();

        for (NewsEntity news : news_item) {
            String content = Var.toString(Mapper.mapToJSON(news.getMap()).toString(), "");
            array_list.add(content);
        }

        dataSession.store("prop:temp:broadcast:news:data", Mapper.collectionToJSON(array_list).toString());
        // Every call renews the timestamp, so each image or content update extends how long the
        // cache counts as fresh.
        dataSession.store("prop:temp:broadcast:news:last:request", String.valueOf(System.currentTimeMillis() / 1000L));


    }

    // FlexibleAdapter Interface
    @Override
    public boolean onItemClick(View view, int position) {

        // Loads the content first if needed, then opens the dialog from the callback with the same
        // entity object.
        final NewsEntity newsEntity = fAdapter.getItem(position);
        get_news_content(newsEntity, position, true, new BBCallback<Boolean>() {
            @Override
            public void do_callback(int status, Boolean response) {
                NewsFeedDialogFragment newsFeedDialogFragment = new NewsFeedDialogFragment();
                newsFeedDialogFragment.setArguments(newsFeedDialogFragment.setupDefaultBundle(newsEntity));
                newsFeedDialogFragment.show(getActivity().getSupportFragmentManager(), "NewsFeedDialog");
            }
        });

        // Returning false leaves the item unactivated in FlexibleAdapter.
        return false;
    }
}
