package com.soltevo.common.execution;

/**
 * A {@link ShellCommand} whose argv holds a password: it runs the real argv, while its user-facing
 * and log-facing texts show **** in place of the password.
 */
public class PasswordMaskingShellCommand extends ShellCommand {

    private static final String MASK = "****";

    private final String password;

    public PasswordMaskingShellCommand(String password, String... args) {
        super(args);
        this.password = password;
    }

    @Override
    protected ShellCommand newInstance(String... argumentList) {
        return new PasswordMaskingShellCommand(password, argumentList);
    }

    @Override
    protected String mask(String text) {
        return password == null || password.isEmpty() ? text : text.replace(password, MASK);
    }
}
