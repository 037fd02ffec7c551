package com.soltevo.oracle.platform;

import com.soltevo.common.execution.ShellResult;
import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.oracle.logging.MsgKey;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class representing the result from executing a SQL*Plus command.
 *
 */
public class SQLPlusResult {
    /**
     * Only lines that start with an ORA- or SP2- code count. Group 1 holds the code alone, for
     * example "ORA-01034".
     */
    private static final Pattern ERROR_PATTERN = Pattern.compile("^((ORA-\\d+)|(SP2-\\d+)).*");
    private ShellResult shellResult;

    SQLPlusResult(ShellResult shellResult) {
        this.shellResult = shellResult;

        // A nonzero exit or any stderr output is treated as failure without scanning for codes, so
        // that exception carries no codes.
        if (this.shellResult.getExitValue() == 0 && this.shellResult.getStdErr().isEmpty()) {
            List<OracleErrorCode> errorCodes = new ArrayList<OracleErrorCode>();
            List<String> errorLines = new ArrayList<String>();

            /*
             * Even with command echoing off, the SQL*Plus output is still peppered with "SQL>" prompts, so they are
             * stripped out here before looking for error codes.
             */
            for (String line : this.shellResult.getAllOut()) {
                // For example, "SQL> ORA-01034: ORACLE not available" becomes "ORA-01034: ORACLE
                // not available".
                line = line.replaceAll("SQL>\\s*", "");

                Matcher matcher = ERROR_PATTERN.matcher(line);

                if (matcher.matches()) {
                    String errorCodeString = matcher.group(1);
                    errorCodes.add(OracleErrorCode.fromString(errorCodeString));
                    errorLines.add(line);
                }
            }

            // All error lines are gathered before throwing, so the exception lists every code
            // found. A constructed SQLPlusResult therefore always means no error lines were seen.
            if (!errorCodes.isEmpty()) {
                throw new SQLPlusOracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_SQL_PLUS_ERROR,
                        this.shellResult.getCommandExecuted().getUserFacingCommand(),
                        CollectionUtils.collectionToString(errorLines)), this.shellResult,
                        errorCodes, errorLines);
            }
        } else {
            throw new SQLPlusOracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_SQL_PLUS_ERROR,
                    this.shellResult.getCommandExecuted().getUserFacingCommand(),
                    this.shellResult.allOutAsString()), this.shellResult);
        }
    }
    
    /**
     * Get the underlying shell result from executing the SQL*Plus command.
     * @return the underlying shell result from executing the SQL*Plus command.
     */
    public ShellResult getRawShellResult() {
        return shellResult;
    }
}
