/*
 * Runs rman as an interactive shell process and drives it through standard input. It connects to
 * the local target, optionally to a recovery catalog, sends each statement of an RMANCommand, then
 * exits. The output then goes to RMANResult, whose constructor throws RMANException if standard
 * error has content or the output holds RMAN- or ORA- codes, so a returned result means no error
 * was found.
 */
package com.soltevo.oracle.platform.rman;

import com.soltevo.common.execution.ProcessContext;
import com.soltevo.common.execution.ShellCommand;
import com.soltevo.common.execution.ShellResult;
import com.soltevo.common.execution.StackedShellCommand;
import com.soltevo.common.logging.MessageBundle;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.jdbc.TNSNameJDBCDescriptor;
import com.soltevo.oracle.logging.MsgKey;
import com.soltevo.oracle.platform.OracleShellExecutor;

import java.io.PrintStream;

public class RMANExecutor {
	
	public static final int RMAN_TAG_MAX_LENGTH = 30;
	
	private TNSNameJDBCDescriptor rmanCatalogDescriptor;
	
	private OracleShellExecutor oracleShellExecutor;
	
	public RMANExecutor(OracleShellExecutor oracleShellExecutor) {
		this.oracleShellExecutor = oracleShellExecutor;
	}
	
	public RMANExecutor(OracleShellExecutor oracleShellExecutor, TNSNameJDBCDescriptor rmanCatalogDescriptor) {
		this(oracleShellExecutor);
		this.rmanCatalogDescriptor = rmanCatalogDescriptor;
	}
	
	public RMANResult execute(RMANCommand rmanCommand) {
		
		ShellCommand shellCommand = new ShellCommand("rman");
		StackedShellCommand stackedCommand = new StackedShellCommand(shellCommand, rmanCommand);
		ProcessContext processContext = oracleShellExecutor.executeInteractive(stackedCommand);
		
		ShellResult shellResult = new ShellResult(processContext);
		
		// feed the statements to rman through its standard input
		PrintStream printStream = new PrintStream(processContext.getProcess().getOutputStream());
		
		printStream.println("CONNECT TARGET /");

		// The catalog connection is sent only when the two-argument constructor was given a
		// descriptor. The username, password and TNS name are placed inside the quoted connect
		// string.
		if (this.rmanCatalogDescriptor != null) {
            printStream.println(String.format("CONNECT CATALOG '%s/%s@%s'", 
				this.rmanCatalogDescriptor.getUsername(),
				this.rmanCatalogDescriptor.getPassword(),
				this.rmanCatalogDescriptor.getTNSName()));
		}
		
		for (String statement : rmanCommand.getStatements()) {
			printStream.println(statement);
		}
		
		// The blank line and EXIT end the rman session, and waitFor below depends on that to
		// return.
		printStream.println();
		printStream.println("EXIT");
		
		printStream.flush();
		
		// A failed write to the process input is caught here. The process is destroyed before
		// throwing so it is not left waiting for input.
		if (printStream.checkError()) {
			shellResult.destroy();
			throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_RMAN_ERROR, rmanCommand, shellResult.getAllOut()));
		}
		
		// block until the rman process has finished
		shellResult.waitFor();
		
		return new RMANResult(shellResult);
		
	}
	
}
