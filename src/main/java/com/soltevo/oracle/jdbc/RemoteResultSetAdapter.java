/*
 * Client-side ResultSet around a RemoteResultSet stub; getMetaData wraps the remote metadata in a
 * RemoteResultSetMetaDataAdapter so callers see a plain ResultSetMetaData.
 */
package com.soltevo.oracle.jdbc;

import com.soltevo.common.util.AdapterFactory;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

abstract class RemoteResultSetAdapter implements ResultSet, AdapterFactory.Adapter<RemoteResultSet> {
  private RemoteResultSet remoteResultSet;

  public void setAdaptee(RemoteResultSet adaptee) {
    remoteResultSet = adaptee;
  }

  public RemoteResultSet getAdaptee() {
    return remoteResultSet;
  }

  public ResultSetMetaData getMetaData() throws SQLException {
    try {
      return AdapterFactory.buildAdapter(RemoteResultSetMetaDataAdapter.class, remoteResultSet.getMetaData());
    } catch (RemoteException e) {
      // ResultSet.getMetaData may throw only SQLException, so the remote failure is rethrown
      // unchecked with its cause kept.
      throw new RuntimeException(e);
    }
  }
}
