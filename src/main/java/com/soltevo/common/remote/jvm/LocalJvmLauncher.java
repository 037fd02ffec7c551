package com.soltevo.common.remote.jvm;

import com.soltevo.common.execution.ShellCommand;
import com.soltevo.common.execution.ShellExecutor;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Launches JVMs on this host through a {@link ShellExecutor}, so that they run in its environment
 * and as its user. The java program and class path are this JVM's.
 */
class LocalJvmLauncher implements JvmLauncher {

    /**
     * When set in the executor's environment, the launched JVM listens for a debugger on this port.
     */
    static final String DEBUG_PORT = "DEBUG_PORT";

    private static final NALogger logger = NALogger.getLogger();

    private final ShellExecutor executor;

    LocalJvmLauncher(ShellExecutor executor) {
        this.executor = executor;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public JvmLaunchResult launch(JvmLaunchCommand command) {
        List<String> jvmOptions = new ArrayList<>();
        String debugPort = executor.getEnvironmentVariable(DEBUG_PORT).getValue();
        if (!StringUtils.isEmpty(debugPort)) {
            jvmOptions.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=" + debugPort);
        }
        List<String> argv = command.toArgumentList(javaProgram(), jvmOptions, System.getProperty("java.class.path"));
        logger.internal("Launching a JVM as %s: %s", executor.getUser(), command);
        return new JvmLaunchResult(executor.executeAsync(new ShellCommand(argv.toArray(new String[0]))));
    }

    /**
     * The java program of this JVM; JAVA_HOME may be unset in the executor's environment.
     */
    static String javaProgram() {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }
}
