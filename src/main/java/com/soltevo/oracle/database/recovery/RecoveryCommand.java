/*
 * Builds the single SQL*Plus RECOVER statement for a recovery target. Its clauses come from the
 * target's redo log definition, its backup controlfile flag and the recovery point's UNTIL clause.
 * For example, an automatic target that uses a backup controlfile and a complete recovery point
 * gives RECOVER AUTOMATIC DATABASE USING BACKUP CONTROLFILE UNTIL CANCEL;
 */
package com.soltevo.oracle.database.recovery;

import com.soltevo.oracle.platform.SQLPlusCommand;

/**
 * Represents the ORACLE SQL*Plus command that can be used to recover a database.
 */
class RecoveryCommand extends SQLPlusCommand {

	private RecoveryTarget recoveryTarget;

	RecoveryCommand(RecoveryTarget recoveryTarget) {
		super();
		setSilent(false);
		this.recoveryTarget = recoveryTarget;
		
		// add the statement
		StringBuilder command = new StringBuilder("RECOVER ");
		
		RedoLogDefinition logDefinition = this.recoveryTarget.getRedoLogDefinition();
		RecoveryPoint recoveryPoint = this.recoveryTarget.getRecoveryPoint();
		
		// AUTOMATIC is added only for the AUTOMATIC log definition; any other definition leaves it
		// out.
		if (logDefinition == RedoLogDefinition.AUTOMATIC) {
			command.append("AUTOMATIC ");
		}
		
		command.append("DATABASE ");
		
		if (recoveryTarget.isUsingBackupControlfile()) {
			command.append("USING BACKUP CONTROLFILE ");
		} 
		
		// The recovery point supplies the final clause, either UNTIL CANCEL or UNTIL TIME with a
		// quoted date.
		command.append(recoveryPoint.toSQLPlusUntilClause());
		command.append(";");
		
		addStatement(command.toString());		
	}

	RecoveryTarget getRecoveryTarget() {
		return recoveryTarget;
	}
}
