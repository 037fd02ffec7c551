/*
 * Converts a datafile status read from the first column of a query row into a fixed set of
 * constants. Null or unmatched text gives UNKNOWN instead of an error.
 */
package com.soltevo.oracle.database;

import com.soltevo.oracle.jdbc.RowMapper;
import com.soltevo.oracle.jdbc.SoftResultSet;

public enum OracleDatafileStatus {
	ONLINE,
	OFFLINE,
	RECOVER,
	SYSTEM,
	SYSOFF,
	UNKNOWN;
	
	static public OracleDatafileStatus toEnum(String statusString) {
		if (statusString == null) {
			return UNKNOWN;
		}
		try {
			// valueOf matches exact, case-sensitive names, so "online" also ends up as UNKNOWN.
			return valueOf(statusString);
		} catch (IllegalArgumentException e) {
			return UNKNOWN;
		}
	}

	static public class OracleDatafileStatusRowMapper implements RowMapper<OracleDatafileStatus> {
		@Override
		public OracleDatafileStatus mapRow(SoftResultSet resultSet) {
			return toEnum(resultSet.getString(1));
		} 
	}
}
