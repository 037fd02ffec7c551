package com.soltevo.oracle.platform;

import com.soltevo.common.execution.ShellCommand;
import com.soltevo.common.execution.ShellResult;
import com.soltevo.oracle.common.OracleState;

/**
 * Class to start, stop, and check the status of Oracle database using the srvctl command.
 * 
 */
public class ServerControl {

    /**
     * Every srvctl command runs through this executor, which supplies the Oracle environment.
     */
    private OracleShellExecutor oracleShellExecutor;

    /**
     * Constructor.
     * 
     * @param oracleShellExecutor the {@link OracleShellExecutor} to use when executing {@link ShellCommand}s.
     */
    public ServerControl(OracleShellExecutor oracleShellExecutor) {
        this.oracleShellExecutor = oracleShellExecutor;
    }

    /**
     * Start an Oracle instance.
     * 
     * @param databaseName the database name of the database being started.
     * @param databaseSid the SID of the instance being started.
     * @param targetState the target state of the instance.
     * @return an {@link SrvctlTransitionResult} representing the results of the start.
     */
    public SrvctlTransitionResult start(String databaseName, String databaseSid, OracleState targetState) {
        // Acts on a single instance of the database. Each argument is passed as its own token.
        ShellCommand startCommand = new ShellCommand("srvctl", "start", "instance", "-d", databaseName, "-i",
                databaseSid);
        // isStarted is tested first, so a state that reports both started and mounted gives
        // nomount. A state that is neither passes no -o, leaving srvctl's default start mode.
        if (targetState.isStarted()) {
            startCommand.append("-o", "nomount");
        } else if (targetState.isMounted()) {
            startCommand.append("-o", "mount");
        }
        return new SrvctlTransitionResult(run(startCommand));
    }

    /**
     * Stop an Oracle instance.
     * 
     * @param databaseName the database name of the database being stopped.
     * @param databaseSid the SID of the instance being stopped.
     * @param isAbort whether this operation should be performed via the <code>abort</code> option.
     * @return an {@link SrvctlTransitionResult} representing the results of the stop.
     */
    public SrvctlTransitionResult stop(String databaseName, String databaseSid, boolean isAbort) {
        ShellCommand stopCommand = new ShellCommand("srvctl", "stop", "instance", "-d", databaseName, "-i",
                databaseSid);
        // abort stops at once without a clean shutdown; immediate rolls back active work and
        // closes cleanly.
        if (isAbort) {
            stopCommand.append("-o", "abort");
        } else {
            stopCommand.append("-o", "immediate");
        }
        return new SrvctlTransitionResult(run(stopCommand));
    }

    /**
     * Get the status of an Oracle database.
     * 
     * @param databaseName the name of the database.
     * @return an {@link SrvctlStatusResult} representing the results of the status command.
     */
    public SrvctlStatusResult status(String databaseName) {
        // Reports every instance of the database, not a single one.
        return new SrvctlStatusResult(run(new ShellCommand("srvctl", "status", "database", "-d", databaseName)));
    }

    /**
     * Get the status of an ASM instance on a particular node.
     * 
     * @param host the host where the instance runs.
     * @return an {@link SrvctlAsmStatusResult} representing the results of the status command.
     */
    public SrvctlAsmStatusResult asmStatus(String host) {
        // -n limits the status to the ASM instance on the given node.
        return new SrvctlAsmStatusResult(run(new ShellCommand("srvctl", "status", "asm", "-n", host)));
    }

    /**
     * Retrieve the configuration of an ASM instance.
     * 
     * @param host the host where the instance runs.
     * @return an {@link SrvctlAsmConfigResult} representing the results of the config command.
     */
    public SrvctlAsmConfigResult asmConfig(String host) {
        return new SrvctlAsmConfigResult(run(new ShellCommand("srvctl", "config", "asm", "-n", host)));
    }

    /**
     * Retrieve the configuration of an Oracle instance.
     * 
     * @param databaseName the name of the database to retrieve the configuration for.
     * @return an {@link SrvctlConfigResult} representing the results of the config command.
     */
    public SrvctlConfigResult config(String databaseName) {
        return new SrvctlConfigResult(run(new ShellCommand("srvctl", "config", "database", "-d", databaseName)));
    }

    /**
     * Start a clustered Oracle database.
     * 
     * @param databaseName the database name of the database being started.
     * @param targetState the target state of the instance.
     * @return an {@link SrvctlTransitionResult} representing the results of the start.
     */
    public SrvctlTransitionResult startDatabase(String databaseName, OracleState targetState) {
        // Starts all instances of the database using the same state-to-option mapping as start.
        ShellCommand startCommand = new ShellCommand("srvctl", "start", "database", "-d", databaseName);
        if (targetState.isStarted()) {
            startCommand.append("-o", "nomount");
        } else if (targetState.isMounted()) {
            startCommand.append("-o", "mount");
        }
        return new SrvctlTransitionResult(run(startCommand));
    }

    /**
     * Stop a clustered Oracle database.
     * 
     * @param databaseName the database name of the database being stopped.
     * @param isAbort whether this operation should be performed via the <code>abort</code> option.
     * @return an {@link SrvctlTransitionResult} representing the results of the stop.
     */
    public SrvctlTransitionResult stopDatabase(String databaseName, boolean isAbort) {
        // Stops all instances of the database with the same abort or immediate choice as stop.
        ShellCommand stopCommand = new ShellCommand("srvctl", "stop", "database", "-d", databaseName);
        if (isAbort) {
            stopCommand.append("-o", "abort");
        } else {
            stopCommand.append("-o", "immediate");
        }
        return new SrvctlTransitionResult(run(stopCommand));
    }

    /**
     * Output is parsed later by the Srvctl result classes; nothing is interpreted here.
     */
    private ShellResult run(ShellCommand shellCommand) {
        return oracleShellExecutor.execute(shellCommand);
    }
}
