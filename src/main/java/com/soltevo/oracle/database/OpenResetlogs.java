package com.soltevo.oracle.database;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the values of the OPEN_RESETLOGS column of V$DATABASE.
 * 
 */
public enum OpenResetlogs {
	ALLOWED,
	NOT_ALLOWED,
	REQUIRED;
	
	/**
	 * Maps the column text, including the spaced "NOT ALLOWED", to constants. Lookup is exact and
	 * case-sensitive; null or unmatched input gives null.
	 */
	private static final Map<String, OpenResetlogs> ORACLE_VALUE_MAP = new HashMap<String, OpenResetlogs>();
	
	static {
		ORACLE_VALUE_MAP.put("ALLOWED", ALLOWED);
		ORACLE_VALUE_MAP.put("REQUIRED", REQUIRED);
		ORACLE_VALUE_MAP.put("NOT ALLOWED", NOT_ALLOWED);
	}
	
	/**
	 * Returns the constant for the supplied open_resetlogs value.
	 * 
	 * @param oracleValue open_resetlogs
	 * @return the matching constant, or null if the value is not known
	 */
	public static OpenResetlogs fromOracleValue(String oracleValue) {
		return ORACLE_VALUE_MAP.get(oracleValue);
	}
}
