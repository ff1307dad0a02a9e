/*
 * Holds one attachment: a string id fixed at construction, an int attachment value, and a name and
 * local location. The name and location stay null until set.
 */
package com.bm.sc.bebasbayar.adapter.entity;

/**
 * Attachment Entity
 **/
public class AttachmentEntity {
    private final String id_attachment;
    /**
     * Defaults to 0 until setAttachment is called.
     */
    private int attachment;
    private String name_attachment, local_location;

    public AttachmentEntity(String id_attachment) {
        this.id_attachment = id_attachment;
    }

    public String getId_attachment() {
        return id_attachment;
    }

    public int getAttachment() {
        return attachment;
    }

    public void setAttachment(int attachment) {
        this.attachment = attachment;
    }

    public String getName_attachment() {
        return name_attachment;
    }

    public void setName_attachment(String name_attachment) {
        this.name_attachment = name_attachment;
    }

    public String getLocal_location() {
        return local_location;
    }

    public void setLocal_location(String local_location) {
        this.local_location = local_location;
    }
}
