/*
 * Requests broadcast news for an outlet on the "merchants/broadcastnews" route and turns the
 * reply's data list into NewsEntity objects.
 */
package com.bm.sc.bebasbayar.message.api;

import com.bm.sc.bebasbayar.adapter.entity.NewsEntity;
import com.bm.sc.bebasbayar.message.APIMessage;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BroadcastNewsMessage extends APIMessage {

    public BroadcastNewsMessage(String clientIdOutlet) {
        setItem("id_outlet", clientIdOutlet);
        // Limit is Integer.MAX_VALUE (2147483647) with offset "0", so a single request asks for
        // every item; limit goes in as an int, offset as a string.
        setItem("limit", Integer.MAX_VALUE);
        setItem("offset", "0");
    }

    public BroadcastNewsMessage(BaseMessage message) {
        super(message);
    }

    public BroadcastNewsMessage(Map<String, Object> map) {
        // Copies the entries into a new HashMap, so any Map implementation can reach the
        // HashMap-based parent constructor.
        super(new HashMap<>(map));
    }

    /**
     * Skips every data element that is not a HashMap, and passes each field to Var.toString with a
     * second argument used as its fallback, so a missing key still yields an entity.
     */
    public ArrayList<NewsEntity> getPackedData() {
        ArrayList<NewsEntity> output = new ArrayList<>();
        for (Object o : getData()) {
            if (o instanceof HashMap) {
                HashMap d = (HashMap) o;
                NewsEntity entity = new NewsEntity(Var.toString(d.get("description"), ""));
                entity.setImage(Var.toString(d.get("url_image"), "https://brand.example/logo.png"));
                // Only these three entities are decoded; others such as "&quot;" stay as written.
                entity.setContent(Var.toString(d.get("message"), "")
                        .replace("&amp;", "&")
                        .replace("&gt;", ">")
                        .replace("&lt;", "<")
                );
                entity.setPublished(Var.toString(d.get("published"), ""));
                entity.setUrl_link(Var.toString(d.get("url_link"), ""));
                output.add(entity);
            }
        }
        return output;
    }

    @Override
    public String getPath() {
        return "merchants/broadcastnews";
    }
}
