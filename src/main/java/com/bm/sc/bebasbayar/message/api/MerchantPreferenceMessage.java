/*
 * Builds requests for the "merchants/preference" route. setPreference packs a map of flags into
 * two parallel comma-separated fields.
 */
package com.bm.sc.bebasbayar.message.api;

import com.bm.sc.bebasbayar.message.APIMessage;
import com.bm.sc.bebasbayar.message.BaseMessage;

import java.util.HashMap;
import java.util.Map;

public class MerchantPreferenceMessage extends APIMessage {

    public MerchantPreferenceMessage(BaseMessage message) {
        super(message);
    }

    public MerchantPreferenceMessage(String id) {
        setItem("id", id);
    }

    /**
     * A single loop fills both strings, so position n in "type" matches position n in "active".
     * For example, {a=true, b=false} gives "a,b" and "1,0", in the HashMap's iteration order.
     * substring(1) strips the leading comma. An empty map sets nothing, not even "service".
     */
    public void setPreference(HashMap<String, Boolean> map) {
        if (!map.isEmpty()) {
            String type = "";
            String active = "";
            for (Map.Entry entry : map.entrySet()) {
                type += "," + entry.getKey();
                active += "," + ((((Boolean) entry.getValue()) ? 1 : 0));
            }
            setItem("service", "set");
            setItem("type", type.substring(1));
            setItem("active", active.substring(1));
        }
    }

    @Override
    public String getPath() {
        return "merchants/preference";
    }
}
