package com.soltevo.oracle.database;

/**
 * Enumerates database roles and whether each is a standby role.
 * 
 */
public enum DatabaseRole {
	
	PRIMARY(false),
	SNAPSHOT_STANDBY(true),
	PHYSICAL_STANDBY(true),
	LOGICAL_STANDBY(true);
	
	private final boolean isStandby;
	
	private DatabaseRole(boolean isStandby) {
		this.isStandby = isStandby;
	}
	
	/**
	 * Null input gives null. Other unknown text makes valueOf throw IllegalArgumentException.
	 * "PHYSICAL STANDBY" maps to PHYSICAL_STANDBY.
	 */
	public static DatabaseRole toEnum(String s) {
		if (s == null) {
			return null;
		}
		// replace spaces in enums with underscores.
		return DatabaseRole.valueOf(s.replace(' ', '_'));
	}

	public boolean isStandby() {
		return isStandby;
	}
}
