package com.soltevo.common.remote.jvm;

import com.soltevo.common.execution.ShellCommand;
import com.soltevo.common.execution.ShellExecutor;
import com.soltevo.common.execution.ShellExecutorFactory;
import com.soltevo.common.logging.NALogger;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Launches JVMs on another host through {@code ssh [user@]host <command>}. The other host must
 * have the java program and the class path at the same places as this host.
 */
class RemoteJvmLauncher implements JvmLauncher {

    private static final NALogger logger = NALogger.getLogger();

    private final RemoteJvmLauncherInfo info;

    RemoteJvmLauncher(RemoteJvmLauncherInfo info) {
        this.info = info;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public JvmLaunchResult launch(JvmLaunchCommand command) {
        List<String> argv = command.toArgumentList(LocalJvmLauncher.javaProgram(), Collections.emptyList(),
                System.getProperty("java.class.path"));
        // ssh joins its arguments into one line for the remote shell, so each is quoted for it.
        String remoteCommand = argv.stream().map(RemoteJvmLauncher::quote).collect(Collectors.joining(" "));
        String destination = info.getUser() == null ? info.getHost() : info.getUser() + "@" + info.getHost();
        logger.internal("Launching a JVM on %s: %s", destination, command);
        ShellExecutor executor = ShellExecutorFactory.createShellExecutor();
        ShellCommand ssh = new ShellCommand("ssh", "-o", "BatchMode=yes", destination, remoteCommand);
        return new JvmLaunchResult(executor.executeAsync(ssh));
    }

    /**
     * The argument in single quotes for a POSIX shell.
     */
    private static String quote(String argument) {
        return "'" + argument.replace("'", "'\\''") + "'";
    }
}
