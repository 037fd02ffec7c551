package com.soltevo.common.remote;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.remote.jvm.JvmLaunchCommand;
import com.soltevo.common.remote.jvm.JvmLaunchResult;
import com.soltevo.common.util.GUID;
import com.soltevo.common.util.Utils;

import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Launches JVMs running a {@link RemoteObjectFactory} and returns their stubs; usable as a Spring
 * bean. The launched JVM finds this JVM through an RMI registry on the registry host (127.0.0.1
 * unless set otherwise), which this class creates on first use and shares.
 */
public class RemoteObjectFactoryFactory {

    public static final String DEFAULT_REGISTRY_HOST = "127.0.0.1";

    public static final long DEFAULT_LAUNCH_TIMEOUT_MSEC = 60_000;

    private static final NALogger logger = NALogger.getLogger();

    private static final long POLL_MSEC = 100;

    private String registryHost = DEFAULT_REGISTRY_HOST;

    private int registryPort;

    private long launchTimeoutMsec = DEFAULT_LAUNCH_TIMEOUT_MSEC;

    /**
     * The address the registry and the hand-back listen on, and that launched JVMs connect to;
     * it must be an address of this host reachable from them.
     */
    public void setRegistryHost(String registryHost) {
        this.registryHost = registryHost;
    }

    /**
     * The registry port; 0 (the default) takes any free port.
     */
    public void setRegistryPort(int registryPort) {
        this.registryPort = registryPort;
    }

    /**
     * How long a launched JVM may take to hand back its factory.
     */
    public void setLaunchTimeoutMsec(long launchTimeoutMsec) {
        this.launchTimeoutMsec = launchTimeoutMsec;
    }

    /**
     * Launches the request's JVM with {@code request.createJvmLaunchCommand(registryHost,
     * registryPort, guid)} and waits until it hands back its factory under the GUID.
     *
     * @throws RemoteException if the registry cannot be set up, or the JVM ends or times out before
     *         handing back its factory (the message then holds its output)
     */
    public RemoteObjectFactory createRemoteObjectFactory(RemoteObjectFactoryRequest request) throws RemoteException {
        LocalRegistry registry = LocalRegistry.obtain(registryHost, registryPort);
        GUID guid = new GUID();
        Receiver receiver = new Receiver();
        RemoteObjectFactoryReceiver receiverStub = (RemoteObjectFactoryReceiver) registry.export(receiver);
        try {
            registry.getRegistry().rebind(guid.toString(), receiverStub);
            try {
                JvmLaunchCommand command = request.createJvmLaunchCommand(registry.getHost(),
                        "" + registry.getPort(), guid.toString());
                JvmLaunchResult launch = request.getJvmLauncher().launch(command);
                RemoteObjectFactory factory = await(receiver, launch);
                logger.internal("RemoteObjectFactory %s handed back by %s", guid, command);
                return factory;
            } finally {
                unbind(registry, guid);
            }
        } finally {
            unexport(receiver);
        }
    }

    private RemoteObjectFactory await(Receiver receiver, JvmLaunchResult launch) throws RemoteException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(launchTimeoutMsec);
        try {
            while (true) {
                RemoteObjectFactory factory = receiver.factories.poll(POLL_MSEC, TimeUnit.MILLISECONDS);
                if (factory != null) {
                    return factory;
                }
                if (!launch.isRunning()) {
                    factory = receiver.factories.poll();
                    if (factory != null) {
                        return factory;
                    }
                    throw new RemoteException("The launched JVM ended before handing back its RemoteObjectFactory: "
                            + launch);
                }
                if (System.nanoTime() - deadline >= 0) {
                    launch.destroy();
                    throw new RemoteException("The launched JVM did not hand back its RemoteObjectFactory within "
                            + launchTimeoutMsec + " ms and was stopped: " + launch);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            launch.destroy();
            throw new RemoteException("Interrupted while waiting for the launched JVM, which was stopped: " + launch);
        }
    }

    private static void unbind(LocalRegistry registry, GUID guid) {
        try {
            registry.getRegistry().unbind(guid.toString());
        } catch (NotBoundException | RemoteException e) {
            logger.internal("Cannot unbind " + guid, e);
        }
    }

    /**
     * Unexports the receiver, letting a hand-back call in progress return first.
     */
    private static void unexport(Receiver receiver) {
        try {
            for (int i = 0; i < 20; i++) {
                if (UnicastRemoteObject.unexportObject(receiver, false)) {
                    return;
                }
                Utils.sleep(50);
            }
            UnicastRemoteObject.unexportObject(receiver, true);
        } catch (NoSuchObjectException e) {
            // not exported any more
        }
    }

    /**
     * Takes the factory handed back by the launched JVM.
     */
    private static final class Receiver implements RemoteObjectFactoryReceiver {

        private final BlockingQueue<RemoteObjectFactory> factories = new ArrayBlockingQueue<>(1);

        @Override
        public void receive(RemoteObjectFactory factory) throws RemoteException {
            if (!factories.offer(factory)) {
                throw new RemoteException("A RemoteObjectFactory was handed back already");
            }
        }
    }
}
