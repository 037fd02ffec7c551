/*
 * Unchecked exception for the Oracle utilities that can carry a list of Oracle error codes.
 * Constructors taking a SQLException extract the codes from it, constructors taking a list copy
 * the given codes, and the rest leave the list empty. Callers such as the database state queries
 * check getErrorCodes for specific codes to decide whether to recover or rethrow.
 */
package com.soltevo.oracle.common;

import com.soltevo.oracle.platform.OracleErrorCode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Exception to use for any exception thrown by the Oracle utilities.
 * 
 */
public class OracleException extends RuntimeException {

    /**
     * Created eagerly so getErrorCodes never returns null. Codes are copied in with addAll, so the
     * caller's list is not kept.
     */
    private List<OracleErrorCode> errorCodes = new ArrayList<OracleErrorCode>();

    public OracleException(String message) {
        super(message);
    }

    public OracleException(Throwable e) {
        super(e);
    }

    public OracleException(String message, Throwable e) {
        super(message, e);
    }

    public OracleException(SQLException sqlException) {
        // Uses the SQLException's localized message as this exception's message.
        super(sqlException.getLocalizedMessage(), sqlException);
        errorCodes.addAll(OracleErrorCode.getOracleErrorCodes(sqlException));
    }

    public OracleException(String message, SQLException sqlException) {
        super(message, sqlException);
        errorCodes.addAll(OracleErrorCode.getOracleErrorCodes(sqlException));
    }

    public OracleException(String message, List<OracleErrorCode> errorCodes) {
        super(message);
        this.errorCodes.addAll(errorCodes);
    }

    public OracleException(String message, List<OracleErrorCode> errorCodes, Throwable cause) {
        super(message, cause);
        this.errorCodes.addAll(errorCodes);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<OracleErrorCode> getErrorCodes() {
        return errorCodes;
    }
}
