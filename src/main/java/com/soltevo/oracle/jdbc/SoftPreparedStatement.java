package com.soltevo.oracle.jdbc;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.AdapterFactory;
import com.soltevo.oracle.logging.MsgKey;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.StopWatch;

/**
 * Prepared statement adapter that remembers bound values, so that log lines and OracleException
 * messages show the SQL with those values in place.
 */
public abstract class SoftPreparedStatement extends SQLExceptionSofteningAdapter<PreparedStatement>{
	private static final NALogger logger = NALogger.getLogger();
	
	private PreparedStatement preparedStatement;
	/**
	 * Keyed by the 1-based parameter index and used only to render SQL for log and error text.
	 * Nothing here removes an entry, so a value stays until its index is set again.
	 */
	private Map<Integer, Object> boundParameters = new HashMap<Integer, Object>();
	
	/**
	 * Package-private. Instances are built through AdapterFactory.buildAdapter, as in
	 * SoftConnection.prepareStatement.
	 */
	SoftPreparedStatement() {}
	
	public void setAdaptee(PreparedStatement statement) {
		this.preparedStatement = statement;
	}
	
	public PreparedStatement getAdaptee() {
		return preparedStatement;
	}
	
	@Override
	public Object adapt(AdapterFactory.AdapteeInvoker adapteeInvoker, Object adaptee, Method adapteeMethod, Object[] args) throws Throwable {
		// Records the value of any method whose name starts with "set" and that is called with an
		// Integer index plus a value. The value is recorded before the driver sees it, so a setter
		// that fails still shows its value in the resulting message.
		if(adapteeMethod.getName().startsWith("set") && args.length > 1 && args[0] instanceof Integer) {
			if(args[1] instanceof String) {
				// String values are wrapped in single quotes so they read as literals in the
				// rendered SQL. For example, setString(1, "abc") is shown as 'abc'.
				boundParameters.put((Integer) args[0], "'" + args[1] + "'");
			} else if(adapteeMethod.getName().equals("setNull")) {
				// setNull's second argument is the SQL type code, not a value.
				boundParameters.put((Integer) args[0], "NULL");
			} else {
				boundParameters.put((Integer) args[0], args[1]);
			}
		}
		
		return super.adapt(adapteeInvoker, adaptee, adapteeMethod, args);
	}
	
	@Override
	String getSQLForOracleException() {
		return getSQLWithBoundParametersSubstituted();
	}
	
	/**
	 * Replaces each "?" in order with the recorded value for its index, and leaves "?" where
	 * nothing is recorded. For "a = ? and b = ?" with only index 1 set to "x", the result is "a =
	 * 'x' and b = ?". sql must be set first.
	 */
	String getSQLWithBoundParametersSubstituted() {
		String split[] = sql.split("\\?");
		StringBuilder stringBuilder = new StringBuilder();
		// String.split drops trailing empty strings, so the last piece is followed by a
		// placeholder only when sql ends with "?". That case is handled after the loop.
		for(int i = 0; i < split.length - 1; ++i) {
			stringBuilder.append(split[i]);
			Object boundParameter = boundParameters.get(i + 1);
			stringBuilder.append(boundParameter != null ? boundParameter : "?");
		}
		stringBuilder.append(split[split.length - 1]);
		
		if(sql.endsWith("?")) {
			// With a trailing "?", split yields one piece per placeholder, so its index equals
			// split.length. For "a=? and b=?" the pieces are "a=" and " and b=", and the trailing
			// index is 2.
			Object boundParameter = boundParameters.get(split.length);
			stringBuilder.append(boundParameter != null ? boundParameter : "?");
		}
		return stringBuilder.toString();
	}
	
	
	/**
	 * Executes the query bound by this SoftPreparedStatement and returns a SoftResultSet.
	 * @return A SoftResultSet containing the results for the query.
	 */
	public SoftResultSet executeQuery() {
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();

		try {
			logger.debug(MsgKey.JDBC_EXECUTING_QUERY, getSQLWithBoundParametersSubstituted());
			// The result set gets the substituted SQL, so its errors show the bound values as
			// well.
			SoftResultSet softResultSet = AdapterFactory.buildAdapter(SoftResultSet.class, preparedStatement.executeQuery());
			softResultSet.setJDBCDescriptor(jdbcDescriptor);
			softResultSet.setSQL(getSQLWithBoundParametersSubstituted());
			return softResultSet;
		} catch(SQLException e) {
			throw createOracleException(e);
		} finally { 
			stopWatch.stop();
			// Runs on success and failure alike, so the elapsed time is logged even when the query
			// throws.
			logger.debug(MsgKey.JDBC_EXECUTION_COMPLETE, stopWatch, getSQLWithBoundParametersSubstituted());
		}
	}


	/**
	 * Executes this prepared statement.  Closes the SoftPreparedStatement
	 * after the execute is complete.
	 * 
	 * @return True if the sql statement executed has a result set, false otherwise (such as an insert, delete or update statement)
	 */
	public boolean executeAndClose() {
		try {
			// close() runs even when execute throws. An exception from close would replace the one
			// from execute.
			return execute();
		} finally {
			close();
		}
	}
	
	
	/**
	 * Executes this prepared statement.
	 * 
	 * @return True if the sql statement executed has a result set, false otherwise (such as an insert, delete or update statement)
	 */
	public boolean execute() {
		// Same timing and logging as executeQuery.
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();

		try {
			logger.debug(MsgKey.JDBC_EXECUTING_S_Q_L, getSQLWithBoundParametersSubstituted());
			// Called on the driver object directly rather than through adapt, so its SQLException
			// is converted here.
			return preparedStatement.execute();
		} catch(SQLException e) {
			throw createOracleException(e);
		} finally { 
			stopWatch.stop();
			logger.debug(MsgKey.JDBC_EXECUTION_COMPLETE, stopWatch, getSQLWithBoundParametersSubstituted());
		}
	}
	
	
	/**
	 * Closes the SoftPreparedStatement if it is not null.
	 * @param statement The SoftPreparedStatement to close.
	 */
	public static void closeIfNotNull(SoftPreparedStatement statement) {
		// Lets cleanup code pass a statement that was never created.
		if(statement != null) statement.close();
	}
	
	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#addBatch()
	 */
	public abstract void addBatch();

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#clearParameters()
	 */
	public abstract void clearParameters();

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#executeUpdate()
	 */
	public abstract int executeUpdate();

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#getMetaData()
	 */
	public abstract ResultSetMetaData getMetaData();

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#getParameterMetaData()
	 */
	public abstract ParameterMetaData getParameterMetaData();

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setArray(int, Array)
	 */
	public abstract void setArray(int parameterIndex, Array x);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setAsciiStream(int, InputStream, int)
	 */
	public abstract void setAsciiStream(int parameterIndex, InputStream x, int length);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setBigDecimal(int, BigDecimal)
	 */
	public abstract void setBigDecimal(int parameterIndex, BigDecimal x);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setBinaryStream(int, InputStream, int)
	 */
	public abstract void setBinaryStream(int parameterIndex, InputStream x, int length);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setBlob(int, Blob)
	 */
	public abstract void setBlob(int parameterIndex, Blob x);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setBoolean(int, boolean)
	 */
	public abstract void setBoolean(int parameterIndex, boolean x);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setByte(int, byte)
	 */
	public abstract void setByte(int parameterIndex, byte x);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setBytes(int, byte[])
	 */
	public abstract void setBytes(int parameterIndex, byte[] x);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setCharacterStream(int, Reader, int)
	 */
	public abstract void setCharacterStream(int parameterIndex, Reader reader, int length);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setClob(int, Clob)
	 */
	public abstract void setClob(int parameterIndex, Clob x);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setDate(int, Date)
	 */
	public abstract void setDate(int parameterIndex, Date x);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setDate(int, Date, Calendar)
	 */
	public abstract void setDate(int parameterIndex, Date x, Calendar cal);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setDouble(int, double)
	 */
	public abstract void setDouble(int parameterIndex, double x);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setFloat(int, float)
	 */
	public abstract void setFloat(int parameterIndex, float x);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setInt(int, int)
	 */
	public abstract void setInt(int parameterIndex, int x);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setLong(int, long)
	 */
	public abstract void setLong(int parameterIndex, long x);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setNull(int, int)
	 */
	public abstract void setNull(int parameterIndex, int sqlType);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setNull(int, int, String)
	 */
	public abstract void setNull(int parameterIndex, int sqlType, String typeName);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setObject(int, Object)
	 */
	public abstract void setObject(int parameterIndex, Object x);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setObject(int, Object, int)
	 */
	public abstract void setObject(int parameterIndex, Object x, int targetSqlType);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setObject(int, Object, int, int)
	 */
	public abstract void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setRef(int, Ref)
	 */
	public abstract void setRef(int parameterIndex, Ref x);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setShort(int, short)
	 */
	public abstract void setShort(int parameterIndex, short x);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setString(int, String)
	 */
	public abstract void setString(int parameterIndex, String x);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setTime(int, Time)
	 */
	public abstract void setTime(int parameterIndex, Time x);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setTime(int, Time, Calendar)
	 */
	public abstract void setTime(int parameterIndex, Time x, Calendar cal);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setTimestamp(int, Timestamp)
	 */
	public abstract void setTimestamp(int parameterIndex, Timestamp x);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling. 
	 * @see PreparedStatement#setTimestamp(int, Timestamp, Calendar)
	 */	
	public abstract void setTimestamp(int parameterIndex, Timestamp x, Calendar cal);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setURL(int, URL) 
	 */
	public abstract void setURL(int parameterIndex, URL x);

	/**
	 * This is just a pass-through to the backing java.sql.PreparedStatement but with different exception handling.
	 * @see PreparedStatement#setUnicodeStream(int, InputStream, int)
	 */
	public abstract void setUnicodeStream(int parameterIndex, InputStream x, int length);
	
	/**
	 * Statement-level pass-throughs. A failure in a method that takes its own SQL string is
	 * reported with this statement's prepared SQL and bound values, not with that string.
	 */
	public abstract void addBatch(String sql);

	public abstract void cancel();

	public abstract void clearBatch();

	public abstract void clearWarnings();

	public abstract void close();

	public abstract boolean execute(String sql);

	public abstract boolean execute(String sql, int autoGeneratedKeys);

	public abstract boolean execute(String sql, int[] columnIndexes);

	public abstract boolean execute(String sql, String[] columnNames);

	public abstract int[] executeBatch();

	public abstract ResultSet executeQuery(String sql);

	public abstract int executeUpdate(String sql);

	public abstract int executeUpdate(String sql, int autoGeneratedKeys);

	public abstract int executeUpdate(String sql, int[] columnIndexes);

	public abstract int executeUpdate(String sql, String[] columnNames);

	public abstract Connection getConnection();

	public abstract int getFetchDirection();

	public abstract int getFetchSize();

	public abstract ResultSet getGeneratedKeys();

	public abstract int getMaxFieldSize();

	public abstract int getMaxRows();

	public abstract boolean getMoreResults();

	public abstract boolean getMoreResults(int current);

	public abstract int getQueryTimeout();

	public abstract ResultSet getResultSet();

	public abstract int getResultSetConcurrency();

	public abstract int getResultSetHoldability();

	public abstract int getResultSetType();

	public abstract int getUpdateCount();

	public abstract SQLWarning getWarnings();

	/**
	 * This and the one-argument setters below are not recorded as bound parameters, since adapt
	 * needs an Integer index plus a value.
	 */
	public abstract void setCursorName(String name);

	public abstract void setEscapeProcessing(boolean enable);

	public abstract void setFetchDirection(int direction);

	public abstract void setFetchSize(int rows);

	public abstract void setMaxFieldSize(int max);

	public abstract void setMaxRows(int max);

	public abstract void setQueryTimeout(int seconds);
}
