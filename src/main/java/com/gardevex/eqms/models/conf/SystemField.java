package com.gardevex.eqms.models.conf;

import java.io.Serializable;

/**
 * Serializable bean for one system field: its id is a SystemFieldList.Field name.
 */
public class SystemField implements Serializable {
    /**
     * The id is the key: EngineClient's saveOrUpdate on a known id replaces that field's value.
     */
    private String id;
    private String value;

    public SystemField() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
