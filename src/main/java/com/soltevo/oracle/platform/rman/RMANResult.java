package com.soltevo.oracle.platform.rman;

import com.soltevo.common.execution.ShellResult;
import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.oracle.logging.MsgKey;
import com.soltevo.oracle.platform.OracleErrorCode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RMANResult {

	/**
	 * Group 1 captures the whole code, e.g. "RMAN-1234" or "ORA-42".
	 */
	protected static final Pattern ERROR_PATTERN = Pattern.compile("((RMAN-\\d+)|(ORA-\\d+))");
	
	private ShellResult shellResult;
	
	public RMANResult(ShellResult shellResult) {
		
		this.shellResult = shellResult;
		
		// check if there's any error messages on standard error
		
		if (!this.shellResult.getStdErr().isEmpty()) {
			throw new RMANException(MessageBundle.localizeMessage(MsgKey.PLATFORM_RMAN_ERROR, this.shellResult.getCommandExecuted().getUserFacingCommand(), this.shellResult.stdErrAsString()));
		}
		
		List<String> errorLines = getAllErrorLines(this.shellResult.getAllOut());
		
		// matcher matches against the error strings
		
		List<OracleErrorCode> errorCodes = new ArrayList<OracleErrorCode>();
				
		for (String line : errorLines) {
					
			// Each entry from breakLineOnErrorCodes starts with a code, so find succeeds and group
			// 1 is that leading code.
			Matcher matcher = ERROR_PATTERN.matcher(line);
			matcher.find();
			String errorCodeString = matcher.group(1);
			errorCodes.add(OracleErrorCode.fromString(errorCodeString));
		}
			
		// throws an exception with a listing of all the matched error codes
		if (!errorLines.isEmpty()) {
			
			throw new RMANException(
				MessageBundle.localizeMessage(MsgKey.PLATFORM_RMAN_ERROR,
					this.shellResult.getCommandExecuted().getUserFacingCommand(),
					CollectionUtils.collectionToString(errorLines)), errorCodes);
		}
	}
	
	/**
	 * convenience method to filter out the attributable errors
	 *
	 * @param output	the lines of output to scan
	 *
	 * @return			any error lines
	 */
	protected static List<String> getAllErrorLines(List<String> output) {
		
		List<String> errorLines = new LinkedList<String>();
		
		// Each output line can yield zero, one or several error entries.
		ListIterator<String> iterator = output.listIterator();
		
		// RMAN error and Oracle errors message must not be broken across lines
		// by logging script observing a line limit
		

		while (iterator.hasNext()) {
			
			String nextLine = iterator.next();
			
			// now break input error lines into individual error messages based on ORA/RMAN codes
			
			errorLines.addAll(breakLineOnErrorCodes(nextLine));
			
		}
		
		return errorLines;
	}
	
	/**
	 * breaks a single line into one or more parts based on how many error codes the code detects
	 */
	protected static List<String> breakLineOnErrorCodes(String line) {
		
		// Splits a line into one entry per code, each running up to the next code. For example,
		// "ORA-1 a RMAN-2 b" yields "ORA-1 a " and "RMAN-2 b". Text before the first code is
		// dropped. A line with no code yields an empty list.
		List<String> errorLines = new LinkedList<String>();

		StringBuffer buf = new StringBuffer(line);

		Matcher matcher = ERROR_PATTERN.matcher(line);

		StringBuffer errorLine = new StringBuffer();
		
		while (matcher.find()) {
			
			int startFirstMatch = matcher.start(1);
			int endFirstMatch = matcher.end(1);
			
			errorLine.append(buf.substring(startFirstMatch, endFirstMatch));
			
			// The code, and any text before it, is removed from buf so the rescan finds the next
			// code rather than this one.
			buf.replace(0, endFirstMatch, "");
			
			// A new matcher is needed because buf has changed and the old one still reads the
			// original line.
			matcher = ERROR_PATTERN.matcher(buf.toString());
			if (matcher.find()) {
				int startSecondMatch = matcher.start(1);
				// Text up to the next code belongs to this entry. The next code is left at the
				// front of buf.
				errorLine.append(buf.substring(0, startSecondMatch));
				buf.replace(0, startSecondMatch, "");
			}
			else {
				errorLine.append(buf.substring(0));
			}
			
			errorLines.add(errorLine.toString());
			
			// buf now starts with the next code or contains none, which ends the loop.
			matcher = ERROR_PATTERN.matcher(buf.toString());
			errorLine = new StringBuffer();
		}
				
		return errorLines;
	}
	
	public ShellResult getRawShellResult() {
		return this.shellResult;
	}
	
	public String toString() {
		return this.shellResult.toString();
	}
	
}
