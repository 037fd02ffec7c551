/*
 * Answers recovery's requests for redo logs using log files found on disk or in ASM. On
 * construction it reads the database's reset logs SCN. It then dumps each online redo log through
 * a RedoLogDumper and keeps only those from the current incarnation. satisfy searches the kept
 * logs by thread and SCN range. shouldTry dumps a file that recovery suggests and accepts it only
 * if it exists, is in reference form when in ASM, belongs to the same incarnation and covers the
 * requested change. The ASM file listing is fetched lazily and cached for the object's lifetime.
 */
package com.soltevo.oracle.database.recovery;

import com.soltevo.common.logging.NALogger;
import com.soltevo.oracle.asm.ASMFile;
import com.soltevo.oracle.asm.ASMFileSystemState;
import com.soltevo.oracle.asm.LocalASMInstance;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.database.OracleDatabase;
import com.soltevo.oracle.logging.MsgKey;
import com.soltevo.oracle.platform.OracleErrorCode;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.util.Assert;

/**
 * Supplies archived or online logs that are seen in ASM (or the OS filesystem).
 */
class DumpFileSuppliedRedoLogSource implements RedoLogSource {
    private static final NALogger logger = NALogger.getLogger();

    private final RedoLogDumper redoLogDumper;
    private final Set<RedoLogDumpFile> redoLogsToApply; 
    private final OracleDatabase oracleDatabase;
    /**
     * The reset logs SCN identifies the database incarnation; a log whose own reset logs SCN
     * differs is never supplied.
     */
    private final Long databaseResetLogsSCN;
    private final LocalASMInstance localASMInstance;
    /**
     * Stays null until an ASM path is first checked, and remains null while the ASM instance is
     * not valid.
     */
    private ASMFileSystemState asmFileSystemState; // cached view of ASM
    
    /**
     * Automatic redo log source for <code>oracleDatabase</code>. Will not supply redo logs that
     * don't correspond to <code>oracleDatabase</code>'s current incarnation.
     */
    DumpFileSuppliedRedoLogSource (OracleDatabase oracleDatabase, LocalASMInstance localASMInstance) {
        this(oracleDatabase, localASMInstance, createRedoLogDumper(oracleDatabase));
    }

    /**
     * Automatic redo log source for <code>oracleDatabase</code> that uses provided <code>redoLogDumper</code>
     * to determine which redo logs it can supply to <code>oracleDatabase</code>.
     */
    DumpFileSuppliedRedoLogSource(OracleDatabase oracleDatabase, LocalASMInstance localASMInstance, RedoLogDumper redoLogDumper) {
        this.oracleDatabase = oracleDatabase;
        this.localASMInstance = localASMInstance;
        this.redoLogDumper = redoLogDumper;
        // This assignment must come before determineRedoLogsToApply, which compares every dumped
        // log against it.
        this.databaseResetLogsSCN = this.oracleDatabase.getLocalInstance().queryResetLogsSCN();
        this.redoLogsToApply = determineRedoLogsToApply(this.oracleDatabase.getLocalInstance().queryOnlineRedoLogPaths());
    }

    public String satisfy(RedoLogRequest redoLogRequest) {
        for (RedoLogDumpFile redoLogDumpfile : redoLogsToApply) {
            // A log matches when it has the same thread and its low SCN is at or below the change
            // number, with the change number below its next SCN. A null next SCN is open-ended.
            // For example, a log spanning 100 to 200 answers change 150 but not 200. If several
            // logs match, the one returned depends on HashSet iteration order.
            if (redoLogDumpfile.getRedoThread().equals(redoLogRequest.getThreadNumber())
                    && redoLogDumpfile.getLowScn() != null
                    && redoLogDumpfile.getLowScn() <= redoLogRequest.getChangeNumber()
                    && (redoLogDumpfile.getNextScn() == null || redoLogDumpfile.getNextScn() > redoLogRequest.getChangeNumber())) {
                return redoLogDumpfile.getRedoLogFile();
            }
        }
        return null;
    }

    public boolean shouldTry(String suggestion, RedoLogRequest redoLogRequest) {
        // ASM paths not in reference form are refused before any existence check or dump.
        if (ASMFile.isASMFile(suggestion)
                && !new ASMFile(suggestion).isInReferenceForm()) {
            logger.warn(MsgKey.DATABASE_RECOVERY_ARCHIVED_LOG_NOT_IN_REFERENCE_FORM,
                    redoLogRequest.getChangeNumber(), 
                    redoLogRequest.getThreadNumber());
            return false;
        }

        if (exists(suggestion)) {
            RedoLogDumpFile archivedLogDumpFile = redoLogDumper.createDumpFile(suggestion);
            // The suggested file is dumped, and rejected if it comes from a different incarnation
            // than the mounted database.
            if (!databaseResetLogsSCN.equals(archivedLogDumpFile.getResetLogsScn())) {
                logger.warn(MsgKey.DATABASE_RECOVERY_ARCHIVED_LOG_DIFFERENT_INCARNATION, suggestion,
                        redoLogRequest.getChangeNumber());
                return false;
            }
            // This uses the same half-open range rule as satisfy: low SCN at or below the change,
            // and the change below the next SCN, with null meaning open-ended.
            if (archivedLogDumpFile.getLowScn() <= redoLogRequest.getChangeNumber() &&
                    (archivedLogDumpFile.getNextScn() == null 
                            || archivedLogDumpFile.getNextScn() > redoLogRequest.getChangeNumber())) {
                // archive log dumpfile covers the change requested
                return true;
            }
            logger.warn(MsgKey.DATABASE_RECOVERY_ARCHIVED_LOG_NOT_IN_RANGE, suggestion,
                    redoLogRequest.getChangeNumber(), 
                    archivedLogDumpFile.getLowScn(), 
                    archivedLogDumpFile.getNextScn() == null ? "NA" : archivedLogDumpFile.getNextScn());
            return false;
        }
        // Reached only when the suggested file does not exist on disk or in ASM.
        logger.warn(MsgKey.DATABASE_RECOVERY_ARCHIVED_LOG_NOT_FOUND, 
                suggestion, 
                redoLogRequest.getChangeNumber(),
                redoLogRequest.getThreadNumber());
        return false;
    }
    
	/**
	 * Look at each redo log from <code>candidateRedoLogs</code> and try to determine which ones applied
	 * to the currently mounted incarnation.
	 */
	Set<RedoLogDumpFile> determineRedoLogsToApply(List<String> candidateRedoLogs) {

		// Dump files go into a HashSet, so the order of the candidate paths is not kept.
		Set<RedoLogDumpFile> logsToApply = new HashSet<RedoLogDumpFile>();

		for (String redoLog : candidateRedoLogs) {

			try {
			    
	            // Missing candidates are warned about and skipped, so a partial set of online logs
	            // still yields a source.
	            if (!exists(redoLog)) {
	                logger.warn(MsgKey.DATABASE_RECOVERY_REDO_LOG_NOT_FOUND, redoLog);
	                continue;
	            }
	            RedoLogDumpFile redoLogDumpFile = redoLogDumper.createDumpFile(redoLog);

			    // A null dump is skipped without logging.
			    if (redoLogDumpFile != null) {
			        if (databaseResetLogsSCN.equals(redoLogDumpFile.getResetLogsScn())) {
			            logsToApply.add(redoLogDumpFile);
			            logger.internal("Available Redo Log: " + redoLog 
			                    + " Thread: " + redoLogDumpFile.getRedoThread() 
			                    + " First Scn: " + redoLogDumpFile.getLowScn() 
			                    + " Next Scn: " + redoLogDumpFile.getNextScn()
			                    + " Reset Logs Scn: " + redoLogDumpFile.getResetLogsScn());
			        } else {
			            logger.internal("Redo Log: " + redoLog + " is from the wrong database incarnation. Expected reset logs scn: " + databaseResetLogsSCN +
			                    " Actual reset logs scn in redo log: " + redoLogDumpFile.getResetLogsScn() +
			                    " Thread: " + redoLogDumpFile.getRedoThread() 
			                    + " First Scn: " + redoLogDumpFile.getLowScn() 
			                    + " Next Scn: " + redoLogDumpFile.getNextScn());
			        }
			    }
			    
			} catch (OracleException e) {
			    // A log that holds no redo is skipped at debug level. Any other Oracle error
			    // escapes, which aborts the constructor.
			    if (e.getErrorCodes().contains(OracleErrorCode.ARCHIVED_LOG_CONTAINS_NO_REDO)) {
            		// a log without redo is skipped
            		logger.debug(MsgKey.DATABASE_RECOVERY_LOG_CONTAINS_NO_REDO, e, redoLog);
            	} else {
            	    throw e;
            	}
            }
		}		
		return logsToApply;
	}

	
	/**
	 * Calls either LocalASMInstance or the local filesystem, depending on whether <code>file</code> is an ASM file
	 * or not to determine if <code>file</code> exists.
	 */
	boolean exists(String file) {
	    // ASM paths are checked against the cached ASM listing, and all other paths against the
	    // local filesystem.
	    if (ASMFile.isASMFile(file)) {
	        ASMFileSystemState fsState = getAsmFileSystemState(); 
	        // If the path is an ASM path but no valid ASM instance exists, this throws
	        // IllegalArgumentException rather than returning false.
	        Assert.notNull(fsState, "No ASM instance detected, but attempting to use ASMFile " + file);
	        return fsState.exists(new ASMFile(file));
	    } else {
	        return new File(file).exists();
	    }
	}
	
	private ASMFileSystemState getAsmFileSystemState() {
	    // The query runs only while the cache is empty and the instance is valid. An invalid
	    // instance leaves the cache null, so a later call checks validity again.
	    if (asmFileSystemState == null && localASMInstance.isValid()) {
	        asmFileSystemState = localASMInstance.queryFileSystemState();
	    }
	    return asmFileSystemState;
	}
	
    private static RedoLogDumper createRedoLogDumper(OracleDatabase oracleDatabase) {
        return new RedoLogDumper(oracleDatabase.getLocalInstance().getSQLPlusExecutor());
    }
}
