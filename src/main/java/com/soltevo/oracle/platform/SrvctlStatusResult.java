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

/**
 * Object model for parsing the result from a <tt>srvctl status database -d <i>dbname</i></tt>, which returns the
 * <tt>ORACLE_SID</tt>s and whether the database is started on that <tt>hostname</tt>: <blockquote>Instance DB1 is running on node hostA</blockquote><blockquote>Instance DB2 is running on node hostB</blockquote>
 */
public class SrvctlStatusResult {
    /**
     * One entry per status line, in output order. Empty when stdout held only blank lines and the
     * exit code was zero.
     */
    private List<RACStatusInfo> racInstances = new ArrayList<RACStatusInfo>();

    //"Instance DB1 is running on node hostA"
    private static final Pattern STATUS_LINE = Pattern.compile("Instance (\\S+) is (\\S+) .*? node (\\S+)$");

    //"PRKO-2012 : The database unique name, Test, either does not exist ..."
    //Any pattern that looks like PRKO-2012 or PRKP-1001
    protected static final Pattern ERROR_PATTERN = Pattern.compile(".*?(PRK.-\\d+)(.*)");

    private ShellResult shellResult;

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<RACStatusInfo> getRacInstances() {
        return racInstances;
    }

    public boolean containsSid(String sid) {
        return getInfoForSID(sid) != null;
    }

    /**
     * The SID must be present; check containsSid first. For an unknown SID, getInfoForSID returns
     * null and this call throws NullPointerException.
     */
    public boolean isSIDRunning(String sid) {
        return getInfoForSID(sid).isRunning;
    }

    /**
     * Linear scan with case-sensitive equals; when a SID repeats, the first entry wins. Returns
     * null when the SID is absent.
     */
    public RACStatusInfo getInfoForSID(String sid) {
        for (RACStatusInfo racInfo : racInstances) {
            if (racInfo.getSID().equals(sid)) {
                return racInfo;
            }
        }
        return null;
    }

    public SrvctlStatusResult(ShellResult shellResult) {
        this.shellResult = shellResult;
        List<OracleErrorCode> errorCodes = new ArrayList<OracleErrorCode>();
        List<String> errorLines = new ArrayList<String>();

        //Example lines:
        //PRKO-2012 : The database unique name, Test, either does not exist in the OraInventory or the OraInventory does not exist.
        //Instance PROD1 is running on node node1
        //Instance PROD2 is running on node node2
        //If the database is not running on a particular node we get the following:
        //Instance DB2 is not running on node hostA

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
            // The code list spans all lines, so lines after the first error line are neither
            // parsed nor checked for format.
            if (!errorCodes.isEmpty()) {
                continue;
            }

            RACStatusInfo racStatusInfo = new RACStatusInfo();

            // The host must be the last token. Group 2 is the word after "is", so "Instance DB2 is
            // not running on node hostA" yields "not" and host "hostA". Text after the host, such
            // as ". Instance status: Open,Readable.", fails the match.
            matcher = STATUS_LINE.matcher(outputLine);
            if (!matcher.matches()) {
                throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_SRVCTL_ERROR, this.shellResult.getCommandExecuted(), this.shellResult.getStdOut()));
            }
            String sid = matcher.group(1);
            String running = matcher.group(2);
            String host = matcher.group(3);

            racStatusInfo.sid = sid;
            racStatusInfo.host = host;
            if (running.equals("running")) {
                racStatusInfo.isRunning = true;
            }
            else if (running.equals("not")) {
                racStatusInfo.isRunning = false;
            }
            else {
                // Any word other than "running" or "not" fails the whole parse.
                throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_SRVCTL_ERROR, this.shellResult.getCommandExecuted(), this.shellResult.getStdOut()));
            }

            // Every status line is kept, so one result can hold several instances.
            racInstances.add(racStatusInfo);
        }

        // Checked before the exit code so the exception carries the parsed codes.
        if (!errorCodes.isEmpty()) {
            throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_SRVCTL_ERROR, this.shellResult.getCommandExecuted(),
                    CollectionUtils.collectionToString(errorLines)), errorCodes);
        }
        //This case catches failures not to do with the output formatting, e.g. syntax errors.
        if (shellResult.isNonZeroExitCode()) {
            throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_SRVCTL_ERROR, this.shellResult.getCommandExecuted(), shellResult.getAllOut()));
        }
    }

    public ShellResult getShellResult() {
        return shellResult;
    }

    //Simple immutable class representing the srvctl status result.
    static public class RACStatusInfo {
        protected String sid;

        protected String host;

        protected boolean isRunning;

        RACStatusInfo() {

        }

        public String getSID() {
            return sid;
        }

        public String getHost() {
            return host;
        }

        public boolean isRunning() {
            return isRunning;
        }
    }
}
