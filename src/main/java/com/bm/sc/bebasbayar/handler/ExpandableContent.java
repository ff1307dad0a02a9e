/*
 * Makes a TextView expand and collapse between a short and a full text, both downloaded over HTTP.
 * execute sends one GET per URL, tagging each request with its index. The callbacks store index 0
 * as the short text and index 1 as the full text in view tags on the anchor, and each click swaps
 * between them. Only the text for the starting state is displayed when it arrives; the other text
 * is just stored until a click needs it.
 */
package com.bm.sc.bebasbayar.handler;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.android.ViewTagger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ExpandableContent implements View.OnClickListener, Callback {
    private final String error_connection_failure;
    private final String error_connect_to_internet;

    /**
     * The label appended to the full text, shown while expanded; MORE_ELLIPSIS is the label
     * appended to the short text while collapsed.
     */
    private static final String LESS_ELLIPSIS = "" + "<html>" + "<body>" + "<font color='#FF5722'>" +
            "<b><i>Sembunyikan...</i></b>" + "</font>" + "</body>" + "</html>";

    private static final String MORE_ELLIPSIS = "" + "<html>" + "<body>" + "<font color='#009688'>" +
            "<b><i>Selengkapnya...</i></b>" + "</font>" + "</body>" + "</html>";

    private Activity activity;
    private TextView anchor;
    private boolean is_expanded = false;
    private boolean auto_expanded;

    public ExpandableContent(Activity activity, TextView anchor){
        this(activity, anchor, false);
    }

    /**
     * Registers itself as the anchor's click listener. When auto_expanded is true the view starts
     * in the expanded state, so the full text is the one shown when it arrives and the short text
     * waits for a click.
     */
    public ExpandableContent(Activity activity, TextView anchor, boolean auto_expanded){
        this.activity = activity;
        this.anchor = anchor;
        this.anchor.setOnClickListener(this);

        error_connection_failure = activity.getString(R.string.error_connection_failure);
        error_connect_to_internet = activity.getString(R.string.error_connection_timeout);

        this.auto_expanded = auto_expanded;
        this.is_expanded = auto_expanded;
    }

    /**
     * At least two URLs are required: the first gives the short text and the second the full text.
     * Responses for any further URLs are ignored in onResponse. The calls run asynchronously and
     * may complete in either order.
     */
    public void execute(String... urls){
        if(urls.length < 2){
            throw new IllegalArgumentException("At least 2 argument must be provided.");
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS);

        OkHttpClient client = builder.build();
        Request.Builder request_builder;

        for(int i = 0; i < urls.length; i++) {
            request_builder = new Request.Builder().url(urls[i]).method("GET", null);

            // the index tells which part (short or full) the response belongs to
            request_builder.tag(i);
            client.newCall(request_builder.build()).enqueue(this);
        }
    }

    /**
     * Switches to the other text only when that text has already arrived as a String tag, so
     * clicks before the download finishes do nothing. For example, if the view is collapsed and
     * the full text is stored, a click shows the full text with the collapse label and sets
     * is_expanded to true.
     */
    @Override
    public void onClick(View v) {
        Object content;

        if(is_expanded) {
            content = ViewTagger.getTag(anchor, R.id.expandable_content_less);

            if(content != null && content instanceof String) {
                anchor.setText(
                        Compat.Html_fromHtml(content.toString()+MORE_ELLIPSIS)
                );

                is_expanded = false;
            }
        }
        else{
            content = ViewTagger.getTag(anchor, R.id.expandable_content_more);

            if(content != null && content instanceof String) {
                anchor.setText(
                        Compat.Html_fromHtml(content.toString()+LESS_ELLIPSIS)
                );

                is_expanded = true;
            }
        }
    }

    /**
     * A transport failure on either request writes the same error message into both slots. It also
     * shows that message if it targets the slot for the current state.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        onPostExecute(R.id.expandable_content_less, error_connection_failure);
        onPostExecute(R.id.expandable_content_more, error_connection_failure);
    }

    /**
     * This runs on an OkHttp worker thread. A non-successful HTTP status fills both slots with the
     * error string, while a successful one fills only the slot given by the request's index tag.
     * The response is closed after its body has been read.
     */
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if(response.isSuccessful()){
            Object tag = call.request().tag();

            if(tag instanceof Integer) {
                Integer index = (Integer)tag;

                if(index == 0){
                    onPostExecute(R.id.expandable_content_less, response.body().string());
                }
                else if(index == 1){
                    onPostExecute(R.id.expandable_content_more, response.body().string());
                }
            }
        }
        else{
            onPostExecute(R.id.expandable_content_less, error_connect_to_internet);
            onPostExecute(R.id.expandable_content_more, error_connect_to_internet);
        }

        response.close();
    }

    /**
     * Posts the work to the UI thread because the caller is a network thread. The text is
     * displayed only when id matches the starting state: the full slot when auto_expanded is true,
     * the short slot otherwise. The text is always stored as a tag under id for onClick to use.
     * Nothing happens once the activity is finishing.
     */
    private void onPostExecute(final int id, final String less_or_more){
        if(anchor != null && !activity.isFinishing()){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(auto_expanded && id == R.id.expandable_content_more){
                        anchor.setText(
                                Compat.Html_fromHtml(less_or_more+LESS_ELLIPSIS)
                        );
                    }
                    else if(!auto_expanded && id == R.id.expandable_content_less){
                        anchor.setText(
                                Compat.Html_fromHtml(less_or_more+MORE_ELLIPSIS)
                        );
                    }

                    ViewTagger.setTag(anchor, id, less_or_more);
                }
            });
        }
    }
}
