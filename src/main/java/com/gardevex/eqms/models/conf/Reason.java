/*
 * Holds one reason record in five plain fields with a no-argument constructor and a getter and
 * setter for each. Nothing is validated, derived or compared.
 */
package com.gardevex.eqms.models.conf;

import java.io.Serializable;

/**
 * Serializable bean for a reason, such as a transfer reason, offered to the counters.
 */
public class Reason implements Serializable {
    /**
     * Primitive int, so a new instance reads id 0 until setId is called.
     */
    private int id;
    private String name;
    private String title;
    private String type;
    /**
     * An int, not a boolean, and the setter accepts any value.
     */
    private int deleted;

    public Reason() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }
}
