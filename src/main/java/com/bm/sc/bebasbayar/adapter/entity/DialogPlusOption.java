/*
 * Describes one option in a list of choices. Its text and resource id are fixed at construction,
 * while the optional subtext and an arbitrary attached object, both null until set, let callers
 * carry extra data with the option.
 */
package com.bm.sc.bebasbayar.adapter.entity;

public class DialogPlusOption {
    private final String text;
    private final int res_id;
    private String subtext;
    private Object object = null;

    public DialogPlusOption(String text, int res_id) {
        this.text = text;
        this.res_id = res_id;
    }

    public String getText() {
        return text;
    }

    public int getRes_id() {
        return res_id;
    }

    public String getSubtext() {
        return subtext;
    }

    public Object getObject() {
        return object;
    }

    public void setSubtext(String subtext) {
        this.subtext = subtext;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
