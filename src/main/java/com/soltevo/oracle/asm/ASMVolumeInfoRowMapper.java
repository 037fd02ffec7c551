/*
 * Maps one row of the volume query in queryDiskGroupADVMVolumes to an ASMVolumeInfo. Columns are
 * read by position, so the select list order and the constructor argument order must stay in step.
 */
package com.soltevo.oracle.asm;

import com.soltevo.oracle.jdbc.RowMapper;
import com.soltevo.oracle.jdbc.SoftResultSet;

class ASMVolumeInfoRowMapper implements RowMapper<ASMVolumeInfo> {

	public ASMVolumeInfo mapRow(SoftResultSet resultSet) {
		String name = resultSet.getString(1); // VOLUME_NAME
		long sizemb = resultSet.getLong(2); // SIZE_MB
		long volumeNumber = resultSet.getLong(3); // VOLUME_NUMBER
		String stateString = resultSet.getString(4); // STATE
		String volumeDevice = resultSet.getString(5); // VOLUME_DEVICE
		String mountPath = resultSet.getString(6); // MOUNTPATH
		
		// STATE is passed on as a plain string and is not converted to an enum here.
		return new ASMVolumeInfo(name, sizemb, volumeNumber, stateString, volumeDevice, mountPath);
	}
}
