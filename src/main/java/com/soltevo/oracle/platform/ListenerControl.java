/*
 * Runs lsnrctl through the supplied OracleShellExecutor and hands its output to a result parser;
 * status is the only public operation. run can reject a command on a nonzero exit or any stderr
 * output, but status turns that check off. Errors in status output are therefore detected only by
 * LsnrctlStatusResult, which throws LsnrctlException when it finds coded error lines.
 */
package com.soltevo.oracle.platform;

import com.soltevo.common.execution.ShellCommand;
import com.soltevo.common.execution.ShellResult;
import com.soltevo.common.logging.MessageBundle;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.logging.MsgKey;

/**
 * Implementation of Oracles listener control.
 */
public class ListenerControl
{
    private OracleShellExecutor oracleShellExecutor;

    public ListenerControl(OracleShellExecutor oracleShellExecutor)
    {
        this.oracleShellExecutor = oracleShellExecutor;
    }

    /**
     * Test the listener status.
     * 
     * @param listenerName LISTENER name
     * @return LsnrctlStatusResult
     */
    public LsnrctlStatusResult status(String listenerName)
    {
        // The listener name is passed as its own argument after "status". Passing true means run
        // always returns the ShellResult here.
        return new LsnrctlStatusResult(run(new ShellCommand("lsnrctl", "status", listenerName), true));
    }

    private ShellResult run(ShellCommand shellCommand, boolean allowNonZeroExitCode)
    {
        ShellResult shellResult = oracleShellExecutor.execute(shellCommand);
        // When this check is on, even a zero exit with any stderr text is treated as failure, and
        // the message includes all output.
        if (!allowNonZeroExitCode && (shellResult.isNonZeroExitCode() || !shellResult.getStdErr().isEmpty()))
        {
            throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_LSNRCTL_ERROR,
                    shellCommand.getUserFacingCommand(), shellResult.getAllOut()));
        }
        return shellResult;
    }

}
