/*
 * Holds one matter's id, name, title and deleted value, the Category it belongs to, and a raw Set
 * of related ticket-matter data. The two constructors differ only in whether that set is passed in
 * or left as the empty set made when the field is set up.
 */
package com.gardevex.eqms.models.conf;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class Matter implements Serializable {
    private int id;
    /**
     * Held as an object reference, not an id, so both constructors need a Category or null. The
     * Category's matters set is not updated when this field changes.
     */
    private Category category;
    private String matterName;
    private String matterTitle;
    private int deleted;
    private Set ticketMatterDatas = new HashSet(0);

    public Matter() {
    }

    public Matter(int id, Category category, String matterName, String matterTitle, int deleted) {
        this.id = id;
        this.category = category;
        this.matterName = matterName;
        this.matterTitle = matterTitle;
        this.deleted = deleted;
    }

    /**
     * The given set is stored by reference, not copied, so later changes the caller makes to it
     * are seen here.
     */
    public Matter(int id, Category category, String matterName, String matterTitle, int deleted,
                  Set ticketMatterDatas) {
        this.id = id;
        this.category = category;
        this.matterName = matterName;
        this.matterTitle = matterTitle;
        this.deleted = deleted;
        this.ticketMatterDatas = ticketMatterDatas;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public String getMatterName() {
        return matterName;
    }

    public void setMatterName(String matterName) {
        this.matterName = matterName;
    }

    public String getMatterTitle() {
        return matterTitle;
    }

    public void setMatterTitle(String matterTitle) {
        this.matterTitle = matterTitle;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public Set getTicketMatterDatas() {
        return ticketMatterDatas;
    }

    public void setTicketMatterDatas(Set ticketMatterDatas) {
        this.ticketMatterDatas = ticketMatterDatas;
    }
}
