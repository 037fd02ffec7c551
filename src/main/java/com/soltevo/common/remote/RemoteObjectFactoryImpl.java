package com.soltevo.common.remote;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.Utils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The {@link RemoteObjectFactory} of a launched JVM, and that JVM's main class:
 * {@code RemoteObjectFactoryImpl <registryHost> <registryPort> <guid>} exports a factory, looks up
 * the launching JVM's receiver under the GUID and hands the factory to it. The JVM then serves
 * remote calls until an object's destroy runnable runs or the launching JVM's registry goes away.
 */
public class RemoteObjectFactoryImpl extends UnicastRemoteObject implements RemoteObjectFactory {

    private static final long serialVersionUID = 1L;

    private static final NALogger logger = NALogger.getLogger();

    /**
     * How long the destroy runnable lets the remote call that ran it return before the JVM exits.
     */
    private static final long EXIT_DELAY_MSEC = 500;

    /**
     * How often the launching JVM's registry is checked.
     */
    private static final long WATCH_MSEC = 5_000;

    private final transient List<Remote> created = new ArrayList<>();

    private final transient AtomicBoolean destroying = new AtomicBoolean();

    private final transient Runnable destroyRunnable = this::destroy;

    protected RemoteObjectFactoryImpl() throws RemoteException {
    }

    @Override
    public <T extends Remote> T newRemoteObject(Class<? extends T> implClass) throws RemoteException {
        T object;
        try {
            Constructor<? extends T> constructor = implClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RemoteException) {
                throw (RemoteException) e.getCause();
            }
            throw new RemoteException("Cannot create a " + implClass.getName(), e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new RemoteException("Cannot create a " + implClass.getName(), e);
        }
        try {
            RemoteObject.toStub(object);
        } catch (NoSuchObjectException e) {
            UnicastRemoteObject.exportObject(object, 0);
        }
        synchronized (created) {
            created.add(object);
        }
        if (object instanceof RemoteObjectFactoryAware) {
            ((RemoteObjectFactoryAware) object).setDestroyRunnable(destroyRunnable);
        }
        logger.internal("Created a remote %s", implClass.getName());
        // Exported, so it is sent as its stub.
        return object;
    }

    /**
     * Unexports everything and ends the JVM, after a short delay on another thread so that a remote
     * call running this can still return. Runs once.
     */
    private void destroy() {
        if (!destroying.compareAndSet(false, true)) {
            return;
        }
        Thread exit = new Thread(() -> {
            Utils.sleep(EXIT_DELAY_MSEC);
            synchronized (created) {
                for (Remote object : created) {
                    unexport(object);
                }
            }
            unexport(this);
            System.exit(0);
        }, "RemoteObjectFactory exit");
        exit.start();
    }

    private static void unexport(Remote object) {
        try {
            UnicastRemoteObject.unexportObject(object, true);
        } catch (NoSuchObjectException e) {
            // not exported any more
        }
    }

    /**
     * {@code <registryHost> <registryPort> <guid>}. Exits with 2 on wrong arguments, 1 when the
     * factory cannot be handed back, 3 when the launching JVM's registry goes away, and 0 when a
     * destroy runnable ran.
     */
    public static void main(String[] args) {
        if (args.length != 3) {
            System.err.println("Usage: " + RemoteObjectFactoryImpl.class.getName()
                    + " <rmi registry host> <rmi registry port> <guid>");
            System.exit(2);
        }
        String registryHost = args[0];
        String guid = args[2];
        try {
            int registryPort = Integer.parseInt(args[1]);
            useRegistryHost(registryHost);
            RemoteObjectFactoryImpl factory = new RemoteObjectFactoryImpl();
            Registry registry = LocateRegistry.getRegistry(registryHost, registryPort);
            RemoteObjectFactoryReceiver receiver = (RemoteObjectFactoryReceiver) registry.lookup(guid);
            receiver.receive(factory);
            logger.internal("RemoteObjectFactory %s handed back to %s:%d", guid, registryHost, registryPort);
            watch(registry);
        } catch (IOException | NotBoundException | RuntimeException e) {
            System.err.println("Cannot hand back RemoteObjectFactory " + guid + " to the registry on " + registryHost
                    + ":" + args[1] + ": " + e);
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * When the registry host is a loopback address, this JVM's objects are exported there too:
     * java.rmi.server.hostname is set to it (unless set), and server sockets listen on it only.
     */
    private static void useRegistryHost(String registryHost) throws IOException {
        InetAddress address = InetAddress.getByName(registryHost);
        if (!address.isLoopbackAddress()) {
            return;
        }
        LocalRegistry.useHost(registryHost);
        RMISocketFactory.setSocketFactory(new RMISocketFactory() {
            @Override
            public Socket createSocket(String host, int port) throws IOException {
                return new Socket(host, port);
            }

            @Override
            public ServerSocket createServerSocket(int port) throws IOException {
                return new ServerSocket(port, 50, address);
            }
        });
    }

    /**
     * Ends the JVM once the launching JVM's registry cannot be reached.
     */
    private static void watch(Registry registry) {
        Thread watcher = new Thread(() -> {
            while (true) {
                Utils.sleep(WATCH_MSEC);
                try {
                    registry.list();
                } catch (RemoteException e) {
                    System.err.println("The launching JVM's RMI registry is gone (" + e + "); exiting");
                    System.exit(3);
                }
            }
        }, "RMI registry watcher");
        watcher.setDaemon(true);
        watcher.start();
    }
}
