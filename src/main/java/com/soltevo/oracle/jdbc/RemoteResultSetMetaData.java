/*
 * Remote form of java.sql.ResultSetMetaData, with its column methods' signatures plus
 * RemoteException. RemoteResultSetMetaDataImpl serves it, and RemoteResultSetMetaDataAdapter turns
 * a stub back into a ResultSetMetaData.
 */
package com.soltevo.oracle.jdbc;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;

interface RemoteResultSetMetaData extends Remote {
  /**
   * Under JDBC, columns are numbered from 1 up to this count, so a 3-column query accepts 1, 2 and
   * 3 in the other methods.
   */
  int getColumnCount() throws SQLException, RemoteException;

  boolean isAutoIncrement(int column) throws SQLException, RemoteException;

  boolean isCaseSensitive(int column) throws SQLException, RemoteException;

  boolean isSearchable(int column) throws SQLException, RemoteException;

  boolean isCurrency(int column) throws SQLException, RemoteException;

  /**
   * Returns ResultSetMetaData.columnNoNulls, columnNullable or columnNullableUnknown rather than a
   * boolean.
   */
  int isNullable(int column) throws SQLException, RemoteException;

  boolean isSigned(int column) throws SQLException, RemoteException;

  int getColumnDisplaySize(int column) throws SQLException, RemoteException;

  /**
   * The label is the SQL AS alias when one is given, and otherwise usually the column name.
   */
  String getColumnLabel(int column) throws SQLException, RemoteException;

  String getColumnName(int column) throws SQLException, RemoteException;

  String getSchemaName(int column) throws SQLException, RemoteException;

  int getPrecision(int column) throws SQLException, RemoteException;

  int getScale(int column) throws SQLException, RemoteException;

  String getTableName(int column) throws SQLException, RemoteException;

  String getCatalogName(int column) throws SQLException, RemoteException;

  /**
   * Returns a java.sql.Types code; getColumnTypeName gives the database's own name for the type.
   */
  int getColumnType(int column) throws SQLException, RemoteException;

  String getColumnTypeName(int column) throws SQLException, RemoteException;

  boolean isReadOnly(int column) throws SQLException, RemoteException;

  boolean isWritable(int column) throws SQLException, RemoteException;

  boolean isDefinitelyWritable(int column) throws SQLException, RemoteException;

  String getColumnClassName(int column) throws SQLException, RemoteException;
}
