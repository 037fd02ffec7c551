/*
 * Parses the output of a dbv run entirely in the constructor; the two getters only return what it
 * left behind. Each trimmed line is checked for a DBV-nnnnn error code, a verification start line
 * and the summary that follows "Verification complete". The start line and summary lines are
 * copied into verifyOutput and logged as details. Any error code makes the constructor throw
 * OracleException. Otherwise the status becomes Corrupt when a failing or corrupt page total is
 * nonzero, Verified when a summary appeared with no such total, and stays Unknown when no summary
 * was printed.
 */
package com.soltevo.oracle.platform;

import com.soltevo.common.execution.ShellResult;
import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Utils;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.logging.MsgKey;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The DbvResult inspects the ShellResult of an dbv command, and transforms the output into a
 * DbvStatus.
 */
public class DbvResult
{
    private static final NALogger logger = NALogger.getLogger(DbvResult.class);

    /**
     * Collects the start line, a "..." placeholder and every summary line; getVerifyOutput returns
     * its text.
     */
    private StringWriter verifyOutputStringWriter = new StringWriter();

    private DbvStatus dbvStatus = DbvStatus.Unknown;

    // DBV-xxxxx
    private static final Pattern ERROR_PATTERN = Pattern.compile("^(DBV-\\d+).*");

    /**
     * Parse the DBV command results into a DbvResult.
     * 
     * @param shellResult DBV shell result.
     */
    public DbvResult(ShellResult shellResult)
    {
        PrintWriter verifyOutputPrintWriter = new PrintWriter(verifyOutputStringWriter);

        List<OracleErrorCode> errorCodes = new ArrayList<>();

        // Detailed error descriptions
        List<String> errorLines = new ArrayList<>();

        // Filename and info for a given verification
        String filename = null;
        StringBuffer fileDetails = new StringBuffer(1024);

        boolean inSummary = false;

        for (String outputLine : shellResult.getAllOut())
        {
            // Trimming lets the prefix checks and the ": 0" suffix test work even when dbv pads
            // its lines with spaces.
            String resultString = Utils.nullSafeString(outputLine).trim();

            Matcher matcher = ERROR_PATTERN.matcher(resultString);
            // matches() needs the whole line to fit, so only lines that begin with the code count;
            // "DBV-00200: ..." yields group 1 "DBV-00200". Error lines still go on to the checks
            // below.
            if (matcher.matches())
            {
                String errorCodeString = matcher.group(1);
                errorCodes.add(OracleErrorCode.fromString(errorCodeString));
                errorLines.add(resultString);
            }

            if (resultString.startsWith("DBVERIFY - Verification starting : "))
            {
                fileDetails.append(resultString).append("\n");

                verifyOutputPrintWriter.println(resultString);
                verifyOutputPrintWriter.println("...");

                // Keeps everything after the first colon, leading space included; for "DBVERIFY -
                // Verification starting : FILE = /u01/a.dbf" that is " FILE = /u01/a.dbf". If
                // several start lines appear, the last one wins.
                filename = resultString.substring(resultString.indexOf(":") + 1, resultString.length());
            }

            if (resultString.startsWith("DBVERIFY - Verification complete"))
            {
                // inSummary is never reset, so every line after the first completion line counts
                // as summary.
                inSummary = true;
            }

            if (inSummary)
            {
                verifyOutputPrintWriter.println(resultString);

                // A line counts as clean only if it ends exactly in ": 0". "Total Pages Failing
                // (Data) : 0" passes, while ": 10" and ": 3" both set Corrupt. Nothing later
                // resets Corrupt.
                if ((resultString.indexOf("Total Pages Failing") > -1 && !resultString.endsWith(": 0"))
                        || (resultString.indexOf("Total Pages Marked Corrupt") > -1 && !resultString.endsWith(": 0")))
                {
                    dbvStatus = DbvStatus.Corrupt;
                }

                if (resultString.startsWith("DBVERIFY - Verification complete"))
                {
                    fileDetails.append(resultString);
                }
                else
                {
                    fileDetails.append(resultString).append("\n");
                }
            }
        }

        // Details are logged only if a start line or summary line was seen.
        if (fileDetails.length() > 0)
        {
            fileDetails.deleteCharAt(fileDetails.length() - 1);
            logger.info(MsgKey.PLATFORM_DBV_DETAILS, fileDetails.toString());
        }

        // Error codes take precedence over any status: the log names the file if a start line was
        // seen and the raw error lines otherwise, and the exception carries every collected code.
        if (!errorCodes.isEmpty())
        {
            if (filename == null)
            {
                logger.info(MsgKey.PLATFORM_DBV_VERIFICATION_FAILED, CollectionUtils.collectionToString(errorLines));
            }
            else
            {
                logger.info(MsgKey.PLATFORM_DBV_VERIFICATION_FAILED, filename);
            }
            throw new OracleException(
                    MessageBundle.localizeMessage(MsgKey.PLATFORM_DBV_ERROR, shellResult.getCommandExecuted()
                            .getUserFacingCommand(), CollectionUtils.collectionToString(errorLines)), errorCodes);
        }

        // Output with no error codes and no nonzero totals counts as Verified only when the summary
        // was printed; without it the status stays Unknown.
        if (dbvStatus.equals(DbvStatus.Unknown) && inSummary)
        {
            // filename is still null here when a summary appeared without a start line.
            logger.info(MsgKey.PLATFORM_DBV_VERIFICATION_SUCCEEDED, filename);
            dbvStatus = DbvStatus.Verified;
        }
    }

    public DbvStatus getDbvStatus()
    {
        return dbvStatus;
    }

    public String getVerifyOutput()
    {
        return verifyOutputStringWriter.toString();
    }

}
