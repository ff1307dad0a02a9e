/*
 * Builds and shows a list of shareable promotional banners from entries in the configuration
 * session. itsOwnData turns each configured banner name into a map with an image URL and a
 * formatted code text. bindLayoutInflated reads maps with the same two keys from the inherited
 * collection, numbers each card by position, loads its image and makes the code text
 * copy-and-share on tap. getViewHolder passes the code text color into each holder when it is
 * created.
 */
package com.bm.sc.bebasbayar.adapter.list.promotion;

import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.list.AbstractPromotionAdapter;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.widget.InvoiceTextView;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class BannerPromotionAdapter extends AbstractPromotionAdapter<BannerPromotionAdapter.ViewHolder> {

    /**
     * Map keys shared by itsOwnData, which writes each entry, and bindLayoutInflated, which reads
     * it back; renaming one side only leaves the reads finding no value.
     */
    private static final String IMG_URL = "image_url";
    private static final String CODE = "code";

    public BannerPromotionAdapter(AdapterInvoker<HashMap<String, Object>> invoker, String masked_id) {
        super(invoker, masked_id);
    }

    @Override
    public ArrayList<HashMap<String, Object>> itsOwnData() {
        ArrayList<HashMap<String, Object>> output = new ArrayList<>();
        // Card order, and so the numbers in the titles, follows this set's iteration order; an
        // empty set yields an empty list.
        Set<String> banners = configSession.retrieveSet("prop:conf:list:promotion:banner");
        for (String banner : banners) {
            HashMap<String, Object> banner_data = new HashMap<>();
            // The configured base is joined with no separator, so it must end with "/": base
            // "<base>/" and banner "b1.png" give "<base>/assets/img/banner/b1.png".
            banner_data.put(IMG_URL, configSession.retrieveMap("prop:conf:url", "static_dashboard") + "assets/img/banner/" + banner);
            // The template gets four arguments in this order: urlLanding, masked_id, urlLanding
            // again and the banner name; the result is the text users copy and share.
            banner_data.put(CODE, invoker.getInvokerActivity().getString(R.string.promotion_banner_template, urlLanding, masked_id, urlLanding, banner));
            output.add(banner_data);
        }
        return output;
    }

    @Override
    protected void bindLayoutInflated(ViewHolder holder, int position) {
        HashMap<String, Object> data = collection.get(position);
        // Final so the click listener below shares exactly the text this card displays.
        final String code = Var.toString(data.get(CODE), "");

        // Titles are 1-based: position 0 is formatted with "1".
        holder.title.setText(invoker.getInvokerActivity().getString(R.string.promotion_banner, String.valueOf(position + 1)));
        holder.code.setText(code);
        // A tap first copies the code, then hands the same text, the app name and a fixed prompt
        // to Affinity.send_general.
        holder.code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Affinity.copy(invoker.getInvokerActivity(), code);
                Affinity.send_general(invoker.getInvokerActivity(), code, invoker.getInvokerActivity().getString(R.string.app_name), "Pilih Tujuan Share:");
            }
        });
        // Loads the URL built in itsOwnData through the base class's cached fetch into this card's
        // image view.
        fetchCachedImage(Var.toString(data.get(IMG_URL), ""), holder.image);
    }

    @Override
    protected ViewHolder getViewHolder(View v, int viewType) {
        // The color is resolved on each holder creation and applied once in the holder
        // constructor, not on every bind.
        return new ViewHolder(v, ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(), R.color.colorCode, null));
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_promosi_banner;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private InvoiceTextView code;
        private ImageView image;

        public ViewHolder(View itemView, int tColor) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.promosi_title);
            code = (InvoiceTextView) itemView.findViewById(R.id.promosi_code);
            // The color is applied only when the layout contains the promosi_code view.
            if (code != null) {
                code.setTextColor(tColor);
            }
            image = (ImageView) itemView.findViewById(R.id.promosi_image);
        }
    }
}
