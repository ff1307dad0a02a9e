/*
 * Shows a list of text formats, each with a header, the format itself in a coloured rounded panel
 * and an HTML example; tapping the format hands its entity to the invoker. Header colours are
 * resolved once in the constructor and reused on every bind. Each row's header is styled either as
 * a centred separator or as a pay or inquiry label.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.TextFormatEntity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.util.android.Compat;

public class TextFormatAdapter extends BaseAdapter<TextFormatEntity, TextFormatAdapter.ViewHolder>{
    /**
     * Resolved with a null theme, so theme attributes inside the colour resource are not applied.
     */
    private final int colorHeading;
    private final int colorHeadingInverse;
    /**
     * Starts as an empty string; the setter is annotated NonNull, so callers are expected to pass
     * a non-null value.
     */
    private String identifier="";

    public TextFormatAdapter(AdapterInvoker<TextFormatEntity> invoker) {
        super(invoker);
        colorHeading = ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(), R.color.colorHeading, null);
        colorHeadingInverse = ResourcesCompat.getColor(invoker.getInvokerActivity().getResources(), R.color.colorHeadingInverse, null);
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(@NonNull String identifier) {
        this.identifier = identifier;
    }

    @Override
    protected void bindLayoutInflated(ViewHolder viewHolder, final int position) {
        final TextFormatEntity textFormatEntity = collection.get(position);

        // Both branches set the text, background, text colour and gravity, because a recycled
        // holder keeps whatever the previous row left. A separator row, for example, shows the or
        // label centred, with its background removed by passing resource 0.
        if(textFormatEntity.isShowSeparator()){
            viewHolder.txt_separator.setText(R.string.label_or);
            viewHolder.txt_separator.setBackgroundResource(0);
            viewHolder.txt_separator.setTextColor(colorHeading);
            viewHolder.txt_separator.setGravity(Gravity.CENTER);
        }else {
            if (textFormatEntity.isPay()) {
                viewHolder.txt_separator.setText(R.string.label_pay_format);
            } else {
                viewHolder.txt_separator.setText(R.string.label_inq_format);
            }
            viewHolder.txt_separator.setBackgroundResource(R.color.colorAccent);
            viewHolder.txt_separator.setTextColor(colorHeadingInverse);
            viewHolder.txt_separator.setGravity(Gravity.CENTER_VERTICAL);
        }

        viewHolder.txt_format.setText(textFormatEntity.getFormat());
        // Pay formats get the red rounded panel and all others the green one, matching the pay or
        // inquiry header chosen above for non-separator rows.
        viewHolder.txt_format.setBackgroundResource(textFormatEntity.isPay()?
                R.drawable.panel_white_rounded_red : R.drawable.panel_white_rounded_green);
        viewHolder.txt_format.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the format text is clickable; it reports the entity and the position
                // captured at bind time.
                invoker.adapterResult(TextFormatAdapter.this, textFormatEntity, position);
            }
        });

        viewHolder.txt_example.setText(Compat.Html_fromHtml(textFormatEntity.getContoh()));
    }

    @Override
    protected ViewHolder getViewHolder(View view, int i) {
        return new ViewHolder(view);
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<TextFormatEntity> _invoker) {
        // Any invoker whose activity is non-null is accepted.
        return _invoker.getInvokerActivity() != null;
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_format_text;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txt_separator;
        TextView txt_format;
        TextView txt_example;

        public ViewHolder(View itemView) {
            super(itemView);

            txt_separator = itemView.findViewById(R.id.txt_separator);
            txt_format = itemView.findViewById(R.id.txt_format);
            txt_example = itemView.findViewById(R.id.txt_example);
        }
    }
}
