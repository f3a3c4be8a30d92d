package com.gardevex.eqms.models.conf;

import java.io.Serializable;
import java.util.Objects;

/**
 * Composite key of a Pool: the pool's id and its PoolType name. Criteria compare whole keys, so
 * two keys with the same id and type are equal.
 */
public class PoolId implements Serializable {
    private String id;
    private String type;

    public PoolId() {
    }

    public PoolId(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PoolId)) {
            return false;
        }
        PoolId that = (PoolId) other;
        // Null fields compare equal to null, so two keys that both lack a type still match on id
        // alone.
        return Objects.equals(id, that.id) && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal keys land together in hash
        // sets and maps.
        return Objects.hash(id, type);
    }
}
