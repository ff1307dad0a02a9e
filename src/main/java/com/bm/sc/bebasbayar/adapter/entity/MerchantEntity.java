package com.bm.sc.bebasbayar.adapter.entity;

/**
 * A merchant in the downline tree. The id is the merchant id (idsc), or a caption for the search
 * root node.
 **/

public class MerchantEntity {
    private final String id;
    private String nama = "";
    private String level = "";
    private String notelp = "";
    private String email = "";
    private int estimated_downline_count = 0;
    private boolean is_active = false;
    private String upline_hierarchy = "";

    public MerchantEntity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getNama() {
        return nama;
    }

    public void setNama(String nama) {
        this.nama = nama;
    }

    /**
     * The level label (Privilege.getLevelLabel), not the level code.
     */
    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getNotelp() {
        return notelp;
    }

    public void setNotelp(String notelp) {
        this.notelp = notelp;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getEstimated_downline_count() {
        return estimated_downline_count;
    }

    public void setEstimated_downline_count(int estimated_downline_count) {
        this.estimated_downline_count = estimated_downline_count;
    }

    public boolean is_active() {
        return is_active;
    }

    public void setIs_active(boolean is_active) {
        this.is_active = is_active;
    }

    /**
     * The upline ids, separated by "|", as sent in jaringan_upline.
     */
    public String getUpline_hierarchy() {
        return upline_hierarchy;
    }

    public void setUpline_hierarchy(String upline_hierarchy) {
        this.upline_hierarchy = upline_hierarchy;
    }
}
