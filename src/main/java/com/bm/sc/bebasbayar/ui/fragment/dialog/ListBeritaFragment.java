/*
 * Shows promotional news in one dialog with two modes: a list fetched from the server, and a
 * detail pane with an image, a title and HTML content in a WebView. The mode at start depends on
 * the arguments. A title and an image from setupDefaultBundle open the detail pane directly;
 * otherwise the list is loaded. Each list row carries its NewsEntity, which adapterResult passes
 * to showContent. The flp_show_list button returns to the list. onDestroy tears down the WebView.
 */
package com.bm.sc.bebasbayar.ui.fragment.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.NewsEntity;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.list.ProdukListAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.BroadcastNewsMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.android.ViewAnimator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class ListBeritaFragment extends BaseDialogFragment implements AdapterInvoker<ProdukListEntity>
{
    private static final String K_CONTENT 	= "k:content";
    private static final String K_IMAGE 	= "k:image";

    private ProdukListAdapter adapter;
    private ImageView flp_image;
    private WebView flp_content;
    private TextView mTitle;
    private View mDetail;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Get device dimensions
        DisplayMetrics display = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);

        // The image is given a height of two fifths of the screen width. Multiplying before
        // dividing keeps integer precision: a width of 1080 gives 2160 / 5 = 432 pixels.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (display.widthPixels * 2 / 5));

        flp_image = (ImageView) view.findViewById(R.id.flp_image);
        flp_image.setLayoutParams(params);
        flp_content = (WebView) view.findViewById(R.id.flp_content);
        // Software rendering is used for the WebView layer only, not for the whole dialog.
        flp_content.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        allowMixedContent();
        mTitle = (TextView) view.findViewById(R.id.frame_title);
        mDetail = view.findViewById(R.id.flp_detail);

        RecyclerView mList = view.findViewById(R.id.flp_list);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mList.setLayoutManager(llm);
        adapter = new ProdukListAdapter(this);
        adapter.setViewAnimator(ViewAnimator.createAnimator(mList));
        mList.setAdapter(adapter);

        view.findViewById(R.id.flp_show_list).setOnClickListener(this);

        String title   = "";
        String image   = "";
        String content = "";
        if (getArguments() != null) {
            title   = getArguments().getString("title:tag", "");
            image   = getArguments().getString(K_IMAGE, "");
            content = getArguments().getString(K_CONTENT, "");
        }

        // Content is optional, but both title and image are needed to open the detail pane at
        // start.
        if (title.isEmpty() || image.isEmpty()) {
            showList();
        }
        else {
            showContent(title, image, content);
        }
    }

    @Override
    protected int getLayoutResource()
    {
        return R.layout.fragment_list_berita;
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.flp_show_list) {
            showList();
        }
        else {
            super.onClick(view);
        }
    }

    @Override
    public Bundle setupDefaultBundle(Object... b_data)
    {
        Bundle b = new Bundle();

        // Values are positional: title, HTML content, image URL. A slot that is not a String is
        // skipped and read back as "".
        if (b_data.length > 0 && b_data[0] instanceof String) {
            b.putString("title:tag", b_data[0].toString());
        }

        if (b_data.length > 1 && b_data[1] instanceof String) {
            b.putString(K_CONTENT, b_data[1].toString());
        }

        if (b_data.length > 2 && b_data[2] instanceof String) {
            b.putString(K_IMAGE, b_data[2].toString());
        }

        return b;
    }

    @Override
    public void adapterResult(BaseAdapter adapter, ProdukListEntity produk, int position)
    {
        // Only rows built in showList carry a NewsEntity; other rows do nothing when tapped.
        if (produk.getAria_data() instanceof NewsEntity) {
            NewsEntity aria_item = (NewsEntity) produk.getAria_data();
            showContent(aria_item.getTitle(), aria_item.getImage(), aria_item.getContent());
        }
    }

    @Override
    public Activity getInvokerActivity()
    {
        return getActivity();
    }

    @Override
    public void onDestroy()
    {
        // The WebView is cleared, blanked and detached from its clients before the reference is
        // dropped, so it holds no page or callbacks after the fragment is gone.
        if (flp_content != null) {
            flp_content.removeAllViews();
            if (flp_content != null) {
                flp_content.clearHistory();
                flp_content.clearCache(true);
                flp_content.loadUrl("about:blank");
                freeWebviewMemory();
                flp_content.stopLoading();
                flp_content.setWebChromeClient(null);
                flp_content.setWebViewClient(null);
                flp_content = null;
            }
        }

        super.onDestroy();
    }

    private void showContent(String title, String img_link, String html_content)
    {
        // The requested image size is the view's current width and height. The placeholder shows
        // while loading, and the error drawable shows if the load fails.
        RequestOptions glide_option = new RequestOptions()
                .placeholder(R.drawable.bb_info_loading_image)
                .error(R.drawable.bb_info_error_image)
                .override(flp_image.getWidth(), flp_image.getHeight());

        Glide.with(this)
                .load(img_link)
                .apply(glide_option)
                .into(flp_image);

        mTitle.setText(title);
        // HTML rendering collapses plain newlines, so each one becomes a line break. For example,
        // "a\nb" is shown on two lines.
        flp_content.loadDataWithBaseURL("", html_content.replace("\n","<br/>"), "text/html", "UTF-8", "");
        mDetail.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding the detail pane brings the list back into view, and the title switches to the fixed
     * list heading.
     */
    private void showList()
    {
        mDetail.setVisibility(View.GONE);
        mTitle.setText("Daftar Promo");

        // The fetch runs only while the list is empty, so going back from a detail view reuses the
        // rows already loaded.
        if (adapter.getCollection().isEmpty()) {
            AppSession secure = new AppSession(getActivity());
            BroadcastNewsMessage news_api = new BroadcastNewsMessage(secure.retrieve("prop:app:merchantid"));

            MessageComposer cmp = new MessageComposer(2, news_api.getPath());
            cmp.setRequest_method("GET");
            cmp.setData_type(2);
            cmp.setIs_credential(false);
            cmp.setIs_show_progress(false);
            cmp.setMessageProcess(new MessageProcess()
            {
                @Override
                public void preProcess()
                {
                    // The adapter shows its loading state until afterProcess hands it a list.
                    adapter.setLoadingState(true);
                }

                @Override
                public void backgroundProcess(long current, long total, boolean is_uploading)
                {
                }

                @Override
                public void afterProcess(BaseMessage message)
                {
                    BroadcastNewsMessage news = new BroadcastNewsMessage(message);
                    ArrayList aria_produk = new ArrayList();

                    if (news.isOK()) {
                        for (NewsEntity entry : news.getPackedData()) {
                            // The news title serves as both code and name; the entry itself is
                            // attached so a tap can open its detail.
                            ProdukListEntity produk = new ProdukListEntity(entry.getTitle(), entry.getTitle());
                            produk.setDrawable_url(entry.getImage());
                            produk.setAria_data(entry);
                            aria_produk.add(produk);
                        }
                    }
                    else {
                        Affinity.info(getActivity(), false, news.getMessageDescription());
                    }

                    // The list is updated on failure too, with an empty list after the error
                    // message.
                    adapter.updateList(aria_produk);
                }
            });

            MessageSender sender = new MessageSender(getActivity(), cmp);
            sender.setRequestMessage(news_api);
            sender.execute();
        }
    }

    /**
     * freeMemory is called only below API 19; on newer versions this does nothing.
     */
    private void freeWebviewMemory()
    {
        // Free webview memory
        if (Build.VERSION.SDK_INT < 19)
            flp_content.freeMemory();
    }

    @TargetApi(21)
    private void allowMixedContent()
    {
        // Allow webview load mixed content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            flp_content.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }
}
