/*
 * Describes a recovery point given as a moment in time. It renders the date into an UNTIL TIME
 * clause and into its display text using the yyyy-MM-dd:HH:mm:ss pattern. It counts as reached
 * once recovery has requested a date at or after the target.
 */
package com.soltevo.oracle.database.recovery;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.oracle.logging.MsgKey;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Indicates the desire to recover the database to an approximate date.
 */
public class DateRecoveryPoint extends AbstractRecoveryPoint {

	/**
	 * The pattern gives, for example, 'UNTIL TIME' followed by a quoted date and time joined by
	 * colons, with no time zone.
	 */
	private static final SimpleDateFormat ORACLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss");
	
	private Date date;	
	
	public DateRecoveryPoint(Date date) {
		this.date = date;
	}
	
	public boolean isGuaranteedComplete() {
		return false;
	}

	public boolean isEarliestConsistent() {
		return false;
	}

	public String toSQLPlusUntilClause() {
		return String.format("UNTIL TIME '%s'", ORACLE_DATE_FORMAT.format(date));
	}

	public boolean isReachedBy(Long changeNumberRecovered, Date dateRecovered) {
		// The change number is ignored; only the date is compared. Equal dates count as reached.
		return date.compareTo(dateRecovered) <= 0;
	}

	public String getDisplayString() {
		return MessageBundle.localizeMessage(MsgKey.DATABASE_RECOVERY_POINT_DATE, ORACLE_DATE_FORMAT.format(date));
	}	
}
