/*
 * Reads the text of a redo log dump trace and extracts the low SCN, next SCN, reset logs SCN and
 * thread for one named redo log. Parsing walks the lines once. Each DUMP OF REDO FROM FILE header
 * starts a section, and sections for other files are skipped. Fields from the matching section are
 * held in locals until the end, when an instance is built or null is returned. File names are
 * compared through a FileComparator, by default one that treats ASM paths and ordinary paths
 * separately.
 */
package com.soltevo.oracle.database.recovery;

import com.soltevo.common.logging.NALogger;
import com.soltevo.oracle.asm.ASMFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents an oracle debug trace dump file of the entire contents of a redo log file.
 */
class RedoLogDumpFile {
	private static final NALogger logger = NALogger.getLogger(RedoLogDumpFile.class);
	
	private static final Pattern PATTERN_DUMP_BEGIN   = Pattern.compile("DUMP OF REDO FROM FILE '(.*)'");
	/**
	 * The SCN appears as two hex parts around an optional dot, and the code joins groups 1 and 3,
	 * so 0x0000.0008f3a2 yields 00000008f3a2. Without a dot, the greedy first group leaves the
	 * last digit to group 3, and the two still rejoin to the full hex string.
	 */
	private static final Pattern PATTERN_LOW_SCN      = Pattern.compile(     " Low\\s*scn:.*0x([0-9a-fA-F]+)(\\.)?([0-9a-fA-F]+) .*");
	private static final Pattern PATTERN_NEXT_SCN     = Pattern.compile(    " Next\\s*scn:.*0x([0-9a-fA-F]+)(\\.)?([0-9a-fA-F]+) .*");
	private static final Pattern PATTERN_RESET_LOGS_SCN = Pattern.compile(" reset\\s*logs\\s*count.*scn:.*0x([0-9a-fA-F]+)(\\.)?([0-9a-fA-F]+).*");
	/**
	 * The thread number is read as decimal, unlike the SCNs.
	 */
	private static final Pattern PATTERN_REDO_THREAD  = Pattern.compile("^\\s*thread:\\s+(\\d+)\\s+.*$");
	

	/**
	 * The name of the redo log file for which the metadata was read.
	 */
	private final String redoLogFile;
	
	/**
	 * The lowest SCN for the redo log file.
	 */
	private final Long lowScn;
	
	/**
	 * The next SCN for the redo log file.
	 */
	private final Long nextScn;
	
	/**
	 * The reset logs SCN for the redo log file.
	 */
	private final Long resetLogsScn;
	
	/**
	 * The redo thread for the redo log file.
	 */
	private final Long redoThread;

	/**
	 * To obtain an instance of this class, call the parse method.
	 */
	RedoLogDumpFile(String redoLogFile, Long lowScn, Long nextScn,
		Long resetLogsScn, Long redoThread) {
		super();
		this.redoLogFile = redoLogFile;
		this.lowScn = lowScn;
		this.nextScn = nextScn;
		this.resetLogsScn = resetLogsScn;
		this.redoThread = redoThread;
	}

	
	
	/**
	 * Parses the reader for the provided redo log file name. If the redo log file name that is parsed
	 * does not match the provided name, null is returned.
	 */
	public static RedoLogDumpFile parse(String expectedRedoLogFile, File dumpFile) throws IOException {
		logger.internal("Parsing dump file '%s' for '%s'", dumpFile.getAbsolutePath(), expectedRedoLogFile);
		return parse(expectedRedoLogFile, createReader(dumpFile));
	}
	
	public static RedoLogDumpFile parse(String expectedRedoLogFile, Reader reader) throws IOException {
		return parse(expectedRedoLogFile, reader, ASM_AND_REGULAR_FILE_COMPARATOR);
	}
	
	/**
	 * Returns null when no section names the expected file. If several sections do, the last
	 * matching section's values win, because each matching header clears the fields.
	 */
	public static RedoLogDumpFile parse(String expectedRedoLogFile, Reader reader, FileComparator fileComparator) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(reader);
		String redoLogFile          = null;
		Long lowScn                 = null;
		Long nextScn                = null;
		Long resetLogsScn           = null;
		Long redoThread             = null;
		boolean skipSection         = false;
		try {
			String          line 				  = null;
			while ((line = bufferedReader.readLine()) != null){
				Matcher dumpBeginMatcher      = PATTERN_DUMP_BEGIN.matcher(line);
				if (dumpBeginMatcher.matches()) {
					String actualRedoLogFile  = dumpBeginMatcher.group(1);
					// A non-matching header only turns skipping on; fields gathered from an
					// earlier matching section are kept.
					skipSection               = ! fileComparator.areEqual(actualRedoLogFile, expectedRedoLogFile);
					if (! skipSection) {
						redoLogFile           = actualRedoLogFile;
						lowScn                = null;
						nextScn               = null;
						resetLogsScn          = null;
						redoThread            = null;
					}
				} else if (! skipSection) {
					Matcher lowScnMatcher      = PATTERN_LOW_SCN.matcher(line);
					Matcher nextScnMatcher     = PATTERN_NEXT_SCN.matcher(line);
					Matcher resetLogsScnMatcher = PATTERN_RESET_LOGS_SCN.matcher(line);
					Matcher threadMatcher      = PATTERN_REDO_THREAD.matcher(line);
					// Only the first pattern that matches a line is used, checked in the order
					// low, next, reset logs, thread.
					if (lowScnMatcher.matches()) {
						String scnHexString = lowScnMatcher.group(1) + lowScnMatcher.group(3);
						// A value made only of f digits counts as not set and leaves the field as
						// it was. A hex string too large for a signed long makes parseLong throw
						// NumberFormatException.
						if (isDefined(scnHexString)) {
							lowScn = Long.parseLong(scnHexString, 16);
						}
					} else if (nextScnMatcher.matches()) {
						String scnHexString = nextScnMatcher.group(1) + nextScnMatcher.group(3);
						if (isDefined(scnHexString)) {
							nextScn = Long.parseLong(scnHexString, 16);
						}
					} else if (resetLogsScnMatcher.matches()) {
						String scnHexString = resetLogsScnMatcher.group(1) + resetLogsScnMatcher.group(3);
						if (isDefined(scnHexString)) {
							resetLogsScn = Long.parseLong(scnHexString, 16);
						}
					} else if (threadMatcher.matches()) {
						String threadString = threadMatcher.group(1);
						redoThread = Long.parseLong(threadString);
					}
				}
			}
		} finally {
			// The reader is closed here even when parsing throws, so a caller passing in a Reader
			// gives up ownership of it.
			bufferedReader.close();
		}
		if (redoLogFile == null) {
			return null;
		}
		return new RedoLogDumpFile(redoLogFile, lowScn, nextScn, resetLogsScn, redoThread);
	}

	/**
	 * Returns false only when every character is f or F.
	 */
	private static boolean isDefined(String scnHexString) {
		for (int i = 0; i < scnHexString.length(); i++) {
			char ch = scnHexString.charAt(i); 
			if (ch != 'f' && ch != 'F') {
				return true;
			}
		}
		return false;
	}

	/**
	 * FileReader decodes the dump with the platform default character encoding.
	 */
	protected static Reader createReader(File dumpFile) throws FileNotFoundException {
		return new FileReader(dumpFile);
	}

	public String getRedoLogFile() {
		return redoLogFile;
	}

	public Long getLowScn() {
		return lowScn;
	}

	public Long getNextScn() {
		return nextScn;
	}

	public Long getResetLogsScn() {
		return resetLogsScn;
	}
	
	public Long getRedoThread() {
		return redoThread;
	}
	
	public String toString() {
		return redoLogFile;
	}
	
	/**
	 * Wraps each name as an ASMFile when ASMFile recognises it as one, and as a java.io.File
	 * otherwise, then relies on that object's equals.
	 */
	private static final FileComparator ASM_AND_REGULAR_FILE_COMPARATOR = new FileComparator() {
			@Override
			public boolean areEqual(String file1, String file2) {
				Object file1Object = ASMFile.isASMFile(file1) ? new ASMFile(file1) : new File(file1);
				Object file2Object = ASMFile.isASMFile(file2) ? new ASMFile(file2) : new File(file2);
				return file1Object.equals(file2Object);
			}
		};

	/**
	 * Lets a caller of parse supply its own rule for whether a dumped file name is the expected
	 * one.
	 */
	interface FileComparator {
		boolean areEqual(String file1, String file2);
	}

}
