/*
 * Base for promotion list adapters whose rows are string-keyed maps. The constructor takes a Glide
 * request manager and a config session from the invoking activity and reads the landing URL once,
 * so subclasses can use them while binding. Subclasses supply their rows through itsOwnData. They
 * use the helpers to put the masked id into templates, to split a text into parts and to load
 * images. Only invokers whose activity is a MediaPromosiActivity are accepted.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.support.v7.widget.RecyclerView;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.ui.activity.account.MediaPromosiActivity;
import com.bm.sc.util.common.Var;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class AbstractPromotionAdapter<VH extends RecyclerView.ViewHolder> extends BaseAdapter<HashMap<String, Object>, VH>
{
    /**
     * Created with the invoker's activity, so image requests follow that activity's lifecycle.
     */
    protected final RequestManager requestManager;
    protected final ConfigSession configSession;

    protected final String masked_id;
    protected final String urlLanding;

    public AbstractPromotionAdapter(AdapterInvoker<HashMap<String, Object>> invoker, String masked_id)
    {
        super(invoker);

        this.masked_id = masked_id;

        requestManager = Glide.with(invoker.getInvokerActivity());
        configSession = new ConfigSession(invoker.getInvokerActivity());
        // Read from the config map stored under "prop:conf:url", entry "landing". It stays fixed
        // for the adapter's lifetime.
        urlLanding = configSession.retrieveMap("prop:conf:url", "landing");
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker invoker)
    {
        return invoker.getInvokerActivity() instanceof MediaPromosiActivity;
    }

    public abstract ArrayList<HashMap<String, Object>> itsOwnData();

    protected String injectRefId(String data)
    {
        // Replaces every "#ID#" occurrence. For example, "ref=#ID#" with masked id "AB12" gives
        // "ref=AB12".
        return data.replace("#ID#", masked_id);
    }

    protected String getContent(String data, int part)
    {
        // Splits on the literal "{{break}}" marker, so for "a{{break}}b" part 0 is "a" and part 1
        // is "b". The empty string is passed to Var.getIgnoreBound as the default.
        return Var.getIgnoreBound(data.split("\\{\\{break\\}\\}"), part, "");
    }

    protected void fetchCachedImage(String image_url, ImageView target)
    {
        RequestBuilder<?> builder;
        // The URL's file extension decides the decoder: "gif" in any case loads as an animated
        // GIF, and any other extension, or none, loads as a bitmap.
        if (MimeTypeMap.getFileExtensionFromUrl(image_url).equalsIgnoreCase("gif"))
        {
            builder = requestManager.asGif();
        }
        else
        {
            builder = requestManager.asBitmap();
        }

        // Caches on disk, shows the loading drawable until the image arrives and shows the error
        // drawable if the load fails.
        RequestOptions options = new RequestOptions().placeholder(R.drawable.bb_info_loading_image).error(R.drawable.bb_info_error_image).override(target.getWidth(), target.getHeight()).diskCacheStrategy(DiskCacheStrategy.ALL);
        builder.load(image_url).apply(options).into(target);
    }
}
