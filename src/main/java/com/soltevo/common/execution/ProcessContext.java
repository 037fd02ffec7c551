package com.soltevo.common.execution;

/**
 * A started process together with the command it runs.
 */
public class ProcessContext {

    private final Process process;

    private final ShellRunnable command;

    ProcessContext(Process process, ShellRunnable command) {
        this.process = process;
        this.command = command;
    }

    /**
     * The process; write to its output stream to feed its standard input.
     */
    public Process getProcess() {
        return process;
    }

    ShellRunnable getCommand() {
        return command;
    }
}
