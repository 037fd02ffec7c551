package com.soltevo.oracle.platform;

import com.soltevo.common.execution.ShellResult;
import com.soltevo.oracle.common.OracleException;

import java.util.Collections;
import java.util.List;

/**
 * Class to represent an {@link ShellResult} being thrown during the execution of a SQL*Plus command.
 *
 */
public class SQLPlusOracleException extends OracleException {
    private ShellResult shellResult;
    private List<String> errorLines;
    
    /**
     * Constructor.
     * @param message this exceptions message.
     * @param shellResult the shell result being thrown.
     */
    public SQLPlusOracleException(String message, ShellResult shellResult) {
        // Used when sqlplus failed outright, so no codes or lines were parsed. Both lists are the
        // shared immutable empty list.
        this(message, shellResult, Collections.EMPTY_LIST, Collections.EMPTY_LIST);
    }
    
    /**
     * Constructor.
     * @param message this exceptions message.
     * @param shellResult the shell result being thrown.
     * @param errorCodes the errors found in the shell result.
     * @param errorLines the error lines found in the shell result.
     */
    public SQLPlusOracleException(String message, ShellResult shellResult, List<OracleErrorCode> errorCodes,
            List<String> errorLines) {
        // The error codes are held by OracleException, which lets executeIgnoringErrors compare
        // them.
        super(message, errorCodes);
        
        this.shellResult = shellResult;
        this.errorLines = errorLines;
    }
    
    /**
     * Copy constructor.
     * @param sqlPlusOracleException the instance to copy.
     */
    public SQLPlusOracleException(SQLPlusOracleException sqlPlusOracleException) {
        // The copy refers to the same shell result and error line list as the source; neither is
        // duplicated here.
        this(sqlPlusOracleException.getMessage(), sqlPlusOracleException.shellResult,
                sqlPlusOracleException.getErrorCodes(), sqlPlusOracleException.errorLines);
    }
    
    /**
     * Get the error lines found in the shell result.
     * @return the error lines found in the shell result.
     */
    public List<String> getErrorLines() {
        // May be the immutable empty list when the failure was not parsed from output.
        return errorLines;
    }
    
    /**
     * Get the shell result being thrown.
     * @return the shell result being thrown.
     */
    public ShellResult getShellResult() {
        return shellResult;
    }
}
