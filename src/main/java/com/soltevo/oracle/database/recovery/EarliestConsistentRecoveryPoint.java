/*
 * Describes the earliest consistent recovery point: it uses UNTIL CANCEL and is always considered
 * reached. DatabaseRecoverer pairs it with a redo source that supplies no logs.
 */
package com.soltevo.oracle.database.recovery;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.oracle.logging.MsgKey;

import java.util.Date;

/**
 * Indicates the desire to recover to the "earliest consistent state".
 */
public class EarliestConsistentRecoveryPoint extends AbstractRecoveryPoint {

	public boolean isGuaranteedComplete() {
		return false;
	}

	public boolean isEarliestConsistent() {
		return true;
	}

	public String toSQLPlusUntilClause() {
		return "UNTIL CANCEL";
	}

	/**
	 * Returning true means any canceled recovery toward this point is reported as successful.
	 */
	public boolean isReachedBy(Long changeNumberRecovered, Date dateRecovered) {
		return true;
	}

	public String getDisplayString() {
		return MessageBundle.localizeMessage(MsgKey.DATABASE_RECOVERY_POINT_EARLIEST_CONSISTENT);
	}	
}
