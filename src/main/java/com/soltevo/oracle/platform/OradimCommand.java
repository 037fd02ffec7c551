package com.soltevo.oracle.platform;

import com.soltevo.common.execution.ShellCommand;

/**
 * Creates pre-defined commands for Oradim, wrapping internal commands in {@link ShellCommand}.
 * Currently only supports commands used to control windows oracle services.
 */
public class OradimCommand {
	/**
	 * Static factories only.
	 */
	private OradimCommand() {}
	
	/**
	 * Creates an oradim commands for deleting the oracle service
	 * @param sid the SID of the DB instance
	 * @return a ShellCommand wrapping the internal command
	 */
	public static ShellCommand createDeleteCommand(String sid) {
		// The SID is passed as its own argument array element, not joined into a command string.
		return new ShellCommand("oradim", "-DELETE", "-SID", sid);
	}
	
	/**
	 * Creates an oradim commands for creating a new oracle service 
	 * @param sid the SID of the DB instance
	 * @return a ShellCommand wrapping the internal command
	 */
	public static ShellCommand createNewCommand(String sid){
		return new ShellCommand("oradim", "-NEW", "-SID", sid);
	}
	
	/**
	 * Creates an oradim commands for closing the oracle service
	 * @param sid the SID of the DB instance
	 * @return a ShellCommand wrapping the internal command
	 */
	public static ShellCommand createShutdownCommand(String sid){
		// The "srvc" shutdown type limits the action to the Windows service.
		return new ShellCommand("oradim", "-SHUTDOWN", "-SID", sid, "-SHUTTYPE", "srvc");
	}
	
	/**
	 * Creates an oradim commands for starting the oracle service
	 * @param sid the SID of the DB instance
	 * @return a ShellCommand wrapping the internal command
	 */
	public static ShellCommand createStartupCommand(String sid){
		// The "srvc" start type limits the action to the Windows service.
		return new ShellCommand("oradim", "-STARTUP", "-SID", sid, "-STARTTYPE", "srvc");
	}
}
