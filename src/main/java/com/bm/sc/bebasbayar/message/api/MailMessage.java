/*
 * Builds paged requests for the "im/message" route. The constructor sets the page size to LIMIT,
 * sorts by "created" descending, applies an empty filter and starts at offset 0. The setters
 * overwrite these defaults.
 */
package com.bm.sc.bebasbayar.message.api;

import com.bm.sc.bebasbayar.message.APIMessage;
import com.bm.sc.bebasbayar.message.BaseMessage;

public class MailMessage extends APIMessage {

    /**
     * Page size sent as "limit"; setOffset takes a raw offset, so stepping through pages in
     * multiples of LIMIT is left to the caller.
     */
    public static final int LIMIT = 20;

    public MailMessage(String author) {
        setItem("author", author);
        setItem("limit", LIMIT);
        setSort("created", false);
        setFilter("");
        setOffset(0);
    }

    public MailMessage(BaseMessage message) {
        super(message);
    }

    public void setFilter(String filter) {
        // Prefixes a deleted clause unless one is already there, so setFilter("") stores
        // "deleted=null," and "status=1" becomes "deleted=null,status=1".
        if (!filter.contains("deleted")) {
            filter = "deleted=null," + filter;
        }
        setItem("filter", filter);
    }

    public void setMessageId(int id) {
        setMessageId(String.valueOf(id));
    }

    public void setMessageId(String messageId) {
        setItem("id", messageId);
    }

    public void setSort(String field, boolean ascending) {
        // Descending adds a minus prefix: ("created", false) gives "-created", and ascending gives
        // "created".
        setItem("sort", (ascending ? "" : "-") + field);
    }

    public void setOffset(int offset) {
        setItem("offset", offset);
    }

    @Override
    public String getPath() {
        return "im/message";
    }
}
