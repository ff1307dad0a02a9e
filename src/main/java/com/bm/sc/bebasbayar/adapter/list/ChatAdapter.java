/*
 * Renders a chat conversation in ChatActivity as speech bubbles. Messages whose sender equals the
 * stored merchant id are drawn as right-side bubbles and all others as left-side bubbles. Binding
 * also formats the timestamp, turns the message text into HTML, and shows a shortened attachment
 * name that reports the message to the invoker when tapped.
 */
package com.bm.sc.bebasbayar.adapter.list;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ChatEntity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.activity.mail.ChatActivity;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;

import java.util.Date;

public class ChatAdapter extends BaseAdapter<ChatEntity, ChatAdapter.ChatHolder> {

    class ChatHolder extends RecyclerView.ViewHolder{
        TextView chat_text, chat_time, chat_attachment_file;
        LinearLayout chat_container, chat_attachment_holder;

        ChatHolder(View view){
            super(view);
            chat_text = (TextView)view.findViewById(R.id.chat_text);
            chat_time = (TextView)view.findViewById(R.id.chat_time);
            chat_attachment_file = (TextView)view.findViewById(R.id.chat_attachment_file);
            chat_attachment_holder = (LinearLayout)view.findViewById(R.id.chat_attachment_holder);
            chat_container = (LinearLayout)view.findViewById(R.id.chat_container);
        }
    }

    /**
     * Read once at construction from the app session and compared with each message sender to
     * decide bubble side.
     */
    private final String merchant_id;

    public ChatAdapter(AdapterInvoker<ChatEntity> invoker) {
        super(invoker);
        merchant_id = new AppSession(invoker.getInvokerActivity()).retrieve("prop:app:merchantid");
    }

    @Override
    protected ChatHolder getViewHolder(View v, int viewType) {
        return new ChatHolder(v);
    }

    @Override
    protected void bindLayoutInflated(ChatHolder holder, final int position) {
        final ChatEntity item = collection.get(position);
        // Defaults describe a left-hand bubble; own messages swap margins, bubble drawable and
        // both gravities.
        int margin_tl = 8, margin_tr = 96, drawableid = R.drawable.bb_bubble_chat_left, gravity_time = Gravity.END, gravity = Gravity.START;
        final boolean isMine = merchant_id.equals(Var.toString(item.getFrom(), ""));
        if (isMine) {
            margin_tl = 96;
            margin_tr = 8;
            drawableid = R.drawable.bb_bubble_chat_right;
            gravity_time = Gravity.START;
            gravity = Gravity.END;
        }
        holder.chat_container.setBackgroundResource(drawableid);

        // Timestamps from today show only "HH:mm"; older ones add the date as "dd-MM-yyyy HH:mm",
        // measured against the last midnight.
        Date date = DateTime.parse(Var.toString(item.getCreated(),""), "yyyy-MM-dd HH:mm:ss");
        String time = date.after(DateTime.getLastMidnight()) ? DateTime.format(date, "HH:mm") : DateTime.format(date,"dd-MM-yyyy HH:mm");
        // Escaped &amp;, &gt; and &lt; are turned back into characters and newlines into <br/>
        // before HTML rendering, since HTML rendering would otherwise drop the line breaks.
        holder.chat_text.setText(Compat.Html_fromHtml(Var.toString(item.getContent(), "").replace("&amp;","&").replace("&gt;",">").replace("&lt;","<").replace("\n","<br/>")));
        holder.chat_time.setText(time);
        holder.chat_time.setGravity(gravity_time);
        if (item.getAttachmentEntity() != null) {
            String filename = Var.toString(item.getAttachmentEntity().getName_attachment(), "");
            int start_id = filename.lastIndexOf(".");
            // Only a dot after the first character counts as an extension;
            // "quarterly_report_final.pdf" has a 22-character base and becomes
            // "quarterly_report....pdf", while names with no dot or a leading dot are left as they
            // are.
            if (start_id > 0) {
                String begin = filename.substring(0, start_id);
                if (begin.length() > 16) {
                    filename = begin.substring(0, 16) + "..." + filename.substring(start_id);
                }
            }
            holder.chat_attachment_file.setText(filename);
            holder.chat_attachment_holder.setVisibility(View.VISIBLE);
            holder.chat_attachment_holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the attachment reports the whole message and its position to the
                    // invoker.
                    invoker.adapterResult(ChatAdapter.this, item, position);
                }
            });
        } else {
            // Hidden explicitly so a recycled row does not keep a previous attachment.
            holder.chat_attachment_holder.setVisibility(View.GONE);
        }
        ((LinearLayout.LayoutParams)holder.chat_container.getLayoutParams()).setMargins(margin_tl, 8, margin_tr, 8);
        // Margins are raw pixel values: 96 on the far side leaves an indent, and 8 pads the near
        // side, top and bottom.
        holder.chat_container.setGravity(gravity);
    }

    @Override
    protected boolean isInvokerAccepted(AdapterInvoker<ChatEntity> invoker) {
        // Only ChatActivity may host this adapter.
        return invoker.getInvokerActivity() instanceof ChatActivity;
    }

    @Override
    protected int getLayoutInflated() {
        return R.layout.component_chat;
    }
}
