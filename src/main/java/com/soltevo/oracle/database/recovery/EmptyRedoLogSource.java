package com.soltevo.oracle.database.recovery;

/**
 * Tells the RedoLogFeederRecoveryListener to just move along. 
 *
 * Does not supply any archived or online redo logs.
 */
class EmptyRedoLogSource implements RedoLogSource {

	/**
	 * Always null, and shouldTry always refuses, so no log is ever fed to recovery.
	 */
	public String satisfy(RedoLogRequest redoLogRequest) {
		return null;
	}

	public boolean shouldTry(String suggestion, RedoLogRequest redoLogRequest) {
		return false;
	}
}
