/*
 * Wraps JDBC objects so that calls routed through adapt run on the wrapped object and any
 * SQLException becomes an OracleException. The message carries the database identifier from
 * jdbcDescriptor and, when getSQLForOracleException gives non-null text, that statement.
 * setJDBCDescriptor must therefore be called before any failure can occur.
 */
package com.soltevo.oracle.jdbc;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.util.AdapterFactory;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.logging.MsgKey;
import com.soltevo.oracle.platform.OracleErrorCode;

import java.lang.reflect.Method;
import java.sql.SQLException;

abstract class SQLExceptionSofteningAdapter<T> implements AdapterFactory.Adapter<T> {
	protected String sql;
	protected JDBCDescriptor jdbcDescriptor;
	
	void setSQL(String sql) {
		this.sql = sql;
	}
	
	void setJDBCDescriptor(JDBCDescriptor jdbcDescriptor) {
		this.jdbcDescriptor = jdbcDescriptor;
	}
	
	public Object adapt(AdapterFactory.AdapteeInvoker adapteeInvoker, Object adaptee, Method adapteeMethod, Object[] args) throws Throwable {
		try {
			return adapteeInvoker.invoke(adaptee, adapteeMethod, args);
		} catch(SQLException e) {
			throw createOracleException(e);
		}
	}

	/**
	 * Both branches throw here rather than return, so a caller's own throw of the result is never
	 * reached. If jdbcDescriptor was never set, this ends in a NullPointerException.
	 */
	OracleException createOracleException(SQLException e) {
		String sqlForException = getSQLForOracleException();
		if(sqlForException != null) {
			throw new OracleException(MessageBundle.localizeMessage(MsgKey.JDBC_SQL_EXCEPTION_WITH_S_Q_L, sqlForException,
				jdbcDescriptor.getDatabaseIdentifier(), e.getLocalizedMessage()), 
				OracleErrorCode.getOracleErrorCodes(e), e);
		} else {
			throw new OracleException(MessageBundle.localizeMessage(MsgKey.JDBC_SQL_EXCEPTION,
				jdbcDescriptor.getDatabaseIdentifier(), e.getLocalizedMessage()), 
				OracleErrorCode.getOracleErrorCodes(e), e);
		}
	}

	/**
	 * Subclasses override this to supply other text.
	 */
	String getSQLForOracleException() {
		return sql;
	}
}
