/*
 * Builds network requests for one merchant id. The route switches between downlines and net
 * summary. setPage adds or removes paging fields computed from LIMIT.
 */
package com.bm.sc.bebasbayar.message.api;

import com.bm.sc.bebasbayar.message.APIMessage;
import com.bm.sc.bebasbayar.message.BaseMessage;

public class NetworkMessage extends APIMessage {

    public static final int LIMIT = 10;

    /**
     * Set only through setDataDownline, so a message built from a BaseMessage returns null from
     * getPath until that is called.
     */
    private String path;

    public NetworkMessage(String mcId) {
        setItem("id", mcId);
        // Defaults the route to downlines.
        setDataDownline(true);
    }

    public NetworkMessage(BaseMessage message) {
        super(message);
    }

    public void setPage(int page) {
        // Page numbers start at 1: page 3 gives limit 10 and offset "20". Zero or less removes
        // both keys from the inherited map, so the request is not paged.
        if (page > 0) {
            setItem("limit", LIMIT);
            setItem("offset", String.valueOf((page - 1) * LIMIT));
        } else {
            map.remove("limit");
            map.remove("offset");
        }
    }

    public void setDataDownline(boolean downline) {
        if (downline) {
            this.path = "merchants/downlines";
        } else {
            this.path = "merchants/netsummary";
        }
    }

    public void setUplineId(String uplineId) {
        setItem("idupline", uplineId);
    }

    @Override
    public String getPath() {
        return path;
    }

}
