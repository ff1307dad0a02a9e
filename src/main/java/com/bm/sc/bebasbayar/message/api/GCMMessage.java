/*
 * Builds a registration request for the "gcm/register" route from two ids, with "idapp" fixed to
 * "bbmc".
 */
package com.bm.sc.bebasbayar.message.api;

import com.bm.sc.bebasbayar.message.APIMessage;
import com.bm.sc.bebasbayar.message.BaseMessage;

public class GCMMessage extends APIMessage {

    public GCMMessage(BaseMessage message) {
        super(message);
    }

    public GCMMessage(String idsc, String idmc) {
        setItem("idsc", idsc);
        setItem("idmc", idmc);
        setItem("idapp", "bbmc");
    }

    @Override
    public String getPath() {
        return "gcm/register";
    }

}
