package com.soltevo.oracle.database.recovery;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.StringUtils;
import com.soltevo.oracle.logging.MsgKey;
import com.soltevo.oracle.platform.SQLPlusCommand;
import com.soltevo.oracle.platform.SQLPlusExecutor;
import com.soltevo.oracle.platform.SQLPlusResult;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Creates RedoLogDumpFiles on a database.
 */
class RedoLogDumper {
	private static final NALogger logger = NALogger.getLogger(RedoLogDumper.class);

	private SQLPlusExecutor sqlPlusExecutor;
	
	public RedoLogDumper(SQLPlusExecutor sqlPlusExecutor) {
		this.sqlPlusExecutor = sqlPlusExecutor;
	}

	/**
	 * Dumps the contents of the logfile specified by the redoLogFile parameter. The contents will be
	 * written to a debug trace file, (see the oracle documentation on ALTER SYSTEM DUMP LOGFILE)
	 * 
	 * @param redoLogFile
	 * @return a set of File objects that could be dump file(s).
	 */
	Set<File> dumpLogFileToTrace(String redoLogFile) {
		SQLPlusCommand sqlPlusCommand = new SQLPlusCommand();
		sqlPlusCommand.addStatement("oradebug setmypid;");
		sqlPlusCommand.addStatement("oradebug tracefile_name;");
		// single quotes are doubled so the file name stays one SQL string literal
		String quotedRedoLogFile = redoLogFile == null ? null : redoLogFile.replace("'", "''");
		// Limits the dumped redo to SCN 1. The parser only needs the header lines.
		sqlPlusCommand.addStatement("ALTER SYSTEM DUMP LOGFILE '" + quotedRedoLogFile + "' SCN MIN 1 SCN MAX 1;");
		sqlPlusCommand.addStatement("oradebug tracefile_name;");
		SQLPlusResult result = sqlPlusExecutor.execute(sqlPlusCommand);
		// A set, so the same trace path printed twice is kept once. Iteration order is not
		// defined.
		Set<File> potentialDumpFileNames = new HashSet<File>();
		for (String line : result.getRawShellResult().getAllOut()) {
			if (!StringUtils.isBlank(line)
					&& !line.startsWith("Connected.")
					&& !line.startsWith("Statement processed.")) {
				potentialDumpFileNames.add(new File(line));
			}
		}
		return potentialDumpFileNames;
	}

	public RedoLogDumpFile createDumpFile(String redoLogFile) {
		Set<File> potentialDumpFiles = dumpLogFileToTrace(redoLogFile);
		logDumpFileContents(potentialDumpFiles);
		// The first candidate that contains a section for the log wins. Files that cannot be read
		// are skipped.
		for (File dumpFile : potentialDumpFiles) {
			try {
				logger.internal("Parsing dump file '%s' for '%s'", dumpFile.getAbsolutePath(), redoLogFile);
				RedoLogDumpFile redoLogDumpFile = parseDumpFile(redoLogFile, dumpFile);
				if (redoLogDumpFile == null) {
					logger.internal("No dump info found in dump file '%s' for '%s'", dumpFile.getAbsolutePath(), redoLogFile);
				} else {
					return redoLogDumpFile;
				}
			} catch (IOException e) {
				logger.debug(MsgKey.DATABASE_RECOVERY_REDO_DUMP_FILE_PARSE_ERROR, e, dumpFile, redoLogFile);
				// ignore error and continue on.
			}
		}
		logger.warn(MsgKey.DATABASE_RECOVERY_NO_DUMP_INFO_IN_FILES, potentialDumpFiles, redoLogFile);
		// Null when no candidate held a section for this log.
		return null;
	}

	/**
	 * A separate method so parsing can be replaced.
	 */
	RedoLogDumpFile parseDumpFile(String redoLogFile, File dumpFile) throws IOException {
		return RedoLogDumpFile.parse(redoLogFile, dumpFile);
	}

	/**
	 * Only for logging. A file that cannot be read is skipped without a message.
	 */
	void logDumpFileContents(Set<File> filesToLog) {
		for (File file : filesToLog) {
			try {
				logger.internal("Redo Log Dumpfile '%s' Contents:\n%s", file.getAbsolutePath(), FileUtils.readFileToString(file));
			} catch (IOException e) {
			}
		}
	}

	
	
}
