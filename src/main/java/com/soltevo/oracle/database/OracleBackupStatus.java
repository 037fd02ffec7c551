package com.soltevo.oracle.database;

/**
 * Describes the Oracle backup status.
 * 
 */
public enum OracleBackupStatus {
	
	/** Indicates that the Oracle backup status is not active */
	NOT_ACTIVE,
	
	/** Indicates that the Oracle backup status is active */
	ACTIVE,
	
	/** Indicates that the Oracle backup status is offline normal */
	OFFLINE_NORMAL,
	
	/** Indicates that the Oracle backup status is UNKNOWN */
	UNKNOWN;
	
	/**
	 * Compares names with underscores turned into spaces, e.g. "OFFLINE NORMAL". The match is
	 * case-sensitive, and null or unmatched text gives UNKNOWN.
	 */
	public static OracleBackupStatus toEnum(String state) {
		for (OracleBackupStatus oracleBackupStatus : values()) {
			if (oracleBackupStatus.toString().replace('_', ' ').equals(state)) {
				return oracleBackupStatus;
			}
		}
		return OracleBackupStatus.UNKNOWN;
	}
}
