package com.soltevo.oracle.platform.asmlib;

import com.soltevo.common.execution.ShellResult;
import com.soltevo.common.logging.MessageBundle;
import com.soltevo.oracle.logging.MsgKey;

/**
 * This class represents results from ASMLib, including any error messages
 * it may have found.
 */
class ASMLibResult {
    /**
     * This shell result contains the raw output from executing ASMLib.
     */
    private ShellResult rawShellResult;

    /**
     * Creates an ASMLib result, which checks for the existence of errors in
     * the shell result.
     *
     * @param shellResult is required, and will be parsed to determine if the
     *                    command was successful or not.
     */
    public ASMLibResult(ShellResult shellResult) {
        rawShellResult = shellResult;

        // If we saw any errors in the result, throw an exception
        boolean foundError = false;
        // Any stderr output counts as failure. The exit code is not consulted here.
        if (!rawShellResult.getStdErr().isEmpty()) {
            foundError = true;
        }
        for (String line : rawShellResult.getStdOut()) {
            // Lines are trimmed first, so a status such as "Writing disk header: [FAILED]  " still
            // counts as an error.
            if (line.trim().endsWith("[FAILED]")) {
                foundError = true;
            }
        }
        if (foundError) {
            // Throwing from the constructor means a failed run never yields an ASMLibResult.
            // Callers only ever hold results that passed both checks.
            throw new ASMLibException(MessageBundle.localizeMessage(MsgKey.ASMLIB_COMMAND_ERROR, rawShellResult.getCommandExecuted().getUserFacingCommand(), shellResult));
        }
    }

    /**
     * @return the shell result, this is the output of executing an asmlib command.
     */
    ShellResult getRawShellResult() {
        return rawShellResult;
    }

    /**
     * @return true if there's no output, otherwise false.
     */
    boolean isEmpty() {
        // Only stdout is considered. stderr is always empty here, since any stderr output made the
        // constructor throw.
        return rawShellResult.getStdOut().size() == 0;
    }

    /**
     * @return this class's toString is just the ShellResult's toString, for
     * clarity in troubleshooting errors in ASMLib.
     */
    public String toString() {
        return rawShellResult.toString();
    }
}
