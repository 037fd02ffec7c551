/*
 * Presents an RMI `RemoteConnection` as a local `ReOpenableConnection`. It is abstract and is
 * instantiated through `AdapterFactory.buildAdapter`, which supplies the adaptee via `setAdaptee`.
 * Here only `prepareStatement` is written out.
 */
package com.soltevo.oracle.jdbc;

import com.soltevo.common.util.AdapterFactory;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

abstract class RemoteConnectionAdapter implements AdapterFactory.Adapter<RemoteConnection>, ReOpenableConnection
{
	private RemoteConnection remoteConnection;

	@Override
	public void setAdaptee( RemoteConnection adaptee ) 
	{
		this.remoteConnection = adaptee;
	}
	
	@Override
	public RemoteConnection getAdaptee() 
	{
		return remoteConnection;
	}

	@Override
    public PreparedStatement prepareStatement( String sql ) throws SQLException  
    {
		try 
		{
			return AdapterFactory.buildAdapter(
				RemotePreparedStatementAdapter.class, 
				remoteConnection.prepareStatement( sql )
			);
		} 
		catch ( RemoteException e ) 
		{
			throw new RuntimeException( e );
		}
    }
}
