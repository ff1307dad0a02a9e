package com.bm.sc.bebasbayar.adapter.entity;

import android.os.Bundle;

import java.util.Date;

/**
 * One passenger row of the plane booking form. The type is ADT, CHD or INF, and the position is
 * the index within that type. The bundle holds what the passenger dialog returned.
 **/

public class PassengerEntity {
    private final String type;
    private final int position;
    private Bundle bundle;
    private boolean bundle_updated = false;
    private boolean bundle_checked = false;
    private String name;
    private Date birthdate;

    public PassengerEntity(String type, int position) {
        this.type = type;
        this.position = position;
    }

    public String getType() {
        return type;
    }

    public int getPosition() {
        return position;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * True once the passenger dialog has returned its data.
     */
    public boolean isBundle_updated() {
        return bundle_updated;
    }

    public void setBundle_updated(boolean bundle_updated) {
        this.bundle_updated = bundle_updated;
    }

    /**
     * True while the row is marked as missing data.
     */
    public boolean isBundle_checked() {
        return bundle_checked;
    }

    public void setBundle_checked(boolean bundle_checked) {
        this.bundle_checked = bundle_checked;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }
}
