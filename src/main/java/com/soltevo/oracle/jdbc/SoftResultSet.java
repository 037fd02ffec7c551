package com.soltevo.oracle.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Result set adapter. A driver SQLException from any method below is rethrown as an
 * OracleException carrying the SQL given to setSQL; executeQuery supplies that SQL with the bound
 * values in place. Unlike SoftPreparedStatement, no calls are recorded here.
 */
public abstract class SoftResultSet extends SQLExceptionSofteningAdapter<ResultSet> {
	private ResultSet resultSet;
	
	public void setAdaptee(ResultSet resultSet) {
		this.resultSet = resultSet;
	}
	
	public ResultSet getAdaptee() {
		return resultSet;
	}
	
	
	// -------------------------------------------------------------------------
	// Pass-throughs
	
	public abstract boolean absolute(int arg0);

	public abstract void afterLast();

	public abstract void beforeFirst();

	public abstract void cancelRowUpdates();

	public abstract void clearWarnings();

	public abstract void close();

	public abstract void deleteRow();

	public abstract int findColumn(String arg0);

	public abstract boolean first();

	/**
	 * Column indexes are 1-based, as in JDBC. Array, Blob, Clob and Ref results are declared as
	 * plain JDBC types, whose own methods still throw SQLException.
	 */
	public abstract Array getArray(int arg0);

	public abstract Array getArray(String arg0);

	public abstract InputStream getAsciiStream(int arg0);

	public abstract InputStream getAsciiStream(String arg0);

	public abstract BigDecimal getBigDecimal(int arg0);

	public abstract BigDecimal getBigDecimal(String arg0);

	public abstract BigDecimal getBigDecimal(int arg0, int arg1);

	public abstract BigDecimal getBigDecimal(String arg0, int arg1);

	public abstract InputStream getBinaryStream(int arg0);

	public abstract InputStream getBinaryStream(String arg0);

	public abstract Blob getBlob(int arg0);

	public abstract Blob getBlob(String arg0);

	public abstract boolean getBoolean(int arg0);

	public abstract boolean getBoolean(String arg0);

	public abstract byte getByte(int arg0);

	public abstract byte getByte(String arg0);

	public abstract byte[] getBytes(int arg0);

	public abstract byte[] getBytes(String arg0);

	public abstract Reader getCharacterStream(int arg0);

	public abstract Reader getCharacterStream(String arg0);

	public abstract Clob getClob(int arg0);

	public abstract Clob getClob(String arg0);

	public abstract int getConcurrency();

	public abstract String getCursorName();

	public abstract Date getDate(int arg0);

	public abstract Date getDate(String arg0);

	public abstract Date getDate(int arg0, Calendar arg1);

	public abstract Date getDate(String arg0, Calendar arg1);

	public abstract double getDouble(int arg0);

	public abstract double getDouble(String arg0);

	public abstract int getFetchDirection();

	public abstract int getFetchSize();

	public abstract float getFloat(int arg0);

	public abstract float getFloat(String arg0);

	public abstract int getInt(int arg0);

	public abstract int getInt(String arg0);

	public abstract long getLong(int arg0);

	public abstract long getLong(String arg0);

	/**
	 * ResultSetMetaData is a plain JDBC type whose methods still throw the checked SQLException.
	 */
	public abstract ResultSetMetaData getMetaData();

	public abstract Object getObject(int arg0);

	public abstract Object getObject(String arg0);

	public abstract Object getObject(int arg0, Map<String, Class<?>> arg1);

	public abstract Object getObject(String arg0, Map<String, Class<?>> arg1);

	public abstract Ref getRef(int arg0);

	public abstract Ref getRef(String arg0);

	public abstract int getRow();

	public abstract short getShort(int arg0);

	public abstract short getShort(String arg0);

	/**
	 * Declared as java.sql.Statement, whose methods throw the checked SQLException.
	 */
	public abstract Statement getStatement();

	public abstract String getString(int arg0);

	public abstract String getString(String arg0);

	public abstract Time getTime(int arg0);

	public abstract Time getTime(String arg0);

	public abstract Time getTime(int arg0, Calendar arg1);

	public abstract Time getTime(String arg0, Calendar arg1);

	public abstract Timestamp getTimestamp(int arg0);

	public abstract Timestamp getTimestamp(String arg0);

	public abstract Timestamp getTimestamp(int arg0, Calendar arg1);

	public abstract Timestamp getTimestamp(String arg0, Calendar arg1);

	public abstract int getType();

	public abstract URL getURL(int arg0);

	public abstract URL getURL(String arg0);

	public abstract InputStream getUnicodeStream(int arg0);

	public abstract InputStream getUnicodeStream(String arg0);

	public abstract SQLWarning getWarnings();

	public abstract void insertRow();

	public abstract boolean isAfterLast();

	public abstract boolean isBeforeFirst();

	public abstract boolean isFirst();

	public abstract boolean isLast();

	public abstract boolean last();

	public abstract void moveToCurrentRow();

	/**
	 * After this, update calls fill the insert row and insertRow writes it. moveToCurrentRow
	 * returns to the row that was current before.
	 */
	public abstract void moveToInsertRow();

	/**
	 * The cursor starts before the first row. This returns false once it moves past the last row.
	 */
	public abstract boolean next();

	public abstract boolean previous();

	public abstract void refreshRow();

	public abstract boolean relative(int arg0);

	public abstract boolean rowDeleted();

	public abstract boolean rowInserted();

	public abstract boolean rowUpdated();

	public abstract void setFetchDirection(int arg0);

	public abstract void setFetchSize(int arg0);

	/**
	 * The update methods below change only the current row. updateRow writes the changes to the
	 * database, and cancelRowUpdates or moving the cursor before that discards them.
	 */
	public abstract void updateArray(int arg0, Array arg1);

	public abstract void updateArray(String arg0, Array arg1);

	public abstract void updateAsciiStream(int arg0, InputStream arg1, int arg2);

	public abstract void updateAsciiStream(String arg0, InputStream arg1, int arg2);

	public abstract void updateBigDecimal(int arg0, BigDecimal arg1);

	public abstract void updateBigDecimal(String arg0, BigDecimal arg1);

	public abstract void updateBinaryStream(int arg0, InputStream arg1, int arg2);

	public abstract void updateBinaryStream(String arg0, InputStream arg1, int arg2);

	public abstract void updateBlob(int arg0, Blob arg1);

	public abstract void updateBlob(String arg0, Blob arg1);

	public abstract void updateBoolean(int arg0, boolean arg1);

	public abstract void updateBoolean(String arg0, boolean arg1);

	public abstract void updateByte(int arg0, byte arg1);

	public abstract void updateByte(String arg0, byte arg1);

	public abstract void updateBytes(int arg0, byte[] arg1);

	public abstract void updateBytes(String arg0, byte[] arg1);

	public abstract void updateCharacterStream(int arg0, Reader arg1, int arg2);

	public abstract void updateCharacterStream(String arg0, Reader arg1, int arg2);

	public abstract void updateClob(int arg0, Clob arg1);

	public abstract void updateClob(String arg0, Clob arg1);

	public abstract void updateDate(int arg0, Date arg1);

	public abstract void updateDate(String arg0, Date arg1);

	public abstract void updateDouble(int arg0, double arg1);

	public abstract void updateDouble(String arg0, double arg1);

	public abstract void updateFloat(int arg0, float arg1);

	public abstract void updateFloat(String arg0, float arg1);

	public abstract void updateInt(int arg0, int arg1);

	public abstract void updateInt(String arg0, int arg1);

	public abstract void updateLong(int arg0, long arg1);

	public abstract void updateLong(String arg0, long arg1);

	public abstract void updateNull(int arg0);

	public abstract void updateNull(String arg0);

	public abstract void updateObject(int arg0, Object arg1);

	public abstract void updateObject(String arg0, Object arg1);

	public abstract void updateObject(int arg0, Object arg1, int arg2);

	public abstract void updateObject(String arg0, Object arg1, int arg2);

	public abstract void updateRef(int arg0, Ref arg1);

	public abstract void updateRef(String arg0, Ref arg1);

	public abstract void updateRow();

	public abstract void updateShort(int arg0, short arg1);

	public abstract void updateShort(String arg0, short arg1);

	public abstract void updateString(int arg0, String arg1);

	public abstract void updateString(String arg0, String arg1);

	public abstract void updateTime(int arg0, Time arg1);

	public abstract void updateTime(String arg0, Time arg1);

	public abstract void updateTimestamp(int arg0, Timestamp arg1);

	public abstract void updateTimestamp(String arg0, Timestamp arg1);

	/**
	 * Meaningful only right after a getter call. The primitive getters return 0 or false for SQL
	 * NULL, so this is how NULL is told apart from zero.
	 */
	public abstract boolean wasNull();
}
