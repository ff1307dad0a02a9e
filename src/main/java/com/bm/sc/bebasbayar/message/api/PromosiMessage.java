/*
 * Requests web contents of a given type (BANNER by default) on the "web/contents" route, fixed to
 * appid "bb" and lang "ID". getPackedData converts each HashMap in the reply's data into a
 * PromoEntity.
 */
package com.bm.sc.bebasbayar.message.api;

import com.bm.sc.bebasbayar.adapter.entity.PromoEntity;
import com.bm.sc.bebasbayar.message.APIMessage;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PromosiMessage extends APIMessage {

    public static final String BANNER = "p_iklanbannerm";
    public static final String PROMO = "p_code";

    public PromosiMessage() {
        this(BANNER);
    }

    public PromosiMessage(String type) {
        setItem("appid", "bb");
        setItem("type", type);
        setItem("lang", "ID");
    }

    public PromosiMessage(BaseMessage message) {
        super(message);
    }

    public PromosiMessage(Map<String, Object> map) {
        // Copies into a new HashMap so any Map can be passed to the HashMap-based parent
        // constructor.
        super(new HashMap<>(map));
    }

    public ArrayList<PromoEntity> getPackedData() {
        ArrayList<PromoEntity> output = new ArrayList<>();
        // Non-HashMap elements are skipped. Each field uses Var.toString with a fallback argument,
        // so missing keys still build an entity.
        for (Object o : getData()) {
            if (o instanceof HashMap) {
                HashMap d = (HashMap) o;
                PromoEntity entity = new PromoEntity(Var.toString(d.get("id"), ""));
                entity.setTitle(Var.toString(d.get("title"), ""));
                entity.setUrl_link(Var.toString(d.get("url_link"), ""));
                entity.setUrl_image(Var.toString(d.get("url_image"), ""));
                // The end date is expected in "yyyy-MM-dd HH:mm:ss" form, for example "2020-01-31
                // 23:59:00"; the raw string is handed to DateTime.parse.
                entity.setEnd_published(DateTime.parse(Var.toString(d.get("end_published"), ""), "yyyy-MM-dd HH:mm:ss"));
                output.add(entity);
            }
        }
        return output;
    }

    @Override
    public String getPath() {
        return "web/contents";
    }
}
