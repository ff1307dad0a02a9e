/*
 * Models one chat message, identified by an immutable id and type. It is built either directly
 * from those two values, or from a key/value map in which every missing key falls back to an empty
 * string or 0. An attachment object is created only when the map's "attachment" value is positive.
 * Messages start marked as sent.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import com.bm.sc.util.common.Var;

import java.util.HashMap;

public class ChatEntity {
    private final String id;
    private final int type;
    private String from;
    private String to;
    private String created;
    private String content;
    private String subject;
    private AttachmentEntity attachmentEntity;
    /**
     * Starts true, so messages built from either constructor count as sent until setIs_sent(false)
     * is called.
     */
    private boolean is_sent = true;

    public ChatEntity(String id, int type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Each text key is read through Var with "" as the fallback, and type with 0. The resulting
     * fields are non-null even when the map lacks those keys.
     */
    public ChatEntity(HashMap<String, Object> data) {
        id = Var.toString(data.get("id"), "");
        type = Var.toInt(data.get("type"), 0);
        setFrom(Var.toString(data.get("from"), ""));
        setTo(Var.toString(data.get("to"), ""));
        setSubject(Var.toString(data.get("subject"), ""));
        setContent(Var.toString(data.get("content"), ""));
        setCreated(Var.toString(data.get("created"), ""));
        // The attachment value is both the test and the value stored on the attachment. With 0, a
        // negative number or no key, attachmentEntity stays null, so readers must null-check it.
        int attachment = Var.toInt(data.get("attachment"), 0);
        if (attachment > 0) {
            AttachmentEntity e = new AttachmentEntity(Var.toString(data.get("id_attachment"), ""));
            e.setAttachment(attachment);
            e.setName_attachment(Var.toString(data.get("name_attachment"), ""));
            setAttachmentEntity(e);
        }
    }

    public String getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public AttachmentEntity getAttachmentEntity() {
        return attachmentEntity;
    }

    public void setAttachmentEntity(AttachmentEntity attachmentEntity) {
        this.attachmentEntity = attachmentEntity;
    }

    public boolean is_sent() {
        return is_sent;
    }

    public void setIs_sent(boolean is_sent) {
        this.is_sent = is_sent;
    }
}
