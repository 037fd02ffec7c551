/*
 * Holds what a recovery is to use: how the redo logs are defined, the point to stop at and which
 * control file clause applies. Its fields are set only through the constructor.
 */
package com.soltevo.oracle.database.recovery;

import java.io.Serializable;

public class RecoveryTarget implements Serializable {
	
	private RedoLogDefinition logDefinition;
	private RecoveryPoint recoveryPoint;
	private UsingClause usingClause;
	
	public enum UsingClause {
		USING_BACKUP_CONTROLFILE,
		USING_NORMAL_CONTROLFILE
	}
	
	public RecoveryTarget(RedoLogDefinition logDefinition,
		RecoveryPoint recoveryPoint, UsingClause usingClause) {
		super();
		this.logDefinition = logDefinition;
		this.recoveryPoint = recoveryPoint;
		this.usingClause = usingClause;
	}

	public RedoLogDefinition getRedoLogDefinition() {
		return logDefinition;
	}

	public RecoveryPoint getRecoveryPoint() {
		return recoveryPoint;
	}

	public UsingClause getUsingClause() {
		return usingClause;
	}
	
	/**
	 * A null usingClause makes both this method and isUsingNormalControlfile return false.
	 */
	public boolean isUsingBackupControlfile() {
		return UsingClause.USING_BACKUP_CONTROLFILE.equals(usingClause);
	}
	
	public boolean isUsingNormalControlfile() {
		return UsingClause.USING_NORMAL_CONTROLFILE.equals(usingClause);
	}
	
	/**
	 * With a backup control file, the short-circuit means the recovery point is never consulted,
	 * so it may be null in that case.
	 */
	public boolean requiresResetLogsAfterRecovery() {
		return isUsingBackupControlfile() || recoveryPoint.isPotentiallyIncomplete();
	}
}
