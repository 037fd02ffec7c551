/*
 * Holds the instance name and host name from one instance row, built by ASMInstanceInfoRowMapper
 * through the package-private constructor. Equality and the hash code both use the two fields, so
 * equal pairs collapse in sets and maps.
 */
package com.soltevo.oracle.asm;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ASMInstanceInfo {
	private String sid;
	private String hostname;
	
	ASMInstanceInfo(String sid, String hostname) {
		this.sid = sid;
		this.hostname = hostname;
	}
	
	public String getSid() {
		return sid;
	}
	
	public String getHostname() {
		return hostname;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(sid).append(hostname).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// The instanceof test also makes null compare unequal, and EqualsBuilder accepts null
		// fields.
		if (obj instanceof ASMInstanceInfo) {
			if (this == obj) {
				return true;
			}
			ASMInstanceInfo other = (ASMInstanceInfo) obj;
			return new EqualsBuilder().append(sid, other.sid).append(hostname, other.hostname).isEquals();
		} else {
			return false;
		}
	}
}
