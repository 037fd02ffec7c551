/*
 * Adapts an ASMFile and an Oracle file type to RMANCatalogable so that RMAN can catalog or copy
 * the file. The path comes from the wrapped file, and the type is stored alongside it.
 */
package com.soltevo.oracle.asm;

import com.soltevo.oracle.database.OracleFileType;
import com.soltevo.oracle.platform.rman.RMANCatalogable;

/**
 * A wrapper file to allow an ASM file to be cataloged.
 *
 */
class RMANCatalogableASMFile implements RMANCatalogable {

	private ASMFile asmFile;

	private OracleFileType fileType;

	RMANCatalogableASMFile(ASMFile asmFile, OracleFileType fileType) {
		this.asmFile = asmFile;
		this.fileType = fileType;
	}
	
	public String getAbsolutePath() {
		return asmFile.getAbsolutePath();
	}

	public OracleFileType getFileType() {
		return fileType;
	}
	
	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Returns the path, so log and message text show the file's location.
		return getAbsolutePath();
	}
}
