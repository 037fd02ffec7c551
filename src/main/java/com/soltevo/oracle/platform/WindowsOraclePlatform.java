package com.soltevo.oracle.platform;

import com.soltevo.common.execution.ShellCommand;
import com.soltevo.common.execution.ShellExecutorFactory;
import com.soltevo.common.execution.ShellResult;
import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.platform.windows.OperatingSystemImpl;
import com.soltevo.common.platform.windows.ServiceState;
import com.soltevo.common.util.StringUtils;
import com.soltevo.common.util.Utils;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.logging.MsgKey;

import java.io.File;
import java.util.Collection;

import org.springframework.util.Assert;

/**
 * This class implements the Oracle Platform for Windows.
 */
public class WindowsOraclePlatform extends OraclePlatform {

    /**
     * logger for the class
     */
    private static final NALogger logger = NALogger.getLogger(WindowsOraclePlatform.class);

    /**
     * An object that interrogates the Oracle portion of the Windows Registry
     */
    private OracleWindowsRegistry windowsOracleRegistry = new OracleWindowsRegistry();

    /**
     * Used only to read Windows service states. It is never null-checked, so the constructor
     * argument must be set before queryServiceState runs.
     */
    private OperatingSystemImpl windowsOperatingSystem;

    /**
     * Constructor.
     *
     * @param windowsOperatingSystem the Windows operating system used to query service states
     */
    protected WindowsOraclePlatform(OperatingSystemImpl windowsOperatingSystem) {
        this.windowsOperatingSystem = windowsOperatingSystem;
    }

    /**
     * Get a List of all Oracle databases registered on this host.
     *
     * @return the Collection of known DatabaseRegistration objects describing the databases
     *         registered in the Windows Registry.
     */
    @Override
    public synchronized Collection<DatabaseRegistration> getDatabaseRegistrations() {
        // Synchronized on this platform so that registry reads never interleave with add, remove,
        // startup or shutdown, which hold the same lock.
        return windowsOracleRegistry.getDatabaseRegistrations();
    }

    /**
     * Find a database by its SID.
     *
     * @param sid the identifying name of the database
     * @return a DatabaseRegistration object that describes the database or null if no
     *         database was found.
     */
    private synchronized DatabaseRegistration lookupDatabaseRegistration(String sid) {
        return windowsOracleRegistry.lookupDatabaseRegistration(sid);
    }

    /**
     * Adds a database to Windows so that oracle process can be manipulated as a service.
     *
     * @param databaseRegistration The database to add.
     * @throws IllegalArgumentException if the registration, its identifier or its oracle home is null.
     */
    @Override
    public synchronized void addDatabaseRegistration(DatabaseRegistration databaseRegistration) {
        // Spring's Assert throws IllegalArgumentException. The identifier is the SID handed to
        // oradim, and the oracle home selects the environment it runs in.
        Assert.notNull(databaseRegistration, "Argument 'databaseRegistration' cannot be null.");
        Assert.notNull(databaseRegistration.getIdentifier(), "Argument 'databaseRegistration' cannot have null getSid().");
        Assert.notNull(databaseRegistration.getOracleHome(), "Argument 'databaseRegistration' cannot have null getOracleHome().");

        logger.debug(MsgKey.PLATFORM_WINDOWS_SERVICE_ADD, databaseRegistration.getIdentifier());

        ShellCommand command = OradimCommand.createNewCommand(databaseRegistration.getIdentifier());
        OracleShellExecutor shell = createOracleShellExecutor(new OracleEnvironment(databaseRegistration));
        // runOradimCommand has already thrown on a non-zero exit code or any stderr output, so the
        // text check below only sees runs that passed those tests.
        ShellResult result = runOradimCommand(shell, command);

        // The duplicate is detected by searching the result's string form, so it is rejected even
        // after a zero exit code and empty stderr.
        if (result.toString().contains("service already exists")) {
            throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_WINDOWS_SERVICE_ADD_ERROR, databaseRegistration.getIdentifier(), databaseRegistration.getOracleHome()));
        }
    }

    /**
     * Remove an Oracle database installed on this host.
     *
     * @param sid is required and must not be blank. If no database is registered under it,
     *            nothing is done.
     */
    @Override
    public synchronized void removeDatabaseRegistration(String sid) {
        Assert.isTrue(!StringUtils.isBlank(sid), "Argument 'sid' cannot be empty.");

        logger.debug(MsgKey.PLATFORM_WINDOWS_SERVICE_REMOVE, sid);

        DatabaseRegistration databaseRegistration = lookupDatabaseRegistration(sid);
        // An unknown SID makes removal a silent no-op, unlike startup and shutdown, which throw.
        if (databaseRegistration == null) {
            return;
        }

        ShellCommand command = OradimCommand.createDeleteCommand(sid);
        // The environment comes from the looked-up registration, so oradim runs under that
        // database's own Oracle home.
        OracleShellExecutor shell = createOracleShellExecutor(new OracleEnvironment(databaseRegistration));
        runOradimCommand(shell, command);

    }

    /**
     * Gets the state of the Windows service of the database.
     *
     * @param sid whose service state will be queried
     * @return the state of the database's Windows service
     */
    public ServiceState queryServiceState(String sid) {
        // The service name is "OracleService" plus the upper-cased SID; for example, "orcl"
        // becomes "OracleServiceORCL". There is no blank check here, and a null sid throws
        // NullPointerException.
        return windowsOperatingSystem.getServiceState("OracleService" + sid.toUpperCase());
    }

    /**
     * Starts up the specified database service.
     *
     * @param sid non-null SID of the database
     */
    public synchronized void startupService(String sid) {
        Assert.isTrue(!StringUtils.isBlank(sid), "Argument 'sid' cannot be empty.");

        logger.info(MsgKey.PLATFORM_WINDOWS_SERVICE_STARTUP, sid);

        DatabaseRegistration databaseRegistration = lookupDatabaseRegistration(sid);
        if (databaseRegistration == null) {
            throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_WINDOWS_SERVICE_STARTUP_ERROR, sid));
        }

        ShellCommand command = OradimCommand.createStartupCommand(sid);
        OracleShellExecutor shell = createOracleShellExecutor(new OracleEnvironment(databaseRegistration));
        runOradimCommand(shell, command);

        // Wait until the service is no longer in the start-pending state
        ServiceState serviceState;
        // Sleeping before the first query means a call always takes at least one second. The loop
        // ends on any state other than START_PENDING, including a stopped service, and has no
        // upper bound. The platform lock is held throughout, so other synchronized calls wait.
        do {
            Utils.sleep(1000);
            serviceState = queryServiceState(sid);
        } while (serviceState == ServiceState.START_PENDING);
    }

    /**
     * Stops the specified database service.
     *
     * @param sid         Database service identifier
     */
    public synchronized void shutdownService(String sid) {
        Assert.isTrue(!StringUtils.isBlank(sid), "Argument 'sid' cannot be empty.");

        logger.info(MsgKey.PLATFORM_WINDOWS_SERVICE_SHUTDOWN, sid);

        DatabaseRegistration databaseRegistration = lookupDatabaseRegistration(sid);
        if (databaseRegistration == null) {
            throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_WINDOWS_SERVICE_SHUTDOWN_ERROR, sid));
        }

        ShellCommand command = OradimCommand.createShutdownCommand(sid);
        OracleShellExecutor shell = createOracleShellExecutor(new OracleEnvironment(databaseRegistration));
        // Unlike startupService, no wait on the service state follows, so this returns as soon as
        // oradim does.
        runOradimCommand(shell, command);
    }

    /**
     * Creates a {@link OracleShellExecutor} used to execute Oracle related commands.
     *
     * @param oracleEnvironment is required. Provides the environment the command are run within.
     * @return an OracleShellExecutor.
     */
    @Override
    public OracleShellExecutor createOracleShellExecutor(OracleEnvironment oracleEnvironment) {
        // A new shell executor is created for every call.
        return createOracleShellExecutor(oracleEnvironment, ShellExecutorFactory.createShellExecutor());
    }

    /**
     * Execute the oradim command through the shell which environment is setup for a particular database.
     *
     * @param shell the shell executor set up for the database
     * @param command the oradim command to run
     * @return the result of the command
     */
    private ShellResult runOradimCommand(OracleShellExecutor shell, ShellCommand command) {
        ShellResult result = shell.execute(command);

        // Any stderr output counts as failure, even when the exit code is zero.
        if (result.isNonZeroExitCode() || !result.getStdErr().isEmpty()) {
            throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_WINDOWS_ORADIM_ERROR, command.getUserFacingCommand() ,result.stdErrAsString()));
        }
        return result;
    }

    @Override
    public File getDatabasesSubDirectory(File oracleHome) {
        // Windows' file system is case insensitive, so the lowercase name is used.
        return new File(oracleHome, "database");
    }

    @Override
    public File getPwFile(File oracleHome, String sid) {
        // For example, sid "ORCL" gives <oracleHome>\database\PWDORCL.ora. The SID is used exactly
        // as given, with no case change.
        return new File(getDatabasesSubDirectory(oracleHome), "PWD" + sid + ".ora");
    }

    /**
     * Creates an OracleEnvironment object for the given database sid. This consults the
     * Registry to gather information about the Oracle environment installed on this host.
     *
     * @param sid non-null non-empty SID of the database whose environment is discovered
     * @param databaseName the name of the database
     * @return the discovered OracleEnvironment.
     */
    @Override
    protected OracleEnvironment doDiscoverOracleEnvironment(String sid, String databaseName) {
        // The SID must be registered. No null check follows the lookup, so an unknown SID ends in
        // NullPointerException on the next line.
        DatabaseRegistration databaseRegistration = lookupDatabaseRegistration(sid);
        return new OracleEnvironment(databaseRegistration.getOracleHome(), null, sid, databaseName);
    }


    public String helpMessageForInsufficientPrivilegesError(String user, String group) {
        // user and group are not used, so the same message is returned for every caller.
        return MessageBundle.localizeMessage(MsgKey.PLATFORM_WINDOWS_INSUFFICIENT_PRIVILEGES_ACTION);
    }
}
