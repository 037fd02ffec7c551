package com.soltevo.common.execution;

import java.io.File;
import java.util.List;

/**
 * Runs commands as operating system processes, with its own environment, working directory and
 * user. The program is looked up on the executor's own PATH.
 */
public interface ShellExecutor {

    /**
     * Runs the command to its end.
     */
    ShellResult execute(ShellRunnable cmd);

    /**
     * Runs the command to its end, killing it when it runs longer than the timeout.
     */
    ShellResult execute(ShellRunnable cmd, long timeoutInMsec);

    /**
     * Starts the command and returns the result of the running process.
     */
    ShellResult executeAsync(ShellRunnable cmd);

    /**
     * Starts the command and returns at once, with its standard input open for the caller.
     */
    ProcessContext executeInteractive(ShellRunnable cmd);

    void setEnvironmentVariable(EnvironmentVariable v);

    void unsetEnvironmentVariable(String name);

    /**
     * Never null: an unset variable has the value "".
     */
    EnvironmentVariable getEnvironmentVariable(String name);

    /**
     * The variables worth showing a user, such as PATH.
     */
    List<EnvironmentVariable> getUserRelevantEnvironmentVariables();

    /**
     * The directory commands run in; null means the directory of this JVM.
     */
    File getWorkingDirectory();

    void setWorkingDirectory(File dir);

    /**
     * The operating system user the commands run as.
     */
    String getUser();
}
