/*
 * Serializable record for one supplier: the id is fixed at construction, and the name, banner,
 * commodity, URL, tag id and product count are set afterwards through setters.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import java.io.Serializable;

public class SupplierEntity implements Serializable {

    private final String supplierId;
    private String supplierName;
    private String supplierBanner;
    private String supplierCommodity;
    private String supplierUrl;
    private String supplierTagID;

    /**
     * Defaults to 0 until setProductCount is called.
     */
    private int productCount;

    public SupplierEntity(String id) {
        this.supplierId = id;
    }

    public String getSupplierId() {
        return supplierId;
    }

    public String getSupplierCommodity() {
        return supplierCommodity;
    }

    public void setSupplierCommodity(String supplierCommodity) {
        this.supplierCommodity = supplierCommodity;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public int getProductCount() {
        return productCount;
    }

    public void setProductCount(int productCount) {
        this.productCount = productCount;
    }

    public String getSupplierUrl() {
        return supplierUrl;
    }

    public void setSupplierUrl(String supplierUrl) {
        this.supplierUrl = supplierUrl;
    }

    public String getSupplierBanner() {
        return supplierBanner;
    }

    public void setSupplierBanner(String supplierBanner) {
        this.supplierBanner = supplierBanner;
    }

    public String getSupplierTagID() {
        return supplierTagID;
    }

    public void setSupplierTagID(String supplierTagID) {
        this.supplierTagID = supplierTagID;
    }

    /**
     * Returns a supplier whose id is the empty string and whose other fields are all null or 0.
     */
    public static SupplierEntity getEmptySuppier() {
        return new SupplierEntity("");
    }
}
