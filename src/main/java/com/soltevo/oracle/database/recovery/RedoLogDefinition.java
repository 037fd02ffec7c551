/*
 * Enum with the two redo log definition modes, AUTOMATIC and MANUAL, that RecoveryTarget carries.
 */
package com.soltevo.oracle.database.recovery;

public enum RedoLogDefinition {
	AUTOMATIC,
	MANUAL
}
