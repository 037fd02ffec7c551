/*
 * RMI view of a connection that lives in the helper JVM; each call can also fail with
 * `RemoteException` from the transport.
 */
package com.soltevo.oracle.jdbc;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;

interface RemoteConnection extends Remote
{
	/**
	 * Returns a remote statement stub, which `RemoteConnectionAdapter` wraps as a JDBC
	 * `PreparedStatement`.
	 */
	RemotePreparedStatement prepareStatement( String sql ) throws SQLException, RemoteException;
	
	public void commit() throws SQLException, RemoteException;

	public void close() throws SQLException, RemoteException;
	
	public boolean isClosed() throws SQLException, RemoteException;
	
	public void open() throws SQLException, RemoteException;
	
	public void open( int timeout ) throws SQLException, RemoteException;

	public void destroy() throws SQLException, RemoteException;
}
