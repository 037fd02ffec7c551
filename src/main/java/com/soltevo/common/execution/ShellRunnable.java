package com.soltevo.common.execution;

import java.io.File;
import java.util.List;

/**
 * A command that a {@link ShellExecutor} can start as an operating system process.
 */
public interface ShellRunnable extends Command {

    /**
     * The argv: the program followed by its arguments.
     */
    List<String> getArgumentList();

    /**
     * The argv joined into one command line.
     */
    String getCommandString();

    /**
     * The directory to run in; null means the executor's.
     */
    File getWorkingDirectory();

    /**
     * A copy running the given argv instead, keeping the working directory and any masking.
     */
    ShellRunnable transformInto(String... argumentList);
}
