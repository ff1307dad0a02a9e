/*
 * One visitor record for bonus points: a referer, a request URI and a visitor count. The strings
 * stay null and the count stays 0 until their setters run.
 */
package com.bm.sc.bebasbayar.adapter.entity;

/**
 * Bonus Poin Visitor Entity
 **/

public class BonusPoinVisitorEntity {
    private String referer, request_uri;
    /**
     * Defaults to 0 until setCount_visitor is called.
     */
    private int count_visitor;

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getRequest_uri() {
        return request_uri;
    }

    public void setRequest_uri(String request_uri) {
        this.request_uri = request_uri;
    }

    public int getCount_visitor() {
        return count_visitor;
    }

    public void setCount_visitor(int count_visitor) {
        this.count_visitor = count_visitor;
    }
}
