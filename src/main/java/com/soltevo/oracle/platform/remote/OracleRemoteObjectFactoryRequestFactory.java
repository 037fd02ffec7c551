/*
 * Picks which Oracle request type to create for a launcher, sid and database name.
 */
package com.soltevo.oracle.platform.remote;

import com.soltevo.common.remote.jvm.JvmLauncher;

public class OracleRemoteObjectFactoryRequestFactory {

	/**
	 * True by default, so remote launches go through OracleRemoteObjectFactoryLauncher unless the
	 * setter turns this off, which yields the plain Oracle request.
	 */
	private boolean useOracleRemoteObjectFactoryLauncher = true;

	public OracleRemoteObjectFactoryRequest createOracleRemoteObjectFactoryRequest(JvmLauncher jvmLauncher, String sid, String databaseName) {
		if (useOracleRemoteObjectFactoryLauncher) {
			return new OracleRemoteObjectFactoryLauncherRequest(jvmLauncher, sid, databaseName);
		}
		else {
			return new OracleRemoteObjectFactoryRequest(jvmLauncher, sid, databaseName);
		}
	}

	public void setUseOracleRemoteObjectFactoryLauncher(boolean useOracleRemoteObjectFactoryLauncher) {
		this.useOracleRemoteObjectFactoryLauncher = useOracleRemoteObjectFactoryLauncher;
	}
}
