package com.soltevo.common.remote;

/**
 * A remote object created by a {@link RemoteObjectFactory} that may end the JVM it runs in.
 */
public interface RemoteObjectFactoryAware {

    /**
     * Receives the runnable that unexports the factory's objects and ends its JVM shortly after;
     * it may be run from within a remote call, which still returns.
     */
    void setDestroyRunnable(Runnable destroyRunnable);
}
