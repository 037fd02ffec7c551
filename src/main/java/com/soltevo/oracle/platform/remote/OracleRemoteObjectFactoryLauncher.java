/*
 * Runs a standalone process that starts a JVM inside the Oracle environment found for a given sid
 * and database name, waits for it, and passes on its output and exit status. main checks the five
 * arguments, loads a Spring context and takes the launcher bean from it, so the injected platform
 * and launcher factory are filled. initialize must come before launchRemoteObjectFactory, because
 * the launch reads the fields it sets. The launched JVM is polled until it stops, then its
 * captured stdout and stderr are copied to this process's streams before it exits.
 */
package com.soltevo.oracle.platform.remote;

import com.soltevo.common.execution.ShellExecutor;
import com.soltevo.common.execution.ShellExecutorFactory;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.remote.RemoteObjectFactoryRequest;
import com.soltevo.common.remote.jvm.JvmLaunchCommand;
import com.soltevo.common.remote.jvm.JvmLaunchResult;
import com.soltevo.common.remote.jvm.JvmLauncher;
import com.soltevo.common.remote.jvm.JvmLauncherFactory;
import com.soltevo.common.util.GUID;
import com.soltevo.oracle.platform.OracleEnvironment;
import com.soltevo.oracle.platform.OraclePlatform;
import com.soltevo.oracle.platform.OracleShellExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * This class is responsible for launching a remote object factory process in the Oracle environment
 * of the given sid, and waiting for it to finish.
 */
public class OracleRemoteObjectFactoryLauncher {

	private static final NALogger logger = NALogger.getLogger();

	/**
	 * These fields are set only by initialize and are read by launchRemoteObjectFactory to find
	 * the environment and build the launch command.
	 */
	private GUID guid;
	private String registryHost;
	private int registryPort;
	private String sid;
	private String databaseName;

	/**
	 * Filled by Spring when the bean comes from the context loaded in main.
	 */
	@Autowired
	private OraclePlatform oraclePlatform;
	@Autowired
	private JvmLauncherFactory jvmLauncherFactory;

	public void initialize(String registryHost, Integer registryPort, GUID guid, String sid, String databaseName) {
		logger.internal("OracleRemoteObjectFactoryLauncher: initializing");

		this.registryHost = registryHost;
		// The Integer is unboxed here, so a null port throws NullPointerException.
		this.registryPort = registryPort;
		this.guid = guid;
		this.sid = sid;
		this.databaseName = databaseName;
	}

	protected void launchRemoteObjectFactory() {
		logger.internal("OracleRemoteObjectFactoryLauncher: Launching RemoteObjectFactoryImpl for sid %s", sid);
		OracleEnvironment oracleEnvironment = oraclePlatform.discoverOracleEnvironment(sid, databaseName);
		ShellExecutor shellExecutor = ShellExecutorFactory.createShellExecutor();
		// The discovered environment is combined with a plain shell executor, so the child JVM is
		// started through that environment.
		OracleShellExecutor oracleShellExecutor = oraclePlatform.createOracleShellExecutor(oracleEnvironment, shellExecutor);
		// A local launcher, so the child JVM runs on this host.
		JvmLauncher jvmLauncher = jvmLauncherFactory.createLocalJvmLauncher(oracleShellExecutor);
		RemoteObjectFactoryRequest remoteObjectFactoryRequest = new RemoteObjectFactoryRequest(jvmLauncher);

		// The port and guid are passed as strings, for example port 1099 becomes "1099".
		JvmLaunchCommand jvmLaunchCommand = remoteObjectFactoryRequest.createJvmLaunchCommand(registryHost, Integer.toString(registryPort), guid.toString());
		JvmLaunchResult result = jvmLauncher.launch(jvmLaunchCommand);

		// The child is checked every two seconds; an interrupt only leads to the next check.
		while (result.isRunning()) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
		}

		logger.internal("OracleRemoteObjectFactoryLauncher launched jvm: %s", result);
		// Output is printed only after the child has finished, so it appears in one block.
		flushOutput(result);

		// propagate exit code back to launching process
		Integer exitValue = result.getExitValue();
		// System.exit does not return, so exit 0 is reached only when the child reported no exit
		// value.
		if (exitValue != null) {
			System.exit(exitValue);
		}
		
		System.exit(0);
	}

	private void flushOutput(JvmLaunchResult result) {
		for (String stdOutLine : result.getStdOut()) {
			System.out.println(stdOutLine);
		}
		for (String stdErrLine : result.getStdErr()) {
			System.err.println(stdErrLine);
		}
	}

	public static void main(String[] args) {

		// Exactly five arguments are required; any other count fails before Spring is started.
		if (args.length != 5) {
			throw new RuntimeException("Usage: " + OracleRemoteObjectFactoryLauncher.class.getName()
					+ " <rmi registry host> <rmi registry port> <guid> <sid> <databaseName>");
		}

		String registryHost = args[0];

		String registryPort = args[1];
		GUID guid = new GUID(args[2]);
		String sid = args[3];
		String databaseName = args[4];

		ClassPathXmlApplicationContext springContext = new ClassPathXmlApplicationContext("classpath:oracle-common-standalone-context.xml");
		// The hook closes the context when the JVM shuts down, which includes the System.exit
		// calls in the launch.
		springContext.registerShutdownHook();
		OracleRemoteObjectFactoryLauncher launcher = (OracleRemoteObjectFactoryLauncher) springContext
				.getBean("remoteObjectFactoryLauncher");

		// Integer.valueOf throws NumberFormatException for a port that is not a number, such as
		// "abc".
		launcher.initialize(registryHost, Integer.valueOf(registryPort), guid, sid, databaseName);
		launcher.launchRemoteObjectFactory();

	}

}
