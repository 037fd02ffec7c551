package com.soltevo.common.execution;

/**
 * A command that can be shown to a user and written to a log; the log form may hide secrets.
 */
public interface Command {

    String getUserFacingCommand();

    String getLogFacingCommand();
}
