/*
 * Signals an RMAN failure, optionally carrying the Oracle error codes parsed from rman output and
 * a cause. The constructors are package-private, so only classes in this package, such as
 * RMANResult, raise it.
 */
package com.soltevo.oracle.platform.rman;

import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.platform.OracleErrorCode;

import java.util.List;

public class RMANException extends OracleException {

	RMANException(String msg) {
		super(msg);
	}

	RMANException(String msg, Throwable t) {
		super(msg, t);
	}

	RMANException(String msg, List<OracleErrorCode> errorCodes) {
		super(msg, errorCodes);
	}

	RMANException(String msg, List<OracleErrorCode> errorCodes, Throwable t) {
		super(msg, errorCodes, t);
	}

}
