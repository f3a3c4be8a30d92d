/*
 * Records one matter chosen for a ticket, with the ticket, its root ticket, and start and end
 * times, as plain getter and setter fields.
 */
package com.gardevex.eqms.models.data;

import java.io.Serializable;
import com.gardevex.eqms.models.conf.Matter;
import java.util.Date;

/**
 * Serializable bean for a matter selected for a ticket. A ticket holds a matter once: the table keeps ticket and matter unique.
 */
public class TicketMatterData implements Serializable {
    /**
     * Boxed Long, so a new instance has a null id and null ticket ids, unlike the primitive ids of
     * Reason and User.
     */
    private Long id;
    private Long ticketId;
    private Long rootTicketId;
    private Matter matter;
    private Date startTime;
    private Date endTime;

    public TicketMatterData() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTicketId() {
        return ticketId;
    }

    public void setTicketId(Long ticketId) {
        this.ticketId = ticketId;
    }

    public Long getRootTicketId() {
        return rootTicketId;
    }

    public void setRootTicketId(Long rootTicketId) {
        this.rootTicketId = rootTicketId;
    }

    public Matter getMatter() {
        return matter;
    }

    public void setMatter(Matter matter) {
        this.matter = matter;
    }

    /**
     * Returns the stored Date itself, as getEndTime does, so changing the returned object changes
     * this bean.
     */
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
