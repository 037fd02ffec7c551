package com.soltevo.oracle.database;

import java.sql.Timestamp;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Represents information about the incarnation of the database
 *
 */
public class IncarnationInfo {
    /**
     * Fields are primitives, so the Long getters never return null.
     */
    private long incarnationKey;
    private long resetLogsChangeNum;
    private Timestamp resetLogsTime;
    private boolean isCurrent;

    public IncarnationInfo(long incarnationKey, long resetLogsChangeNum, Timestamp resetLogsTime, boolean isCurrent) {
        this.incarnationKey = incarnationKey;
        this.resetLogsChangeNum = resetLogsChangeNum;
        this.resetLogsTime = resetLogsTime;
        this.isCurrent = isCurrent;
    }

    /**
     * @param incarnationKey the incarnationKey to set
     */
    public void setIncarnationKey(long incarnationKey) {
        this.incarnationKey = incarnationKey;
    }

    /**
     * @return the incarnationKey
     */
    public Long getIncarnationKey() {
        return incarnationKey;
    }

    /**
     * @return the resetLogsChangeNum
     */
    public Long getResetLogsChangeNum() {
        return resetLogsChangeNum;
    }

    /**
     * @return the resetLogsTime
     */
    public Timestamp getResetLogsTime() {
        return resetLogsTime;
    }

    /**
     * Compares the resetLogsChangeNum and resetLogsTime values. If both are equal then the incarnation is deemed to be
     * the same.
     * 
     * @param rhs the incarnation information to compare
     * @return true if both the resetLogsChangeNum and resetLogsTime are equal false otherwise.
     */
    public boolean incarnationEquals(IncarnationInfo rhs) {
        // incarnationKey and isCurrent are ignored here. A null rhs or a null resetLogsTime on
        // this object throws NullPointerException.
        return this.resetLogsChangeNum == rhs.resetLogsChangeNum && this.resetLogsTime.equals(rhs.resetLogsTime);
    }

    /**
     * Returns a string representation of the incarnation information. This is the resetLogsChangeNum followed by a
     * space then the resetLogsTime.
     * 
     * @return the incarnation information string
     */
    public String toIncarnationString() {
        // For example, change number 1000 gives "1000 " followed by Timestamp.toString(); a null
        // time prints "null".
        return String.format("%s %s", resetLogsChangeNum, resetLogsTime);
    }

    /**
     * @param isCurrent the isCurrent to set
     */
    public void setIsCurrent(boolean isCurrent) {
        this.isCurrent = isCurrent;
    }

    /**
     * @return the isCurrent
     */
    public boolean isCurrent() {
        return isCurrent;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object rhs) {
        // Unlike incarnationEquals, reflection equality compares all four fields, including
        // isCurrent. The setters change equals and hashCode, so do not mutate an instance held in
        // a hash collection.
        return EqualsBuilder.reflectionEquals(this, rhs);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
