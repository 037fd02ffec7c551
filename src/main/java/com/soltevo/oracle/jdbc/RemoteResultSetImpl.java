/*
 * Server-side exported wrapper for a real ResultSet; getMetaData wraps the local metadata in an
 * exported RemoteResultSetMetaDataImpl, so the caller receives a stub.
 */
package com.soltevo.oracle.jdbc;

import com.soltevo.common.util.AdapterFactory;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.ResultSet;
import java.sql.SQLException;

abstract class RemoteResultSetImpl extends UnicastRemoteObject implements RemoteResultSet, AdapterFactory.Adapter<ResultSet> {
  private ResultSet resultSet;

  public void setAdaptee(ResultSet adaptee) {
    resultSet = adaptee;
  }

  public ResultSet getAdaptee() {
    return resultSet;
  }

  /**
   * UnicastRemoteObject's constructor exports the object, which is why this constructor declares
   * RemoteException.
   */
  protected RemoteResultSetImpl() throws RemoteException {
  }

  public RemoteResultSetMetaData getMetaData() throws SQLException, RemoteException {
    return AdapterFactory.buildAdapter(RemoteResultSetMetaDataImpl.class, resultSet.getMetaData());
  }
}
