package com.bm.sc.bebasbayar.adapter.entity;

/**
 * One mail row, or a date separator row (state 99, ids 0) that carries only its created time.
 * State 1 is ticked and -1 unticked while marking; 0 is a plain row.
 **/

public class MailEntity {
    private final int ids;
    private int id = 0;
    private int rootId = 0;
    private int attachment = 0;
    private String content = "";
    private String created = "";
    private String from = "";
    private String to = "";
    private String read = "";
    private String subject = "";
    private String type = "";
    private byte state = 0;

    public MailEntity(int ids) {
        this.ids = ids;
    }

    public int getIds() {
        return ids;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRootId() {
        return rootId;
    }

    public void setRootId(int rootId) {
        this.rootId = rootId;
    }

    public int getAttachment() {
        return attachment;
    }

    public void setAttachment(int attachment) {
        this.attachment = attachment;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss"
     */
    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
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

    /**
     * The time the mail was read; "" while unread.
     */
    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    /**
     * Mails are the same when their ids match. Separators (ids 0) are the same only when they
     * carry the same created time, so paging does not add a day twice.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MailEntity)) return false;
        MailEntity other = (MailEntity) o;
        if (ids != other.ids) return false;
        return ids != 0 || created.equals(other.created);
    }

    @Override
    public int hashCode() {
        return ids != 0 ? ids : created.hashCode();
    }
}
