package com.soltevo.oracle.database.recovery;

/**
 * Common logic to RecoveryPoint implementations.
 */
abstract class AbstractRecoveryPoint implements RecoveryPoint {

	/**
	 * The exact opposite of isGuaranteedComplete, so subclasses only decide that one flag.
	 */
	public boolean isPotentiallyIncomplete() {
		return !isGuaranteedComplete();
	}

}
