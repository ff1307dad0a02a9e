/*
 * Builds and shows a list of promotion pages from entries in the configuration session. itsOwnData
 * splits each configured entry into a landing path and an image file, then stores a full image URL
 * and a link that ends with masked_id. bindLayoutInflated reads those two keys back from the
 * inherited collection, numbers each card by position and loads its image. Tapping the link text
 * copies and shares the link, and the action button opens it.
 */
package com.bm.sc.bebasbayar.adapter.list.promotion;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.list.AbstractPromotionAdapter;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.widget.AspectImageView;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class SplashPromotionAdapter extends AbstractPromotionAdapter<SplashPromotionAdapter.ViewHolder> {

    /**
     * Map keys written by itsOwnData and read by bindLayoutInflated; both sides must use the same
     * strings.
     */
    private static final String IMG_URL = "image_url";
    private static final String LINK_URL = "link_url";

    public SplashPromotionAdapter(AdapterInvoker invoker, String masked_id) {
        super(invoker, masked_id);
    }

    @Override
    public ArrayList<HashMap<String, Object>> itsOwnData() {
        ArrayList<HashMap<String, Object>> output = new ArrayList<>();
        // Card order, and so the title numbers, follows this set's iteration order; an empty set
        // yields an empty list.
        Set<String> splashes = configSession.retrieveSet("prop:conf:list:promotion:splash");
        // each entry is "<landing path>::<image file>"
        for (String s : splashes) {
            // For example "promo::x.png" splits into ["promo", "x.png"]: index 0 feeds the link
            // and index 1 the image.
            String[] split = s.split("::");
            HashMap<String, Object> data = new HashMap<>();
            // The configured base is joined with no separator, so it must end with "/" for
            // "assets/img/splash/x.png" to follow it correctly.
            String img_url = configSession.retrieveMap("prop:conf:url", "static_dashboard") + "assets/img/splash/" + split[1];
            // With masked_id "AB12", "promo" gives urlLanding + "promo/AB12", so urlLanding must
            // already end with "/".
            String link_url = urlLanding + split[0] + "/" + masked_id;
            data.put(IMG_URL, img_url);
            data.put(LINK_URL, link_url);
            output.add(data);
        }
        return output;
    }

    @Override
    protected void bindLayoutInflated(ViewHolder holder, int position) {
        HashMap<String, Object> data = collection.get(position);
        // Final because both click listeners below use the same link.
        final String link_url = Var.toString(data.get(LINK_URL), "");

        // Titles are 1-based: position 0 is formatted with "1".
        holder.title.setText(invoker.getInvokerActivity().getString(R.string.promotion_page, String.valueOf(position + 1)));
        holder.link.setText(link_url);
        // A tap on the link text copies it, then passes it, the app name and a fixed prompt to
        // Affinity.send_general.
        holder.link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Affinity.copy(invoker.getInvokerActivity(), link_url);
                Affinity.send_general(invoker.getInvokerActivity(), link_url, invoker.getInvokerActivity().getString(R.string.app_name), "Pilih Tujuan Share:");
            }
        });
        // The button opens the same link through Affinity.open_url instead of sharing it.
        holder.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Affinity.open_url(invoker.getInvokerActivity(), link_url);
            }
        });
        fetchCachedImage(Var.toString(data.get(IMG_URL), ""), holder.image);
    }

    @Override
    protected ViewHolder getViewHolder(View v, int viewType) {
        return new ViewHolder(v);
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_promosi_splash;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private TextView link;
        private Button action;
        private AspectImageView image;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.promosi_title);
            link = (TextView) itemView.findViewById(R.id.promosi_link);
            action = (Button) itemView.findViewById(R.id.promosi_action);
            image = (AspectImageView) itemView.findViewById(R.id.promosi_image);
        }
    }
}
