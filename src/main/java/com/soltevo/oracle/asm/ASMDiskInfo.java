/*
 * Holds one ASM disk row: compound index, disk number, name, path, library, state, and total and
 * free space in megabytes. It is filled by ASMDiskInfoRowMapper through the package-private
 * constructor and is read-only through getters.
 */
package com.soltevo.oracle.asm;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * An ASM disk within a disk group.
 */
public class ASMDiskInfo {

	private String name;
	private String path;
	private String library;
	/**
	 * State is kept as the raw string from the row, not parsed into an enum.
	 */
	private String state;
	
	private long totalMB;
	private long freeMB;
	
	private long compoundIndex;
	private long diskNumber;	

	ASMDiskInfo(long compoundIndex, long diskNumber, String name, String path, String library, String state, long totalMB, long freeMB) {
		this.compoundIndex = compoundIndex;
		this.diskNumber = diskNumber;
		this.name = name;
		this.path = path;
		this.library = library;
		this.state = state;
		this.totalMB = totalMB;
		this.freeMB = freeMB;
	}
	
	public long getCompoundIndex() {
		return compoundIndex;
	}

	public long getDiskNumber() {
		return diskNumber;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getLibrary() {
		return library;
	}

	public String getState() {
		return state;
	}

	public long getTotalMB() {
		return totalMB;
	}

	public long getFreeMB() {
		return freeMB;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
