package com.soltevo.oracle.platform;

import com.soltevo.common.execution.EnvironmentVariable;
import com.soltevo.common.execution.ProcessContext;
import com.soltevo.common.execution.ProcessListener;
import com.soltevo.common.execution.ShellCommand;
import com.soltevo.common.execution.ShellResult;
import com.soltevo.common.execution.StackedShellCommand;
import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.logging.MsgKey;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class to run a sqlplus command.
 *
 */
public class SQLPlusExecutor {
    private static final NALogger logger = NALogger.getLogger(SQLPlusExecutor.class);
    private OracleShellExecutor oracleShellExecutor;
    private String oracleVersion;

    /**
     * Constructor.
     * 
     * @param oracleShellExecutor the {@link OracleShellExecutor} to use to execute a command.
     */
    public SQLPlusExecutor(OracleShellExecutor oracleShellExecutor) {
        this.oracleShellExecutor = oracleShellExecutor;
    }

    /**
     * Execute an Oracle SQL*Plus command, allowing specified {@link OracleException}s to be ignored.
     * 
     * @param sqlPlusCommand the SQL*Plus command to execute.
     * @param oracleErrorCodesToIgnore takes a list of {@link OracleErrorCode}s that are acceptable to be thrown, but
     *            should be ignored.
     * @throws OracleException if any {@link OracleErrorCode}s are thrown that are not supposed to be ignored.
     */
    public void executeIgnoringErrors(SQLPlusCommand sqlPlusCommand, OracleErrorCode...
        oracleErrorCodesToIgnore) {
        try {
            execute(sqlPlusCommand);
        } catch (OracleException e) {
            // The list is copied before removal, and every occurrence of an ignored code is dropped.
            // A failure that carries no codes at all is never ignored.
            List<OracleErrorCode> nonIgnoredCodes = new ArrayList<OracleErrorCode>(e.getErrorCodes());
            for (OracleErrorCode code : oracleErrorCodesToIgnore) {
                nonIgnoredCodes.removeAll(Collections.singleton(code));
            }
            if (e.getErrorCodes().isEmpty() || !nonIgnoredCodes.isEmpty()) {
                throw e;
            }
        }
    }

    /**
     * Execute an Oracle SQL*Plus command.
     * @param sqlPlusCommand the SQL*Plus command to execute.
     * @return an {@link SQLPlusResult} representing the result from executing this command.
     */
    public SQLPlusResult execute(SQLPlusCommand sqlPlusCommand) {
        // Sends EXIT after the statements so sqlplus terminates and waitFor can return.
        return execute(sqlPlusCommand, true, ShellResult.NULL_LISTENER);
    }

    /**
     * Execute an Oracle SQL*Plus command in interactive mode.
     * @param sqlPlusCommand the SQL*Plus command to execute.
     * @param processListener an optional listener for the process which will receive callbacks when the process is
     *            started, output occurs form the process, the process is aborted, and when the process occurs fails.
     * @return an {@link SQLPlusResult} representing the result from executing this command.
     */
    public SQLPlusResult executeInteractive(SQLPlusCommand sqlPlusCommand, ProcessListener processListener) {
        // No EXIT is sent, so the session stays open for the caller to drive through the listener.
        return execute(sqlPlusCommand, false, processListener);
    }
    
    private SQLPlusResult execute(SQLPlusCommand sqlPlusCommand, boolean issueExitCommand,
            ProcessListener processListener) {

        logger.debug(MsgKey.PLATFORM_SQL_PLUS_EXECUTING_S_Q_L, sqlPlusCommand.getLogFacingCommand());

        ShellCommand shellCommand = new ShellCommand();
        shellCommand.append("sqlplus");
        if (sqlPlusCommand.getSilent()) {
            // -S suppresses the sqlplus banner. getVersion turns silent mode off because it parses
            // the release line from that banner.
            shellCommand.append("-S");
        }
        // /NOLOG starts sqlplus without logging in. The connection, if any, is made by the CONNECT
        // line below.
        shellCommand.append("/NOLOG");

        ProcessContext processContext = oracleShellExecutor.executeInteractive(new StackedShellCommand(shellCommand,
                    sqlPlusCommand));

        ShellResult shellResult = new ShellResult(processContext, processListener);

        // Now send the SQL command to sqlplus
        PrintStream printStream = new PrintStream(processContext.getProcess().getOutputStream());
        // CONNECT / AS SYSDBA logs in through operating system authentication, so no password is
        // written to the process.
        if (sqlPlusCommand.getConnect()) {
            printStream.println("CONNECT / AS SYSDBA");
        }
        // These settings strip echo, headings, feedback and page breaks so output holds only
        // result rows. With WRAP off, rows wider than 100 characters are truncated rather than
        // wrapped.
        printStream.println("SET ECHO off");
        printStream.println("SET VERIFY off");
        printStream.println("SET NEWPAGE none");
        printStream.println("SET UNDERLINE off");
        printStream.println("SET FEEDBACK off");
        printStream.println("SET HEADING off");
        printStream.println("SET LINESIZE 100");
        printStream.println("SET WRAP off");
        
        for (String statement : sqlPlusCommand.getSqlStatements()) {
            printStream.println(statement);
        }
        
        if (issueExitCommand) {
            // The blank line ends any statement left open without a terminator, so EXIT is read as
            // a command.
            printStream.println();
            printStream.println("EXIT");
        }

        printStream.flush();
        // PrintStream reports write failures only through checkError, for example when sqlplus has
        // already exited. The process is destroyed so it is not left running.
        if (printStream.checkError()) {
            shellResult.destroy();
            throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_SQL_PLUS_ERROR, sqlPlusCommand,
                    shellResult.getAllOut()));
        }
        // The process must finish before its output is parsed. The SQLPlusResult constructor
        // throws if the output holds errors.
        shellResult.waitFor();

        return new SQLPlusResult(shellResult);
    }

    /**
     * Get the full version of the SQL*Plus that will be used.
     * @return full version of the form "x.y.z.w"
     */
    public String getFullVersion() {
        // The version is read once per executor and cached. getVersion itself never caches.
        if (oracleVersion == null) {
            oracleVersion = getVersion(false, false);
        }
        return oracleVersion;
    }
    
    /**
     * Get the full version of the SQL*Plus from the server instance, or else handle errors because the DB is down.
     * 
     * @param mustConnect true means the SQL command connects to the DB to get the proper DBA version
     * @param mustQuery true means the SQL command itself queries the DB, which fails when the DB is down
     * @return full version of form "x.y.z.w"
     */
    public String getVersion(boolean mustConnect, boolean mustQuery) {
        // A query cannot run without a connection, so that combination is rejected.
        if (mustQuery && !mustConnect) {
            throw new IllegalArgumentException("mustQuery implies mustConnect");
        }
        try {
            SQLPlusCommand command;
            if (mustQuery) {
                command = new SQLPlusCommand("SELECT STATUS FROM V$INSTANCE;");
            } else {
                // An empty statement with silent mode off still prints the banner, which carries
                // the release line.
                command = new SQLPlusCommand("");
            }
            command.setConnect(mustConnect);
            command.setSilent(false);
            SQLPlusResult sqlPlusResult = execute(command);
            SQLPlusVersionResult versionResult = new SQLPlusVersionResult(sqlPlusResult.getRawShellResult());
            return versionResult.getFullVersion();
        } catch (SQLPlusOracleException e) {
            // When this code is present but no query was needed, the banner is still in the
            // output, so the version is read from the failed run. The result may be null if no
            // release line appears.
            if (e.getErrorCodes().contains(OracleErrorCode.TNS_PROTOCOL_ADAPTER_ERROR)) {
                if (mustQuery) {
                    throw e;
                } else {
                    return new SQLPlusVersionResult(e.getShellResult()).getFullVersion();
                }
            } else if (e.getErrorCodes().contains(OracleErrorCode.ORACLE_NOT_AVAILABLE)) {
                // Rethrown with the SID so the message names the instance that could not be
                // reached.
                throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_SQL_PLUS_CANNOT_CONNECT,
                        oracleShellExecutor.getSID(), e.getLocalizedMessage()), e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Get an {@link EnvironmentVariable} with the given name.
     * @param key the environment variable name.
     * @return an {@link EnvironmentVariable} with the given name.
     */
    public EnvironmentVariable getEnvironmentVariable(String key) {
        return oracleShellExecutor.getEnvironmentVariable(key);
    }
    
    /**
     * Get all the user-relevant {@link EnvironmentVariable}s and their values used when executing shell commands.
     * 
     * @return all the user-relevant environment variables and their values used when executing shell commands.
     */
    public List<EnvironmentVariable> getUserRelevantEnvironmentVariables() {
        return oracleShellExecutor.getUserRelevantEnvironmentVariables();
    }
    
    /**
     * Get the operating system username that will be used when executing SQL*Plus.
     * @return the operating system username that will be used when executing SQL*Plus.
     */
    public String getUser() {
        return oracleShellExecutor.getUser();
    }
}
