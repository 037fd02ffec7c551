/*
 * Remote object factory request that also holds an Oracle sid and database name, fixed at
 * construction and read by subclasses through the getters.
 */
package com.soltevo.oracle.platform.remote;

import com.soltevo.common.remote.RemoteObjectFactoryRequest;
import com.soltevo.common.remote.jvm.JvmLauncher;

public class OracleRemoteObjectFactoryRequest extends RemoteObjectFactoryRequest {

	private String sid;
	private String databaseName;

	OracleRemoteObjectFactoryRequest(JvmLauncher jvmLauncher, String sid, String databaseName) {
		super(jvmLauncher);
		this.sid = sid;
		this.databaseName = databaseName;
	}

	public String getSid() {
		return sid;
	}

	public String getDatabaseName() {
		return databaseName;
	}

}
