package com.soltevo.common.remote;

import com.soltevo.common.remote.jvm.JvmLaunchCommand;
import com.soltevo.common.remote.jvm.JvmLauncher;

/**
 * What {@link RemoteObjectFactoryFactory} needs to start a {@link RemoteObjectFactory}: the
 * launcher of its JVM and the command run there. Subclasses may change the command.
 */
public class RemoteObjectFactoryRequest {

    private final JvmLauncher jvmLauncher;

    public RemoteObjectFactoryRequest(JvmLauncher jvmLauncher) {
        this.jvmLauncher = jvmLauncher;
    }

    public JvmLauncher getJvmLauncher() {
        return jvmLauncher;
    }

    /**
     * The command starting {@link RemoteObjectFactoryImpl} with exactly these arguments; the
     * factory passes the registry host, the registry port and the launch's GUID.
     */
    public JvmLaunchCommand createJvmLaunchCommand(String... args) {
        return new JvmLaunchCommand(RemoteObjectFactoryImpl.class.getName(), args);
    }
}
