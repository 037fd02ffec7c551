/*
 * Implements RMANCatalogable over a path string that is kept and returned exactly as given, with
 * no file system lookup. Unlike the File-based variant, it can be built from outside the package.
 */
package com.soltevo.oracle.platform.rman;

import com.soltevo.oracle.database.OracleFileType;

public class RMANCatalogableString implements RMANCatalogable {
	
	private String absolutePath;
	
	private OracleFileType fileType;
	
	public RMANCatalogableString(String absolutePath, OracleFileType fileType) {
		
		this.absolutePath = absolutePath;		
		this.fileType = fileType;
	}
	
	public String getAbsolutePath() {
		return absolutePath;
	}
	
	@Override

	public OracleFileType getFileType() {
		return fileType;
	}
	
	public String toString() {
		return absolutePath;
	}
	
}
