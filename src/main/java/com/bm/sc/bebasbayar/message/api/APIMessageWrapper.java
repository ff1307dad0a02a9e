/*
 * Wraps a raw BaseMessage or a HashMap of fields as an APIMessage that has no route of its own,
 * since getPath always returns null.
 */
package com.bm.sc.bebasbayar.message.api;

import com.bm.sc.bebasbayar.message.APIMessage;
import com.bm.sc.bebasbayar.message.BaseMessage;

import java.util.HashMap;

public class APIMessageWrapper extends APIMessage {

    public APIMessageWrapper() {

    }

    public APIMessageWrapper(BaseMessage message) {
        super(message);
    }

    public APIMessageWrapper(HashMap<String, Object> map) {
        super(map);
    }

    @Override
    public String getPath() {
        return null;
    }

}
