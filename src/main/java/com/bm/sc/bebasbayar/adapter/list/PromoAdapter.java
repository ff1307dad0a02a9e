/*
 * Binds promotion entries into cards that show a title, an end date and a remote image, with
 * buttons to open or share the promotion's landing page. The constructor reads the landing and
 * static-asset base URLs from ConfigSession and the merchant id from AppSession once, and every
 * bind reuses them. Both button handlers build their tracking query parameters at click time and
 * append them to the same landing link. Because of that, a masked id set through setMasked_id
 * after binding still reaches later share clicks.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.PromoEntity;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Mapper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;
import java.util.Map;

public class PromoAdapter extends BaseAdapter<PromoEntity, PromoAdapter.PromoHolder> {
    /**
     * Base URL prepended to each entity's image path when loading the card image; it is read once
     * in the constructor, so config changes made after construction are not seen.
     */
    private final String url_static_landing;
    private final String url_landing;
    private RequestManager requestManager;
    /**
     * Optional value added as the b query parameter on share links; while it is null the parameter
     * is left out.
     */
    private String masked_id;
    /**
     * Merchant id read from AppSession at construction and appended to the share link's
     * utm_medium, giving promo-bagikan- followed by that id.
     */
    private String id_outlet;

    public PromoAdapter(AdapterInvoker<PromoEntity> invoker) {
        super(invoker);
        ConfigSession conf = new ConfigSession(invoker.getInvokerActivity());
        // A single Glide request manager tied to the invoking activity is kept and reused for
        // every row's image load.
        requestManager = Glide.with(invoker.getInvokerActivity());
        url_static_landing = conf.retrieveMap("prop:conf:url", "static_landing");
        url_landing = conf.retrieveMap("prop:conf:url", "landing");
        id_outlet = new AppSession(invoker.getInvokerActivity()).retrieve("prop:app:merchantid");
    }

    @Override
    protected void bindLayoutInflated(PromoHolder holder, int position) {
        final PromoEntity promoEntity = collection.get(position);
        // Landing link shared by both buttons: the landing base URL joined directly to the
        // entity's link path, with no separator added here.
        final String link_af = url_landing + promoEntity.getUrl_link();

        holder.cp_title.setText(Compat.Html_fromHtml(promoEntity.getTitle()));
        holder.cp_schedule.setText("Berlaku s/d: " + DateTime.format(promoEntity.getEnd_published(), "dd-MMMM-yyyy"));
        holder.btn_visit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tracking parameters are rebuilt on each click from the captured entity; the
                // visit variant uses a fixed medium and carries no outlet id or masked id.
                Map param = new HashMap<>();
                param.put("utm_source", "BBMAXIPAY".toLowerCase() + "v1.2");
                param.put("utm_campaign", promoEntity.getId());
                param.put("utm_content", promoEntity.getTitle());
                param.put("utm_medium", "promo-kunjungi");

                Affinity.open_url(invoker.getInvokerActivity(), link_af + "?" + Mapper.mapToQueryString(param));
            }
        });
        holder.btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map param = new HashMap<>();
                param.put("utm_source", "BBMAXIPAY".toLowerCase() + "v1.2");
                param.put("utm_campaign", promoEntity.getId());
                param.put("utm_content", promoEntity.getTitle());
                param.put("utm_medium", "promo-bagikan-" + id_outlet);

                // getMasked_id is read when the button is clicked, not when the row is bound.
                if(getMasked_id() !=null){
                    param.put("b", getMasked_id());
                }

                Affinity.send_general(invoker.getInvokerActivity(), link_af + "?" + Mapper.mapToQueryString(param),
                        invoker.getInvokerActivity().getString(R.string.app_name), "Pilih Tujuan Share:");
            }
        });

        // The image URL is the static base plus the entity's image path. The loading drawable
        // shows until the request finishes and the error drawable shows on failure.
        // DiskCacheStrategy.ALL keeps both the fetched data and the resized result on disk.
        requestManager.load(url_static_landing + promoEntity.getUrl_image())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.bb_info_loading_image)
                        .override(holder.cp_image.getWidth(), holder.cp_image.getHeight())
                        .error(R.drawable.bb_info_error_image)
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(holder.cp_image);
    }

    @Override
    protected PromoHolder getViewHolder(View view, int i) {
        return new PromoHolder(view);
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<PromoEntity> _invoker) {
        // Any invoker whose activity is non-null is accepted.
        return _invoker.getInvokerActivity() !=null;
    }

    public String getMasked_id() {
        return masked_id;
    }

    public void setMasked_id(String masked_id) {
        this.masked_id = masked_id;
    }

    @Override
    protected int getLayoutEmpty() {
        return R.layout.component_promo_empty;
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_promo;
    }

    class PromoHolder extends RecyclerView.ViewHolder{
        private ImageView cp_image;
        private TextView cp_title;
        private TextView cp_schedule;
        private View btn_visit;
        private View btn_share;

        public PromoHolder(View itemView) {
            super(itemView);

            cp_image = itemView.findViewById(R.id.cp_image);
            cp_title = itemView.findViewById(R.id.cp_title);
            cp_schedule = itemView.findViewById(R.id.cp_schedule);
            btn_visit = itemView.findViewById(R.id.btn_visit);
            btn_share = itemView.findViewById(R.id.btn_share);
        }
    }
}
