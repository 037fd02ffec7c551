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
 * Object model for parsing the result from a <tt>srvctl status asm -n <i>nodename</i></tt>, which returns the
 * <tt>ORACLE_SID</tt> and whether the ASM instance is started on that <tt>hostname</tt>: <blockquote>ASM instance +ASM2 is running on node node2.</blockquote>
 */

public class SrvctlAsmStatusResult {
    private String sid;

    private String host;

    /**
     * Stays false when no status line was parsed, e.g. blank stdout with a zero exit code.
     */
    private boolean isRunning;
    
    //"ASM instance +ASM2 is running on node node2."
    private static final Pattern STATUS_LINE = Pattern.compile("ASM instance (\\S+) is (\\S+) .*? node (\\S+).$");

    /**
     * Group 2 is the remainder of the line, rescanned in the loop below for further PRK codes.
     */
    protected static final Pattern ERROR_PATTERN = Pattern.compile(".*?(PRK.-\\d+)(.*)");

    private ShellResult shellResult;
    
    public SrvctlAsmStatusResult(ShellResult shellResult) {
        this.shellResult = shellResult;
        List<OracleErrorCode> errorCodes = new ArrayList<OracleErrorCode>();
        List<String> errorLines = new ArrayList<String>();

        for (String outputLine : this.shellResult.getStdOut()) {
            if (StringUtils.isBlank(outputLine)) {
                continue;
            }
            String errorLine = outputLine;
            Matcher matcher = ERROR_PATTERN.matcher(errorLine);
            while (matcher.matches()) {
                String errorCodeString = matcher.group(1);
                errorCodes.add(OracleErrorCode.fromString(errorCodeString));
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

            // Group 2 is the word after "is", so "is not running" yields "not". The unescaped dot
            // before $ takes one final character, the period in "...on node node2.", so the host
            // comes out as "node2".
            matcher = STATUS_LINE.matcher(outputLine);
            if (!matcher.matches()) {
                throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_SRVCTL_ERROR, this.shellResult.getCommandExecuted(), this.shellResult.getStdOut()));
            }
            this.sid = matcher.group(1);
            String running = matcher.group(2);
            this.host = matcher.group(3);
            if (running.equals("running")) {
                this.isRunning = true;
            }
            else if (running.equals("not")) {
                this.isRunning = false;
            }
            else {
                // Any word other than "running" or "not" is treated as unparseable output.
                throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_SRVCTL_ERROR, this.shellResult.getCommandExecuted(), this.shellResult.getStdOut()));
            }
            // Only the first status line sets the fields; later lines, error lines included, are
            // never read.
            break;//only parsing first line.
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

    public String getSid() {
        return sid;
    }
    
    public String getHost() {
        return host;
    }

    public boolean isRunning() {
        return isRunning;
    }
    
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
