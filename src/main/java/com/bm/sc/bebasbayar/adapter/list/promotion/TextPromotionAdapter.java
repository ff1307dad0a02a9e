/*
 * Shows promotional text snippets as cards and lets the user share each one. Each entry from the
 * inherited collection has its content run through the base class's getContent and injectRefId.
 * The result is both shown and shared. A tap on the text copies and shares it through Affinity.
 * The share icon sends it as a tweet or as an SMS, depending on the flag given to the constructor.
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

public class TextPromotionAdapter extends AbstractPromotionAdapter<TextPromotionAdapter.ViewHolder> {

    /**
     * Fixed per adapter, so every card in one list shares through the same channel: send_tw when
     * true, send_sms otherwise.
     */
    private final boolean isTwitter;

    public TextPromotionAdapter(AdapterInvoker<HashMap<String, Object>> invoker, String masked_id, boolean tweet) {
        super(invoker, masked_id);
        isTwitter = tweet;
    }

    @Override
    public ArrayList<HashMap<String, Object>> itsOwnData() {
        return null;
    }

    @Override
    protected void bindLayoutInflated(ViewHolder holder, int position) {
        HashMap<String, Object> data = collection.get(position);
        // There is no empty-body check: every card shows and shares the index-1 content part after
        // injectRefId, even when that text is empty.
        final String _code = injectRefId(getContent(Var.toString(data.get("content"), ""), 1));

        holder.title.setText(Var.toString(data.get("title"), ""));
        holder.code.setText(_code);
        // A tap first copies the text, then passes it, the app name and a fixed prompt to
        // Affinity.send_general.
        holder.code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Affinity.copy(invoker.getInvokerActivity(), _code);
                Affinity.send_general(invoker.getInvokerActivity(), _code, invoker.getInvokerActivity().getString(R.string.app_name), "Pilih Tujuan Share:");
            }
        });
        // The share icon skips the copy step and sends the same text straight to the channel
        // chosen by isTwitter.
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTwitter) {
                    Affinity.send_tw(invoker.getInvokerActivity(), "", _code);
                } else {
                    Affinity.send_sms(invoker.getInvokerActivity(), "", _code);
                }
            }
        });
    }

    @Override
    protected ViewHolder getViewHolder(View v, int viewType) {
        // The color is resolved on each holder creation and applied once in the constructor, not
        // on every bind.
        return new ViewHolder(v, ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(), R.color.colorCode, null));
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_promosi_text;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private TextView code;
        private ImageView share;

        public ViewHolder(View itemView, int tColor) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.promosi_title);
            code = (TextView) itemView.findViewById(R.id.promosi_code);
            // The color is applied only when the layout contains the promosi_code view.
            if (code != null) {
                code.setTextColor(tColor);
            }
            share = (ImageView) itemView.findViewById(R.id.btn_share);
        }
    }
}
