/*
 * Requests products for the "products/productspulsa" route, sending the given id and number
 * unchanged.
 */
package com.bm.sc.bebasbayar.message.api;

import com.bm.sc.bebasbayar.message.APIMessage;
import com.bm.sc.bebasbayar.message.BaseMessage;

public class ListPulsaGameMessage extends APIMessage {

    public ListPulsaGameMessage(BaseMessage message) {
        super(message);
    }

    public ListPulsaGameMessage(String id, String number) {
        setItem("id", id);
        setItem("number", number);
    }

    @Override
    public String getPath() {
        return "products/productspulsa";
    }
}
