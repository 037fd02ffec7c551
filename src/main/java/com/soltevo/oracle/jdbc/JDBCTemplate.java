/*
 * Runs SQL over a `SoftConnection`, reopening it first if it reports closed. Positional parameters
 * are bound in order, each row is mapped by a `RowMapper`, and every prepared statement is closed
 * in a finally block, even when mapping throws. `queryForOne` returns null for no rows and throws
 * for more than one. `queryForLong`, `queryForString` and `rowExists` are built on it with shared
 * stateless mappers.
 */
package com.soltevo.oracle.jdbc;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.logging.MsgKey;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class JDBCTemplate
{
	private SoftConnection connection;
	
	public JDBCTemplate(SoftConnection connection)
	{
		this.connection = connection;
	}
	
	/**
	 * Every statement path goes through here, so a dropped connection is reopened just before use
	 * rather than failing the first statement.
	 */
	SoftConnection getOpenConnection()
	{
	    if ( connection.isClosed() )
	    {
	        connection.open();
	    }
	    
	    return connection;
	}
	
	public void execute( String sql )
	{
		SoftPreparedStatement preparedStatement = null;
		
		try
		{
			preparedStatement = getOpenConnection().prepareStatement( sql );
			preparedStatement.execute();
		}
		finally
		{
			SoftPreparedStatement.closeIfNotNull( preparedStatement );
		}		
	}
	
	/**
	 * JDBC parameter indexes start at 1, so params ("a", 5) bind "a" to index 1 and 5 to index 2.
	 * The statement is returned open; the caller closes it.
	 */
	private SoftPreparedStatement prepareStatement( String sql, Object...params )
	{
		SoftPreparedStatement preparedStatement = getOpenConnection().prepareStatement( sql );
		int i = 1;
		
		for ( Object param : params )
		{
			preparedStatement.setObject( i++, param );
		}
		
		return preparedStatement;
	}
	
	/**
	 * Rows are kept in result-set order; a query with no rows gives an empty list, not null.
	 */
	public <T> List<T> queryForMany( String sql, RowMapper<T> rowMapper, Object...params )
	{
		SoftPreparedStatement preparedStatement = null;
		
		try
		{
			preparedStatement = prepareStatement( sql, params );
			SoftResultSet resultSet = preparedStatement.executeQuery();
			List<T> list = new LinkedList<T>();
			
			while ( resultSet.next() )
			{
				list.add( rowMapper.mapRow( resultSet ) );
			}
			
			return list;
		}
		finally
		{
			SoftPreparedStatement.closeIfNotNull( preparedStatement );
		}
	}
	
	/**
	 * Reads at most two rows: none gives null, and a second row throws `OracleException` after the
	 * first was mapped. The message carries the SQL with bound values substituted.
	 */
	public <T> T queryForOne( String sql, RowMapper<T> rowMapper, Object...params )
	{
		SoftPreparedStatement preparedStatement = null;
		
		try
		{
			preparedStatement = prepareStatement( sql, params );
			SoftResultSet resultSet = preparedStatement.executeQuery();
			
			if ( !resultSet.next() )
			{
				return null;
			}
			
			T t = rowMapper.mapRow( resultSet );
			
			if ( resultSet.next() )
			{
				throw new OracleException( MessageBundle.localizeMessage(
					MsgKey.JDBC_MULTIPLE_ROWS_RETURNED,
					preparedStatement.getSQLWithBoundParametersSubstituted()
				) );
			}
			
			return t;
		}
		finally
		{
			SoftPreparedStatement.closeIfNotNull( preparedStatement );
		}
	}
	
	/**
	 * Returns null when the query yields no row.
	 */
	public Long queryForLong( String sql, Object...params )
	{
		return queryForOne( sql, LONG_ROW_MAPPER, params );
	}
	
	public String queryForString( String sql, Object...params )
	{
		return queryForOne( sql, STRING_ROW_MAPPER, params );
	}	
	
	public boolean rowExists( String sql, Object...params )
	{
		// `EMPTY_ROW_MAPPER` gives a non-null object for any row, so the result is true for
		// exactly one row. Two or more rows throw from `queryForOne` instead of returning true.
		return queryForOne( sql, EMPTY_ROW_MAPPER, params ) == null ? false : true;
	}
	
	/**
	 * These mappers keep no state, so one shared instance of each serves all templates and
	 * threads.
	 */
	public static final StringRowMapper STRING_ROW_MAPPER = new StringRowMapper();
	public static final LongRowMapper LONG_ROW_MAPPER = new LongRowMapper();
	public static final EmptyRowMapper EMPTY_ROW_MAPPER = new EmptyRowMapper();
	
	private static class StringRowMapper implements RowMapper<String>
	{
		public String mapRow( SoftResultSet resultSet )
		{
			return resultSet.getString( 1 );
		}
	}
	
	private static class LongRowMapper implements RowMapper<Long>
	{
		public Long mapRow( SoftResultSet resultSet )
		{
			return resultSet.getLong( 1 );
		}
	}
	
	private static class EmptyRowMapper implements RowMapper<Object>
	{
		public Object mapRow( SoftResultSet resultSet )
		{
			return new Object();
		}
	}
	
	private static class FileRowMapper implements RowMapper<File>
	{
	    public File mapRow( SoftResultSet resultSet )
	    {
	        return new File( resultSet.getString( 1 ) );
	    }
	}
}
