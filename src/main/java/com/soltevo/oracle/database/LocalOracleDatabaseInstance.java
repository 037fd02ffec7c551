package com.soltevo.oracle.database;

import com.soltevo.common.execution.ShellResult;
import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.common.OracleState;
import com.soltevo.oracle.logging.MsgKey;
import com.soltevo.oracle.platform.OracleErrorCode;
import com.soltevo.oracle.platform.SQLPlusCommand;
import com.soltevo.oracle.platform.SQLPlusResult;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Represents an Oracle database instance that runs on the local machine.
 * 
 */
@Component
@Scope("prototype")
public class LocalOracleDatabaseInstance extends OracleDatabaseInstance {

	private static final NALogger logger = NALogger.getLogger();
	
	private String databaseName;
	
	private String databaseUniqueName;
	
	@Override
	public String queryParameter(String name) {
		// Thin JDBC below MOUNTED reads parameters through SQL*Plus. queryState runs on every
		// call, so each lookup also costs a state query.
		if (getJDBCDescriptor().isThin() && queryState().compareTo(OracleState.MOUNTED) < 0) {
			return queryParameterViaSQLPlus(name);
		} else {
			return super.queryParameter(name);
		}
	}
	
	@Override
	public OracleState queryState() {
		OracleState state = doQueryState();

		logger.debug(MsgKey.DATABASE_STATE, getSID(), state);

		return state;
	}

	/**
	 * For thin connections, any OracleException falls back to SQL*Plus. Otherwise
	 * ORACLE_NOT_AVAILABLE means SHUTDOWN, and every other error is rethrown.
	 */
	OracleState doQueryState() {
		try {
			String status = getJDBCTemplate().queryForString("select status from v$instance");
			
			// A status that is not an enum name throws IllegalArgumentException, which the
			// OracleException handler does not catch.
			return OracleState.valueOf(status.toUpperCase());
		} catch (OracleException e) {
			// thin connections fall back to SQL*Plus to get the status
			if (getJDBCDescriptor().isThin()) {
				return queryStateViaSQLPlus();
			} else if (e.getErrorCodes().contains(OracleErrorCode.ORACLE_NOT_AVAILABLE)) {
			    // no instance is available, so it is treated as shut down
			    return OracleState.SHUTDOWN;
			} else {
				throw e;
			}
		}
	}
	
	/**
	 * The anchored pattern accepts only whole lines equal to STARTED, MOUNTED or OPEN, so headers
	 * and other output lines are skipped. Parsing never yields SHUTDOWN or UNKNOWN.
	 */
	private static final Pattern STATE_REGEX = Pattern.compile("^(" + OracleState.STARTED + "|" + OracleState.MOUNTED +
			"|" + OracleState.OPEN + ")$");
	
	private OracleState queryStateViaSQLPlus() {
		try {
			SQLPlusResult result = sqlPlusExecutor.execute(
					new SQLPlusCommand("SELECT STATUS FROM V$INSTANCE;"));
			ShellResult rawShellResult = result.getRawShellResult();
			Iterator<String> lines = rawShellResult.getStdOut().iterator();
			while (lines.hasNext()) {
				// Lines are trimmed first, and the first matching line wins.
				String line = lines.next().trim();
				if (STATE_REGEX.matcher(line).matches()) {
					return OracleState.valueOf(line);
				}
			}
			
			// With no matching line, all output goes into the message for diagnosis. Because this
			// is an OracleException, the handler below sees it too.
			throw new OracleException(MessageBundle.localizeMessage(MsgKey.DATABASE_UNABLE_TO_DETERMINE_STATE_VIA_S_Q_L_PLUS,
					getSID(), rawShellResult.getAllOut()));
		} catch (OracleException e) {
	        // see comment in doQueryState
	        if (e.getErrorCodes().contains(OracleErrorCode.ORACLE_NOT_AVAILABLE)) {
	            return OracleState.SHUTDOWN;
	        } else {
	            throw e;
	        }
		}
	}
	
	/**
	 * Returns the SID of the Oracle instance associated with this local Oracle database instance.
	 * 
	 * @return the SID of the Oracle instance associated with this local Oracle database instance
	 */
	@Override
	public String getSID() {
		return getOracleEnvironment().getSID();
	}

	@Override
	public boolean isLocal() {
		return true;
	}
	
	/**
	 * Returns the database name for the Oracle database instance. This could be a different name than
	 * used by the Oracle database system identifier.
	 * 
	 * @return the database name for the Oracle database instance
	 */
	@Override
	public String getDatabaseName() {
		// The value is cached once non-null. In UNKNOWN state no case applies, so null is returned
		// and the next call queries again.
		if (databaseName == null) {
			OracleState oracleState = queryState();
			switch (oracleState) {
				case MOUNTED:
				case OPEN:
				case STARTED:
					databaseName = queryParameter("db_name");
					break;
				// The finally block restores SHUTDOWN even if the query fails, so the instance is
				// left as it was found.
				case SHUTDOWN:
					// Temporarily place instance in STARTED state to query
					// db_name parameter
					transitionState(OracleState.STARTED);
					try {
						databaseName = queryParameter("db_name");
					} finally {
						transitionState(OracleState.SHUTDOWN);
					}
					break;
			}
		}
	
		return databaseName;
	}
	
    /**
     * Returns the database unique name for the Oracle database instance. This could be a different name than
     * used by the Oracle database system identifier.
     * 
     * @return the database unique name for the Oracle database instance
     */
    public String getDatabaseUniqueName() {
        // This follows the same caching and temporary-startup rules as getDatabaseName.
        if (databaseUniqueName == null) {
            OracleState oracleState = queryState();
            switch (oracleState) {
                case MOUNTED:
                case OPEN:
                case STARTED:
                    databaseUniqueName = queryParameter("db_unique_name");
                    break;
                case SHUTDOWN:
                    // Temporarily place instance in STARTED state to query
                    // db_unique_name parameter
                    transitionState(OracleState.STARTED);
                    try {
                        databaseUniqueName = queryParameter("db_unique_name");
                    } finally {
                        transitionState(OracleState.SHUTDOWN);
                    }
                    break;
            }
        }
    
        return databaseUniqueName;
    }
	
	private String queryParameterViaSQLPlus(String name) {
		// single quotes are doubled so the name stays inside the SQL string literal
		SQLPlusResult result = sqlPlusExecutor.execute(
				new SQLPlusCommand(String.format("select value from v$parameter where name = '%s';",
						String.valueOf(name).replace("'", "''"))));
		// Only the first line of standard output is used as the value.
		return result.getRawShellResult().getStdOut().get(0).trim();
	}
	
	/**
	 * Transitions this <code>LocalOracleDatabaseInstance</code> to the specified <code>OracleState</code>.
	 * 
	 * @param newOracleState the new Oracle state
	 */
	public void transitionState(OracleState newOracleState) {
		transitionState(newOracleState, ResetlogsOption.NONE);
	}
	
	/**
	 * Transitions this <code>LocalOracleDatabaseInstance</code> to the specified <code>OracleState</code>. This
	 * version of the method takes a <code>ResetlogsOption</code> argument indicating if the new state should be used
	 * for database point-in-time recovery.
	 * 
	 * @param newOracleState new Oracle state for the database instance
	 * @param resetlogsOption <code>ResetlogsOption</code> argument indicating if the new state should be used for
	 * database point-in-time recovery
	 */
	public void transitionState(OracleState newOracleState, ResetlogsOption resetlogsOption) {
		// The current state is queried fresh on every transition.
		transitionState(queryState(), newOracleState, resetlogsOption, OpenMode.UNKNOWN, false);
	}

	/** {@inheritDoc} */
	@Override
	void shutdown(boolean useShutdownAbortIfNecessary) {
		closeConnection();
		
		try {
			// Not-open and not-mounted errors are ignored, so shutting down an instance that is
			// only started or mounted does not escalate.
			sqlPlusExecutor.executeIgnoringErrors(
				new SQLPlusCommand("SHUTDOWN IMMEDIATE;"),
				OracleErrorCode.DATABASE_NOT_OPEN,
				OracleErrorCode.DATABASE_NOT_MOUNTED);
		} catch (OracleException e) {
			// Any other failure of the immediate shutdown escalates to abort. A failing abort
			// propagates.
			logger.warn(MsgKey.DATABASE_TRYING_SHUTDOWN_ABORT, getSID());
			
			sqlPlusExecutor.executeIgnoringErrors(
				new SQLPlusCommand("SHUTDOWN ABORT;"),
				OracleErrorCode.DATABASE_NOT_OPEN,
				OracleErrorCode.DATABASE_NOT_MOUNTED);
		}
	}

	/** {@inheritDoc} */
	@Override
	void doStartup(OracleState newOracleState, ResetlogsOption resetlogsOption) {
		// Only MOUNTED and STARTED are accepted; OPEN or any other state throws
		// IllegalArgumentException. Deprecated or obsolete parameter errors do not fail the
		// startup.
		switch (newOracleState) {
			case MOUNTED:
				sqlPlusExecutor.executeIgnoringErrors(
					new SQLPlusCommand("STARTUP MOUNT;"),
					OracleErrorCode.DEPRECATED_PARAMETER, OracleErrorCode.OBSOLETE_PARAMETER);
				break;
			case STARTED:
				sqlPlusExecutor.executeIgnoringErrors(
					new SQLPlusCommand("STARTUP NOMOUNT;"),
					OracleErrorCode.DEPRECATED_PARAMETER, OracleErrorCode.OBSOLETE_PARAMETER);
				break;
			default:
				throw new IllegalArgumentException();
		}
	}
}
