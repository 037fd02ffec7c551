/*
 * Answers each log prompt with a log from a RedoLogSource, falls back to Oracle's suggestion if
 * the source agrees to try it, and otherwise sends CANCEL.
 */
package com.soltevo.oracle.database.recovery;

import com.soltevo.common.execution.ProcessContext;

/**
 * listens to RECOVER command
 */
class RedoLogFeederRecoveryListener extends RecoveryListener {
	
	private RedoLogSource redoLogSource;

	public RedoLogFeederRecoveryListener(RedoLogSource redoLogSource) {
		this.redoLogSource = redoLogSource;
	}

	@Override
	void answerPrompt(ProcessContext processContext) {
			// The Long fields are unboxed here, so a prompt that arrives before any ORA-00279 line
			// throws NullPointerException, and handleStdOut turns that into an EXIT.
			RedoLogRequest redoLogRequest = new RedoLogRequest(requestedThreadNumber, requestedChangeNumber);
			String redoLogFromSource = redoLogSource.satisfy(redoLogRequest);
			if (redoLogFromSource != null) {
				feedLog(processContext, redoLogFromSource);
			} else if (suggestion != null && redoLogSource.shouldTry(suggestion, redoLogRequest)) {
				feedLog(processContext, suggestion);
			} else {
				cancel(processContext);
			}
	}

}
