/*
 * Parses recovery-mode text by turning spaces into underscores; null text yields null.
 */
package com.soltevo.oracle.database;

public enum RecoveryMode {
	IDLE,
	MANUAL,
	MANAGED,
	MANAGED_REAL_TIME_APPLY;
	
	static public RecoveryMode toEnum(String statusString) {
		return statusString == null ? null : valueOf(statusString.replace(' ', '_'));
	}
}
