package com.soltevo.oracle.database;

/**
 * Indicates if and how open resetlogs should be performed.
 */
public enum ResetlogsOption {
	/**
	 * Open with RESETLOGS.
	 */
	RESETLOGS("RESETLOGS"),
	/**
	 * Open with NORESETLOGS.
	 */
	NORESETLOGS("NORESETLOGS"),
	/**
	 * No resetlogs option.
	 */
	NONE("");
	
	
	/**
	 * Keyword for opening the database. NONE has no keyword.
	 */
	private String commandText;
	ResetlogsOption(String commandText) {
		this.commandText = commandText;
	}
	public String getCommandText() {
		return commandText;
	}
}
