/*
 * Recovery point that stops at a given SCN and is rendered as UNTIL CHANGE followed by that
 * number.
 */
package com.soltevo.oracle.database.recovery;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.oracle.logging.MsgKey;

import java.util.Date;

public class SCNRecoveryPoint extends AbstractRecoveryPoint {

	private long scn;

	public SCNRecoveryPoint(long scn) {
		super();
		this.scn = scn;
	}

	@Override
	public boolean isGuaranteedComplete() {
		return false;
	}

	@Override
	public boolean isEarliestConsistent() {
		return false;
	}

	@Override
	public String toSQLPlusUntilClause() {
		return String.format("UNTIL CHANGE %d", scn);
	}

	@Override
	public boolean isReachedBy(Long changeNumberRecovered,
			Date dateRecovered) {
		// Reached once recovery gets to the SCN or past it: with scn 1000, a recovered change of
		// 999 gives false and 1000 gives true. The date is not used.
		return scn <= changeNumberRecovered;
	}

	@Override
	public String getDisplayString() {
		return MessageBundle.localizeMessage(MsgKey.DATABASE_RECOVERY_POINT_SCN, scn);
	}

}
