package com.soltevo.oracle.database.recovery;

import java.util.Date;

/**
 * A recovery point defines the limit of a recovery
 */
public interface RecoveryPoint {

	/**
	 * Shared instances, so one instance serves for each of these two kinds.
	 */
	public static final RecoveryPoint EARLIEST_CONSISTENT_RECOVERY_POINT = new EarliestConsistentRecoveryPoint();

	public static final RecoveryPoint COMPLETE_RECOVERY_POINT = new CompleteRecoveryPoint();

	/**
	 * Is this a recovery point which guarantees complete recovery?
	 */
	public abstract boolean isGuaranteedComplete();
	
	/**
	 * Is this a recovery point which could result in incomplete recovery?
	 */
	public abstract boolean isPotentiallyIncomplete();
	
	/**
	 * Is this a recovery point which represents the earliest consistent point?
	 */
	public abstract boolean isEarliestConsistent();
	
	/**
	 * Return the recovery point's SQL*Plus UNTIL clause.
	 */
	public abstract String toSQLPlusUntilClause();
	
	/**
	 * Indicates if the recovery point has been reached, given the specified parameters.
	 */
	public abstract boolean isReachedBy(Long changeNumberRecovered, Date dateRecovered);
	
	/**
	 * Text of this recovery point for showing to the user.
	 */
	public abstract String getDisplayString();

	
}
