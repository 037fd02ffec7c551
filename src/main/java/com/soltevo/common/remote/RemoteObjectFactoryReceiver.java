package com.soltevo.common.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Bound under a launch's GUID in the launching JVM's registry; the launched JVM looks it up and
 * hands its factory back through it. (The registry refuses binds from other hosts, so the launched
 * JVM cannot bind its factory itself.)
 */
interface RemoteObjectFactoryReceiver extends Remote {

    void receive(RemoteObjectFactory factory) throws RemoteException;
}
