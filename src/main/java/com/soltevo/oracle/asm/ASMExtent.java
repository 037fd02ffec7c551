package com.soltevo.oracle.asm;

import com.soltevo.common.util.Utils;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * ASM extents are the size of one or more allocation units. The allocation unit size is fixed, whereas ASM extents can be one to many allocation units (by extent groups). 
 */
public class ASMExtent {
	
	private long extentNumber;
	
	/**
	 * The disk number on which this extent resides.
	 */
	private long diskNumber;
	
	/**
	 * The allocation unit.
	 */
	private long allocationUnit;
	
	/**
	 * The allocation unit size.
	 */
	private long allocationUnitSize;
	
	/**
	 * The number of allocation units in the extent.
	 */
	private int allocationUnitsPerExtent;

	public ASMExtent(long extentNumber, long diskNumber, long allocationUnit, long allocationUnitSize, int allocationUnitsPerExtent) {
		super();
		this.extentNumber = extentNumber;
		this.diskNumber = diskNumber;
		this.allocationUnit = allocationUnit;
		this.allocationUnitSize = allocationUnitSize;
		this.allocationUnitsPerExtent = allocationUnitsPerExtent;
	}

	public long getDiskNumber() {
		return diskNumber;
	}

	public long getAllocationUnit() {
		return allocationUnit;
	}

	public long getAllocationUnitSize() {
		return allocationUnitSize;
	}

	public int getAllocationUnitsPerExtent() {
		return allocationUnitsPerExtent;
	}
	
	/**
	 * The offset of the first byte in this extent.
	 */
	public long getFirstByte() {
		// Byte offset on the disk: allocation unit 10 with 1048576-byte units starts at 10485760.
		return allocationUnit * allocationUnitSize;
	}
	
	/**
	 * The number of bytes in this extent.
	 */
	public long getByteCount() {
		// The int count is widened to long before the multiply, so the product does not overflow
		// int. For example, 4 units of 1048576 bytes give 4194304.
		return allocationUnitsPerExtent * allocationUnitSize;
	}

	@Override
	public String toString() {
		return Utils.reflectiveToString(this);
	}
	
	@Override
	public int hashCode() {
		// The same five fields feed equals and hashCode, keeping them consistent. extentNumber has
		// no getter but still tells extents apart.
		return new HashCodeBuilder()
			.append(extentNumber)
			.append(diskNumber)
			.append(allocationUnit)
			.append(allocationUnitSize)
			.append(allocationUnitsPerExtent)
			.toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof also rejects null.
		if (obj instanceof ASMExtent) {
			if (this == obj) {
				return true;				
			}
			ASMExtent other = (ASMExtent) obj;
			return new EqualsBuilder()
				.append(extentNumber, other.extentNumber)
				.append(diskNumber, other.diskNumber)
				.append(allocationUnit, other.allocationUnit)
				.append(allocationUnitSize, other.allocationUnitSize)
				.append(allocationUnitsPerExtent, other.allocationUnitsPerExtent)				
				.isEquals();
		} else {
			return false;
		}
	}
}
