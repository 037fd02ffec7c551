/*
 * Handles a database instance on another cluster node. Its state comes from v$instance over JDBC,
 * and some connection errors are read as SHUTDOWN or STARTED. Stop and start go through a
 * ServerControl keyed by database name and SID. Both setters must be called before shutdown or
 * startup, because those methods use the two fields directly.
 */
package com.soltevo.oracle.database;

import com.soltevo.common.logging.NALogger;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.common.OracleState;
import com.soltevo.oracle.jdbc.SoftConnection;
import com.soltevo.oracle.logging.MsgKey;
import com.soltevo.oracle.platform.OracleErrorCode;
import com.soltevo.oracle.platform.ServerControl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class RemoteRACOracleDatabaseInstance extends OracleDatabaseInstance {
	private static final NALogger logger = NALogger.getLogger();
	
	private ServerControl serverControl;
	private String databaseName;
	
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}
	
	void setServerControl(ServerControl serverControl) {
		this.serverControl = serverControl;
	}
	
	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public String getDatabaseName() {
		return databaseName;
	}

	@Override
	public OracleState queryState() {
		OracleState state;
		try {
			String status = getJDBCTemplate().queryForString("select status from v$instance");
			// The status text is upper-cased to match an OracleState name; text with no matching
			// name throws IllegalArgumentException, which the catch below does not handle.
			state = OracleState.valueOf(status.toUpperCase());
		} catch (OracleException e) {
			// An error carrying one of these codes means the instance is not up; an error with
			// codes in neither list is re-thrown to the caller.
			if (e.getErrorCodes().contains(OracleErrorCode.UNKNOWN_SID) || e.getErrorCodes().contains(OracleErrorCode.ORACLE_NOT_AVAILABLE)) {
				state = OracleState.SHUTDOWN;
			}
			else if (e.getErrorCodes().contains(OracleErrorCode.NO_HANDLER_FOUND) ||
					 e.getErrorCodes().contains(OracleErrorCode.ALL_INSTANCES_BLOCKING_CONNECTIONS) ||
					 e.getErrorCodes().contains(OracleErrorCode.ORACLE_NOT_AVAILABLE)) {
				state = OracleState.STARTED;
			}
			else {
				throw e;
			}
		}
		logger.debug(MsgKey.DATABASE_STATE, getSID(), state);
		return state;
	}

	@Override
	void shutdown(boolean useShutdownAbortIfNecessary) {
		try {
			serverControl.stop(databaseName, getSID(), useShutdownAbortIfNecessary);
		} catch (OracleException e) {
			// A copy is used so the exception's own list stays unchanged. The stop fails only if
			// some code other than these two remains: codes [DATABASE_NOT_OPEN] leave an empty
			// list and the error is ignored.
			List<OracleErrorCode> nonIgnoredCodes = new ArrayList<OracleErrorCode>(e.getErrorCodes());
			nonIgnoredCodes.remove(OracleErrorCode.DATABASE_NOT_OPEN);
			nonIgnoredCodes.remove(OracleErrorCode.DATABASE_NOT_MOUNTED);
			if (!nonIgnoredCodes.isEmpty()) {
				throw e;
			}
		}
	}

	@Override
	void doStartup(OracleState newOracleState, ResetlogsOption resetlogsOption) {
		serverControl.start(databaseName, getSID(), newOracleState);
	}

	@Override
	public synchronized SoftConnection getOpenConnection() {
		 try {
			 return super.getOpenConnection();
		 }
		 catch (OracleException e) {
			 // With the thin driver, a denied login gets an extra warning about matching passwords
			 // across nodes; every failure is still re-thrown.
			 if (getJDBCDescriptor().isThin()) {
				 List<OracleErrorCode> errorCodes = new ArrayList<OracleErrorCode>(e.getErrorCodes());
				 if (errorCodes.contains(OracleErrorCode.LOGIN_DENIED)) {
					 logger.warn(MsgKey.JDBC_MUST_USE_SAME_PASSWORDS_FOR_RAC_NODES);
				 }
			 }
			 throw e;
		 }
	}
}
