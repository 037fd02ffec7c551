/*
 * Value object naming the thread and change number of one log prompt. equals and hashCode use both
 * fields, so requests for the same thread and change match as map keys or set entries.
 */
package com.soltevo.oracle.database.recovery;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A request to recover a redo log
 */
class RedoLogRequest {

	/**
	 * The thread number comes first in the argument order, then the change number.
	 */
	public RedoLogRequest(long threadNumber, long changeNumber) {
		super();
		this.changeNumber = changeNumber;
		this.threadNumber = threadNumber;
	}

	private long threadNumber;
	
	private long changeNumber;

	/**
	 * @return the threadNumber
	 */
	public long getThreadNumber() {
		return threadNumber;
	}

	/**
	 * @return the changeNumber
	 */
	public long getChangeNumber() {
		return changeNumber;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(threadNumber)
				.append(changeNumber)
				.toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RedoLogRequest)) {
			return false;
		}
		RedoLogRequest rhs = (RedoLogRequest)obj;
		return new EqualsBuilder()
				.append(this.threadNumber, rhs.threadNumber)
				.append(this.changeNumber, rhs.changeNumber)
				.isEquals();
	}

	@Override
	public String toString() {
		// Reflection lists both fields by name.
		return ToStringBuilder.reflectionToString(this);
	}

}
