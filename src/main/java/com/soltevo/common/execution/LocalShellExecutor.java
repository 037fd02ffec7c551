package com.soltevo.common.execution;

import com.soltevo.common.logging.NALogger;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * The {@link ShellExecutor} of this host. It runs a command directly when it runs as the current
 * user, and through {@code sudo -n -E -u <user> -- env NAME=value... program} otherwise.
 */
class LocalShellExecutor implements ShellExecutor {

    private static final NALogger logger = NALogger.getLogger();

    private static final String PATH = "PATH";

    private static final boolean WINDOWS = File.separatorChar == '\\';

    /**
     * Starts as this JVM's environment; names ignore case on Windows, as there.
     */
    private final Map<String, String> environment = WINDOWS ? new TreeMap<>(String.CASE_INSENSITIVE_ORDER)
            : new HashMap<>();

    /**
     * The variables set through this executor. sudo drops LD_*, LIBPATH and SHLIB_PATH even with
     * -E, and may replace PATH by its secure_path, so these are passed again through env.
     */
    private final Set<String> setNames = new LinkedHashSet<>();

    private final String user;

    private final boolean switchUser;

    private File workingDirectory;

    /**
     * @param osUser the user to run as; null means the current user
     */
    LocalShellExecutor(String osUser) {
        environment.putAll(System.getenv());
        String currentUser = System.getProperty("user.name");
        switchUser = osUser != null && !osUser.equals(currentUser);
        user = switchUser ? osUser : currentUser;
    }

    @Override
    public ShellResult execute(ShellRunnable cmd) {
        ShellResult result = executeAsync(cmd);
        result.waitFor();
        return result;
    }

    @Override
    public ShellResult execute(ShellRunnable cmd, long timeoutInMsec) {
        ProcessContext processContext = startWithoutInput(cmd);
        ShellResult result = new ShellResult(processContext);
        Process process = processContext.getProcess();
        try {
            if (!process.waitFor(timeoutInMsec, TimeUnit.MILLISECONDS)) {
                logger.internal("Killing after %d ms: %s", timeoutInMsec, cmd.getLogFacingCommand());
                result.destroy();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result.destroy();
        }
        result.waitFor();
        return result;
    }

    @Override
    public ShellResult executeAsync(ShellRunnable cmd) {
        return new ShellResult(startWithoutInput(cmd));
    }

    /**
     * Starts the command with its input closed, so a program reading its input sees the end at once.
     */
    private ProcessContext startWithoutInput(ShellRunnable cmd) {
        ProcessContext processContext = executeInteractive(cmd);
        try {
            processContext.getProcess().getOutputStream().close();
        } catch (IOException e) {
            logger.internal("Cannot close the input of " + cmd.getLogFacingCommand(), e);
        }
        return processContext;
    }

    @Override
    public synchronized ProcessContext executeInteractive(ShellRunnable cmd) {
        ShellRunnable actual = prepare(cmd);
        ProcessBuilder builder = new ProcessBuilder(actual.getArgumentList());
        builder.environment().clear();
        builder.environment().putAll(environment);
        builder.directory(actual.getWorkingDirectory() != null ? actual.getWorkingDirectory() : workingDirectory);
        logger.internal("Running as %s in %s: %s", user, builder.directory(), actual.getLogFacingCommand());
        try {
            return new ProcessContext(builder.start(), cmd);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot run " + cmd.getUserFacingCommand() + ": " + e.getMessage(), e);
        }
    }

    /**
     * The command with its program resolved on this executor's PATH and, when switching user,
     * wrapped in sudo.
     */
    private ShellRunnable prepare(ShellRunnable cmd) {
        List<String> argv = new ArrayList<>(cmd.getArgumentList());
        if (argv.isEmpty()) {
            throw new IllegalArgumentException("Empty command");
        }
        argv.set(0, resolve(argv.get(0)));
        if (switchUser) {
            List<String> wrapped = new ArrayList<>(Arrays.asList(resolve("sudo"), "-n", "-E", "-u", user, "--"));
            if (!setNames.isEmpty()) {
                wrapped.add(resolve("env"));
                for (String name : setNames) {
                    wrapped.add(name + "=" + environment.get(name));
                }
            }
            wrapped.addAll(argv);
            argv = wrapped;
        }
        return cmd.transformInto(argv.toArray(new String[0]));
    }

    /**
     * The absolute path of the program found first on this executor's PATH, or the name unchanged
     * when it holds a directory or is not found.
     */
    private String resolve(String program) {
        if (program.indexOf('/') >= 0 || (WINDOWS && program.indexOf('\\') >= 0)) {
            return program;
        }
        for (String directory : getEnvironmentVariable(PATH).getValue().split(File.pathSeparator)) {
            if (directory.isEmpty()) {
                continue;
            }
            for (String name : candidateNames(program)) {
                File candidate = new File(directory, name);
                if (candidate.isFile() && candidate.canExecute()) {
                    return candidate.getAbsolutePath();
                }
            }
        }
        return program;
    }

    /**
     * The file names a program may have: on Windows with each extension of PATHEXT.
     */
    private List<String> candidateNames(String program) {
        List<String> names = new ArrayList<>();
        if (!WINDOWS || program.contains(".")) {
            names.add(program);
        }
        if (WINDOWS) {
            for (String extension : getEnvironmentVariable("PATHEXT").getValue().split(";")) {
                if (!extension.isEmpty()) {
                    names.add(program + extension);
                }
            }
        }
        return names;
    }

    @Override
    public synchronized void setEnvironmentVariable(EnvironmentVariable v) {
        environment.put(v.getName(), v.getValue());
        setNames.add(v.getName());
    }

    @Override
    public synchronized void unsetEnvironmentVariable(String name) {
        environment.remove(name);
        setNames.remove(name);
    }

    @Override
    public synchronized EnvironmentVariable getEnvironmentVariable(String name) {
        return new EnvironmentVariable(name, environment.get(name));
    }

    @Override
    public List<EnvironmentVariable> getUserRelevantEnvironmentVariables() {
        List<EnvironmentVariable> variables = new ArrayList<>();
        variables.add(getEnvironmentVariable(PATH));
        return variables;
    }

    @Override
    public File getWorkingDirectory() {
        return workingDirectory;
    }

    @Override
    public void setWorkingDirectory(File dir) {
        this.workingDirectory = dir;
    }

    @Override
    public String getUser() {
        return user;
    }
}
