/*
 * Exposes a query's rows through methods named and typed like java.sql.ResultSet, but none of the
 * abstract methods declares a checked exception. A failure on a call routed through the inherited
 * adapt arrives as an OracleException, whose message names the query when the SQL field is set.
 * SoftPreparedStatement.executeQuery sets that field to the statement text with bound values
 * already substituted. Rows are read in a cursor cycle: next moves to a row, the getters read its
 * columns, and wasNull tells whether the last column read was SQL NULL.
 */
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

public abstract class SoftResultSet extends SQLExceptionSofteningAdapter<ResultSet> {
	/**
	 * The wrapped JDBC result set; it stays null until setAdaptee runs.
	 */
	private ResultSet resultSet;
	
	public void setAdaptee(ResultSet resultSet) {
		this.resultSet = resultSet;
	}
	
	/**
	 * Hands back the raw object, whose calls throw checked SQLException and skip the
	 * OracleException conversion.
	 */
	public ResultSet getAdaptee() {
		return resultSet;
	}
	
	
	// -------------------------------------------------------------------------
	// Pass-throughs
	
	public abstract boolean absolute(int row);

	/**
	 * Moves past the last row so that previous walks backwards from the end. This and the other
	 * cursor moves besides next need a scrollable result set and fail on a forward-only one.
	 */
	public abstract void afterLast();

	public abstract void beforeFirst();

	/**
	 * Discards changes made to the current row by the update methods, and only has effect when
	 * called before updateRow.
	 */
	public abstract void cancelRowUpdates();

	public abstract void clearWarnings();

	public abstract void close();

	public abstract void deleteRow();

	/**
	 * Maps a column label to the 1-based index that the int getters accept; an unknown label
	 * fails.
	 */
	public abstract int findColumn(String columnLabel);

	public abstract boolean first();

	/**
	 * Returns a raw java.sql.Array whose own methods still throw checked SQLException, as do the
	 * Blob, Clob and Ref values returned below.
	 */
	public abstract Array getArray(int columnIndex);

	public abstract Array getArray(String columnLabel);

	/**
	 * Under JDBC, a column stream must be read fully before another column of the same row is
	 * read, since moving on may close it.
	 */
	public abstract InputStream getAsciiStream(int columnIndex);

	public abstract InputStream getAsciiStream(String columnLabel);

	public abstract BigDecimal getBigDecimal(int columnIndex);

	public abstract BigDecimal getBigDecimal(String columnLabel);

	public abstract BigDecimal getBigDecimal(int columnIndex, int scale);

	public abstract BigDecimal getBigDecimal(String columnLabel, int scale);

	public abstract InputStream getBinaryStream(int columnIndex);

	public abstract InputStream getBinaryStream(String columnLabel);

	public abstract Blob getBlob(int columnIndex);

	public abstract Blob getBlob(String columnLabel);

	/**
	 * Returns false for SQL NULL; call wasNull afterwards to tell that apart from a stored false.
	 */
	public abstract boolean getBoolean(int columnIndex);

	public abstract boolean getBoolean(String columnLabel);

	public abstract byte getByte(int columnIndex);

	public abstract byte getByte(String columnLabel);

	public abstract byte[] getBytes(int columnIndex);

	public abstract byte[] getBytes(String columnLabel);

	public abstract Reader getCharacterStream(int columnIndex);

	public abstract Reader getCharacterStream(String columnLabel);

	public abstract Clob getClob(int columnIndex);

	public abstract Clob getClob(String columnLabel);

	public abstract int getConcurrency();

	public abstract String getCursorName();

	public abstract Date getDate(int columnIndex);

	public abstract Date getDate(String columnLabel);

	public abstract Date getDate(int columnIndex, Calendar cal);

	public abstract Date getDate(String columnLabel, Calendar cal);

	public abstract double getDouble(int columnIndex);

	public abstract double getDouble(String columnLabel);

	public abstract int getFetchDirection();

	public abstract int getFetchSize();

	public abstract float getFloat(int columnIndex);

	public abstract float getFloat(String columnLabel);

	/**
	 * A NULL column yields 0, as with the other numeric getters, so wasNull is the only way to
	 * detect it.
	 */
	public abstract int getInt(int columnIndex);

	public abstract int getInt(String columnLabel);

	public abstract long getLong(int columnIndex);

	public abstract long getLong(String columnLabel);

	/**
	 * Returns the raw metadata object rather than a softened wrapper, so its column-count and type
	 * calls still throw SQLException.
	 */
	public abstract ResultSetMetaData getMetaData();

	public abstract Object getObject(int columnIndex);

	public abstract Object getObject(String columnLabel);

	public abstract Object getObject(int columnIndex, Map<String, Class<?>> map);

	public abstract Object getObject(String columnLabel, Map<String, Class<?>> map);

	public abstract Ref getRef(int columnIndex);

	public abstract Ref getRef(String columnLabel);

	/**
	 * Gives the 1-based number of the current row, or 0 when there is no current row, for example
	 * before the first call to next.
	 */
	public abstract int getRow();

	public abstract short getShort(int columnIndex);

	public abstract short getShort(String columnLabel);

	/**
	 * Returns a plain java.sql.Statement, not the SoftPreparedStatement that produced this object,
	 * because that class does not implement Statement. Calls on it are not converted.
	 */
	public abstract Statement getStatement();

	public abstract String getString(int columnIndex);

	public abstract String getString(String columnLabel);

	public abstract Time getTime(int columnIndex);

	public abstract Time getTime(String columnLabel);

	public abstract Time getTime(int columnIndex, Calendar cal);

	public abstract Time getTime(String columnLabel, Calendar cal);

	public abstract Timestamp getTimestamp(int columnIndex);

	public abstract Timestamp getTimestamp(String columnLabel);

	public abstract Timestamp getTimestamp(int columnIndex, Calendar cal);

	public abstract Timestamp getTimestamp(String columnLabel, Calendar cal);

	public abstract int getType();

	public abstract URL getURL(int columnIndex);

	public abstract URL getURL(String columnLabel);

	public abstract InputStream getUnicodeStream(int columnIndex);

	public abstract InputStream getUnicodeStream(String columnLabel);

	public abstract SQLWarning getWarnings();

	public abstract void insertRow();

	public abstract boolean isAfterLast();

	public abstract boolean isBeforeFirst();

	public abstract boolean isFirst();

	public abstract boolean isLast();

	public abstract boolean last();

	public abstract void moveToCurrentRow();

	/**
	 * Starts a new row: set its columns with the update methods, call insertRow, then call
	 * moveToCurrentRow to return to the row held before.
	 */
	public abstract void moveToInsertRow();

	/**
	 * The cursor starts before the first row, so the first call lands on row 1; it returns false
	 * once past the last row.
	 */
	public abstract boolean next();

	public abstract boolean previous();

	public abstract void refreshRow();

	/**
	 * Moves by a signed offset from the current row; for example, relative(-2) from row 5 lands on
	 * row 3.
	 */
	public abstract boolean relative(int rows);

	public abstract boolean rowDeleted();

	public abstract boolean rowInserted();

	public abstract boolean rowUpdated();

	public abstract void setFetchDirection(int direction);

	public abstract void setFetchSize(int rows);

	public abstract void updateArray(int columnIndex, Array x);

	public abstract void updateArray(String columnLabel, Array x);

	public abstract void updateAsciiStream(int columnIndex, InputStream x, int length);

	public abstract void updateAsciiStream(String columnLabel, InputStream x, int length);

	public abstract void updateBigDecimal(int columnIndex, BigDecimal x);

	public abstract void updateBigDecimal(String columnLabel, BigDecimal x);

	public abstract void updateBinaryStream(int columnIndex, InputStream x, int length);

	public abstract void updateBinaryStream(String columnLabel, InputStream x, int length);

	public abstract void updateBlob(int columnIndex, Blob x);

	public abstract void updateBlob(String columnLabel, Blob x);

	public abstract void updateBoolean(int columnIndex, boolean x);

	public abstract void updateBoolean(String columnLabel, boolean x);

	public abstract void updateByte(int columnIndex, byte x);

	public abstract void updateByte(String columnLabel, byte x);

	public abstract void updateBytes(int columnIndex, byte[] x);

	public abstract void updateBytes(String columnLabel, byte[] x);

	public abstract void updateCharacterStream(int columnIndex, Reader x, int length);

	public abstract void updateCharacterStream(String columnLabel, Reader reader, int length);

	public abstract void updateClob(int columnIndex, Clob x);

	public abstract void updateClob(String columnLabel, Clob x);

	public abstract void updateDate(int columnIndex, Date x);

	public abstract void updateDate(String columnLabel, Date x);

	public abstract void updateDouble(int columnIndex, double x);

	public abstract void updateDouble(String columnLabel, double x);

	public abstract void updateFloat(int columnIndex, float x);

	public abstract void updateFloat(String columnLabel, float x);

	public abstract void updateInt(int columnIndex, int x);

	public abstract void updateInt(String columnLabel, int x);

	public abstract void updateLong(int columnIndex, long x);

	public abstract void updateLong(String columnLabel, long x);

	public abstract void updateNull(int columnIndex);

	public abstract void updateNull(String columnLabel);

	public abstract void updateObject(int columnIndex, Object x);

	public abstract void updateObject(String columnLabel, Object x);

	public abstract void updateObject(int columnIndex, Object x, int scaleOrLength);

	public abstract void updateObject(String columnLabel, Object x, int scaleOrLength);

	public abstract void updateRef(int columnIndex, Ref x);

	public abstract void updateRef(String columnLabel, Ref x);

	/**
	 * Writes the changes from the update methods on the current row back to the database; moving
	 * off the row before this call drops them.
	 */
	public abstract void updateRow();

	public abstract void updateShort(int columnIndex, short x);

	public abstract void updateShort(String columnLabel, short x);

	public abstract void updateString(int columnIndex, String x);

	public abstract void updateString(String columnLabel, String x);

	public abstract void updateTime(int columnIndex, Time x);

	public abstract void updateTime(String columnLabel, Time x);

	public abstract void updateTimestamp(int columnIndex, Timestamp x);

	public abstract void updateTimestamp(String columnLabel, Timestamp x);

	/**
	 * Only meaningful right after a getter call, since it reports on the last column read.
	 */
	public abstract boolean wasNull();
}
