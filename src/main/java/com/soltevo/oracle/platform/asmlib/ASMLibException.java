package com.soltevo.oracle.platform.asmlib;

/**
 * This represents an exception thrown by ASMLib, or it may be an exception
 * thrown by our parsing utilities for anything related to ASMLib.
 */
public class ASMLibException extends RuntimeException {
	/**
	 * Unchecked, and its constructors are package-private, so only this package can raise it.
	 */
	ASMLibException(String message, Throwable cause) {
		super(message, cause);
	}
	ASMLibException(String message) {
		super(message);
	}
}
