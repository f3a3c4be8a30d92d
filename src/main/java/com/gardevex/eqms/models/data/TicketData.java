/*
 * Holds one ticket: its number, priority, prefix and payload, creation and issue times, issue
 * type, state, transfer details, flags for matter required and closed, and a calling and a
 * workflow profile each kept as guid, id and index. It points to its user, counter, matter record
 * and category as objects, while the next and root tickets are kept only as Long ids, so moving
 * along a ticket chain takes lookups by id. It also carries raw sets of events and counters. It
 * has no logic: getters return stored values and setters replace them, so all checks and state
 * changes happen in the code that uses it.
 */
package com.gardevex.eqms.models.data;

import com.gardevex.eqms.models.conf.Category;
import com.gardevex.eqms.models.conf.User;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

// 票据表
public class TicketData implements Serializable {

    /**
     * Null after both constructors; only setId assigns it.
     */
    private Long id;

    private User user;

    /**
     * CounterData also holds a TicketData and a set of tickets, so the two classes reference each
     * other; keeping both sides consistent is left to the caller.
     */
    private CounterData counterData;

    private TicketMatterData ticketMatterData;

    private Category category;

    /**
     * Primitive int, 0 by default; the prefix is kept apart and nothing here combines them.
     */
    private int ticketNumber;

    /**
     * A signed byte, so only -128 to 127 fits; a wider value cast into it wraps around, for
     * example (byte) 200 becomes -56.
     */
    private byte ticketPriority;

    private String ticketPrefix;

    private String ticketPayload;

    private Date createTime;

    private Date issueTime;

    private String issueType;

    /**
     * Integer, so it can be null; the short constructor leaves it null.
     */
    private Integer currentStateId;

    /**
     * This and isMatterRequired and closed are int flags, not booleans; any int value is accepted.
     */
    private int isTransferred;

    private String transferType;

    /**
     * Only the ids of the next and root tickets are stored, not the objects, so reaching those
     * tickets requires a lookup by id.
     */
    private Long nextTicketId;

    private Long rootTicketId;

    private int isMatterRequired;

    private int closed;

    private String transferReason;

    /**
     * The calling profile is held as three nullable parts, guid, id and index, with no check that
     * they belong together; the workflow profile below follows the same pattern.
     */
    private Long callingProfileGuid;

    private Integer callingProfileId;

    private Integer callingProfileIndex;

    private Long workflowProfileGuid;

    private Integer workflowProfileId;

    private Integer workflowProfileIndex;

    /**
     * Initialized before any constructor body runs, so both sets start empty; the full constructor
     * replaces them with its arguments, which may be null.
     */
    private Set eventDatas = new HashSet(0);

    private Set counterDatas = new HashSet(0);

    public TicketData() {
    }

    /**
     * User, counter, matter, payload, times, state, ticket ids, profiles and transferReason stay
     * null, and the two sets stay empty.
     */
    public TicketData(Category category, int ticketNumber, byte ticketPriority, String ticketPrefix, String issueType, int isTransferred, String transferType, int isMatterRequired, int closed) {
        this.category = category;
        this.ticketNumber = ticketNumber;
        this.ticketPriority = ticketPriority;
        this.ticketPrefix = ticketPrefix;
        this.issueType = issueType;
        this.isTransferred = isTransferred;
        this.transferType = transferType;
        this.isMatterRequired = isMatterRequired;
        this.closed = closed;
    }

    /**
     * Takes every field but id in declaration order; many arguments share a type (Long, Integer,
     * int, String), so a swapped pair still compiles.
     */
    public TicketData(User user, CounterData counterData, TicketMatterData ticketMatterData, Category category, int ticketNumber, byte ticketPriority, String ticketPrefix, String ticketPayload, Date createTime, Date issueTime, String issueType, Integer currentStateId, int isTransferred, String transferType, Long nextTicketId, Long rootTicketId, int isMatterRequired, int closed, String transferReason, Long callingProfileGuid, Integer callingProfileId, Integer callingProfileIndex, Long workflowProfileGuid, Integer workflowProfileId, Integer workflowProfileIndex, Set eventDatas, Set counterDatas) {
        this.user = user;
        this.counterData = counterData;
        this.ticketMatterData = ticketMatterData;
        this.category = category;
        this.ticketNumber = ticketNumber;
        this.ticketPriority = ticketPriority;
        this.ticketPrefix = ticketPrefix;
        this.ticketPayload = ticketPayload;
        this.createTime = createTime;
        this.issueTime = issueTime;
        this.issueType = issueType;
        this.currentStateId = currentStateId;
        this.isTransferred = isTransferred;
        this.transferType = transferType;
        this.nextTicketId = nextTicketId;
        this.rootTicketId = rootTicketId;
        this.isMatterRequired = isMatterRequired;
        this.closed = closed;
        this.transferReason = transferReason;
        this.callingProfileGuid = callingProfileGuid;
        this.callingProfileId = callingProfileId;
        this.callingProfileIndex = callingProfileIndex;
        this.workflowProfileGuid = workflowProfileGuid;
        this.workflowProfileId = workflowProfileId;
        this.workflowProfileIndex = workflowProfileIndex;
        this.eventDatas = eventDatas;
        this.counterDatas = counterDatas;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public User getUser() {
        return this.user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public CounterData getCounterData() {
        return this.counterData;
    }

    public void setCounterData(CounterData counterData) {
        this.counterData = counterData;
    }

    public TicketMatterData getTicketMatterData() {
        return this.ticketMatterData;
    }

    public void setTicketMatterData(TicketMatterData ticketMatterData) {
        this.ticketMatterData = ticketMatterData;
    }

    public Category getCategory() {
        return this.category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public int getTicketNumber() {
        return this.ticketNumber;
    }

    public void setTicketNumber(int ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public byte getTicketPriority() {
        return this.ticketPriority;
    }

    /**
     * Accepts any byte; an int priority must be cast by the caller, which keeps only its low 8
     * bits.
     */
    public void setTicketPriority(byte ticketPriority) {
        this.ticketPriority = ticketPriority;
    }

    public String getTicketPrefix() {
        return this.ticketPrefix;
    }

    public void setTicketPrefix(String ticketPrefix) {
        this.ticketPrefix = ticketPrefix;
    }

    public String getTicketPayload() {
        return this.ticketPayload;
    }

    public void setTicketPayload(String ticketPayload) {
        this.ticketPayload = ticketPayload;
    }

    public Date getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getIssueTime() {
        return this.issueTime;
    }

    public void setIssueTime(Date issueTime) {
        this.issueTime = issueTime;
    }

    public String getIssueType() {
        return this.issueType;
    }

    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    public Integer getCurrentStateId() {
        return this.currentStateId;
    }

    public void setCurrentStateId(Integer currentStateId) {
        this.currentStateId = currentStateId;
    }

    public int getIsTransferred() {
        return this.isTransferred;
    }

    public void setIsTransferred(int isTransferred) {
        this.isTransferred = isTransferred;
    }

    public String getTransferType() {
        return this.transferType;
    }

    public void setTransferType(String transferType) {
        this.transferType = transferType;
    }

    public Long getNextTicketId() {
        return this.nextTicketId;
    }

    public void setNextTicketId(Long nextTicketId) {
        this.nextTicketId = nextTicketId;
    }

    public Long getRootTicketId() {
        return this.rootTicketId;
    }

    public void setRootTicketId(Long rootTicketId) {
        this.rootTicketId = rootTicketId;
    }

    public int getIsMatterRequired() {
        return this.isMatterRequired;
    }

    public void setIsMatterRequired(int isMatterRequired) {
        this.isMatterRequired = isMatterRequired;
    }

    public int getClosed() {
        return this.closed;
    }

    public void setClosed(int closed) {
        this.closed = closed;
    }

    public String getTransferReason() {
        return this.transferReason;
    }

    public void setTransferReason(String transferReason) {
        this.transferReason = transferReason;
    }

    public Long getCallingProfileGuid() {
        return this.callingProfileGuid;
    }

    public void setCallingProfileGuid(Long callingProfileGuid) {
        this.callingProfileGuid = callingProfileGuid;
    }

    public Integer getCallingProfileId() {
        return this.callingProfileId;
    }

    public void setCallingProfileId(Integer callingProfileId) {
        this.callingProfileId = callingProfileId;
    }

    public Integer getCallingProfileIndex() {
        return this.callingProfileIndex;
    }

    public void setCallingProfileIndex(Integer callingProfileIndex) {
        this.callingProfileIndex = callingProfileIndex;
    }

    public Long getWorkflowProfileGuid() {
        return this.workflowProfileGuid;
    }

    public void setWorkflowProfileGuid(Long workflowProfileGuid) {
        this.workflowProfileGuid = workflowProfileGuid;
    }

    public Integer getWorkflowProfileId() {
        return this.workflowProfileId;
    }

    public void setWorkflowProfileId(Integer workflowProfileId) {
        this.workflowProfileId = workflowProfileId;
    }

    public Integer getWorkflowProfileIndex() {
        return this.workflowProfileIndex;
    }

    public void setWorkflowProfileIndex(Integer workflowProfileIndex) {
        this.workflowProfileIndex = workflowProfileIndex;
    }

    /**
     * Returns the stored set itself, not a copy; adding to it changes this ticket, and the raw
     * type means elements are not type-checked.
     */
    public Set getEventDatas() {
        return this.eventDatas;
    }

    public void setEventDatas(Set eventDatas) {
        this.eventDatas = eventDatas;
    }

    public Set getCounterDatas() {
        return this.counterDatas;
    }

    /**
     * Replaces the whole set reference, so a null argument leaves the field null rather than
     * empty.
     */
    public void setCounterDatas(Set counterDatas) {
        this.counterDatas = counterDatas;
    }

}
