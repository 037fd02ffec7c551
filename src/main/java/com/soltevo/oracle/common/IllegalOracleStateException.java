package com.soltevo.oracle.common;

/**
 * Thrown when an Oracle instance is not in a state to process a particular operation.
 * 
 */
public class IllegalOracleStateException extends OracleException {

	/**
	 * Both states are kept so callers can report or act on the mismatch without parsing the
	 * message. No Oracle error codes are attached.
	 */
	private OracleState foundState;
	
	private OracleState requiredState;
	
	/**
	 * Constructor.
	 * 
	 * @param message the exception's message
	 * @param foundState the found state of the Oracle instance
	 * @param requiredState the required state of the Oracle instance
	 */
	public IllegalOracleStateException(String message, OracleState foundState,
		OracleState requiredState) {
		super(message);
		this.foundState = foundState;
		this.requiredState = requiredState;
	}
	
	public OracleState getFoundState() {
		return foundState;
	}
	
	public OracleState getRequiredState() {
		return requiredState;
	}
}
