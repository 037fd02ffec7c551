package com.soltevo.oracle.platform;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.springframework.util.Assert;

/**
 * Value object for an Oracle-style error code string. Equality and hash use only the code text, so
 * instances from the constants, fromString, deserialization or the public constructor all compare
 * equal when their codes match.
 */
public class OracleErrorCode implements Serializable {
	private static final int ORACLE_CODE_DIGITS = 5;
	/**
	 * Must stay declared above the constants: static fields initialise in textual order, and each
	 * constant's constructor writes into this map, so moving it below them would throw
	 * NullPointerException at class load. The map is synchronized, since fromString can add to it
	 * from any thread at any time.
	 */
	private static final Map<String, OracleErrorCode> ERROR_CODES = Collections.synchronizedMap(new HashMap<String, OracleErrorCode>());	
	/**
	 * Only the "ORA-" prefix is matched, so RMAN, TNS, SP2 and PRK codes are never found in text.
	 * The digit count is not fixed, so "ORA-942" yields a code distinct from "ORA-00942".
	 */
	private static final Pattern ORA_ERROR_PATTERN = Pattern.compile("(ORA-\\d+)");
	
	// No error
	public static final OracleErrorCode NO_ERROR = new OracleErrorCode("ORA-00000");

	public static final OracleErrorCode NO_RECOVERY_REQUIRED = new OracleErrorCode("ORA-00264");
	
	public static final OracleErrorCode TABLE_OR_VIEW_DOES_NOT_EXIST = new OracleErrorCode("ORA-00942");

	public static final OracleErrorCode DATABASE_NOT_OPEN = new OracleErrorCode("ORA-01109");

	public static final OracleErrorCode DATABASE_NOT_MOUNTED = new OracleErrorCode("ORA-01507");
	
	public static final OracleErrorCode INSUFFICIENT_PRIVILEGES = new OracleErrorCode("ORA-01031");
	
	public static final OracleErrorCode ORACLE_NOT_AVAILABLE = new OracleErrorCode("ORA-01034");

	public static final OracleErrorCode SHARED_MEM_REALM_DOES_NOT_EXIST = new OracleErrorCode("ORA-27101");

	public static final OracleErrorCode OBSOLETE_PARAMETER = new OracleErrorCode("ORA-32004");
	
	public static final OracleErrorCode DEPRECATED_PARAMETER = new OracleErrorCode("ORA-32006");
	
	public static final OracleErrorCode LOGIN_DENIED = new OracleErrorCode("ORA-01017");
	
	public static final OracleErrorCode RECOVERY_SESSION_CANCELLED_ERROR = new OracleErrorCode("ORA-00283");
	
	// Listener errors ********************************************************
	
	public static final OracleErrorCode UNKNOWN_SID = new OracleErrorCode("ORA-12505");
	
	public static final OracleErrorCode LISTENER_UNKNOWN_SERVICE = new OracleErrorCode("ORA-12514");
	
	public static final OracleErrorCode NO_HANDLER_FOUND = new OracleErrorCode("ORA-12519");
	
	public static final OracleErrorCode TNS_PROTOCOL_ADAPTER_ERROR = new OracleErrorCode("ORA-12560");
	
	public static final OracleErrorCode TABLESPACE_NOT_ONLINE = new OracleErrorCode("ORA-01539");
	
	public static final OracleErrorCode FILE_NOT_ONLINE = new OracleErrorCode("ORA-01191");
	
	public static final OracleErrorCode SOME_FILES_NOT_IN_BACKUP_MODE = new OracleErrorCode("ORA-01260");
	
	public static final OracleErrorCode REOPEN_ERROR = new OracleErrorCode("ORA-16196");
	
	public static final OracleErrorCode ERROR_OPENING_DATAFILE = new OracleErrorCode("ORA-01116");
	
	public static final OracleErrorCode ALL_INSTANCES_BLOCKING_CONNECTIONS = new OracleErrorCode("ORA-12528");
	
	public static final OracleErrorCode DISKGROUP_DOES_NOT_EXIST = new OracleErrorCode("ORA-15001");
		
	public static final OracleErrorCode ALREADY_RUNNING = new OracleErrorCode("ORA-01081");
	
	public static final OracleErrorCode CANNOT_DROP_NONEXISTANT_KEY = new OracleErrorCode("ORA-02442");
	public static final OracleErrorCode CONNECTION_AS_SYS_SHOULD_BE_AS_SYSDBA_OR_SYSOPER = new OracleErrorCode("ORA-28009");
	
	public static final OracleErrorCode LOGFILE_NOT_NEEDED = new OracleErrorCode("ORA-00278");
	public static final OracleErrorCode CHANGE_NEEDED = new OracleErrorCode("ORA-00279");
	public static final OracleErrorCode CHANGE_IS_IN_SEQUENCE = new OracleErrorCode("ORA-00280");
	public static final OracleErrorCode TYPE_ALTER_DATABASE_RECOVER_CONTINUE = new OracleErrorCode("ORA-00288");
	public static final OracleErrorCode SUGGESTED_LOGFILE = new OracleErrorCode("ORA-00289");
	public static final OracleErrorCode CANNOT_OPEN_ARCHIVED_LOG = new OracleErrorCode("ORA-00308");
	public static final OracleErrorCode ARCHIVED_LOG_OUT_OF_SEQUENCE = new OracleErrorCode("ORA-00310");
	
	public static final OracleErrorCode FILENAME_FOR_PREVIOUS_ERROR = new OracleErrorCode("ORA-00334");
	public static final OracleErrorCode DATAFILE_BELONGS_TO_AN_ORPHAN_INCARNATION = new OracleErrorCode("ORA-19909");
	public static final OracleErrorCode CANNOT_OBTAIN_FILE_STATUS = new OracleErrorCode("ORA-27037");
	public static final OracleErrorCode NEED_LATER_CHANGE = new OracleErrorCode("ORA-00328");
	public static final OracleErrorCode ARCHIVED_LOG_CONTAINS_NO_REDO = new OracleErrorCode("ORA-00339");
	public static final OracleErrorCode WRONG_THREAD_IN_HEADER = new OracleErrorCode("ORA-00325");
	
	/**
	 * The text scan never finds this code because its prefix is not "ORA-"; it is reached only
	 * through fromString or the constant itself.
	 */
	public static final OracleErrorCode UNKNOWN_COMMAND = new OracleErrorCode("SP2-0734");
	
	public static final OracleErrorCode NAME_OF_ARCHIVED_LOG_FILE_NEEDED = new OracleErrorCode("ORA-00266");
	public static final OracleErrorCode FAILED_TO_OPEN_FILE = new OracleErrorCode("ORA-17503");
	public static final OracleErrorCode ENTRY_DOES_NOT_EXIST_IN_DIRECTORY = new OracleErrorCode("ORA-15173");
	public static final OracleErrorCode ASM_FILENAME_NOT_IN_REFERENCE_FORM = new OracleErrorCode("ORA-15045");
	
	// RMAN errors
	public static final OracleErrorCode DATAFILE_NOT_FOUND = new OracleErrorCode("RMAN-20201");

	public static final OracleErrorCode DATAFILECOPY_NOT_FOUND = new OracleErrorCode("RMAN-20230");
	public static final OracleErrorCode TAG_DOES_NOT_MATCH_DATAFILECOPY = new OracleErrorCode("RMAN-20232");

	public static final OracleErrorCode ARCHIVELOG_NOT_FOUND = new OracleErrorCode("RMAN-20240");

	public static final OracleErrorCode CONTROLFILECOPY_NOT_FOUND = new OracleErrorCode("RMAN-20220");
	
	public static final OracleErrorCode TARGET_DATABASE_NOT_IN_RECOVERY_CATALOG = new OracleErrorCode("RMAN-20001"); 

	// TNS errors
	public static final OracleErrorCode SERVICE_NOT_FOUND = new OracleErrorCode("TNS-01101");
	public static final OracleErrorCode LISTENER_NOT_STARTED = new OracleErrorCode("TNS-12541");

	// RAC
	public static final OracleErrorCode ERROR_CONNECTING_CRS = new OracleErrorCode("PRKH-1010");
	public static final OracleErrorCode CLUSTER_DATABASE_DOES_NOT_EXIST = new OracleErrorCode("PRKR-1001");
	public static final OracleErrorCode ERROR_STOPPING_INSTANCE = new OracleErrorCode("PRKP-1002");
	
	public static final OracleErrorCode ERROR_FAILED_TO_GET_HOSTNAME = new OracleErrorCode("PRKC-1056");
	
	private String code;
	
	/**
	 * Every construction registers itself, replacing any earlier entry with the same code, so the
	 * newest instance becomes the one fromString returns.
	 */
	public OracleErrorCode(String code) {
		this.code = code;
		ERROR_CODES.put(code, this);
	}
	
	/**
	 * Returns the code as a string, it will be something like "ORA-00237"
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Returns an instance from a string
	 * @param code the code, it will be something like "ORA-00237"
	 * @return the OracleErrorCode instance corresponding to code
	 */
	public static OracleErrorCode fromString(String code) {
		Assert.notNull(code, "Code string cannot be null");
		
		// Unknown codes are created and cached on first sight, so the registry grows with each
		// distinct code seen and never shrinks.
		OracleErrorCode errorCode = ERROR_CODES.get(code);
		if (errorCode == null) {
			errorCode = new OracleErrorCode(code);
		}
		
		return errorCode;
	}
	
	/**
	 * Returns an instance from an integer number
	 * @param code the code, it will be something like 4
	 * @return the OracleErrorCode instance corresponding with the given int number
	 */
	public static OracleErrorCode fromInt(int code) {
		// Zero returns the shared NO_ERROR constant directly instead of building "ORA-00000".
		if (code == 0) {
			return NO_ERROR;
		}
		
		// Example: 942 becomes "00942" and then "ORA-00942", which equals
		// TABLE_OR_VIEW_DOES_NOT_EXIST. A value already five digits or longer is used unpadded.
		String codeString = "ORA-" + paddedToString(code, ORACLE_CODE_DIGITS);
		
		return fromString(codeString);
	}
	
	/**
	 * Returns true if this error code represents an error (it is not NO_ERROR)
	 * @return boolean true if this error code represents an error (it is not NO_ERROR)
	 */
	public boolean isError() {
		// Compared by code text, so any instance holding "ORA-00000" also counts as no error.
		return !this.equals(NO_ERROR);
	}
	
	/**
	 * Converts an int to a string filling with leading zeros 
	 * @param n the number
	 * @param digits the amount of digits
	 * @return the string representation of this int
	 */
	private static String paddedToString(int n, int digits){
		String s = "" + n;
		
		if (s.length() < digits) {
        	// The source string holds 30 zeros, so digits minus the number's length must not
        	// exceed 30 or substring throws. With ORACLE_CODE_DIGITS at 5 that cannot happen.
        	s = "000000000000000000000000000000".substring(0, digits - s.length()) + s;
		}
		
		return s;
	}

	/**
	 * Inspects the SQLException to search for known Oracle Error Codes
	 * @param e the exception to inspect
	 * @return the List with all the OracleErrorCodes found
	 */
	public static List<OracleErrorCode> getOracleErrorCodes(SQLException e) {
		List<OracleErrorCode> errorCodes = new ArrayList<OracleErrorCode>();
		// A vendor code of 0 means none was reported and is skipped. The vendor code comes first,
		// followed by every code in the message, and duplicates are kept, so the same code can
		// appear twice.
		if (e.getErrorCode() != 0) {
			errorCodes.add(fromInt(e.getErrorCode()));
		}
		if (e.getMessage() != null) {
			errorCodes.addAll(getOracleErrorCodes(e.getMessage()));
		}
		return errorCodes;
	}
	
	/**
	 * Inspects the String to search for known Oracle Error Codes
	 * @param string the text to inspect
	 * @return the List with all the OracleErrorCodes found
	 */
	public static List<OracleErrorCode> getOracleErrorCodes(String string) {
		// Codes are returned in the order they occur in the text. Each match is registered through
		// fromString, and a null string throws.
		List<OracleErrorCode> errorCodes = new LinkedList<OracleErrorCode>();
		
		Matcher matcher = ORA_ERROR_PATTERN.matcher(string);
		for(;matcher.find();) {
			String errorCodeString = matcher.group(1);
			errorCodes.add(fromString(errorCodeString));
		}
		
		return errorCodes;
	}

	/**
	 * Returns whether the string has Oracle error codes or not.
	 * @param string is Oracle error
	 * @return true if the string has Oracle error codes. False otherwise.
	 */
	public static boolean hasOracleErrorCodes(String string) {
		// Only "ORA-" codes count. As a side effect, every code found is added to the registry.
		return !getOracleErrorCodes(string).isEmpty();
	}

	@Override
	public String toString() {
		return code;
	}
	
	@Override
	public boolean equals(Object obj) {
		// instanceof is already false for null.
		if (obj == null || !(obj instanceof OracleErrorCode)) {
			return false;
		}
		
		OracleErrorCode other = (OracleErrorCode)obj;

		return code.equals(other.code);
	}

	@Override
	public int hashCode() {
		// Built from the code alone to stay consistent with equals.
		return new HashCodeBuilder().append(code).toHashCode();
	}
}
