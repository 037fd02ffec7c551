/*
 * Turns one row whose first column is the instance name and second is the host name, as selected
 * by queryActiveInstances and queryDGInstances, into an ASMInstanceInfo.
 */
package com.soltevo.oracle.asm;

import com.soltevo.oracle.jdbc.RowMapper;
import com.soltevo.oracle.jdbc.SoftResultSet;

class ASMInstanceInfoRowMapper implements RowMapper<ASMInstanceInfo> {

	public ASMInstanceInfo mapRow(SoftResultSet resultSet) {
		String sid = resultSet.getString(1);
		String hostname = resultSet.getString(2);
		
		return new ASMInstanceInfo(sid, hostname);
	}
}
