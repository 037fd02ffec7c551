/*
 * Unchecked exception for ASM failures; its package-private constructors mean only this package
 * creates it.
 */
package com.soltevo.oracle.asm;

public class ASMException extends RuntimeException {
	ASMException(String message, Throwable cause) {
		super(message, cause);
	}
	ASMException(String message) {
		super(message);
	}
}
