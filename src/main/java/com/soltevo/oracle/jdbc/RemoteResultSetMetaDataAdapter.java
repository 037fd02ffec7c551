/*
 * Client-side ResultSetMetaData that holds the RemoteResultSetMetaData stub it adapts; it defines
 * no method of its own beyond setting and returning that stub.
 */
package com.soltevo.oracle.jdbc;

import com.soltevo.common.util.AdapterFactory;

import java.sql.ResultSetMetaData;

abstract class RemoteResultSetMetaDataAdapter implements ResultSetMetaData, AdapterFactory.Adapter<RemoteResultSetMetaData> {
  private RemoteResultSetMetaData remoteResultSetMetaData;

  public void setAdaptee(RemoteResultSetMetaData adaptee) {
    remoteResultSetMetaData = adaptee;
  }

  public RemoteResultSetMetaData getAdaptee() {
    return remoteResultSetMetaData;
  }
}
