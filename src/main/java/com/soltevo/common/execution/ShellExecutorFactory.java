package com.soltevo.common.execution;

/**
 * Creates {@link ShellExecutor}s that run processes on this host.
 */
public final class ShellExecutorFactory {

    private ShellExecutorFactory() {
    }

    /**
     * An executor running commands as the current user.
     */
    public static ShellExecutor createShellExecutor() {
        return new LocalShellExecutor(null);
    }

    /**
     * An executor running commands as the given user: directly when that is the current user (or
     * null), otherwise through sudo, keeping the variables set on the executor.
     */
    public static ShellExecutor createUserSwitchingShellExecutor(String osUser) {
        return new LocalShellExecutor(osUser);
    }
}
