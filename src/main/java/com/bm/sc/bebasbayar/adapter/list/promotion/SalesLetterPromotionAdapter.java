/*
 * Shows promotional sales letters as cards with a title, an optional image and an optional body
 * text that can be shared. Each entry comes from the inherited collection. A non-empty url_link
 * makes the link the body and pairs it with an image under urlLanding; otherwise the body comes
 * from the content field through the base class's getContent and injectRefId. When a body exists,
 * both the share icon and a tap on the text share it through Affinity, the tap copying it first.
 * getViewHolder passes the text color into each holder when it is created.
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
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;

public class SalesLetterPromotionAdapter extends AbstractPromotionAdapter<SalesLetterPromotionAdapter.ViewHolder> {

    public SalesLetterPromotionAdapter(AdapterInvoker<HashMap<String, Object>> invoker, String masked_id) {
        super(invoker, masked_id);
    }

    @Override
    public ArrayList<HashMap<String, Object>> itsOwnData() {
        return null;
    }

    @Override
    protected void bindLayoutInflated(ViewHolder holder, int position) {
        HashMap<String, Object> data = collection.get(position);

        holder.title.setText(Var.toString(data.get("title"), ""));

        // Holds url_link first and is reused for the image URL once the branch below is chosen.
        String _prom_img = Var.toString(data.get("url_link"), "");
        final String _prom_text;

        // Link mode: the body is the link text, and the image URL is urlLanding followed by
        // url_image.
        if (!_prom_img.isEmpty()) {
            _prom_text = _prom_img;
            _prom_img = urlLanding + Var.toString(data.get("url_image"), "");
        } else {
            _prom_img = Var.toString(data.get("image_url"), "");
            // The index-0 part decides whether there is a body: empty or a lone "<br/>" means
            // none, otherwise the index-1 part after injectRefId is shown and shared.
            String _t = getContent(Var.toString(data.get("content"), ""), 0);
            if (_t.isEmpty() || _t.equals("<br/>")) {
                _prom_text = "";
            } else {
                _prom_text = injectRefId(getContent(Var.toString(data.get("content"), ""), 1));
            }
        }

        // Both branches set visibility, so a recycled holder does not keep the previous card's
        // image.
        if (!_prom_img.isEmpty()) {
            holder.div_img.setVisibility(View.VISIBLE);
            fetchCachedImage(_prom_img, holder.img);
        } else {
            holder.div_img.setVisibility(View.GONE);
        }

        // With a body, the body section and the share icon are both shown; without one, both are
        // hidden, so a recycled card never shows a share button with nothing to share.
        if (!_prom_text.isEmpty()) {
            // Resolved once per bind and captured by both listeners below.
            final String app_name = invoker.getInvokerActivity().getString(R.string.app_name);
            holder.div_code.setVisibility(View.VISIBLE);
            holder.share.setVisibility(View.VISIBLE);
            // The body is shared as it is, with no tag stripping.
            final String _teks = _prom_text;
            // The share icon sends the text with "Media Promosi " plus the app name and its own
            // fixed prompt.
            holder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Affinity.send_general(invoker.getInvokerActivity(), _teks, "Media Promosi " + app_name, "Bagikan pesan promosi Anda !");
                }
            });
            holder.code.setText(_teks);
            // A tap on the text first copies it, then shares it with the plain app name and a
            // different fixed prompt.
            holder.code.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Affinity.copy(invoker.getInvokerActivity(), _teks);
                    Affinity.send_general(invoker.getInvokerActivity(), _teks, app_name, "Pilih Tujuan Share:");
                }
            });
        } else {
            holder.div_code.setVisibility(View.GONE);
            holder.share.setVisibility(View.GONE);
        }
    }

    @Override
    protected ViewHolder getViewHolder(View v, int viewType) {
        // The color is resolved on each holder creation and applied once in the constructor, not
        // on every bind.
        return new ViewHolder(v, ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(), R.color.colorCode, null));
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_promosi_sales_letter;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private TextView code;
        private ImageView img, share;
        private View div_img;
        private View div_code;

        public ViewHolder(View itemView, int tColor) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.promosi_title);
            code = (TextView) itemView.findViewById(R.id.promosi_code);
            // The color is applied only when the layout contains the promosi_code view.
            if (code != null) {
                code.setTextColor(tColor);
            }
            img = (ImageView) itemView.findViewById(R.id.promosi_image);
            share = (ImageView) itemView.findViewById(R.id.btn_share);
            div_img = itemView.findViewById(R.id.promosi_div_image);
            div_code = itemView.findViewById(R.id.promosi_div_code);
        }
    }
}
