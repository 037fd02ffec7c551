package com.soltevo.common.remote.jvm;

import com.soltevo.common.execution.ShellResult;

/**
 * A launched JVM. Its standard output and error are read while it runs, so it never blocks on a
 * full pipe; the lines read so far can be fetched at any time.
 */
public class JvmLaunchResult {

    private final ShellResult shellResult;

    /**
     * Null until the process has ended and all of its output has been read.
     */
    private volatile Integer exitValue;

    JvmLaunchResult(ShellResult shellResult) {
        this.shellResult = shellResult;
        Thread watcher = new Thread(this::awaitEnd, "launched JVM watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    private void awaitEnd() {
        shellResult.waitFor();
        exitValue = shellResult.getExitValue();
    }

    /**
     * True until the process has ended and its output has been read completely.
     */
    public boolean isRunning() {
        return exitValue == null;
    }

    /**
     * The exit value, or null while the JVM runs.
     */
    public Integer getExitValue() {
        return exitValue;
    }

    /**
     * The standard output lines read so far.
     */
    public Iterable<String> getStdOut() {
        return shellResult.getStdOut();
    }

    /**
     * The standard error lines read so far.
     */
    public Iterable<String> getStdErr() {
        return shellResult.getStdErr();
    }

    /**
     * Ends the process (and its descendants) if it still runs.
     */
    public void destroy() {
        shellResult.destroy();
    }

    /**
     * The command, whether it runs or its exit value, and all output read so far.
     */
    @Override
    public String toString() {
        return shellResult.toString();
    }
}
