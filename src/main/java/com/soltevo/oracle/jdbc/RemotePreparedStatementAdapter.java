/*
 * Client-side PreparedStatement built around a RemotePreparedStatement stub; executeQuery wraps
 * the returned RemoteResultSet in a RemoteResultSetAdapter so callers keep working with plain JDBC
 * types.
 */
package com.soltevo.oracle.jdbc;

import com.soltevo.common.util.AdapterFactory;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

abstract class RemotePreparedStatementAdapter implements PreparedStatement, AdapterFactory.Adapter<RemotePreparedStatement> {
  private RemotePreparedStatement remotePreparedStatement;

  public void setAdaptee(RemotePreparedStatement adaptee) {
    remotePreparedStatement = adaptee;
  }

  public RemotePreparedStatement getAdaptee() {
    return remotePreparedStatement;
  }

  public ResultSet executeQuery() throws SQLException {
    try {
      return AdapterFactory.buildAdapter(RemoteResultSetAdapter.class, remotePreparedStatement.executeQuery());
    } catch (RemoteException e) {
      // PreparedStatement methods may throw only SQLException, so a failed remote call is rethrown
      // unchecked with the RemoteException as its cause.
      throw new RuntimeException(e);
    }
  }
}
