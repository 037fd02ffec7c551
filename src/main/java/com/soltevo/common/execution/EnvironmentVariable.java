package com.soltevo.common.execution;

/**
 * A name and value from a {@link ShellExecutor}'s environment; an unset variable has the value "".
 */
public class EnvironmentVariable {

    private final String name;

    private final String value;

    public EnvironmentVariable(String name, String value) {
        this.name = name;
        this.value = value == null ? "" : value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
