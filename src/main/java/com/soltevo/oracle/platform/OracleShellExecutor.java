/*
 * Decorates a wrapped ShellExecutor, forwarding every command, environment and working-directory
 * call to it unchanged, and on construction rewrites that executor's environment for one Oracle
 * home: ORACLE_HOME is set, the home's bin directory goes first on PATH, the platform's library
 * variable is built from the home's lib, lib32, bin and rdbms/lib directories, JAVA_HOME is
 * removed, and ORACLE_SID is set when a SID is given. The environment lives only in the wrapped
 * executor, so these changes are seen by anyone else holding that executor too.
 */
package com.soltevo.oracle.platform;

import com.soltevo.common.execution.EnvironmentVariable;
import com.soltevo.common.execution.ProcessContext;
import com.soltevo.common.execution.ShellExecutor;
import com.soltevo.common.execution.ShellResult;
import com.soltevo.common.execution.ShellRunnable;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.platform.OperatingSystem;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Wrapper that decorates {@link ShellExecutor} interface with Oracle specific functionality.
 */
public class OracleShellExecutor implements ShellExecutor {
	
	protected static final String PATH = "PATH";
	protected static final String ORACLE_SID = "ORACLE_SID";
	public static final String ORACLE_HOME = "ORACLE_HOME";
	public static final String JAVA_HOME = "JAVA_HOME";
	
	private static final NALogger logger = NALogger.getLogger();
	
	private ShellExecutor shellExecutor;
	
	/**
	 * Instance field initializers run before the constructor body, so this is already set when
	 * initializeEnvironment reads the platform, architecture and library variable name.
	 */
	private OperatingSystem operatingSystem = OperatingSystem.createInstance();
	
	public OracleShellExecutor(ShellExecutor shellExecutor, File oracleHome, String sid) {
		this.shellExecutor = shellExecutor;
		initializeEnvironment(oracleHome);
		// Runs after initializeEnvironment; a null SID leaves whatever ORACLE_SID the wrapped
		// executor already had.
		setSID(sid);
	}
	
	public OracleShellExecutor(ShellExecutor shellExecutor, File oracleHome) {
		this.shellExecutor = shellExecutor;
		initializeEnvironment(oracleHome);
	}
	
	public void setSID(String sid) {
		if (sid != null)
			setEnvironmentVariable(new EnvironmentVariable(ORACLE_SID, sid));
	}
	
	/**
	 * Reads from the wrapped executor, so it can return a SID that was set there before wrapping.
	 */
	public String getSID() {
		return getEnvironmentVariable(ORACLE_SID).getValue();
	}
	
	
	@Override
	public ProcessContext executeInteractive(ShellRunnable shellCommand) {
		return shellExecutor.executeInteractive(shellCommand);
	}

	/**
	 * @see com.soltevo.common.execution.ShellExecutor#execute(com.soltevo.common.execution.ShellRunnable)
	 */
	@Override
	public ShellResult execute(ShellRunnable shellCommand) {
		return shellExecutor.execute(shellCommand);
	}
	
	/**
	 * @see com.soltevo.common.execution.ShellExecutor#execute(com.soltevo.common.execution.ShellRunnable, long)
	 */
	@Override
	public ShellResult execute(ShellRunnable shellCommand, long timeoutInMsec) {
		return shellExecutor.execute(shellCommand, timeoutInMsec);
	}
	
	@Override
	public ShellResult executeAsync(ShellRunnable shellCommand) {
		return shellExecutor.executeAsync(shellCommand);
	}

	@Override
	public void setEnvironmentVariable(EnvironmentVariable environmentVariable) {
		shellExecutor.setEnvironmentVariable(environmentVariable);	
	}

	@Override
	public void unsetEnvironmentVariable(String key) {
		shellExecutor.unsetEnvironmentVariable(key);
	}

	@Override
	public EnvironmentVariable getEnvironmentVariable(String key) {
		return shellExecutor.getEnvironmentVariable(key);
	}

	protected void initializeEnvironment(File oracleHome) {
		// ORACLE_HOME
		setEnvironmentVariable(new EnvironmentVariable(ORACLE_HOME, oracleHome.getAbsolutePath()));
		// ORACLE_HOME is set first, and the home's bin is prepended so its tools win over
		// same-named ones already on PATH; for example, a home of /u01/app/oracle on Unix gives
		// /u01/app/oracle/bin:<old PATH>.
		setEnvironmentVariable(new EnvironmentVariable(PATH, oracleHome + File.separator + "bin" + File.pathSeparator + getEnvironmentVariable(PATH).getValue()));

		// The default order searches lib32 before lib; the 64-bit form below reverses it, e.g.
		// /h/lib32:/h/lib versus /h/lib:/h/lib32.
		String libraryPath = oracleHome + File.separator + "lib32" + File.pathSeparator + oracleHome + File.separator + "lib";
        String libraryPath64bit =  oracleHome + File.separator + "lib" + File.pathSeparator + oracleHome + File.separator + "lib32";
        
        logger.internal("OS :" + operatingSystem.getPlatform() + " and Arch :" + operatingSystem.getArch());
        // String.matches tests the whole string against a regex, so only an exact platform of
        // "linux" and arch of "x64" qualify, not values that merely contain them.
        if ((operatingSystem.getPlatform().matches("linux")) && (operatingSystem.getArch().matches("x64"))) {
                // x64 - linux 64-bit (32-bit is x86)
                libraryPath = libraryPath64bit;
        } else 
        // AIX 64bit
        if ((operatingSystem.getPlatform().matches("aix")) && (operatingSystem.getArch().matches("ppc64"))) {
                libraryPath = libraryPath64bit;
        } else
        // Solaris (SunOS) 64bit sparc / 64bit x86
        if (((operatingSystem.getPlatform().matches("sunos")) || (operatingSystem.getPlatform().matches("solaris"))) && ((operatingSystem.getArch().matches("amd64")) || (operatingSystem.getArch().matches("sparcv9")))) {
                // amd64 -> sunos x86 64-bit (sunos x86 is 32-bit)
                // sparcv9 -> sunos sparc 64-bit (sunos sparc is 32-bit)
                libraryPath = libraryPath64bit;
        }

		// The variable's name comes from the operating system, and its value is the chosen lib
		// pair followed by bin and rdbms/lib, e.g. /h/lib:/h/lib32:/h/bin:/h/rdbms/lib.
		setEnvironmentVariable(new EnvironmentVariable(
				operatingSystem.getLibraryEnvironmentName(),
				libraryPath + File.pathSeparator + 
				oracleHome + File.separator + "bin" + File.pathSeparator + 
				oracleHome + File.separator + "rdbms" + File.separator + "lib"
		));
        
        logger.internal("Library path is::" + getEnvironmentVariable(operatingSystem.getLibraryEnvironmentName()).getValue());

		// JAVA_HOME
		unsetEnvironmentVariable(JAVA_HOME);
	}
	
	@Override
	public List<EnvironmentVariable> getUserRelevantEnvironmentVariables() {
		List<EnvironmentVariable> env = new LinkedList<EnvironmentVariable>();
		env.addAll(shellExecutor.getUserRelevantEnvironmentVariables());
		// The three Oracle entries are appended, in this order, after the wrapped executor's own
		// list.
		for (String key: Arrays.asList(ORACLE_HOME, ORACLE_SID, operatingSystem.getLibraryEnvironmentName())) {
			env.add(getEnvironmentVariable(key));
		}
		return env;
	}

	@Override
	public File getWorkingDirectory() {
		return shellExecutor.getWorkingDirectory();
	}

	@Override
	public void setWorkingDirectory(File directory) {
		shellExecutor.setWorkingDirectory(directory);
	}

	@Override
	public String getUser() {
		return shellExecutor.getUser();
	}
}
