/*
 * Runs the local instance on Windows, where the database sits behind a Windows service. State
 * queries and startup check the service first: a stopped service reads as SHUTDOWN, and it is
 * started before the instance moves to the requested state. Any other service state raises an
 * OracleException. The platform bean must be a WindowsOraclePlatform, since each service call
 * casts to it.
 */
package com.soltevo.oracle.database;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.platform.windows.ServiceState;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.common.OracleState;
import com.soltevo.oracle.logging.MsgKey;
import com.soltevo.oracle.platform.WindowsOraclePlatform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
@Scope("prototype")
public class WindowsLocalOracleDatabaseInstance extends LocalOracleDatabaseInstance {
	
	private WindowsOraclePlatform getWindowsOraclePlatform() {
		return (WindowsOraclePlatform)getOraclePlatform();
	}
	
	public ServiceState queryServiceState() {
		return getWindowsOraclePlatform().queryServiceState(getSID());
	}

	public void transitionServiceState(ServiceState desiredServiceState) {
		// Nothing is done when the service is already in the desired state; only RUNNING and
		// STOPPED can be requested.
		if (desiredServiceState != queryServiceState()) {
			switch (desiredServiceState) {
				case RUNNING: getWindowsOraclePlatform().startupService(getSID()); break;
				case STOPPED: getWindowsOraclePlatform().shutdownService(getSID()); break;
				default: Assert.isTrue(false, "Illegal service state " + desiredServiceState); break;
			}
		}
	}
	
	@Override
	OracleState doQueryState() {
		ServiceState serviceState = queryServiceState();
		switch (serviceState) {
			case RUNNING: return super.doQueryState();		
			case STOPPED: return OracleState.SHUTDOWN;
			default: throw new OracleException(MessageBundle.localizeMessage(MsgKey.DATABASE_BAD_ORACLE_SERVICE_STATE, getSID(), serviceState));
		}
	}

	@Override
	void doStartup(OracleState newOracleState, ResetlogsOption resetlogsOption) {
		ServiceState serviceState = queryServiceState();
		switch (serviceState) {
			case RUNNING: super.doStartup(newOracleState, resetlogsOption); break;
			// Once the service runs, the work is handed to transitionState instead of the parent's
			// startup, which takes the instance on to the requested state.
			case STOPPED: transitionServiceState(ServiceState.RUNNING);
						  transitionState(newOracleState, resetlogsOption); break;
			default: throw new OracleException(MessageBundle.localizeMessage(MsgKey.DATABASE_BAD_ORACLE_SERVICE_STATE, getSID(), serviceState));
		}
	}
}
