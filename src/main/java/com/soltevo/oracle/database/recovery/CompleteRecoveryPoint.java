/*
 * Describes a recovery point that applies all available redo: it builds an UNTIL CANCEL clause,
 * counts as guaranteed complete and is never the earliest consistent point.
 */
package com.soltevo.oracle.database.recovery;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.oracle.logging.MsgKey;

import java.util.Date;

/**
 * Indicates the desire to recover everything available.
 */
public class CompleteRecoveryPoint extends AbstractRecoveryPoint {

	public boolean isEarliestConsistent() {
		return false;
	}

	public boolean isGuaranteedComplete() {
		return true;
	}

	public String toSQLPlusUntilClause() {
		return "UNTIL CANCEL";
	}

	/**
	 * Because this always returns false, a recovery that ends canceled is reported by
	 * DatabaseRecoverer as not having reached this point.
	 */
	public boolean isReachedBy(Long changeNumberRecovered, Date dateRecovered) {
		return false;
	}

	public String getDisplayString() {
		return MessageBundle.localizeMessage(MsgKey.DATABASE_RECOVERY_POINT_COMPLETE);
	}
}
