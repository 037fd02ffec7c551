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
 * Object model for parsing the result from a <tt>srvctl config database</tt>, where each output line holds
 * the <tt>hostname</tt>, the <tt>ORACLE_SID</tt> and the <tt>ORACLE_HOME</tt>, separated by single spaces.
 */
public class SrvctlConfigResult {
    private List<RACConfigInfo> racInstances = new ArrayList<RACConfigInfo>();

    /**
     * Three tokens split by single spaces, in the order host, SID, home. Any other token count or
     * spacing fails the match.
     */
    private static final Pattern STATUS_LINE = Pattern.compile("(\\S+) (\\S+) (\\S+)$");

    protected static final Pattern ERROR_PATTERN = Pattern.compile(".*?(PRK.-\\d+)(.*)");

    private ShellResult shellResult;

    /**
     * Returns the internal list itself, with one entry per parsed line in output order.
     */
    public List<RACConfigInfo> getRacInstances() {
        return racInstances;
    }

    public boolean containsSid(String sid) {
        return getInfoForSID(sid) != null;
    }

    /**
     * Linear scan with case-sensitive equals; when a SID repeats, the first entry wins. Returns
     * null when the SID is absent.
     */
    public RACConfigInfo getInfoForSID(String sid) {
        for (RACConfigInfo racInfo : racInstances) {
            if (racInfo.getSID().equals(sid)) {
                return racInfo;
            }
        }
        return null;
    }

    public SrvctlConfigResult(ShellResult shellResult) {
        this.shellResult = shellResult;
        List<OracleErrorCode> errorCodes = new ArrayList<OracleErrorCode>();
        List<String> errorLines = new ArrayList<String>();

        //Example error line:
        //PRKO-2012 : The database unique name, Test, either does not exist in the OraInventory or the OraInventory does not exist.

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

            RACConfigInfo racConfigInfo = new RACConfigInfo();

            matcher = STATUS_LINE.matcher(outputLine);
            if (!matcher.matches()) {
                // One malformed line aborts the whole parse, quoting all of stdout.
                throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_SRVCTL_ERROR, this.shellResult.getCommandExecuted(), this.shellResult.getStdOut()));
            }
            String host = matcher.group(1);
            String sid = matcher.group(2);
            String oracleHome = matcher.group(3);

            racConfigInfo.sid = sid;
            racConfigInfo.host = host;
            racConfigInfo.oracleHome = oracleHome;

            // Every status line is kept, unlike the ASM parsers, which stop at the first.
            racInstances.add(racConfigInfo);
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

    //Simple immutable class representing the srvctl configuration result.
    public static class RACConfigInfo {
        protected String sid;

        protected String host;

        protected String oracleHome;

        /**
         * Package-private, so only code in this package creates entries; the parser sets the
         * fields directly.
         */
        RACConfigInfo() {

        }

        public String getSID() {
            return sid;
        }

        public String getHost() {
            return host;
        }

        public String getOracleHome() {
            return oracleHome;
        }
    }
}
