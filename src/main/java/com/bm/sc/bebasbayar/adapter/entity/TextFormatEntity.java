/*
 * A text format paired with a tag, both fixed at construction, plus a sample string, a pay flag
 * and a separator flag. Sorting a list of these orders it by tag.
 */
package com.bm.sc.bebasbayar.adapter.entity;

public class TextFormatEntity implements Comparable<TextFormatEntity> {
    private final String format;
    private final String tag;
    private String contoh;
    /**
     * Both flags start false until their setters are called.
     */
    private boolean isPay = false;
    private boolean showSeparator = false;

    public TextFormatEntity(String format, String tag) {
        this.format = format;
        this.tag = tag;
    }

    public boolean isPay() {
        return isPay;
    }

    public void setIsPay(boolean isPay) {
        this.isPay = isPay;
    }

    public String getFormat() {
        return format;
    }

    public String getContoh() {
        return contoh;
    }

    public void setContoh(String contoh) {
        this.contoh = contoh;
    }

    public String getTag() {
        return tag;
    }

    public boolean isShowSeparator() {
        return showSeparator;
    }

    public void setShowSeparator(boolean showSeparator) {
        this.showSeparator = showSeparator;
    }

    /**
     * Compares the tag strings in natural String order only, so the format and other fields play
     * no part in the ordering.
     */
    @Override
    public int compareTo(TextFormatEntity o) {
        return this.getTag().compareTo(o.getTag());
    }
}
