package com.soltevo.common.remote.jvm;

import com.soltevo.common.execution.ShellExecutor;

/**
 * Creates {@link JvmLauncher}s; usable as a Spring bean.
 */
public class JvmLauncherFactory {

    /**
     * A launcher running {@code <java.home>/bin/java -cp <java.class.path> ...} through the
     * executor, in its environment and as its user. A non-empty DEBUG_PORT variable in that
     * environment makes the JVM listen for a debugger on that port.
     */
    public JvmLauncher createLocalJvmLauncher(ShellExecutor executor) {
        return new LocalJvmLauncher(executor);
    }

    /**
     * A launcher running the same java command on the info's host (as its user) through ssh.
     */
    public JvmLauncher createRemoteJvmLauncher(RemoteJvmLauncherInfo info) {
        return new RemoteJvmLauncher(info);
    }
}
