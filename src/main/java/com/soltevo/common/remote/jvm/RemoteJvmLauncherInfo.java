package com.soltevo.common.remote.jvm;

/**
 * Where a remote {@link JvmLauncher} starts its JVMs: the host, reached over ssh as the user
 * running this JVM.
 */
public class RemoteJvmLauncherInfo {

    private final String host;

    public RemoteJvmLauncherInfo(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    /**
     * The user to log in as on the host; null means the ssh default.
     */
    public String getUser() {
        return null;
    }

    @Override
    public String toString() {
        return getUser() == null ? host : getUser() + "@" + host;
    }
}
