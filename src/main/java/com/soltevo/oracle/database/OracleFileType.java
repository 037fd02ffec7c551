/*
 * Lists the kinds of Oracle files the program distinguishes; it holds no behavior.
 */
package com.soltevo.oracle.database;

public enum OracleFileType {
	DATAFILE,
	CONTROLFILE,
	ARCHIVELOG,
	ONLINELOG,
	PARAMETERFILE,
	TEMPFILE,
	BACKUPSET,
	XTRANSPORT,
	DATAGUARDCONFIG,
	FLASHBACK,
	CHANGETRACKING,
	DUMPSET,
	AUTOBACKUP,
	ASMPARAMETERFILE,
	OCRFILE;
	
}
