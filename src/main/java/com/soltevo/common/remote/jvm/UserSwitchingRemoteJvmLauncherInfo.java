package com.soltevo.common.remote.jvm;

/**
 * A remote launch that runs the JVM as the given user on the host.
 */
public class UserSwitchingRemoteJvmLauncherInfo extends RemoteJvmLauncherInfo {

    private final String user;

    public UserSwitchingRemoteJvmLauncherInfo(String host, String user) {
        super(host);
        this.user = user;
    }

    @Override
    public String getUser() {
        return user;
    }
}
