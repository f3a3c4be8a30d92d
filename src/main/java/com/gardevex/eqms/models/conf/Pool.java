/*
 * Holds a pool's composite key, a start and an end sequence value, and an enabled value. Nothing
 * checks that the start does not exceed the end.
 */
package com.gardevex.eqms.models.conf;

import java.io.Serializable;

public class Pool implements Serializable {
    /**
     * Keyed by a PoolId object rather than a single int, so the key is a separate object held by
     * reference, and setId replaces it whole.
     */
    private PoolId id;
    private int seqStart;
    private int seqEnd;
    private int enabled;

    public Pool() {
    }

    public Pool(PoolId id, int seqStart, int seqEnd, int enabled) {
        this.id = id;
        this.seqStart = seqStart;
        this.seqEnd = seqEnd;
        this.enabled = enabled;
    }

    public PoolId getId() {
        return id;
    }

    public void setId(PoolId id) {
        this.id = id;
    }

    public int getSeqStart() {
        return seqStart;
    }

    public void setSeqStart(int seqStart) {
        this.seqStart = seqStart;
    }

    public int getSeqEnd() {
        return seqEnd;
    }

    public void setSeqEnd(int seqEnd) {
        this.seqEnd = seqEnd;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }
}
