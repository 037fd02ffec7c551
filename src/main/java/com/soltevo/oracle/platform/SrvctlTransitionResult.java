package com.soltevo.oracle.platform;

import com.soltevo.common.execution.ShellResult;
import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.StringUtils;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.logging.MsgKey;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SrvctlTransitionResult wraps the ShellResult from commands that transition state rather than returning state,
 * e.g. srvctl (start|stop).
 * These commands do not output result parsable like status does.
 * The difference between this class and the underlying ShellResult, is that this one knows the 
 * Oracle specific error formatting and can thus rethrow a OracleException with the proper error codes.  
 */
public class SrvctlTransitionResult {
    /**
     * Used with find(), so each call resumes after the previous match and picks up the next PRK or
     * ORA code on the line. Group 1 is the code alone, e.g. "ORA-01102" from "ORA-01102: cannot
     * mount database". Prefixes such as PRCR or CRS are not collected.
     */
    private static final Pattern ERROR_PATTERN = Pattern.compile(".*?((PRK.-\\d+)|(ORA-\\d+))");

    private static final NALogger logger = NALogger.getLogger(SrvctlStatusResult.class);

    private ShellResult shellResult;

    /**
     * State is not parsed here. The constructor only turns PRK or ORA codes, or a non-zero exit,
     * into an OracleException.
     */
    public SrvctlTransitionResult(ShellResult shellResult) {
        this.shellResult = shellResult;
        List<OracleErrorCode> errorCodes = new ArrayList<OracleErrorCode>();
        List<String> errorLines = new ArrayList<String>();

        /*
         * What messages do we expect here?
        srvctl status database -d DB
        Instance DB2 is not running on node node1
        Instance DB1 is running on node node2
        srvctl stop database -d DB
        srvctl start database -d DB
        srvctl status cluster_database -d DB
        Instance DB2 is running on node node1. Instance status: Open,Readable.
        Instance DB1 is running on node node2. Instance status: Open,Readable.
        -----------------
        srvctl status cluster_database -d DB
        Instance DB1 shutdown on node node2.
        srvctl status cluster_database -d DB
        Instances DB shutdown on nodes: node2, node1.
        srvctl status cluster_database -d DB
        PRCR-1004 : Resource type ora.database.type is already registered
        PRCR-1071 : Failed to register resource ora.DB.db
        CRS-2805: Specified type ora.database.type does not exist.
        srvctl start cluster_database -d DB
        Service SVC is running.
        srvctl status cluster_database -d DBX
        PRCR-1202 : The resource for database DBX could not be found.
        CRS-0215: Could not start resource 'ora.DBX.db'.
        CRS-5017: The resource action "ora.DBX.db start" encountered the following error:
        ORA-01102: cannot mount database in EXCLUSIVE mode
        Example2.
        Database is on node node1 but in an inconsistent state
        srvctl status cluster_database -d DB
        Instance DB2 is not running on node node1
        Instance DB1 shutdown on node node2.
        srvctl stop cluster_database -d DB
        PRCC-1016 : DB was already stopped on DB2
        PRCR-1014 : Resource ora.DB.db is already registered
        PRCR-1013 : Failed to modify the resource ora.DB.db
        PRCR-1132 : Failed to verify one of the dependencies for resource ora.DB.db
        PRCD-1134 : The start and stop dependency lists for resource ora.DB.db must be the same
        srvctl start cluster_database -d DB
        PRKP-1001: Error starting instance DB1 on node node2
        PRKO-2002: Invalid command line option: -policy
        */
        for (String outputLine : this.shellResult.getStdOut()) {
            // A blank line is skipped, so codes after it are still collected.
            if (StringUtils.isBlank(outputLine)) {
                continue;
            }
            String errorLine = outputLine;
            Matcher matcher = ERROR_PATTERN.matcher(errorLine);
            while (matcher.find()) {
                String errorCodeString = matcher.group(1);
                errorCodes.add(OracleErrorCode.fromString(errorCodeString));
                // The line is added once per code, so a line with two codes appears twice in the
                // message.
                errorLines.add(outputLine);
            }
        }

        // Codes take priority over the exit code. Output carrying only other prefixes falls
        // through to the exit-code check below.
        if (!errorCodes.isEmpty()) {
            throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_SRVCTL_ERROR, this.shellResult.getCommandExecuted(),
                    CollectionUtils.collectionToString(errorLines)), errorCodes);
        }

        //This case catches failures not to do with the output formatting, e.g. syntax errors.
        if (shellResult.isNonZeroExitCode()) {
            throw new OracleException(MessageBundle.localizeMessage(MsgKey.PLATFORM_SRVCTL_ERROR, this.shellResult.getCommandExecuted(), shellResult.getAllOut()));
        }
    }

    public ShellResult getRawShellResult() {
        return shellResult;
    }
}
