package com.soltevo.common.execution;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A program and its arguments, built up in order.
 */
public class ShellCommand implements ShellRunnable {

    private final List<String> arguments = new ArrayList<>();

    private File workingDirectory;

    public ShellCommand(String... args) {
        append(args);
    }

    /**
     * Adds arguments at the end.
     */
    public void append(String... args) {
        arguments.addAll(Arrays.asList(args));
    }

    @Override
    public List<String> getArgumentList() {
        return Collections.unmodifiableList(arguments);
    }

    @Override
    public String getCommandString() {
        return String.join(" ", arguments);
    }

    @Override
    public File getWorkingDirectory() {
        return workingDirectory;
    }

    @Override
    public String getUserFacingCommand() {
        return mask(getCommandString());
    }

    @Override
    public String getLogFacingCommand() {
        return mask(getCommandString());
    }

    @Override
    public ShellRunnable transformInto(String... argumentList) {
        ShellCommand copy = newInstance(argumentList);
        copy.workingDirectory = workingDirectory;
        return copy;
    }

    /**
     * A command of this class with the given argv; subclasses return their own kind.
     */
    protected ShellCommand newInstance(String... argumentList) {
        return new ShellCommand(argumentList);
    }

    /**
     * Hides secrets in a text shown to users or logs; this class hides nothing.
     */
    protected String mask(String text) {
        return text;
    }

    @Override
    public String toString() {
        return getUserFacingCommand();
    }
}
