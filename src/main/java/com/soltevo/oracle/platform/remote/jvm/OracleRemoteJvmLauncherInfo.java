/*
 * Launch details with the host and user of the parent class plus an Oracle sid and database name,
 * all set in the constructor and with no setters.
 */
package com.soltevo.oracle.platform.remote.jvm;

import com.soltevo.common.remote.jvm.UserSwitchingRemoteJvmLauncherInfo;

public class OracleRemoteJvmLauncherInfo extends UserSwitchingRemoteJvmLauncherInfo {

	private String sid;
	private String databaseName;

	public OracleRemoteJvmLauncherInfo(String host, String user, String sid, String databaseName) {
		super(host, user);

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
