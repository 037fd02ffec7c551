/*
 * Runs in the helper JVM made for OCI connections. It connects with the descriptor, wraps the
 * result in a `ReOpenableConnectionAdapter` carrying that descriptor, then wraps that in a
 * `RemoteConnectionImpl` that is handed the destroy runnable. The runnable is passed when each
 * connection is created, so `setDestroyRunnable` must come first for a connection to receive it.
 */
package com.soltevo.oracle.jdbc;

import com.soltevo.common.remote.RemoteObjectFactoryAware;
import com.soltevo.common.util.AdapterFactory;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.SQLException;

class RemoteConnectionFactoryImpl extends UnicastRemoteObject implements RemoteConnectionFactory, RemoteObjectFactoryAware
{
	private Runnable destroyRunnable;
	
	/**
	 * The `UnicastRemoteObject` constructor exports this object for RMI, which is why it can throw
	 * `RemoteException`.
	 */
	public RemoteConnectionFactoryImpl() throws RemoteException 
	{
	}

	@Override
	public void setDestroyRunnable( Runnable destroyRunnable )
	{
		this.destroyRunnable = destroyRunnable;    
	}
	
	@Override
	public RemoteConnection createRemoteConnection( JDBCDescriptor jdbcDescriptor ) 
	{
		Connection connection = null;
		
		try
		{
			connection = jdbcDescriptor.createConnection();
		}
		catch ( SQLException e )
		{
			// connection stays null; the adapter reports it closed and reopens it on open()
		}
		
		ReOpenableConnectionAdapter reOpenableConnectionAdapter = AdapterFactory.buildAdapter(
				ReOpenableConnectionAdapter.class, 
				connection
			);
		// With the descriptor set, the adapter's `open()` can retry a first connect that failed.
		reOpenableConnectionAdapter.setJDBCDescriptor( jdbcDescriptor );
		RemoteConnectionImpl remoteConnection = AdapterFactory.buildAdapter( RemoteConnectionImpl.class, reOpenableConnectionAdapter );
		// Passes the runnable held at this moment, which is null if `setDestroyRunnable` has not
		// been called.
		remoteConnection.setDestroyRunnable( destroyRunnable );
		return remoteConnection;
	}
}
