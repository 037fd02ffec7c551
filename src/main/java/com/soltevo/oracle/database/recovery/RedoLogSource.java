package com.soltevo.oracle.database.recovery;

/**
 * A source for redo logs
 */
public interface RedoLogSource {
	
	/**
	 * Returns a log path for the request, or null when there is none.
	 */
	String satisfy(RedoLogRequest redoLogRequest);

	/**
	 * Asked only after satisfy returned null, and only when there is a suggestion.
	 */
	boolean shouldTry(String suggestion, RedoLogRequest redoLogRequest);

}
