/*
 * Holds one queue entry identified by its code string, together with a status and a description
 * that callers update as the entry is processed. Equality and hashing use only the code, so a set
 * or map keeps at most one entry per code whatever its state, while compareTo orders entries by
 * state alone.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class MaskapaiQueueEntity implements Comparable<MaskapaiQueueEntity> {
    public static final byte CANCELLED = -1;
    public static final byte WAITING = 0;
    @QueueStatus
    private int state = WAITING;
    private final String code;
    private String description = "";

    /**
     * The four statuses are declared as byte constants but stored and returned as int, so this
     * annotation is what keeps setState limited to them.
     */
    @IntDef({CANCELLED, WAITING, OK, NOT_OK})
    public @interface QueueStatus{}
    public static final byte OK = 1;
    public static final byte NOT_OK = -2;

    public MaskapaiQueueEntity(@NonNull String code){
        this.code = code;
    }

    @QueueStatus
    public int getState() {
        return state;
    }

    public void setState(@QueueStatus int state) {
        this.state = state;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;
        if (!(obj instanceof MaskapaiQueueEntity)) return false;

        return ((MaskapaiQueueEntity) obj).getCode().equals(this.code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public int compareTo(@NonNull MaskapaiQueueEntity o) {
        // Sorts the higher state first: OK (1), then WAITING (0), then CANCELLED (-1), then NOT_OK
        // (-2). Two entries with different codes but the same state compare as 0.
        return state > o.getState() ? -1 : state < o.getState() ? 1 : 0;
    }
}
