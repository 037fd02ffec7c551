/*
 * Describes an OCI JDBC target on another host. It keeps the host name, reports isRemote as true
 * and passes the environment and SYSDBA flag to its parent.
 */
package com.soltevo.oracle.jdbc;

import com.soltevo.oracle.platform.OracleEnvironment;

public class RemoteOCIJDBCDescriptor extends OCIJDBCDescriptor {
  private String host;

  public RemoteOCIJDBCDescriptor(final String host, final OracleEnvironment oracleEnvironment, final boolean connectAsSysDba) {
    super(oracleEnvironment, connectAsSysDba);
    this.host = host;
  }

  @Override
  public boolean isRemote() {
    return true;
  }

  public String getHost() {
    return host;
  }
}
