/*
 * Maps the first column of a query row to a tablespace status.
 */
package com.soltevo.oracle.database;

import com.soltevo.oracle.jdbc.RowMapper;
import com.soltevo.oracle.jdbc.SoftResultSet;

public enum OracleTablespaceStatus {
	ONLINE,
	OFFLINE,
	READ_ONLY;	
	
	static public class OracleTablespaceStatusRowMapper implements RowMapper<OracleTablespaceStatus> {
		@Override
		public OracleTablespaceStatus mapRow(SoftResultSet resultSet) {
			// Spaces become underscores, so "READ ONLY" maps to READ_ONLY; unmatched or null text
			// throws.
			return valueOf(resultSet.getString(1).replace(' ', '_'));
		} 
	}
}
