package com.soltevo.common.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Creates remote objects in the JVM it runs in; obtained, as a stub, from
 * {@link RemoteObjectFactoryFactory#createRemoteObjectFactory(RemoteObjectFactoryRequest)}.
 */
public interface RemoteObjectFactory extends Remote {

    /**
     * Creates an instance of the class through its no-argument constructor (which may be
     * non-public), exports it and returns it; the caller receives its stub, which implements the
     * class's remote interfaces but is not an instance of the class. An instance that is
     * {@link RemoteObjectFactoryAware} gets a runnable that ends the JVM.
     */
    <T extends Remote> T newRemoteObject(Class<? extends T> implClass) throws RemoteException;
}
