/*
 * Watches the SQL*Plus output of a RECOVER session line by line, collects the change number, date,
 * thread and suggested file from each log request, and hands each "Specify log:" prompt to a
 * subclass's answerPrompt, which replies through feedLog or cancel. The session is ended by
 * writing EXIT to the process input when a completion, cancellation or no-recovery message
 * appears, on any stderr line, or on an Oracle error code seen outside a prompt stanza. The parsed
 * request fields are shared with subclasses and are overwritten by each new request. Once
 * errorReceived is set, all later output is ignored.
 */
package com.soltevo.oracle.database.recovery;

import com.soltevo.common.execution.ProcessContext;
import com.soltevo.common.execution.ProcessListener;
import com.soltevo.common.logging.NALogger;
import com.soltevo.oracle.platform.OracleErrorCode;

import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.Assert;

/**
 * listens to RECOVER command and possibly responds
 */
abstract class RecoveryListener implements ProcessListener {
	private static final NALogger logger = NALogger.getLogger();

	// Specify log: [<RET> for suggested | AUTO | CANCEL] 
	// ORA-00279: change 493226 generated at 03/02/2010 15:27:22 needed for thread 1
	// ORA-00289: suggestion : /opt/oracle/product/10gr2/dbs/arch1_7357_698882554.dbf
	static final Pattern CHANGE_DATE_THREAD_PATTERN = Pattern.compile(".*ORA-00279: change (\\d+) generated at\\s*?(\\S+ \\S+)?\\s*?needed for thread (\\d+)");

	// The date part of the change message is optional, because in some cases a longer message (following for example) is merged into the line with the change message.
	// "ORA-00279: change 143776317 generated at 07/26/2010 11:40:02 needed for 
	// thread 1ORA-00289: suggestion : /u01/oracle/dbf/ARC00053_0725007466.001
	// ORA-00280: change 143776317 for thread 1 is in sequence
	// <dateString> <threadNumber> ... -> 07/26/2010 2 ...
	
	private static final Pattern SUGGESTION_PATTERN = Pattern.compile(".*ORA-00289: suggestion : (.*)");
	
	private static final String PROMPT = "Specify log:";
	
	/**
	 * Parses the date from the ORA-00279 line, e.g. "07/26/2010 11:40:02". The instance is static
	 * and shared by all listeners, so each parse locks it.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	
	/**
	 * Codes that occur in normal recovery output; they are removed from a line's codes before
	 * deciding whether the line carries a fatal error.
	 */
	private static final Set<OracleErrorCode> ERRORS_TO_IGNORE_OUTSIDE_STANZA = new HashSet<OracleErrorCode>(
			Arrays.asList(
					OracleErrorCode.TYPE_ALTER_DATABASE_RECOVER_CONTINUE, 
					OracleErrorCode.LOGFILE_NOT_NEEDED, 
					OracleErrorCode.NO_RECOVERY_REQUIRED, 
					OracleErrorCode.RECOVERY_SESSION_CANCELLED_ERROR
					)
			);

	public static final String MEDIA_RECOVERY_CANCELLED = "Media recovery cancelled.";

	public static final String MEDIA_RECOVERY_COMPLETE = "Media recovery complete.";
	
	/**
	 * Outcome taken from the SQL*Plus messages; finalResult stays null when the session ends
	 * through an error instead.
	 */
	enum Result {
		RECOVERY_CANCELED,
		RECOVERY_COMPLETE,
		NO_RECOVERY_REQUIRED
	}
	
	/**
	 * Set once the session is shut down for an error; after that every stdout line is ignored and
	 * stderr sends no second EXIT.
	 */
	boolean errorReceived;
	
	/**
	 * True between an ORA-00279 line and the next prompt; while it is set, lines with other error
	 * codes are not treated as fatal.
	 */
	private boolean withinPromptStanza;

	Long requestedChangeNumber;
	
	Long requestedThreadNumber;
	
	Date requestedDate;
	
	String suggestion;
	
	private Result finalResult;

	/**
	 * Every log path sent by feedLog, in the order sent; getLogsFed returns this list itself.
	 */
	private List<String> logsFed = new LinkedList<String>();
	
	Long getRequestedChangeNumber() {
		return requestedChangeNumber;
	}

	Date getRequestedDate() {
		return requestedDate;
	}

	Long getRequestedThreadNumber() {
		return requestedThreadNumber;
	}
	
	Result getFinalResult() {
		return finalResult;
	}

	/**
	 * Any stderr text counts as a failure: the first line ends SQL*Plus and later lines do nothing
	 * more. Both handlers are synchronized on the listener, so the shared fields change one line
	 * at a time.
	 */
	@Override
	public synchronized void handleStdErr(ProcessContext processContext,
			String line) {
		if (!errorReceived) {
			exitSqlPlus(processContext);
			errorReceived = true;
		}
	}

	@Override
	public synchronized void handleStdOut(ProcessContext processContext,
			String line) {
		try {
			if (errorReceived) {
				return;
			}
			// The final-outcome checks come first, so a line carrying one of these messages is
			// never parsed as a request.
			if (line.contains(MEDIA_RECOVERY_COMPLETE)) {
				finalResult = Result.RECOVERY_COMPLETE;
				exitSqlPlus(processContext);
			} else if (line.contains(MEDIA_RECOVERY_CANCELLED)) {
				finalResult = Result.RECOVERY_CANCELED;
				exitSqlPlus(processContext);
			} else if (line.contains(OracleErrorCode.NO_RECOVERY_REQUIRED.toString())) {
				finalResult = Result.NO_RECOVERY_REQUIRED;
				exitSqlPlus(processContext);
			} else if (line.contains(PROMPT)) {
				logger.internal("Requested Thread: %d Requested Change: %d", requestedThreadNumber, requestedChangeNumber);
				answerPrompt(processContext);
				// Cleared after answering, so error codes reported between this prompt and the
				// next ORA-00279 line count as fatal again.
				withinPromptStanza = false;
			} else {
				Matcher changeDateThreadPatternMatcher = CHANGE_DATE_THREAD_PATTERN.matcher(line);
				Matcher suggestionMatcher = SUGGESTION_PATTERN.matcher(line);
				if (line.contains(OracleErrorCode.CHANGE_NEEDED.getCode())) {
					withinPromptStanza = true;
					// A line with ORA-00279 that the pattern does not match throws here, and the
					// catch below turns that into an EXIT and a rethrow.
					Assert.isTrue(changeDateThreadPatternMatcher.matches());
					String changeNumberString = changeDateThreadPatternMatcher.group(1);
					String dateString = changeDateThreadPatternMatcher.group(2);
					String threadNumberString = changeDateThreadPatternMatcher.group(3);
					requestedChangeNumber = Long.valueOf(changeNumberString);
					// Reset so that a request without a date, or with a date that fails to parse,
					// does not keep the previous request's date.
					requestedDate = null;
					if (dateString != null) {
						try {
							synchronized (DATE_FORMAT) {
								requestedDate = DATE_FORMAT.parse(dateString);
							}
						} catch (ParseException e) {
							logger.internal("Unable to parse recovery date of %s", dateString);
						}
					}
					requestedThreadNumber = Long.valueOf(threadNumberString);
				} else if (suggestionMatcher.matches()) {
					suggestion = suggestionMatcher.group(1);
				} else if (!withinPromptStanza) {
					// Example: a line whose only codes are in the ignore set leaves an empty list
					// and is skipped, while a line with any other code ends the session.
					if (OracleErrorCode.hasOracleErrorCodes(line)) {
						List<OracleErrorCode> oracleErrorCodes = OracleErrorCode.getOracleErrorCodes(line);
						for (Iterator<OracleErrorCode> iterator = oracleErrorCodes.iterator(); iterator.hasNext();) {
							OracleErrorCode oracleErrorCode = iterator.next();
							if (ERRORS_TO_IGNORE_OUTSIDE_STANZA.contains(oracleErrorCode)) {
								iterator.remove();
							}
						}
						if (!oracleErrorCodes.isEmpty()) {
							logger.internal("Received fatal oracle error codes %s during recovery.", oracleErrorCodes);
							exitSqlPlus(processContext);
							errorReceived = true;
						}
					}
				}
			}
		} catch (RuntimeException e) { 
			/*
			 * We need to ensure that the process completes, so quit SQLPlus in the event of any failure.
			 * Then re-throw
			 */
			exitSqlPlus(processContext);
			errorReceived = true;
			throw e;
		}
	}

	private void exitSqlPlus(ProcessContext processContext) {
		// Pump extra line since the prompt ends without a carriage-return...
		printLineAndFlush(processContext, "");
		printLineAndFlush(processContext, "EXIT");
	}

	abstract void answerPrompt(ProcessContext processContext);

	void cancel(ProcessContext processContext) {
		printLineAndFlush(processContext, "CANCEL");
	}

	/**
	 * The path is recorded before it is written, so getLogsFed lists every log offered to SQL*Plus
	 * whether or not it was accepted.
	 */
	void feedLog(ProcessContext processContext, String log) {
		logsFed.add(log);
		printLineAndFlush(processContext, log);
	}

	/**
	 * Wraps the process stdin in a new PrintStream on each call and flushes it so SQL*Plus sees
	 * the line at once. The stream is not closed, because closing a PrintStream closes the process
	 * input that later lines still need.
	 */
	void printLineAndFlush(ProcessContext processContext, String line) {
		logger.internal("RecoveryListener - sending STDIN: %s", line);
		PrintStream ps = new PrintStream(processContext.getProcess().getOutputStream());
		ps.println(line);
		ps.flush();
	}

	public List<String> getLogsFed() {
		return logsFed;
	}

}
