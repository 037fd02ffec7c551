package com.soltevo.common.remote.jvm;

/**
 * Starts a Java main class in a new JVM, on this host or on another one. Instances come from
 * {@link JvmLauncherFactory}.
 */
public interface JvmLauncher {

    /**
     * True when the JVM is started on another host (or as another user there) rather than through
     * a local executor.
     */
    boolean isRemote();

    /**
     * Starts the JVM and returns at once, while it runs.
     *
     * @throws java.io.UncheckedIOException if the process cannot be started
     */
    JvmLaunchResult launch(JvmLaunchCommand command);
}
