/*
 * Shows one news item in a dialog, with its HTML content in a WebView and its title and publish
 * date in text views. The item is read from the saved state first, then from the arguments under
 * KEY_NEWSFEED, and is saved back into the state so it survives recreation. The share button
 * builds a tracking query from the item title, the merchant id and an optional referral code, then
 * passes the link with the item's excerpt and thumbnail to a dynamic-link helper. A slide
 * transition is set on the host window before the fragment is created.
 */
package com.bm.sc.bebasbayar.ui.fragment.dialog;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.transition.Slide;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.NewsEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.util.format.Mapper;

import java.util.HashMap;
import java.util.Map;

public class NewsFeedDialogFragment extends BaseDialogFragment {

    public static String KEY_NEWSFEED = "bb:news:feed";

    private NewsEntity news;
    private String id_outlet;
    private String refferal_code;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        // Read once in onCreate and later used by the share listener to build the tracking query.
        id_outlet = new AppSession(getActivity()).retrieve("prop:app:merchantid");
        refferal_code = new DataSession(getActivity()).retrieve("prop:temp:referral:code:");
        // The window transitions are set before super.onCreate runs.
        initActivityTransitions();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        getShareButton().setVisible(true);
        getShareButton().setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                Map params = new HashMap();
                // Gives "bbmaxipayv1.2": the lowercased name followed by the version text.
                params.put("utm_source", "BBMAXIPAY".toLowerCase()+"v1.2");
                params.put("utm_campaign", news.getTitle());
                params.put("utm_content", news.getTitle());
                params.put("utm_medium", "promo-bagikan-" + id_outlet);
                // The "b" parameter is only added when a non-empty referral code is stored.
                if (refferal_code!=null && !refferal_code.equals("")) {
                    params.put("b", refferal_code);
                }
                // The link is the item's url_link plus "?" and the query, so the tracking values
                // travel with the shared link.
                new Affinity.send_dynamic_link_async(getActivity(), news.getUrl_link() + "?" + Mapper.mapToQueryString(params), getString(R.string.app_name), "Pilih tujuan share", news.getTitle(), news.getExcerpt(), news.getImage_thumb()).execute();

                return true;
            }
        });
    }

    @Override
    protected int getLayoutResource() { return R.layout.fragment_newsfeed_detail; }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        // The saved state wins over the arguments, so a recreated dialog shows the item it held
        // before.
        if (savedInstanceState!=null && savedInstanceState.getParcelable(KEY_NEWSFEED)!=null)
        {
            news = savedInstanceState.getParcelable(KEY_NEWSFEED);
        } else if (getArguments()!=null && getArguments().getParcelable(KEY_NEWSFEED)!=null)
        {
            news = getArguments().getParcelable(KEY_NEWSFEED);
        }

        WebView noanya = (WebView) view.findViewById(R.id.newsfeed_content);
        // The prepended style scales every image down to the view width and keeps its aspect
        // ratio.
        noanya.loadDataWithBaseURL(null, "<style>img{display: inline;height: auto;max-width: 100%;}</style>"+news.getContent(), "text/html", "UTF-8", null);

        ((Toolbar)getToolbarLayout()).setTitle("Berita");
        ((TextView)view.findViewById(R.id.newsfeed_title)).setText(news.getTitle());
        ((TextView)view.findViewById(R.id.newsfeed_date)).setText(news.getPublished());
    }

    private void initActivityTransitions()
    {
        if (getActivity().getWindow()!=null)
        {
            // Slide transitions and window enter/return transitions need Lollipop, so older
            // versions keep the default animation.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            {
                Slide trans = new Slide();

                // Kecualikan stausbar dari animasi
                trans.excludeTarget(android.R.id.statusBarBackground, true);

                getActivity().getWindow().setEnterTransition(trans);
                getActivity().getWindow().setReturnTransition(trans);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Hides the new-mail item for this screen.
        menu.findItem(R.id.menu_item_new_mail).setVisible(false);

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putParcelable(KEY_NEWSFEED, news);

        super.onSaveInstanceState(outState);
    }

    @Override
    public Bundle setupDefaultBundle(Object... params)
    {
        Bundle cobby = new Bundle();

        // params[0] must be the news entity as a Parcelable; an optional non-null params[1] is
        // stored as "title" as text.
        cobby.putParcelable(KEY_NEWSFEED, (Parcelable)params[0]);
        if (params.length>1 && params[1]!=null)
        { cobby.putString("title", String.valueOf(params[1])); }

        return cobby;
    }
}
