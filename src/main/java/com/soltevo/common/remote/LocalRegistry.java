package com.soltevo.common.remote;

import com.soltevo.common.logging.NALogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

/**
 * The RMI registry of this JVM for one host address, created on first use and reused afterwards.
 * The registry and the objects exported through {@link #export} listen on that address only.
 */
final class LocalRegistry {

    private static final NALogger logger = NALogger.getLogger();

    /**
     * By "host:port" as requested, port 0 meaning any free port.
     */
    private static final Map<String, LocalRegistry> registries = new HashMap<>();

    private final String host;

    private final int port;

    private final Registry registry;

    private final BoundServerSocketFactory serverSocketFactory;

    private LocalRegistry(String host, int port, Registry registry, BoundServerSocketFactory serverSocketFactory) {
        this.host = host;
        this.port = port;
        this.registry = registry;
        this.serverSocketFactory = serverSocketFactory;
    }

    /**
     * The registry on the host's address and the port (0: any free port), created if needed. If
     * another registry already holds a fixed port, that one is used. Sets java.rmi.server.hostname
     * to the host when it is unset, so that stubs of this JVM's objects point there.
     */
    static synchronized LocalRegistry obtain(String host, int port) throws RemoteException {
        String key = host + ":" + port;
        LocalRegistry existing = registries.get(key);
        if (existing != null) {
            return existing;
        }
        useHost(host);
        BoundServerSocketFactory serverSocketFactory = new BoundServerSocketFactory(address(host));
        Registry registry;
        int actualPort;
        try {
            registry = LocateRegistry.createRegistry(port, null, serverSocketFactory);
            actualPort = port != 0 ? port : serverSocketFactory.getLastPort();
            logger.internal("Created an RMI registry on %s:%d", host, actualPort);
        } catch (ExportException e) {
            if (port == 0) {
                throw e;
            }
            logger.internal("Using the RMI registry already on %s:%d (%s)", host, port, e.getMessage());
            registry = LocateRegistry.getRegistry(host, port);
            actualPort = port;
        }
        LocalRegistry created = new LocalRegistry(host, actualPort, registry, serverSocketFactory);
        registries.put(key, created);
        return created;
    }

    /**
     * Sets java.rmi.server.hostname to the host unless it is set already.
     */
    static synchronized void useHost(String host) {
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", host);
        }
    }

    static InetAddress address(String host) throws RemoteException {
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            throw new RemoteException("Unknown RMI registry host " + host, e);
        }
    }

    String getHost() {
        return host;
    }

    int getPort() {
        return port;
    }

    Registry getRegistry() {
        return registry;
    }

    /**
     * Exports the object on the registry's address, and returns its stub.
     */
    Remote export(Remote object) throws RemoteException {
        return UnicastRemoteObject.exportObject(object, 0, null, serverSocketFactory);
    }
}
