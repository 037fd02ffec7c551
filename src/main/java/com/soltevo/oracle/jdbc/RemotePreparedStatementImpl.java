/*
 * Server-side exported wrapper for a real PreparedStatement. execute runs it directly, and
 * executeQuery wraps the ResultSet in an exported RemoteResultSetImpl, so remote callers get a
 * stub instead of the rows.
 */
package com.soltevo.oracle.jdbc;

import com.soltevo.common.util.AdapterFactory;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.PreparedStatement;
import java.sql.SQLException;

abstract class RemotePreparedStatementImpl extends UnicastRemoteObject implements RemotePreparedStatement, AdapterFactory.Adapter<PreparedStatement> {
  /**
   * Set through setAdaptee; execute and executeQuery both need it to be non-null.
   */
  private PreparedStatement preparedStatement;

  protected RemotePreparedStatementImpl() throws RemoteException {
  }

  public void setAdaptee(PreparedStatement adaptee) {
    preparedStatement = adaptee;
  }

  public PreparedStatement getAdaptee() {
    return preparedStatement;
  }

  public boolean execute() throws SQLException, RemoteException {
    return preparedStatement.execute();
  }

  public RemoteResultSet executeQuery() throws SQLException, RemoteException {
    return AdapterFactory.buildAdapter(RemoteResultSetImpl.class, preparedStatement.executeQuery());
  }
}
