/*
 * Builds requests for the "im/attachment" route: the constructor sets the author, and the setters
 * add the message id under "id_message" and the attachment id under "id".
 */
package com.bm.sc.bebasbayar.message.api;

import com.bm.sc.bebasbayar.message.APIMessage;
import com.bm.sc.bebasbayar.message.BaseMessage;

public class AttachmentMessage extends APIMessage {

    public AttachmentMessage(String author) {
        setItem("author", author);
    }

    public AttachmentMessage(BaseMessage message) {
        super(message);
    }

    public void setMessageId(String id) {
        setItem("id_message", id);
    }

    public void setAttachmentId(String id) {
        setItem("id", id);
    }

    @Override
    public String getPath() {
        return "im/attachment";
    }

}
