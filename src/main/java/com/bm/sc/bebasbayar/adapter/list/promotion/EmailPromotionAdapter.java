/*
 * Shows promotional e-mail templates as cards, each with an optional image and an HTML body
 * rendered in a WebView, and lets the user send the body as an e-mail. Entries come from the
 * inherited collection. A non-empty url_link makes the link itself the body and pairs it with an
 * image under urlLanding; otherwise the body comes from the content field through the base class's
 * getContent and injectRefId. The WebView shows the HTML, while the share button sends a
 * tag-stripped plain-text copy with the title as subject. The attach and detach callbacks resume
 * and pause each holder's WebView.
 */
package com.bm.sc.bebasbayar.adapter.list.promotion;

import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.list.AbstractPromotionAdapter;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;

public class EmailPromotionAdapter extends AbstractPromotionAdapter<EmailPromotionAdapter.ViewHolder> {

    /**
     * Background color for the WebView, resolved once here and reapplied after each load in
     * bindLayoutInflated.
     */
    private final int web_bg;

    public EmailPromotionAdapter(AdapterInvoker<HashMap<String, Object>> invoker, String masked_id) {
        super(invoker, masked_id);
        web_bg = ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(), R.color.colorBackgroundLight, null);
    }

    @Override
    public ArrayList<HashMap<String, Object>> itsOwnData() {
        return null;
    }

    @Override
    protected void bindLayoutInflated(ViewHolder holder, int position) {
        HashMap<String, Object> data = collection.get(position);
        // Final because the share listener uses it as the e-mail subject.
        final String subject = Var.toString(data.get("title"), "");

        holder.title.setText(subject);

        // Holds url_link first and is reused for the image URL once the branch below is chosen.
        String _prom_img = Var.toString(data.get("url_link"), "");
        final String _prom_text;

        // Link mode: the body is the link text itself, and the image URL is urlLanding followed by
        // url_image.
        if (!_prom_img.isEmpty()) {
            _prom_text = _prom_img;
            _prom_img = urlLanding + Var.toString(data.get("url_image"), "");
        } else {
            _prom_img = Var.toString(data.get("image_url"), "");
            // The index-0 part decides whether there is a body: empty or a lone "<br/>" leaves the
            // body empty, otherwise the index-1 part after injectRefId becomes the body.
            String _t = getContent(Var.toString(data.get("content"), ""), 0);
            if (_t.isEmpty() || _t.equals("<br/>")) {
                _prom_text = "";
            } else {
                _prom_text = injectRefId(getContent(Var.toString(data.get("content"), ""), 1));
            }
        }

        // Visibility is set on both branches, so a recycled holder does not keep the previous
        // card's image or body section.
        if (!_prom_img.isEmpty()) {
            holder.div_img.setVisibility(View.VISIBLE);
            fetchCachedImage(_prom_img, holder.img);
        } else {
            holder.div_img.setVisibility(View.GONE);
        }

        // A body of "Hi<br/>Ayo <b>beli</b>" shows as HTML in the WebView, while the share action
        // sends "Hi\nAyo beli" as plain text.
        if (!_prom_text.isEmpty()) {
            // plain-text body for the e-mail: line breaks kept, other tags stripped
            final String _teks = _prom_text.replace("<br/>", "\n").replace("<br />", "\n").replace("<br>", "\n").replaceAll("<\\/?[^>]+(>|$)", "");
            holder.div_code.setVisibility(View.VISIBLE);
            holder.code.loadDataWithBaseURL("", _prom_text, "text/html", "UTF-8", "");
            holder.code.setBackgroundColor(web_bg);
            holder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Affinity.send_email(invoker.getInvokerActivity(), "", _teks, subject);
                }
            });
        } else {
            holder.div_code.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Pausing the WebView while its card is off screen stops its extra processing; the null
        // check covers layouts without promosi_code.
        if (holder.code != null) {
            holder.code.onPause();
        }
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Counterpart of the pause in onViewDetachedFromWindow, so a card scrolled back into view
        // resumes its WebView.
        if (holder.code != null) {
            holder.code.onResume();
        }
    }

    @Override
    protected ViewHolder getViewHolder(View v, int viewType) {
        return new ViewHolder(v);
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_promosi_email;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private WebView code;
        private ImageView img, share;
        private View div_img;
        private View div_code;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.promosi_title);
            code = (WebView) itemView.findViewById(R.id.promosi_code);
            img = (ImageView) itemView.findViewById(R.id.promosi_image);
            share = (ImageView) itemView.findViewById(R.id.btn_share);
            div_img = itemView.findViewById(R.id.promosi_div_image);
            div_code = itemView.findViewById(R.id.promosi_div_code);
        }
    }
}
