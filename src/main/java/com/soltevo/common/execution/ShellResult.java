package com.soltevo.common.execution;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The output and exit value of a process. Two background threads read its standard output and
 * error while it runs: each line is kept and passed to the {@link ProcessListener}. A last line
 * without a newline, such as a prompt waiting for input, is delivered once the stream has been
 * silent for 200 ms or has ended; bytes arriving after that start a new line.
 */
public class ShellResult {

    /**
     * A listener that ignores every line.
     */
    public static final ProcessListener NULL_LISTENER = new ProcessListener() {
        @Override
        public void handleStdOut(ProcessContext processContext, String line) {
        }

        @Override
        public void handleStdErr(ProcessContext processContext, String line) {
        }
    };

    private static final NALogger logger = NALogger.getLogger();

    /**
     * How long a stream must stay silent before a pending partial line is delivered.
     */
    private static final long PAUSE_MSEC = 200;

    /**
     * How long {@link #destroy()} waits after asking the processes to end before killing them.
     */
    private static final long KILL_GRACE_MSEC = 2000;

    private final ProcessContext processContext;

    private final ProcessListener listener;

    /**
     * Also the lock guarding all three lists.
     */
    private final List<String> allOut = new ArrayList<>();

    private final List<String> stdOut = new ArrayList<>();

    private final List<String> stdErr = new ArrayList<>();

    private final Thread stdOutReader;

    private final Thread stdErrReader;

    public ShellResult(ProcessContext processContext) {
        this(processContext, NULL_LISTENER);
    }

    /**
     * Starts reading the process output and returns at once.
     */
    public ShellResult(ProcessContext processContext, ProcessListener listener) {
        this.processContext = processContext;
        this.listener = listener == null ? NULL_LISTENER : listener;
        Process process = processContext.getProcess();
        stdOutReader = startReader(process.getInputStream(), false);
        stdErrReader = startReader(process.getErrorStream(), true);
    }

    private Thread startReader(InputStream in, boolean isStdErr) {
        String name = (isStdErr ? "stderr" : "stdout") + " of process " + processContext.getProcess().pid();
        Thread thread = new Thread(() -> read(in, isStdErr), name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void read(InputStream in, boolean isStdErr) {
        StringBuilder pending = new StringBuilder();
        char[] buffer = new char[8192];
        try (Reader reader = new InputStreamReader(in, Charset.defaultCharset())) {
            while (true) {
                if (pending.length() > 0 && !awaitInput(reader)) {
                    deliver(pending, isStdErr);
                }
                int count = reader.read(buffer);
                if (count < 0) {
                    break;
                }
                for (int i = 0; i < count; i++) {
                    if (buffer[i] != '\n') {
                        pending.append(buffer[i]);
                        continue;
                    }
                    int length = pending.length();
                    if (length > 0 && pending.charAt(length - 1) == '\r') {
                        pending.setLength(length - 1);
                    }
                    deliver(pending, isStdErr);
                }
            }
        } catch (IOException e) {
            logger.internal("Cannot read the " + Thread.currentThread().getName(), e);
        }
        if (pending.length() > 0) {
            deliver(pending, isStdErr);
        }
    }

    /**
     * Waits up to PAUSE_MSEC for input; false when the stream stays silent (or has ended).
     */
    private static boolean awaitInput(Reader reader) throws IOException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(PAUSE_MSEC);
        while (!reader.ready()) {
            if (System.nanoTime() - deadline >= 0) {
                return false;
            }
            Utils.sleep(10);
        }
        return true;
    }

    /**
     * Keeps the line, passes it to the listener and empties the buffer.
     */
    private void deliver(StringBuilder pending, boolean isStdErr) {
        String line = pending.toString();
        pending.setLength(0);
        synchronized (allOut) {
            (isStdErr ? stdErr : stdOut).add(line);
            allOut.add(line);
        }
        try {
            if (isStdErr) {
                listener.handleStdErr(processContext, line);
            } else {
                listener.handleStdOut(processContext, line);
            }
        } catch (RuntimeException e) {
            // The reader goes on, so the process is never blocked on a full pipe.
            logger.internal("The process listener failed on the line: " + line, e);
        }
    }

    /**
     * Waits for the process to end and its output to be read. An interrupt ends the wait early and
     * is kept on the thread.
     */
    public void waitFor() {
        try {
            processContext.getProcess().waitFor();
            stdOutReader.join();
            stdErrReader.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Ends the process and its descendants: asks first, then kills those still running after
     * KILL_GRACE_MSEC.
     */
    public void destroy() {
        Process process = processContext.getProcess();
        List<ProcessHandle> descendants = process.descendants().collect(Collectors.toList());
        descendants.forEach(ProcessHandle::destroy);
        process.destroy();
        try {
            process.waitFor(KILL_GRACE_MSEC, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        descendants.stream().filter(ProcessHandle::isAlive).forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }

    /**
     * The exit value, waiting for the process to end.
     */
    public int getExitValue() {
        waitFor();
        return processContext.getProcess().exitValue();
    }

    public boolean isNonZeroExitCode() {
        return getExitValue() != 0;
    }

    /**
     * The standard output lines read so far.
     */
    public List<String> getStdOut() {
        synchronized (allOut) {
            return new ArrayList<>(stdOut);
        }
    }

    /**
     * The standard error lines read so far.
     */
    public List<String> getStdErr() {
        synchronized (allOut) {
            return new ArrayList<>(stdErr);
        }
    }

    /**
     * The standard output and error lines read so far, in the order they were read.
     */
    public List<String> getAllOut() {
        synchronized (allOut) {
            return new ArrayList<>(allOut);
        }
    }

    public String stdErrAsString() {
        return String.join("\n", getStdErr());
    }

    public String allOutAsString() {
        return String.join("\n", getAllOut());
    }

    /**
     * The command as the caller gave it to the executor.
     */
    public ShellRunnable getCommandExecuted() {
        return processContext.getCommand();
    }

    /**
     * The command, its exit value (if it has ended) and all output.
     */
    @Override
    public String toString() {
        Process process = processContext.getProcess();
        StringBuilder text = new StringBuilder(getCommandExecuted().getUserFacingCommand());
        text.append(process.isAlive() ? " (running)" : " (exit value " + process.exitValue() + ")");
        for (String line : getAllOut()) {
            text.append('\n').append(line);
        }
        return text.toString();
    }
}
