/*
 * Reads one eight-column row by position into an ASMDiskInfo; the row holds sizes in columns 5 and
 * 6 and library and state in 7 and 8, which are reordered to match the constructor.
 */
package com.soltevo.oracle.asm;

import com.soltevo.oracle.jdbc.RowMapper;
import com.soltevo.oracle.jdbc.SoftResultSet;

public class ASMDiskInfoRowMapper implements RowMapper<ASMDiskInfo> {
	public ASMDiskInfo mapRow(SoftResultSet resultSet) {
		long compoundIndex = resultSet.getLong(1);
		long diskNumber = resultSet.getLong(2);
		
		String name = resultSet.getString(3);
		String path = resultSet.getString(4);
		
		long totalMB = resultSet.getLong(5);
		long freeMB = resultSet.getLong(6);
		
		String library = resultSet.getString(7);
		String state = resultSet.getString(8);
		
		return new ASMDiskInfo(compoundIndex, diskNumber, name, path, library, state, totalMB, freeMB);
	}
}
