/*
 * RMI entry point in the helper JVM that turns a serialized descriptor into a remote connection.
 */
package com.soltevo.oracle.jdbc;

import java.rmi.Remote;
import java.rmi.RemoteException;

interface RemoteConnectionFactory extends Remote
{
	RemoteConnection createRemoteConnection( JDBCDescriptor jdbcDescriptor ) throws RemoteException;
}
