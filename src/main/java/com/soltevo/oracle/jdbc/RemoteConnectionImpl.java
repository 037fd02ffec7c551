/*
 * Server-side RMI object that wraps a ReOpenableConnection, hands out prepared statements as
 * exported RemotePreparedStatementImpl adapters, and shuts the connection down on destroy. The
 * adaptee and the destroy callback are set after construction, and both must be set before destroy
 * is called.
 */
package com.soltevo.oracle.jdbc;

import com.soltevo.common.util.AdapterFactory;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;

abstract class RemoteConnectionImpl extends UnicastRemoteObject implements RemoteConnection, AdapterFactory.Adapter<ReOpenableConnection> {
  private ReOpenableConnection connection;
  private Runnable destroyRunnable;

  protected RemoteConnectionImpl() throws RemoteException {
  }

  public void setDestroyRunnable(Runnable destroyRunnable) {
    this.destroyRunnable = destroyRunnable;
  }

  public void setAdaptee(ReOpenableConnection connection) {
    this.connection = connection;
  }

  public ReOpenableConnection getAdaptee() {
    return connection;
  }

  /**
   * Passes the call through the invoker to the adaptee with the same method and arguments,
   * returning the result unchanged.
   */
  public Object adapt(AdapterFactory.AdapteeInvoker adapteeInvoker, Object adaptee, Method adapteeMethod, Object[] args) throws Throwable {
    return adapteeInvoker.invoke(adaptee, adapteeMethod, args);
  }

  public RemotePreparedStatement prepareStatement(String sql) throws SQLException, RemoteException {
    return AdapterFactory.buildAdapter(RemotePreparedStatementImpl.class, connection.prepareStatement(sql));
  }

  /**
   * Runs close, then destroy, then the callback in that order; if close or destroy throws, the
   * later steps are skipped.
   */
  public void destroy() throws SQLException, RemoteException {
    connection.close();
    connection.destroy();
    destroyRunnable.run();
  }
}
