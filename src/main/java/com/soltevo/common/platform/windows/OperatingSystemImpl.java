package com.soltevo.common.platform.windows;

import com.soltevo.common.execution.ShellCommand;
import com.soltevo.common.execution.ShellExecutorFactory;
import com.soltevo.common.execution.ShellResult;
import com.soltevo.common.platform.OperatingSystem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Windows: adds its services and registry, read through the sc and reg programs.
 */
public class OperatingSystemImpl extends OperatingSystem {

    /**
     * The state line of sc query, such as "        STATE              : 4  RUNNING". Only the
     * number and name are matched, as the label is translated on some systems.
     */
    private static final Pattern STATE_PATTERN = Pattern.compile(":\\s*\\d+\\s+([A-Z_]+)\\s*$");

    @Override
    public boolean isWindows() {
        return true;
    }

    @Override
    public String getPlatform() {
        return "windows";
    }

    @Override
    public String getLibraryEnvironmentName() {
        return "PATH";
    }

    /**
     * The state of the service, read by running sc query.
     *
     * @throws IllegalStateException if sc reports no state, such as for an unknown service
     */
    public ServiceState getServiceState(String serviceName) {
        ShellResult result = ShellExecutorFactory.createShellExecutor().execute(
                new ShellCommand("sc", "query", serviceName));
        for (String line : result.getStdOut()) {
            Matcher matcher = STATE_PATTERN.matcher(line);
            if (matcher.find()) {
                for (ServiceState state : ServiceState.values()) {
                    if (state.name().equals(matcher.group(1))) {
                        return state;
                    }
                }
            }
        }
        throw new IllegalStateException("Cannot read the state of service " + serviceName + ": " + result);
    }

    public WindowsRegistry getWindowsRegistry() {
        return new WindowsRegistry(ShellExecutorFactory.createShellExecutor());
    }
}
