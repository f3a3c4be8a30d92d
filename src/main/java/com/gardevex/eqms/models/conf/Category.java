/*
 * Holds a category's name, title, optional parent id, matter-required value, deleted value and
 * prefix, together with four raw Sets of related counter, ticket, event and matter objects.
 * Nothing here links those sets to other classes; each is a plain reference that callers fill or
 * replace. The six-argument constructor leaves parentId null and keeps the four empty sets, while
 * the full constructor takes every field.
 */
package com.gardevex.eqms.models.conf;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class Category implements Serializable {
    private int id;
    private String categoryName;
    private String categoryTitle;
    /**
     * A boxed Long rather than a primitive, so it can be null. The no-arg and six-argument
     * constructors leave it null, unlike the int fields, which default to 0.
     */
    private Long parentId;
    private int isMatterRequired;
    private int deleted;
    private String prefix;
    /**
     * Each of the four sets starts as its own empty HashSet, so objects from the shorter
     * constructors never return null from these getters.
     */
    private Set counterDatas = new HashSet(0);
    private Set ticketDatas = new HashSet(0);
    private Set eventDatas = new HashSet(0);
    private Set matters = new HashSet(0);

    public Category() {
    }

    public Category(int id, String categoryName, String categoryTitle, int isMatterRequired,
                    int deleted, String prefix) {
        this.id = id;
        this.categoryName = categoryName;
        this.categoryTitle = categoryTitle;
        this.isMatterRequired = isMatterRequired;
        this.deleted = deleted;
        this.prefix = prefix;
    }

    /**
     * Stores the given sets as they are, so the caller and this object share them. Adding to a set
     * afterwards shows up here, and a null argument makes the matching getter return null.
     */
    public Category(int id, String categoryName, String categoryTitle, Long parentId,
                    int isMatterRequired, int deleted, String prefix, Set counterDatas, Set ticketDatas, Set eventDatas, Set matters) {
        this.id = id;
        this.categoryName = categoryName;
        this.categoryTitle = categoryTitle;
        this.parentId = parentId;
        this.isMatterRequired = isMatterRequired;
        this.deleted = deleted;
        this.prefix = prefix;
        this.counterDatas = counterDatas;
        this.ticketDatas = ticketDatas;
        this.eventDatas = eventDatas;
        this.matters = matters;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public void setCategoryTitle(String categoryTitle) {
        this.categoryTitle = categoryTitle;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public int getIsMatterRequired() {
        return isMatterRequired;
    }

    public void setIsMatterRequired(int isMatterRequired) {
        this.isMatterRequired = isMatterRequired;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Set getCounterDatas() {
        return counterDatas;
    }

    public void setCounterDatas(Set counterDatas) {
        this.counterDatas = counterDatas;
    }

    public Set getTicketDatas() {
        return ticketDatas;
    }

    public void setTicketDatas(Set ticketDatas) {
        this.ticketDatas = ticketDatas;
    }

    public Set getEventDatas() {
        return eventDatas;
    }

    public void setEventDatas(Set eventDatas) {
        this.eventDatas = eventDatas;
    }

    /**
     * Only this side of the link is kept here. A Matter also holds a Category reference, and
     * setting one side does not update the other.
     */
    public Set getMatters() {
        return matters;
    }

    public void setMatters(Set matters) {
        this.matters = matters;
    }
}
