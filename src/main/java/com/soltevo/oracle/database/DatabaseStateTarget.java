package com.soltevo.oracle.database;

/**
 * Determines how an Oracle state is compared with a target state.
 * 
 */
public enum DatabaseStateTarget {
	
	/**
	 * Used by OracleState.isCompatibleWith, where any further constant compares as incompatible.
	 */
	EXACT, AT_OR_BELOW, AT_OR_ABOVE;
	
	public boolean isExact() {
		return this == EXACT;
	}
		
	public boolean isAtOrBelow() {
		return this == AT_OR_BELOW;
	}
	
	public boolean isAtOrAbove() {
		return this == AT_OR_ABOVE;
	}
}
