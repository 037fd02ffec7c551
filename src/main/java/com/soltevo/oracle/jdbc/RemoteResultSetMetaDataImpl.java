/*
 * Server-side exported holder of a real ResultSetMetaData. RemoteResultSetImpl.getMetaData builds
 * it so that remote callers reach the metadata through a stub.
 */
package com.soltevo.oracle.jdbc;

import com.soltevo.common.util.AdapterFactory;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.ResultSetMetaData;

abstract class RemoteResultSetMetaDataImpl extends UnicastRemoteObject implements RemoteResultSetMetaData, AdapterFactory.Adapter<ResultSetMetaData> {
  private ResultSetMetaData resultSetMetaData;

  public void setAdaptee(ResultSetMetaData adaptee) {
    resultSetMetaData = adaptee;
  }

  public ResultSetMetaData getAdaptee() {
    return resultSetMetaData;
  }

  /**
   * Exports the object on construction, which is why this constructor declares RemoteException.
   */
  protected RemoteResultSetMetaDataImpl() throws RemoteException {
  }
}
