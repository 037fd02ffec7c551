/*
 * Holds one ASM disk group row: name, number, sector, block and allocation unit sizes, redundancy
 * and state. It is built only within this package, by ASMDiskGroupInfoRowMapper through the
 * package-private constructor, and exposes getters for name, number, allocation unit size and
 * state.
 */
package com.soltevo.oracle.asm;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ASMDiskGroupInfo {

	private String name;
	private long groupNumber;

	private long sectorSize;
	private long blockSize;
	private long allocationUnitSize;

	/**
	 * Redundancy and state are null when the source row had an empty string for them.
	 */
	private ASMDiskGroupRedundancy redundancy;
	private ASMDiskGroupState state;

	ASMDiskGroupInfo(String asmDiskGroupName, long groupNumber, long sectorSize, long blockSize,
			long allocationUnitSize, ASMDiskGroupRedundancy redundancy, ASMDiskGroupState state) {
		this.name = asmDiskGroupName;
		this.groupNumber = groupNumber;
		this.sectorSize = sectorSize;
		this.blockSize = blockSize;
		this.allocationUnitSize = allocationUnitSize;
		this.redundancy = redundancy;
		this.state = state;
	}

	public String getName() {
		return name;
	}

	public long getGroupNumber() {
		return groupNumber;
	}

	public long getAllocationUnitSize() {
		return allocationUnitSize;
	}

	public ASMDiskGroupState getState() {
		return state;
	}

	@Override
	public String toString() {
		// Reflection prints every field, including sizes and redundancy that have no getter.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
