package com.soltevo.common.execution;

import java.io.File;
import java.util.List;

/**
 * A shell program (such as sqlplus or rman) together with the command fed to it on standard input.
 * It runs the shell's argv; its user-facing and log-facing texts also show the stacked command.
 */
public class StackedShellCommand implements ShellRunnable {

    private final ShellRunnable shell;

    private final Command stacked;

    public StackedShellCommand(ShellRunnable shell, Command stacked) {
        this.shell = shell;
        this.stacked = stacked;
    }

    @Override
    public List<String> getArgumentList() {
        return shell.getArgumentList();
    }

    @Override
    public String getCommandString() {
        return shell.getCommandString();
    }

    @Override
    public File getWorkingDirectory() {
        return shell.getWorkingDirectory();
    }

    @Override
    public ShellRunnable transformInto(String... argumentList) {
        return new StackedShellCommand(shell.transformInto(argumentList), stacked);
    }

    @Override
    public String getUserFacingCommand() {
        return shell.getUserFacingCommand() + " < " + stacked.getUserFacingCommand();
    }

    @Override
    public String getLogFacingCommand() {
        return shell.getLogFacingCommand() + " < " + stacked.getLogFacingCommand();
    }

    @Override
    public String toString() {
        return getUserFacingCommand();
    }
}
