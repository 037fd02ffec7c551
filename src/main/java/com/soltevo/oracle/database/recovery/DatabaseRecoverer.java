/*
 * Recovers an Oracle database in SQL*Plus and reports whether the requested recovery point was
 * reached. The two-argument recover picks a redo log source and passes it to the three-argument
 * form. That form builds a RecoveryCommand from the target and runs it interactively. A
 * RedoLogFeederRecoveryListener uses the source to answer log requests. The listener's final
 * result, the logs it fed and the change number and date it last saw requested then decide the
 * outcome and what is logged.
 */
package com.soltevo.oracle.database.recovery;

import com.soltevo.common.logging.NALogger;
import com.soltevo.oracle.asm.LocalASMInstance;
import com.soltevo.oracle.database.OracleDatabase;
import com.soltevo.oracle.logging.MsgKey;
import com.soltevo.oracle.platform.SQLPlusExecutor;
import com.soltevo.oracle.platform.SQLPlusOracleException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Processes RecoveryTargets against the database.
 */
@Component
public class DatabaseRecoverer {

	/**
	 * Injected by Spring and passed to DumpFileSuppliedRedoLogSource so that it can check whether
	 * ASM-resident log files exist.
	 */
	@Autowired private LocalASMInstance localASMInstance;
	
	private static final NALogger logger = NALogger.getLogger();

	
    /**
     * Recovers <code>oracleDatabase</code> to <code>recoveryTarget</code>, supplying no redo logs
     * when recovering to the earliest consistent point and logs found on disk or in ASM otherwise.
     * 
     * @return true if the recovery point was definitely reached
     */
    public boolean recover(OracleDatabase oracleDatabase, RecoveryTarget recoveryTarget) {
        if (recoveryTarget.isUsingBackupControlfile()) {
            logger.info(MsgKey.DATABASE_RECOVERY_USING_BACKUP_CONTROLFILE);
        }
        RedoLogSource redoLogSource;
        // An earliest-consistent target gets an EmptyRedoLogSource, which supplies no logs and
        // accepts no suggestions. Any other target gets a DumpFileSuppliedRedoLogSource, whose
        // constructor queries the database's reset logs SCN and online redo log paths and dumps
        // each log before recovery starts.
        if (recoveryTarget.getRecoveryPoint().isEarliestConsistent()) {
            redoLogSource = new EmptyRedoLogSource();
        } else {
            redoLogSource = new DumpFileSuppliedRedoLogSource(oracleDatabase, localASMInstance);
        }
        return recover(oracleDatabase, recoveryTarget, redoLogSource);        
    }

	/**
	 * Use the provided <code>oracleDatabase</code> to recover to the target location defined in <code>recoveryTarget</code>.
	 * 
	 * @return true if the recovery point was definitely reached
	 */
	public boolean recover(OracleDatabase oracleDatabase, RecoveryTarget recoveryTarget, RedoLogSource redoLogSource) {

		logger.info(MsgKey.DATABASE_RECOVERY_RECOVERING_DATABASE, oracleDatabase.getLocalInstance().getDatabaseName());

		RecoveryPoint recoveryPoint = recoveryTarget.getRecoveryPoint();
		
		logger.info(MsgKey.DATABASE_RECOVERY_POINT_OBJECTIVE, recoveryPoint.getDisplayString());

		SQLPlusExecutor sqlPlusExecutor = oracleDatabase.getLocalInstance().getSQLPlusExecutor();

		RecoveryCommand recoveryCommand = new RecoveryCommand(recoveryTarget);
		RecoveryListener recoveryListener = new RedoLogFeederRecoveryListener(redoLogSource);

		// The exception is held rather than propagated because the listener may already have
		// recorded an outcome, such as cancellation, even when SQL*Plus reports an error. It is
		// rethrown only when the listener has no final result.
		SQLPlusOracleException sqlPlusException = null;
		try {
			sqlPlusExecutor.executeInteractive(recoveryCommand, recoveryListener);			
		} catch (SQLPlusOracleException e) {
			sqlPlusException = e;			
		}
		
		RecoveryListener.Result finalResult = recoveryListener.getFinalResult();
		// A null result means the listener saw no outcome. In that case an exception must have
		// been caught; if none was, Assert.notNull throws IllegalArgumentException instead.
		if (finalResult == null) {
			Assert.notNull(sqlPlusException);
			throw sqlPlusException;
		}
		
		switch (finalResult) {
		
		case NO_RECOVERY_REQUIRED:
			logger.info(MsgKey.DATABASE_RECOVERY_NO_RECOVERY_REQUIRED);
			return true;
			
		case RECOVERY_COMPLETE:
			if (recoveryListener.getLogsFed().isEmpty()) {
				logger.info(MsgKey.DATABASE_RECOVERY_RECOVERY_POINT_REACHED, recoveryPoint.getDisplayString());				
			} else {
				logger.info(MsgKey.DATABASE_RECOVERY_RECOVERY_POINT_REACHED_WITH_LOGS, recoveryPoint.getDisplayString(),
						recoveryListener.getLogsFed());				
			}
			return true;
		
		case RECOVERY_CANCELED:
			// For a canceled recovery, the recovery point decides whether it was reached from the
			// change number and date that were last requested. A DateRecoveryPoint counts as
			// reached when its date is at or before the requested date. An
			// EarliestConsistentRecoveryPoint is always reached, and a CompleteRecoveryPoint never
			// is.
			if (recoveryPoint.isReachedBy(recoveryListener.getRequestedChangeNumber(), recoveryListener.getRequestedDate())) {
				if (recoveryListener.getLogsFed().isEmpty()) {
					logger.info(MsgKey.DATABASE_RECOVERY_RECOVERY_POINT_REACHED, recoveryPoint.getDisplayString());				
				} else {
					logger.info(MsgKey.DATABASE_RECOVERY_RECOVERY_POINT_REACHED_WITH_LOGS, recoveryPoint.getDisplayString(),
							recoveryListener.getLogsFed());				
				}				
				return true;
			} else {
				if (recoveryListener.getLogsFed().isEmpty()) {
					logger.warn(MsgKey.DATABASE_RECOVERY_RECOVERY_POINT_NOT_REACHED, recoveryPoint.getDisplayString(),
							recoveryListener.getLogsFed());
				} else {
					logger.warn(MsgKey.DATABASE_RECOVERY_RECOVERY_POINT_NOT_REACHED_WITH_LOGS, recoveryPoint.getDisplayString(),
							recoveryListener.getLogsFed());					
				}
				return false;
			}
			
		// Any other listener result returns false without logging.
		default: 
			return false;			
		}		
	}	
}
