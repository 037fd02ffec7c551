package com.soltevo.oracle.jdbc;

import com.soltevo.common.util.AdapterFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

abstract class ReOpenableConnectionAdapter implements AdapterFactory.Adapter<Connection>, ReOpenableConnection
{
	private Connection connection;
	private JDBCDescriptor jdbcDescriptor;

	@Override
	public void setAdaptee( Connection adaptee ) 
	{
		this.connection = adaptee;
	}
	
	@Override
	public Connection getAdaptee() 
	{
		return connection;
	}
	
	void setJDBCDescriptor( JDBCDescriptor jdbcDescriptor )
	{
		this.jdbcDescriptor = jdbcDescriptor;
	}

	/**
	 * Counts as closed if there is no connection, the driver reports it closed, or a probe query
	 * against dual fails. Each call costs a round trip.
	 */
	@Override
	public boolean isClosed() throws SQLException 
	{
		if ( connection != null && !connection.isClosed() )
		{
			PreparedStatement preparedStatement = null;
			
			try
			{
				preparedStatement = connection.prepareStatement( "select * from dual" );
				preparedStatement.executeQuery();
				return false;
			}
			catch ( SQLException e )
			{
				return true;
			}
			finally
			{
				if ( preparedStatement != null )
				{
					preparedStatement.close();
				}
			}
		}
		else
		{
			return true;
		}
	}
	
	public void open() throws SQLException
	{
		// The descriptor set through setJDBCDescriptor must be present before open is called. A
		// new connection is made only when the probe says closed, and the old one is closed first.
		if ( isClosed() )
		{
			try
			{
				close();
			}
			catch ( SQLException e )
			{
				// The old connection is already lost; the new one replaces it all the same.
			}
			this.connection = jdbcDescriptor.createConnection();
		}
	}
	
	/**
	 * There is nothing to close when the first connect failed and open never succeeded.
	 */
	@Override
	public void close() throws SQLException
	{
		if ( connection != null )
		{
			connection.close();
		}
	}
	
	public void destroy() throws SQLException
	{
		close();
	}
}
