package com.soltevo.oracle.jdbc;

import com.soltevo.common.util.AdapterFactory;

import java.sql.SQLException;

/**
 * This Adapter class wraps a ReOpenableConnection and turns its SQLExceptions
 * into OracleExceptions.
 *
 */
public abstract class SoftConnection extends SQLExceptionSofteningAdapter<ReOpenableConnection> {
	/**
	 * Null until setAdaptee is called.
	 */
	private ReOpenableConnection connection;
	
	/**
	 * Sets the ReOpenableConnection object backing this object.
	 * @param connection The ReOpenableConnection object backing this object.
	 */	
	public void setAdaptee(ReOpenableConnection connection) {
		this.connection = connection;
	}
	
	/**
	 * Returns the ReOpenableConnection object backing this object.
	 * @return The ReOpenableConnection for this object.
	 */
	public ReOpenableConnection getAdaptee() {
		return connection;
	}
	
	/**
	 * Creates a SoftPreparedStatement object using the string of SQL.
	 * @param sql The string of SQL used to create a SoftPreparedStatement.
	 */
	public SoftPreparedStatement prepareStatement(String sql) {
		try {
			// The descriptor and SQL are set on the new statement at once, so a failure in any
			// later call on it reports the database and the statement text.
			SoftPreparedStatement softPreparedStatement = AdapterFactory.buildAdapter(SoftPreparedStatement.class, connection.prepareStatement(sql));
			softPreparedStatement.setJDBCDescriptor(jdbcDescriptor);
			softPreparedStatement.setSQL(sql);
			return softPreparedStatement;
		} catch(SQLException e) {
			// The message names the statement that failed. The field is cleared again, so no later
			// failure on this connection reports it.
			setSQL(sql);
			try {
				throw createOracleException(e);
			} finally {
				setSQL(null);
			}
		}
	}
	
	
	
	/**
	 * Commits changes in the Connection.
	 */
	public abstract void commit();
	
	/**
	 * De-allocates connection resources.
	 */
	public abstract void close();
	
	/**
	 * Returns true if the connection is closed.
	 * @return True if the connection is closed.
	 */
	public abstract boolean isClosed();
	
	/**
	 * Opens the connection.
	 */
	public abstract void open();
	
	public abstract void open(int openRetries);
	
	/**
	 * Closes the connection and performs other clean-up operations.
	 */
	public abstract void destroy();
}
