/*
 * Describes one tagged product section: a fixed product tag and view type set at construction, a
 * name and a description, an untyped data list, a stored horizontal scroll offset and a string
 * resource id for the tag label.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.support.annotation.StringRes;

import com.bm.sc.bebasbayar.R;

import java.util.List;

public class SellingTagEntity {
    private final String product_tag;
    private final String view_type;
    private String nama;
    private String keterangan;
    /**
     * A raw List, so its elements can be of any type; it stays null until setData is called.
     */
    private List data = null;
    /**
     * Starts at 0; the entity only keeps the number, it does not move any view itself.
     */
    private int scrollX = 0;
    /**
     * Holds an Android string resource id, not text; by default it points at
     * R.string.shopping_tag_product.
     */
    @StringRes
    private int selling_tag = R.string.shopping_tag_product;

    public SellingTagEntity(String product_tag, String vt) {
        this.product_tag = product_tag;
        this.view_type = vt;
    }

    public String getProduct_tag() {
        return product_tag;
    }

    public String getView_type() {
        return view_type;
    }

    public String getNama() {
        return nama;
    }

    public void setNama(String nama) {
        this.nama = nama;
    }

    public String getKeterangan() {
        return keterangan;
    }

    public void setKeterangan(String keterangan) {
        this.keterangan = keterangan;
    }

    public List getData() {
        return data;
    }

    public void setData(List data) {
        this.data = data;
    }

    public int getScrollX() {
        return scrollX;
    }

    public void setScrollX(int scrollX) {
        this.scrollX = scrollX;
    }

    @StringRes
    public int getSelling_tag() {
        return selling_tag;
    }

    public void setSelling_tag(@StringRes int selling_tag) {
        this.selling_tag = selling_tag;
    }
}
