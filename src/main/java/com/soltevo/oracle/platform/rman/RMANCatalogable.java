/*
 * Describes a file for RMAN by its Oracle file type and absolute path.
 */
package com.soltevo.oracle.platform.rman;

import com.soltevo.oracle.database.OracleFileType;

public interface RMANCatalogable {

	public OracleFileType getFileType();

	public String getAbsolutePath();
	
}
