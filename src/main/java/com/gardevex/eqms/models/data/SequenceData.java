/*
 * Pairs a sequence name with a number, as a bean with no logic.
 */
package com.gardevex.eqms.models.data;

import java.io.Serializable;

// 序列表
public class SequenceData implements Serializable {
    private String seqName;

    /**
     * Integer, so it is null after the no-argument or name-only constructor until setSeqNum runs.
     */
    private Integer seqNum;

    public SequenceData() {

    }

    public SequenceData(String seqName) {
        this.seqName = seqName;
    }

    public SequenceData(String seqName, Integer seqNum) {
        this.seqName = seqName;
        this.seqNum = seqNum;
    }

    public String getSeqName() {
        return this.seqName;
    }

    public void setSeqName(String seqName) {
        this.seqName = seqName;
    }

    public Integer getSeqNum() {
        return this.seqNum;
    }

    public void setSeqNum(Integer seqNum) {
        this.seqNum = seqNum;
    }
}
