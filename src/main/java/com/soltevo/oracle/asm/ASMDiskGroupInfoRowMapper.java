/*
 * Maps one seven-column result row, read by position, into an ASMDiskGroupInfo: name, group
 * number, sector size, block size, allocation unit size, redundancy and state.
 */
package com.soltevo.oracle.asm;

import com.soltevo.common.util.StringUtils;
import com.soltevo.oracle.jdbc.RowMapper;
import com.soltevo.oracle.jdbc.SoftResultSet;

class ASMDiskGroupInfoRowMapper implements RowMapper<ASMDiskGroupInfo> {
	public ASMDiskGroupInfo mapRow(SoftResultSet resultSet) {
		String name = resultSet.getString(1);
		long groupNumber = resultSet.getLong(2);
		long sectorSize = resultSet.getLong(3);
		long blockSize = resultSet.getLong(4);
		long allocationUnitSize = resultSet.getLong(5);
		String redundancyString = resultSet.getString(6);
		String stateString = resultSet.getString(7);
		// An empty string becomes null; any other text must equal an enum constant name exactly,
		// such as "EXTERN" or "MOUNTED", or valueOf throws IllegalArgumentException.
		ASMDiskGroupRedundancy redundancy = StringUtils.isEmpty(redundancyString) ? null : ASMDiskGroupRedundancy
				.valueOf(redundancyString);
		ASMDiskGroupState state = StringUtils.isEmpty(stateString) ? null : ASMDiskGroupState.valueOf(stateString);

		return new ASMDiskGroupInfo(name, groupNumber, sectorSize, blockSize, allocationUnitSize, redundancy, state);
	}
}
