package com.soltevo.oracle.database;

import com.soltevo.oracle.jdbc.RowMapper;
import com.soltevo.oracle.jdbc.SoftResultSet;

/**
 * Represents database open modes.
 * 
 */
public enum OpenMode {
	
	/** Indicates a read-write open mode */
	READ_WRITE("READ WRITE"),
	
	/** Indicates a read-only open mode */
	READ_ONLY("READ ONLY"),
	
	/** Indicates a mounted mode (neither open read-write or read-only) */
	MOUNTED(""),
	
	UNKNOWN("");
	
	private final String commandText;
	
	private OpenMode(String commandText) {
		this.commandText = commandText;
	}
	
	/**
	 * Returns the command text that can be used to issue an ALTER DATABASE OPEN command to for this open mode.
	 * 
	 * @return the command text that can be used to issue an ALTER DATABASE OPEN command to for this open mode
	 */
	public String getCommandText() {
		return commandText;
	}
	
	/**
	 * Converts an open mode literal, with spaces replaced by underscores, to an <code>OpenMode</code>.
	 * 
	 * @param s A database specific enum literal
	 * @return System OpenMode that corresponds to s, or UNKNOWN if there is none
	 * @see OracleOpenModeRowMapper for implementation
	 */
	public static OpenMode toEnum(String s) {
		OpenMode result;
		try {
			// Never returns null, since unmatched names give UNKNOWN. Input must use underscores:
			// "READ_WRITE" maps, but "READ WRITE" gives UNKNOWN. A null s makes valueOf throw
			// NullPointerException, which is not caught.
			result = OpenMode.valueOf(s);
		} catch (IllegalArgumentException e) {
			result = null;
		}
		
		return result == null ? UNKNOWN : result;
	}
	
	public static class OracleOpenModeRowMapper implements RowMapper<OpenMode> {
		/**
		 * For example, "READ WRITE" becomes READ_WRITE, and any other text becomes UNKNOWN. A null
		 * column value throws.
		 */
		public OpenMode mapRow(SoftResultSet resultSet) {
			// replace spaces in enums with underscores.
			return OpenMode.toEnum(resultSet.getString(1).replace(' ', '_'));
		}
	}
}
