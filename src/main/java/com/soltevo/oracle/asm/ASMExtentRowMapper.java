package com.soltevo.oracle.asm;

import com.soltevo.oracle.jdbc.RowMapper;
import com.soltevo.oracle.jdbc.SoftResultSet;

public class ASMExtentRowMapper implements RowMapper<ASMExtent> {
	
	/**
	 * Allocation unit size given to every mapped extent; each row contains data for one ASM extent.
	 */
	private long allocationUnitSize;
	
	
	public ASMExtentRowMapper(long allocationUnitSize) {
		super();
		this.allocationUnitSize = allocationUnitSize;
	}


	/**
	 * Columns 1 to 4: extent number, disk number, allocation unit, units per extent. The
	 * allocation unit size comes from the constructor, not the row.
	 */
	public ASMExtent mapRow(SoftResultSet resultSet) {
		long extentNumber = resultSet.getLong(1);
		long diskNumber = resultSet.getLong(2);
		long allocationUnit = resultSet.getLong(3);
		int allocationUnitsPerExtent = resultSet.getInt(4);
		
		return new ASMExtent(extentNumber, diskNumber, allocationUnit, allocationUnitSize, allocationUnitsPerExtent);
	}

}
