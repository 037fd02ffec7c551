package com.soltevo.oracle.platform;

import com.soltevo.oracle.common.OracleException;

import java.util.List;

/**
 * The LsnrctlException is an Oracle Lsnrctl specific Exception, the OracleErrorCode information on
 * the LsnrctlException can be used to specialize error handling of the Oracle lsnrctl.
 */
public class LsnrctlException extends OracleException
{
    /**
     * Create a LsnrctlException with a message and a list of OracleErrorCodes.
     */
    public LsnrctlException(String message, List<OracleErrorCode> errorCodes)
    {
        super(message, errorCodes);
    }

    public boolean isListenerNotFound()
    {
        // Tests the codes parsed from the whole output, so this and isListenerNotStarted can both
        // be true.
        return getErrorCodes().contains(OracleErrorCode.SERVICE_NOT_FOUND);
    }

    public boolean isListenerNotStarted()
    {
        return getErrorCodes().contains(OracleErrorCode.LISTENER_NOT_STARTED);
    }

}
