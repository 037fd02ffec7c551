package com.soltevo.common.execution;

/**
 * Receives each line a process writes, while it runs, on the thread that reads that stream. A
 * final line without a newline (such as a prompt) is delivered too, once output pauses.
 */
public interface ProcessListener {

    void handleStdOut(ProcessContext processContext, String line);

    void handleStdErr(ProcessContext processContext, String line);
}
