/*
 * Request that, for a remote launcher, runs OracleRemoteObjectFactoryLauncher as the main class
 * and appends the sid and database name to the base arguments. For a local launcher, the base
 * command is returned unchanged.
 */
package com.soltevo.oracle.platform.remote;

import com.soltevo.common.remote.jvm.JvmLaunchCommand;
import com.soltevo.common.remote.jvm.JvmLauncher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OracleRemoteObjectFactoryLauncherRequest extends OracleRemoteObjectFactoryRequest {

	OracleRemoteObjectFactoryLauncherRequest(JvmLauncher jvmLauncher, String sid, String databaseName) {
		super(jvmLauncher, sid, databaseName);
	}

	// We're launching a utility to start RemoteObjectFactoryImpl.
	@Override
	public JvmLaunchCommand createJvmLaunchCommand(String... args) {
		JvmLaunchCommand command = super.createJvmLaunchCommand(args);

		if (getJvmLauncher().isRemote()) {
			command.setClassName(OracleRemoteObjectFactoryLauncher.class.getName());

			// The array is copied into an ArrayList because the list from Arrays.asList has a
			// fixed size and cannot take the two added entries.
			List<String> argList = new ArrayList<>(Arrays.asList(command.getArgs()));
			argList.add(getSid());
			argList.add(getDatabaseName());
			command.setArgs(argList.toArray(new String[0]));
		}

		return command;
	}
}
