package com.soltevo.common.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

/**
 * Opens RMI server sockets on one address only, and remembers the port of the last one. Instances
 * are equal only to themselves, so each listens on its own port(s).
 */
final class BoundServerSocketFactory implements RMIServerSocketFactory {

    private final InetAddress address;

    private volatile int lastPort;

    BoundServerSocketFactory(InetAddress address) {
        this.address = address;
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        ServerSocket socket = new ServerSocket(port, 50, address);
        lastPort = socket.getLocalPort();
        return socket;
    }

    /**
     * The port of the last socket opened, or 0 if none.
     */
    int getLastPort() {
        return lastPort;
    }
}
