package com.soltevo.oracle.platform;

import com.soltevo.common.execution.ShellResult;
import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.StringUtils;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.logging.MsgKey;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Object model for parsing the result from a <tt>srvctl config asm -n <i>nodename</i></tt>, which returns the
 * <tt>ORACLE_SID</tt> and <tt>ORACLE_HOME</tt>: <blockquote>+ASM2 /opt/app/11.2.0/grid</blockquote>
 */

public class SrvctlAsmConfigResult {
    private String sid;

    private String oracleHome;

    /**
     * Needs exactly two non-space tokens split by one space, e.g. "+ASM2 /opt/app/11.2.0/grid"
     * gives SID "+ASM2" and home "/opt/app/11.2.0/grid". Leading or doubled spaces fail the match.
     */
    private static final Pattern STATUS_LINE = Pattern.compile("(\\S+) (\\S+)$");

    /**
     * Used with matches(), so group 1 is the first PRK code and group 2 the rest of the line, e.g.
     * "PRKO-2012" and " : The database...".
     */
    protected static final Pattern ERROR_PATTERN = Pattern.compile(".*?(PRK.-\\d+)(.*)");

    private ShellResult shellResult;
    
    public SrvctlAsmConfigResult(ShellResult shellResult) {
        this.shellResult = shellResult;
        List<OracleErrorCode> errorCodes = new ArrayList<OracleErrorCode>();
        List<String> errorLines = new ArrayList<String>();
        
        //Example line:
        //+ASM2 /opt/app/11.2.0/grid

        for (String outputLine : this.shellResult.getStdOut()) {
            if (StringUtils.isBlank(outputLine)) {
                continue;
            }
            String errorLine = outputLine;
            Matcher matcher = ERROR_PATTERN.matcher(errorLine);
            while (matcher.matches()) {
                String errorCodeString = matcher.group(1);
                errorCodes.add(OracleErrorCode.fromString(errorCodeString));
                // The same output line is added once per code found on it.
                errorLines.add(outputLine);
                //Looping because it is possible for more than one error code on a line.
                //If the string has two errors in it, they are flushed out one at a time.
                errorLine = matcher.group(2);
                matcher = ERROR_PATTERN.matcher(errorLine);
            }
            // The code list spans all lines, so after the first error line every later line is
            // skipped unparsed.
            if (!errorCodes.isEmpty()) {
                continue;
            }
            
            matcher = STATUS_LINE.matcher(outputLine);
            if (!matcher.matches()) {
                // The first non-blank line that is neither an error nor a status line fails the
                // whole parse, quoting all of stdout.
                throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_SRVCTL_ERROR, this.shellResult.getCommandExecuted(), this.shellResult.getStdOut()));
            }
            this.sid = matcher.group(1);
            this.oracleHome = matcher.group(2);
            // Later lines, error lines included, are never read.
            break;//Only processing first line for now.
        }
        
        // Checked before the exit code so the exception carries the parsed codes.
        if (!errorCodes.isEmpty()) {
            throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_SRVCTL_ERROR,
                    this.shellResult.getCommandExecuted(), CollectionUtils.collectionToString(errorLines)), errorCodes);
        }
        //This case catches failures not to do with the output formatting, e.g. syntax errors.
        if (shellResult.isNonZeroExitCode()) {
            throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_SRVCTL_ERROR,
                    this.shellResult.getCommandExecuted(), shellResult.getAllOut()));
        }
    }

    public ShellResult getShellResult() {
        return shellResult;
    }

    /**
     * Null when no status line was parsed, e.g. blank stdout with a zero exit code.
     */
    public String getSid() {
        return sid;
    }
    
    public String getOracleHome() {
        return oracleHome;
    }
    
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
