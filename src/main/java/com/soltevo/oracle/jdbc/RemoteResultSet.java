/*
 * Remote counterpart of java.sql.ResultSet. Each method keeps ResultSet's signature and adds
 * RemoteException, except getMetaData, which returns a RemoteResultSetMetaData so the metadata
 * also stays behind a stub. RemoteResultSetImpl serves it around a real ResultSet, and
 * RemoteResultSetAdapter wraps a stub back into a ResultSet. Each call is a separate round trip,
 * so reading M columns from each of N rows takes N(M + 1) + 1 calls, counting the final next that
 * returns false: 3 columns over 10 rows costs 41.
 */
package com.soltevo.oracle.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

interface RemoteResultSet extends Remote {
  /**
   * Under JDBC, a positive row counts from the start and a negative one from the end, so 1 is the
   * first row and -1 the last; 0 moves before the first row.
   */
  boolean absolute(int row) throws SQLException, RemoteException;

  /**
   * afterLast and beforeFirst leave the cursor on no row, so a getter called next fails until the
   * cursor is moved onto one.
   */
  void afterLast() throws SQLException, RemoteException;

  void beforeFirst() throws SQLException, RemoteException;

  void cancelRowUpdates() throws SQLException, RemoteException;

  /**
   * Clears the chain that getWarnings returns, so a later getWarnings reports only warnings raised
   * afterwards.
   */
  void clearWarnings() throws SQLException, RemoteException;

  void close() throws SQLException, RemoteException;

  /**
   * Deletes the current row from the result set and from the underlying table; it cannot be called
   * on the insert row.
   */
  void deleteRow() throws SQLException, RemoteException;

  /**
   * Maps a column label to its index, so code can look the label up once and then use the int
   * overloads for every row.
   */
  int findColumn(String columnLabel) throws SQLException, RemoteException;

  boolean first() throws SQLException, RemoteException;

  /**
   * Under JDBC the first column is 1; each getter comes in an index form and a label form that
   * read the same column.
   */
  Array getArray(int columnIndex) throws SQLException, RemoteException;

  Array getArray(String columnLabel) throws SQLException, RemoteException;

  InputStream getAsciiStream(int columnIndex) throws SQLException, RemoteException;

  InputStream getAsciiStream(String columnLabel) throws SQLException, RemoteException;

  BigDecimal getBigDecimal(int columnIndex) throws SQLException, RemoteException;

  BigDecimal getBigDecimal(String columnLabel) throws SQLException, RemoteException;

  BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException, RemoteException;

  BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException, RemoteException;

  /**
   * Stream and Reader results are return values of an RMI call, so they come back only if the
   * runtime object is serializable or remote; the same holds for Array, Blob, Clob, Ref and
   * Statement results.
   */
  InputStream getBinaryStream(int columnIndex) throws SQLException, RemoteException;

  InputStream getBinaryStream(String columnLabel) throws SQLException, RemoteException;

  Blob getBlob(int columnIndex) throws SQLException, RemoteException;

  Blob getBlob(String columnLabel) throws SQLException, RemoteException;

  /**
   * For SQL NULL the primitive getters return false or 0, so wasNull is needed to tell NULL apart
   * from a stored zero.
   */
  boolean getBoolean(int columnIndex) throws SQLException, RemoteException;

  boolean getBoolean(String columnLabel) throws SQLException, RemoteException;

  byte getByte(int columnIndex) throws SQLException, RemoteException;

  byte getByte(String columnLabel) throws SQLException, RemoteException;

  byte[] getBytes(int columnIndex) throws SQLException, RemoteException;

  byte[] getBytes(String columnLabel) throws SQLException, RemoteException;

  Reader getCharacterStream(int columnIndex) throws SQLException, RemoteException;

  Reader getCharacterStream(String columnLabel) throws SQLException, RemoteException;

  Clob getClob(int columnIndex) throws SQLException, RemoteException;

  Clob getClob(String columnLabel) throws SQLException, RemoteException;

  /**
   * Returns ResultSet.CONCUR_READ_ONLY or CONCUR_UPDATABLE; the update methods work only on an
   * updatable result set.
   */
  int getConcurrency() throws SQLException, RemoteException;

  String getCursorName() throws SQLException, RemoteException;

  Date getDate(int columnIndex) throws SQLException, RemoteException;

  Date getDate(String columnLabel) throws SQLException, RemoteException;

  /**
   * The Calendar supplies the time zone used to build the Date when the column stores none.
   */
  Date getDate(int columnIndex, Calendar calendar) throws SQLException, RemoteException;

  Date getDate(String columnLabel, Calendar calendar) throws SQLException, RemoteException;

  double getDouble(int columnIndex) throws SQLException, RemoteException;

  double getDouble(String columnLabel) throws SQLException, RemoteException;

  /**
   * Returns one of ResultSet's FETCH_FORWARD, FETCH_REVERSE or FETCH_UNKNOWN constants; the fetch
   * size is a hint for how many rows to fetch from the database at a time.
   */
  int getFetchDirection() throws SQLException, RemoteException;

  int getFetchSize() throws SQLException, RemoteException;

  float getFloat(int columnIndex) throws SQLException, RemoteException;

  float getFloat(String columnLabel) throws SQLException, RemoteException;

  int getInt(int columnIndex) throws SQLException, RemoteException;

  int getInt(String columnLabel) throws SQLException, RemoteException;

  long getLong(int columnIndex) throws SQLException, RemoteException;

  long getLong(String columnLabel) throws SQLException, RemoteException;

  /**
   * Returns remote metadata instead of ResultSetMetaData; RemoteResultSetImpl builds an exported
   * RemoteResultSetMetaDataImpl for it.
   */
  RemoteResultSetMetaData getMetaData() throws SQLException, RemoteException;

  Object getObject(int columnIndex) throws SQLException, RemoteException;

  Object getObject(String columnLabel) throws SQLException, RemoteException;

  /**
   * The map gives the class to build for each SQL user-defined type name; as an RMI argument it is
   * sent as a serialized copy.
   */
  Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException, RemoteException;

  Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException, RemoteException;

  Ref getRef(int columnIndex) throws SQLException, RemoteException;

  Ref getRef(String columnLabel) throws SQLException, RemoteException;

  /**
   * Under JDBC, 1 is the first row, and 0 means there is no current row, as before the first row
   * or after the last.
   */
  int getRow() throws SQLException, RemoteException;

  short getShort(int columnIndex) throws SQLException, RemoteException;

  short getShort(String columnLabel) throws SQLException, RemoteException;

  Statement getStatement() throws SQLException, RemoteException;

  String getString(int columnIndex) throws SQLException, RemoteException;

  String getString(String columnLabel) throws SQLException, RemoteException;

  Time getTime(int columnIndex) throws SQLException, RemoteException;

  Time getTime(String columnLabel) throws SQLException, RemoteException;

  Time getTime(int columnIndex, Calendar calendar) throws SQLException, RemoteException;

  Time getTime(String columnLabel, Calendar calendar) throws SQLException, RemoteException;

  Timestamp getTimestamp(int columnIndex) throws SQLException, RemoteException;

  Timestamp getTimestamp(String columnLabel) throws SQLException, RemoteException;

  Timestamp getTimestamp(int columnIndex, Calendar calendar) throws SQLException, RemoteException;

  Timestamp getTimestamp(String columnLabel, Calendar calendar) throws SQLException, RemoteException;

  /**
   * Returns ResultSet.TYPE_FORWARD_ONLY, TYPE_SCROLL_INSENSITIVE or TYPE_SCROLL_SENSITIVE; on a
   * forward-only result, positioning methods other than next fail.
   */
  int getType() throws SQLException, RemoteException;

  URL getURL(int columnIndex) throws SQLException, RemoteException;

  URL getURL(String columnLabel) throws SQLException, RemoteException;

  InputStream getUnicodeStream(int columnIndex) throws SQLException, RemoteException;

  InputStream getUnicodeStream(String columnLabel) throws SQLException, RemoteException;

  /**
   * Returns the first warning in the chain, or null if none has been reported since the last
   * clearWarnings.
   */
  SQLWarning getWarnings() throws SQLException, RemoteException;

  void insertRow() throws SQLException, RemoteException;

  boolean isAfterLast() throws SQLException, RemoteException;

  boolean isBeforeFirst() throws SQLException, RemoteException;

  boolean isFirst() throws SQLException, RemoteException;

  boolean isLast() throws SQLException, RemoteException;

  boolean last() throws SQLException, RemoteException;

  void moveToCurrentRow() throws SQLException, RemoteException;

  /**
   * moveToInsertRow saves the cursor position, insertRow adds the row built with updateXxx calls,
   * and moveToCurrentRow returns to the saved position.
   */
  void moveToInsertRow() throws SQLException, RemoteException;

  /**
   * Returns false once the cursor passes the last row; with no rows, the first call already
   * returns false.
   */
  boolean next() throws SQLException, RemoteException;

  boolean previous() throws SQLException, RemoteException;

  /**
   * Reloads the current row from the database, dropping any updateXxx changes not yet sent with
   * updateRow.
   */
  void refreshRow() throws SQLException, RemoteException;

  /**
   * Moves the cursor by rows from its current position, with negative values moving backwards;
   * relative(0) leaves it where it is.
   */
  boolean relative(int rows) throws SQLException, RemoteException;

  /**
   * These report whether the current row was deleted, inserted or updated while the result set was
   * open, which depends on whether the database reports such changes.
   */
  boolean rowDeleted() throws SQLException, RemoteException;

  boolean rowInserted() throws SQLException, RemoteException;

  boolean rowUpdated() throws SQLException, RemoteException;

  void setFetchDirection(int direction) throws SQLException, RemoteException;

  void setFetchSize(int rows) throws SQLException, RemoteException;

  /**
   * The updateXxx methods change only the current row or the insert row in the result set; the
   * database sees the change after updateRow or insertRow.
   */
  void updateArray(int columnIndex, Array value) throws SQLException, RemoteException;

  void updateArray(String columnLabel, Array value) throws SQLException, RemoteException;

  /**
   * length is the number of bytes to read from the stream, or the number of characters for the
   * Reader form.
   */
  void updateAsciiStream(int columnIndex, InputStream inputStream, int length) throws SQLException, RemoteException;

  void updateAsciiStream(String columnLabel, InputStream inputStream, int length) throws SQLException, RemoteException;

  void updateBigDecimal(int columnIndex, BigDecimal value) throws SQLException, RemoteException;

  void updateBigDecimal(String columnLabel, BigDecimal value) throws SQLException, RemoteException;

  void updateBinaryStream(int columnIndex, InputStream inputStream, int length) throws SQLException, RemoteException;

  void updateBinaryStream(String columnLabel, InputStream inputStream, int length) throws SQLException, RemoteException;

  void updateBlob(int columnIndex, Blob value) throws SQLException, RemoteException;

  void updateBlob(String columnLabel, Blob value) throws SQLException, RemoteException;

  void updateBoolean(int columnIndex, boolean value) throws SQLException, RemoteException;

  void updateBoolean(String columnLabel, boolean value) throws SQLException, RemoteException;

  void updateByte(int columnIndex, byte value) throws SQLException, RemoteException;

  void updateByte(String columnLabel, byte value) throws SQLException, RemoteException;

  void updateBytes(int columnIndex, byte[] value) throws SQLException, RemoteException;

  void updateBytes(String columnLabel, byte[] value) throws SQLException, RemoteException;

  void updateCharacterStream(int columnIndex, Reader reader, int length) throws SQLException, RemoteException;

  void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException, RemoteException;

  void updateClob(int columnIndex, Clob value) throws SQLException, RemoteException;

  void updateClob(String columnLabel, Clob value) throws SQLException, RemoteException;

  void updateDate(int columnIndex, Date value) throws SQLException, RemoteException;

  void updateDate(String columnLabel, Date value) throws SQLException, RemoteException;

  void updateDouble(int columnIndex, double value) throws SQLException, RemoteException;

  void updateDouble(String columnLabel, double value) throws SQLException, RemoteException;

  void updateFloat(int columnIndex, float value) throws SQLException, RemoteException;

  void updateFloat(String columnLabel, float value) throws SQLException, RemoteException;

  void updateInt(int columnIndex, int value) throws SQLException, RemoteException;

  void updateInt(String columnLabel, int value) throws SQLException, RemoteException;

  void updateLong(int columnIndex, long value) throws SQLException, RemoteException;

  void updateLong(String columnLabel, long value) throws SQLException, RemoteException;

  void updateNull(int columnIndex) throws SQLException, RemoteException;

  void updateNull(String columnLabel) throws SQLException, RemoteException;

  void updateObject(int columnIndex, Object value) throws SQLException, RemoteException;

  void updateObject(String columnLabel, Object value) throws SQLException, RemoteException;

  /**
   * scaleOrLength is the number of digits after the decimal point for BigDecimal values and the
   * length for stream or Reader values; other types ignore it.
   */
  void updateObject(int columnIndex, Object value, int scaleOrLength) throws SQLException, RemoteException;

  void updateObject(String columnLabel, Object value, int scaleOrLength) throws SQLException, RemoteException;

  void updateRef(int columnIndex, Ref value) throws SQLException, RemoteException;

  void updateRef(String columnLabel, Ref value) throws SQLException, RemoteException;

  /**
   * Writes the pending changes of the current row to the database; it fails on the insert row,
   * where insertRow is used instead.
   */
  void updateRow() throws SQLException, RemoteException;

  void updateShort(int columnIndex, short value) throws SQLException, RemoteException;

  void updateShort(String columnLabel, short value) throws SQLException, RemoteException;

  void updateString(int columnIndex, String value) throws SQLException, RemoteException;

  void updateString(String columnLabel, String value) throws SQLException, RemoteException;

  void updateTime(int columnIndex, Time value) throws SQLException, RemoteException;

  void updateTime(String columnLabel, Time value) throws SQLException, RemoteException;

  void updateTimestamp(int columnIndex, Timestamp value) throws SQLException, RemoteException;

  void updateTimestamp(String columnLabel, Timestamp value) throws SQLException, RemoteException;

  /**
   * Reports whether the last column read was SQL NULL, so it must follow a getter call on the same
   * row; each check is one more remote call.
   */
  boolean wasNull() throws SQLException, RemoteException;
}
