/*
 * Disk group redundancy levels, each carrying the keyword used for it in a create statement, so
 * EXTERN maps to "EXTERNAL".
 */
package com.soltevo.oracle.asm;

public enum ASMDiskGroupRedundancy {
	EXTERN("EXTERNAL"), 
	NORMAL("NORMAL"), 
	HIGH("HIGH");

	private String createStatementKeyword;

	private ASMDiskGroupRedundancy(String createStatementKeyword) {
		this.createStatementKeyword = createStatementKeyword;
	}

	public String getCreateStatementKeyword() {
		return createStatementKeyword;
	}
}
