/*
 * Builds lookup requests for the "merchants/checkid" route, with "via" fixed to "BBMAXIPAY" and an
 * optional "searchid".
 */
package com.bm.sc.bebasbayar.message.api;

import com.bm.sc.bebasbayar.message.APIMessage;
import com.bm.sc.bebasbayar.message.BaseMessage;

public class MerchantCheckMessage extends APIMessage {

    public MerchantCheckMessage(String id) {
        setItem("id", id);
        setItem("via", "BBMAXIPAY");
    }

    public MerchantCheckMessage(BaseMessage message) {
        super(message);
    }

    public void setSearchId(String searchId) {
        setItem("searchid", searchId);
    }

    @Override
    public String getPath() {
        return "merchants/checkid";
    }
}
