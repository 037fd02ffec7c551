/*
 * Remote view of a prepared statement, with PreparedStatement's execute, close and
 * parameter-setting methods, each also declaring RemoteException as java.rmi.Remote requires.
 * Clients reach it through an RMI stub: RemotePreparedStatementImpl serves it around a real
 * statement, and RemotePreparedStatementAdapter turns a stub back into a PreparedStatement.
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
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

interface RemotePreparedStatement extends Remote {
  /**
   * Returns a RemoteResultSet instead of a ResultSet, so the rows stay on the server and each read
   * is a remote call.
   */
  RemoteResultSet executeQuery() throws SQLException, RemoteException;

  /**
   * Under JDBC, true means the first result is a result set and false means an update count or no
   * result.
   */
  boolean execute() throws SQLException, RemoteException;

  void close() throws SQLException, RemoteException;

  /**
   * Parameter indexes follow JDBC numbering, so the first placeholder is 1. Non-remote arguments
   * such as Array, Blob or Clob are marshalled by RMI as serialized copies.
   */
  void setArray(int parameterIndex, Array value) throws SQLException, RemoteException;

  /**
   * The stream is also an RMI argument, so it must be serializable for the call to go through;
   * length is the number of bytes to read from it.
   */
  void setAsciiStream(int parameterIndex, InputStream inputStream, int length) throws SQLException, RemoteException;

  void setBigDecimal(int parameterIndex, BigDecimal value) throws SQLException, RemoteException;

  void setBinaryStream(int parameterIndex, InputStream inputStream, int length) throws SQLException, RemoteException;

  void setBlob(int parameterIndex, Blob value) throws SQLException, RemoteException;

  void setBoolean(int parameterIndex, boolean value) throws SQLException, RemoteException;

  void setByte(int parameterIndex, byte value) throws SQLException, RemoteException;

  void setBytes(int parameterIndex, byte[] value) throws SQLException, RemoteException;

  void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException, RemoteException;

  void setClob(int parameterIndex, Clob value) throws SQLException, RemoteException;

  void setDate(int parameterIndex, Date value) throws SQLException, RemoteException;

  void setDate(int parameterIndex, Date value, Calendar cal) throws SQLException, RemoteException;

  void setDouble(int parameterIndex, double value) throws SQLException, RemoteException;

  void setFloat(int parameterIndex, float value) throws SQLException, RemoteException;

  void setInt(int parameterIndex, int value) throws SQLException, RemoteException;

  void setLong(int parameterIndex, long value) throws SQLException, RemoteException;

  /**
   * sqlType is a java.sql.Types code; the three-argument form adds the type name used for
   * user-defined and REF parameters.
   */
  void setNull(int parameterIndex, int sqlType) throws SQLException, RemoteException;

  void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException, RemoteException;

  void setObject(int parameterIndex, Object value) throws SQLException, RemoteException;

  void setObject(int parameterIndex, Object value, int targetSqlType) throws SQLException, RemoteException;

  /**
   * scaleOrLength is the number of digits after the decimal point for numeric targets and the
   * length for stream or Reader values.
   */
  void setObject(int parameterIndex, Object value, int targetSqlType, int scaleOrLength) throws SQLException, RemoteException;

  void setRef(int parameterIndex, Ref value) throws SQLException, RemoteException;

  void setShort(int parameterIndex, short value) throws SQLException, RemoteException;

  void setString(int parameterIndex, String value) throws SQLException, RemoteException;

  void setTime(int parameterIndex, Time value) throws SQLException, RemoteException;

  void setTime(int parameterIndex, Time value, Calendar cal) throws SQLException, RemoteException;

  void setTimestamp(int parameterIndex, Timestamp value) throws SQLException, RemoteException;

  void setTimestamp(int parameterIndex, Timestamp value, Calendar cal) throws SQLException, RemoteException;

  void setURL(int parameterIndex, URL value) throws SQLException, RemoteException;

  void setUnicodeStream(int parameterIndex, InputStream inputStream, int length) throws SQLException, RemoteException;
}
