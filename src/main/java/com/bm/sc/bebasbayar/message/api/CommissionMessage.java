/*
 * Builds commission requests for the "products/ubp/comission" route, with app_id fixed to
 * "SPEEDCASH".
 */
package com.bm.sc.bebasbayar.message.api;

import com.bm.sc.bebasbayar.message.APIMessage;
import com.bm.sc.bebasbayar.message.BaseMessage;

public class CommissionMessage extends APIMessage {

    public CommissionMessage(String mId) {
        // With no type given, the type field defaults to "ubp".
        this(mId, "ubp");
    }

    public CommissionMessage(String mId, String mVia) {
        setItem("app_id", "SPEEDCASH");
        setItem("id", mId);
        setItem("type", mVia);
    }

    public CommissionMessage(BaseMessage message) {
        super(message);
    }

    @Override
    public String getPath() {
        return "products/ubp/comission";
    }
}
